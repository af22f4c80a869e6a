package com.pelnonix.android.ypmobile.fragments;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnonix.android.app.BaseFragment;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.ypmobile.dialog.LoadingDialog;
import com.pelnonix.android.ypmobile.dialog.MessageDialog;
import com.pelnonix.android.ypmobile.log.LogClickListener;

import java.util.concurrent.Future;

/**
 * Dialog helpers shared by fragments. Dialogs go through the manager of whichever activity holds
 * the "tracker" fragment.
 */
public class YPFragment extends BaseFragment implements SelfTask.Callback {

    protected Future execBG(int i, Object... objArr) {
        return Tasks.execBG(new SelfTask(this, i, objArr));
    }

    /**
     * Both execBG and execUI send the id and arguments back to runTask, which is empty here.
     */
    protected void execUI(int i, Object... objArr) {
        Tasks.execUI(new SelfTask(this, i, objArr));
    }

    /**
     * If no loading dialog exists yet, the argument is null and the hide is a no-op.
     */
    protected void hideLoadingDialog() {
        Tasks.execUI(new MyTask(1, m_loadingDialog));
    }

    private LoadingDialog m_loadingDialog;

    /**
     * Id 0 adds {fragment, tag} as a dialog and id 1 dismisses by tag or by fragment. Other ids
     * are ignored.
     */
    private class MyTask extends Task<Void> {
        private final Object[] m_args;
        private final int m_id;

        public MyTask(int i, Object... objArr) {
            this.m_id = i;
            this.m_args = objArr;
        }

        private void runTaskShowDialog(Object... objArr) {
            Fragment fragment = (Fragment) objArr[0];
            String str = (String) objArr[1];
            FragmentManager activeFragmentManager = getActiveFragmentManager();
            if (activeFragmentManager == null) {
                return;
            }
            activeFragmentManager.executePendingTransactions();
            if (fragment.isAdded()) {
                return;
            }
            FragmentTransaction beginTransaction = activeFragmentManager.beginTransaction();
            beginTransaction.add(fragment, str);
            // State loss is allowed, so adding after onSaveInstanceState does not throw, but the
            // dialog may not survive recreation.
            beginTransaction.commitAllowingStateLoss();
        }

        private void runTaskHideDialog(Object... objArr) {
            Object obj = objArr[0];
            Fragment fragment = null;
            if (obj instanceof String) {
                FragmentManager activeFragmentManager = getActiveFragmentManager();
                if (activeFragmentManager == null) {
                    return;
                }
                fragment = activeFragmentManager.findFragmentByTag((String) obj);
            } else if (obj instanceof Fragment) {
                fragment = (Fragment) obj;
            }
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
                // Only the "loading" tag resets the field, so message dialogs never affect
                // loading-dialog reuse.
                if ("loading".equals(fragment.getTag())) {
                    m_loadingDialog = null;
                }
            }
        }

        /**
         * Any exception is printed and dropped, so dialog failures never reach the caller.
         */
        public Void execute() {
            try {
                int i = this.m_id;
                if (i == 0) {
                    runTaskShowDialog(this.m_args);
                } else if (i == 1) {
                    runTaskHideDialog(this.m_args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * With no "tracker" fragment present this returns null, and dialogs are neither shown nor
     * hidden.
     */
    private FragmentManager getActiveFragmentManager() {
        Fragment findFragmentByTag = getActivity().getSupportFragmentManager().findFragmentByTag("tracker");
        if (findFragmentByTag == null) {
            return null;
        }
        return findFragmentByTag.getActivity().getSupportFragmentManager();
    }

    public void onDestroy() {
        super.onDestroy();
        LogClickListener.remove(this);
    }

    public void runTask(int i, Object... objArr) {
    }

    protected void showLoadingDialog() {
        // The cached dialog is reused until a hide nulls it.
        if (m_loadingDialog == null) {
            m_loadingDialog = new LoadingDialog();
        }
        Object[] objArr = {m_loadingDialog, "loading"};
        Tasks.execUI(new MyTask(0, objArr));
    }

    protected void showMessageDialog(String str) {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setMessage(str);
        Object[] objArr = {messageDialog, "message"};
        Tasks.execUI(new MyTask(0, objArr));
    }

    protected void showMessageDialog(String title, String message) {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        Object[] objArr = {messageDialog, "message"};
        Tasks.execUI(new MyTask(0, objArr));
    }
}
