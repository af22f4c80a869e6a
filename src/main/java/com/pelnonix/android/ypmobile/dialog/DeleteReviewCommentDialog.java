/*
 * Asks the user to confirm deleting a comment with a Yes/No alert, and stores the pressed button's
 * code through setDialogResult in the base dialog fragment. Both buttons are registered through
 * LogClickListener.get(this) rather than with this fragment directly.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

public class DeleteReviewCommentDialog extends YPDialogFragment implements DialogInterface.OnClickListener {

	public DeleteReviewCommentDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Are you sure you want to delete this comment?");
		builder.setPositiveButton("Yes", LogClickListener.get(this));
		builder.setNegativeButton("No", LogClickListener.get(this));

		AlertDialog dialog = builder.create();
		// Taps outside the dialog are ignored, so a stray touch cannot close it without a choice
		// being made.
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * which is the button code the dialog reports, such as DialogInterface.BUTTON_POSITIVE for
	 * Yes, and it is handed on unchanged.
	 */
	public void onClick(DialogInterface dialogInterface, int which) {
		setDialogResult(which);
	}

}
