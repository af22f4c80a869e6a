/*
 * Shows an indeterminate ProgressDialog that ignores outside touches and displays the "message"
 * argument or a default text. dismiss and the start and stop callbacks share two flags, so a
 * dismiss request that arrives while the fragment is not started is remembered and carried out on
 * the next onStart.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.pelnonix.android.app.BaseDialogFragment;

public final class LoadingDialog extends BaseDialogFragment {
    private boolean m_dismissQueued;
    private boolean m_started;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        Bundle arguments = getArguments();
        String string = "Loading...";
        // containsKey checks only that the key is present; a key mapped to null turns into the
        // text "null" through String.valueOf.
        if (arguments != null && arguments.containsKey("message")) {
            string = String.valueOf(arguments.getString("message"));
        }
        progressDialog.setMessage(string);
        progressDialog.setIndeterminate(true);
        return progressDialog;
    }

    // Dismissal before onStart is deferred until the dialog has started.
    @Override
    public void dismiss() {
        if (this.m_started) {
            super.dismiss();
        } else {
            this.m_dismissQueued = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.m_started = true;
        if (this.m_dismissQueued) {
            this.m_dismissQueued = false;
            super.dismiss();
        }
    }

    @Override
    public void onStop() {
        // Clearing m_started makes any dismiss call after stop queue again instead of dismissing
        // at once.
        super.onStop();
        this.m_started = false;
    }
}
