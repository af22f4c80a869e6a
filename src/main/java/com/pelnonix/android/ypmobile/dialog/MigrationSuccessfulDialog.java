/*
 * Shows a one-button notice that saved businesses and coupons now live in mybook, and stores the
 * pressed button's code through setDialogResult in the base fragment.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;

public class MigrationSuccessfulDialog extends YPDialogFragment
		implements DialogInterface.OnClickListener {

	public MigrationSuccessfulDialog(){}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("All of your previously saved businesses and coupons can now be found in mybook " +
				"where you can access them on all of your devices. Start using mybook today!");
		// The button is wired to this fragment directly, not through LogClickListener, so pressing
		// OK calls onClick with DialogInterface.BUTTON_POSITIVE (-1).
		builder.setPositiveButton("OK", this);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		setDialogResult(which);
	}
}
