/*
 * Base bottom-sheet fragment that queues background work and shows or hides dialogs on the UI
 * thread. Dialog changes go through MyTask, which Tasks.execUI runs with an id: 0 adds a fragment
 * under a tag, and 1 dismisses one. The loading dialog is kept in m_loadingDialog between a show
 * and its hide. Both paths act on the fragment manager of the activity that holds the "tracker"
 * fragment, and they do nothing when no such fragment exists.
 */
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

public class YPBottomSheetFragment extends BaseBottomSheetFragment implements SelfTask.Callback {

    /**
     * Wraps the id and arguments in a SelfTask with this fragment as its callback, and returns the
     * Future so callers can wait on or cancel the work.
     */
    protected Future execBG(int id, Object... args) {
        return Tasks.execBG(new SelfTask(this, id, args));
    }

    protected void hideLoadingDialog() {
        // The field is read when this is called, so if no loading dialog was ever shown the task
        // gets null, matches neither branch in runTaskHideDialog, and does nothing.
        Tasks.execUI(new MyTask(1, m_loadingDialog));
    }

    private LoadingDialog m_loadingDialog;

    /**
     * UI-thread task that routes on m_id: 0 runs the show path and 1 runs the hide path, while any
     * other id does nothing.
     */
    private class MyTask extends Task<Void> {
        private final Object[] m_args;
        private final int m_id;

        public MyTask(int id, Object... args) {
            this.m_id = id;
            this.m_args = args;
        }

        /**
         * Expects args as [Fragment, String tag]. It returns early when there is no tracker-held
         * manager or when the fragment is already added, so repeated shows of one instance add it
         * only once.
         */
        private void runTaskShowDialog(Object... args) {
            Fragment fragment = (Fragment) args[0];
            String tag = (String) args[1];
            FragmentManager activeFragmentManager = getActiveFragmentManager();
            if (activeFragmentManager == null) {
                return;
            }
            if (fragment.isAdded()) {
                return;
            }
            FragmentTransaction transaction = activeFragmentManager.beginTransaction();
            transaction.add(fragment, tag);
            // Commits synchronously, so isAdded is already true for the next show, and the commit
            // is still allowed after the activity's state has been saved.
            transaction.commitNowAllowingStateLoss();
        }

        /**
         * Accepts either a tag, looked up in the active manager, or a Fragment instance, and only
         * dismisses a result that is a DialogFragment.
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
                // Clearing the field means the next showLoadingDialog builds a fresh instance and
                // does not reuse the dismissed one.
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
     * Finds the fragment tagged "tracker" in this fragment's activity and returns the manager of
     * the activity holding it, or null when there is none.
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

    protected void showLoadingDialog() {
        // The same instance is reused until a hide clears it, so a second show before hiding finds
        // the dialog already added and adds nothing.
        if (m_loadingDialog == null) {
            m_loadingDialog = new LoadingDialog();
        }
        Tasks.execUI(new MyTask(0, m_loadingDialog, "loading"));
    }

    /**
     * Each call creates a new dialog under the tag "message", so several messages can be queued
     * one after another.
     */
    protected void showMessageDialog(String message) {
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.setMessage(message);
        Tasks.execUI(new MyTask(0, messageDialog, "message"));
    }
}
