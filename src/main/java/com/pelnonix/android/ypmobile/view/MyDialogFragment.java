/*
 * The handler posts the self-dismiss when the dialog is created. onDestroy cancels it, so no
 * dismiss is left pending after the fragment is gone.
 */
package com.pelnonix.android.ypmobile.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

/**
 * A notice built from its arguments "title" and "message" that closes itself after "duration"
 * milliseconds (0 or none: it stays until dismissed).
 */
public class MyDialogFragment extends DialogFragment {
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Runnable m_dismiss = new Runnable() {
        @Override
        public void run() {
            // dismissAllowingStateLoss is used so the timer can still close the dialog after the
            // activity has saved its state, when plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When there are no arguments, the strings are null and getLong returns 0, so the dialog
        // never closes itself.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("message"));
        long duration = args.getLong("duration");
        if (duration > 0) {
            // This runs each time the dialog is created, so a recreated fragment starts its timer
            // again.
            m_handler.postDelayed(m_dismiss, duration);
        }
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_handler.removeCallbacks(m_dismiss);
    }
}
