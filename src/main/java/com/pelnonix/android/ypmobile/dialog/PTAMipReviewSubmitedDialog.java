/*
 * Builds a one-button alert saying a review was submitted. Its message comes from a string
 * resource formatted with the "pointsCollected" argument, and both texts are then passed to
 * UIUtil.formatReviewSubmittedPTAPoints. The Close button goes through LogClickListener and
 * reports its button code to setDialogResult. Taps outside the dialog do not close it.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class PTAMipReviewSubmitedDialog extends YPDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be set before the dialog is created, or this call throws a
        // NullPointerException; the value is read as a String, not an int.
        String pointsCollected = getArguments().getString("pointsCollected");
        String bookText = String.format(getActivity().getResources().getString(2131165623), pointsCollected);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(UIUtil.formatReviewSubmittedPTAPoints(getActivity(), bookText, pointsCollected));
        dialog.setPositiveButton("CLOSE", LogClickListener.get(this));
        Dialog result = dialog.create();
        result.setCanceledOnTouchOutside(false);
        result.requestWindowFeature(1);
        return result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the DialogInterface button code, here BUTTON_POSITIVE because Close is the only
        // button.
        setDialogResult(which);
    }
}
