/*
 * Confirms a submitted review. It fills a string resource with the points collected and the
 * current promo's organization name, then lets UIUtil.formatReviewSubmittedPTAPoints style the
 * finished text. Two buttons with resource labels go through LogClickListener.get(this), and the
 * pressed button's code is stored via setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class PTAReviewSubmittedDialog extends YPDialogFragment implements DialogInterface.OnClickListener {

	public PTAReviewSubmittedDialog() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();

		// The promo comes from the shared app session, not the arguments. It must be non-null when
		// the dialog is built, or reading orgName fails.
		Promo promo = Data.appSession().getPromo();
		// Points arrive as a string under "pointsCollected". They are used as the first format
		// argument and are passed again to the formatter along with the finished text.
		String pointsCollected = bundle.getString("pointsCollected");
		// The resource is filled with the points first and the organization name second, so its
		// placeholders must take two strings in that order.
		String successReviewString = String.format(getActivity().getResources().getString(2131231270),pointsCollected, promo.orgName);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(UIUtil.formatReviewSubmittedPTAPoints(getActivity(),successReviewString,pointsCollected));
		builder.setPositiveButton(getActivity().getString(2131231268),LogClickListener.get(this));
		builder.setNegativeButton(getActivity().getString(2131231269),LogClickListener.get(this));

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void onClick(DialogInterface dialogInterface, int which) {
		setDialogResult(which);
	}

}
