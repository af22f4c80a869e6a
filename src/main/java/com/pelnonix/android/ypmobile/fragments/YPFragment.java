/*
 * Base fragment that runs SelfTask work on a background or UI thread and shows or hides dialogs
 * through the inner MyTask on the UI thread. Show (id 0) and hide (id 1) both work on the fragment
 * manager of the activity holding the "tracker" fragment, and they do nothing without one. The
 * loading dialog instance lives in m_loadingDialog from its show until a hide dismisses the dialog
 * tagged "loading".
 */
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

public class YPFragment extends BaseFragment implements SelfTask.Callback {

    protected Future execBG(int id, Object... args) {
        return Tasks.execBG(new SelfTask(this, id, args));
    }

    /**
     * Same as execBG except the SelfTask is run on the UI thread, and nothing is returned.
     */
    protected void execUI(int id, Object... args) {
        Tasks.execUI(new SelfTask(this, id, args));
    }

    protected void hideLoadingDialog() {
        // Passes the current field value; if it is null the hide path finds no fragment and does
        // nothing.
        Tasks.execUI(new MyTask(1, m_loadingDialog));
    }

    private LoadingDialog m_loadingDialog;

    /**
     * Routes on m_id: 0 means show, 1 means hide, and any other id is ignored. Exceptions from
     * either path are printed and swallowed.
     */
    private class MyTask extends Task<Void> {
        private final Object[] m_args;
        private final int m_id;

        public MyTask(int id, Object... args) {
            this.m_id = id;
            this.m_args = args;
        }

        /**
         * Expects args as [Fragment, String tag]; there is no effect without a tracker-held
         * manager.
         */
        private void runTaskShowDialog(Object... args) {
            Fragment fragment = (Fragment) args[0];
            String tag = (String) args[1];
            FragmentManager activeFragmentManager = getActiveFragmentManager();
            if (activeFragmentManager == null) {
                return;
            }
            // Flushes queued transactions first so isAdded reflects earlier asynchronous adds;
            // without it two quick shows of the same instance could both pass the check and add it
            // twice.
            activeFragmentManager.executePendingTransactions();
            if (fragment.isAdded()) {
                return;
            }
            FragmentTransaction transaction = activeFragmentManager.beginTransaction();
            transaction.add(fragment, tag);
            // Asynchronous commit that is still permitted after state saving; the flush above is
            // what keeps repeated shows safe.
            transaction.commitAllowingStateLoss();
        }

        /**
         * Takes a tag to look up or a Fragment instance, and dismisses the result only if it is a
         * DialogFragment.
         */
        private void runTaskHideDialog(Object... args) {
            Object tagOrFragment = args[0];
            Fragment fragment = null;
            if (tagOrFragment instanceof String) {
                FragmentManager activeFragmentManager = getActiveFragmentManager();
                if (activeFragmentManager == null) {
                    return;
                }
                fragment = activeFragmentManager.findFragmentByTag((String) tagOrFragment);
            } else if (tagOrFragment instanceof Fragment) {
                fragment = (Fragment) tagOrFragment;
            }
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
                // Clearing the field lets the next showLoadingDialog create a new instance.
                if ("loading".equals(fragment.getTag())) {
                    m_loadingDialog = null;
                }
            }
        }

        public Void execute() {
            try {
                if (this.m_id == 0) {
                    runTaskShowDialog(this.m_args);
                } else if (this.m_id == 1) {
                    runTaskHideDialog(this.m_args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Returns null when this fragment's activity has no fragment tagged "tracker"; otherwise
     * returns the manager of that tracker's activity.
     */
    private FragmentManager getActiveFragmentManager() {
        Fragment tracker = getActivity().getSupportFragmentManager().findFragmentByTag("tracker");
        if (tracker == null) {
            return null;
        }
        return tracker.getActivity().getSupportFragmentManager();
    }

    public void onDestroy() {
        super.onDestroy();
        LogClickListener.remove(this);
    }

    /**
     * Empty implementation of the SelfTask.Callback method.
     */
    public void runTask(int id, Object... args) {
    }

    /**
     * Reuses one instance until a hide clears it, so calling show twice before a hide adds the
     * dialog once.
     */
    protected void showLoadingDialog() {
        if (m_loadingDialog == null) {
            m_loadingDialog = new LoadingDialog();
        }
        Tasks.execUI(new MyTask(0, m_loadingDialog, "loading"));
    }

    protected void showMessageDialog(String message) {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setMessage(message);
        Tasks.execUI(new MyTask(0, messageDialog, "message"));
    }

    /**
     * Same as the one-argument form, with a title set before the dialog is queued under the tag
     * "message".
     */
    protected void showMessageDialog(String title, String message) {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        Tasks.execUI(new MyTask(0, messageDialog, "message"));
    }
}
