package com.pelnonix.android.ypmobile.fragments;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnonix.android.app.BaseBottomSheetFragment;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.ypmobile.dialog.LoadingDialog;
import com.pelnonix.android.ypmobile.dialog.MessageDialog;
import com.pelnonix.android.ypmobile.log.LogClickListener;

import java.util.concurrent.Future;

/**
 * Dialog helpers shared by bottom sheets. Dialogs are added through the manager of the activity
 * that holds the "tracker" fragment, not necessarily this one's.
 */
public class YPBottomSheetFragment extends BaseBottomSheetFragment implements SelfTask.Callback {

    protected Future execBG(int i, Object... objArr) {
        return Tasks.execBG(new SelfTask(this, i, objArr));
    }

    /**
     * If no loading dialog was ever shown, the task gets a null argument and hides nothing.
     */
    protected void hideLoadingDialog() {
        Tasks.execUI(new MyTask(1, m_loadingDialog));
    }

    private LoadingDialog m_loadingDialog;

    /**
     * Task id 0 shows a dialog from {fragment, tag} and id 1 hides one given a tag or a fragment.
     * Any other id does nothing.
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
            if (fragment.isAdded()) {
                return;
            }
            FragmentTransaction beginTransaction = activeFragmentManager.beginTransaction();
            beginTransaction.add(fragment, str);
            // Committing allows state loss, so a dialog added after state was saved does not throw
            // but may be lost on restore.
            beginTransaction.commitNowAllowingStateLoss();
        }

        /**
         * A tag is looked up in the active manager and a fragment is used directly. A null or
         * other argument leaves nothing to dismiss.
         */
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
                // Clearing the field makes the next showLoadingDialog build a fresh dialog instead
                // of re-adding the dismissed one.
                if ("loading".equals(fragment.getTag())) {
                    m_loadingDialog = null;
                }
            }
        }

        /**
         * Exceptions from showing or hiding are printed and swallowed, so callers never see a
         * failed dialog operation.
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
     * Returns null when no fragment tagged "tracker" exists, and show and hide are then skipped
     * silently.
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

    /**
     * Does nothing here, so tasks queued with execBG finish with no effect unless a subclass
     * overrides this.
     */
    public void runTask(int i, Object... objArr) {
    }

    protected void showLoadingDialog() {
        // The same instance is reused until a hide clears it, so a second show before hiding finds
        // the dialog already added and adds nothing.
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
}
