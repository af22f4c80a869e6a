/*
 * Shows a one-button notice whose text comes from a string resource, and stores the pressed
 * button's code through setDialogResult in the base fragment.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

public class NoReviewPointsDialog extends YPDialogFragment implements DialogInterface.OnClickListener {

	public NoReviewPointsDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getString resolves the text while the dialog is being created, so the fragment must be
		// attached to an activity at this point.
		builder.setMessage(getString(2131231267));
		builder.setPositiveButton("Ok", LogClickListener.get(this));

		AlertDialog dialog = builder.create();
		// Outside taps are ignored, so the notice is left through Ok or the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		setDialogResult(which);
	}

}
