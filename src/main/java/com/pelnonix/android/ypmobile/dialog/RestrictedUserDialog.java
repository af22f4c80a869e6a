/*
 * Shows a fixed-text alert saying that accounts with restricted access cannot use this feature.
 * Its single Ok button is registered as the negative button, so onClick passes
 * DialogInterface.BUTTON_NEGATIVE to setDialogResult, and callers should check for that value.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

public class RestrictedUserDialog extends YPDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Feature not available.");
        dialog.setMessage("Your phone or tablet account allows you Restricted Access to this app. Contact the main" +
                " account holder to enable use of this feature.");
        dialog.setNegativeButton("Ok", LogClickListener.get(this));
        Dialog result = dialog.create();
        // Only the button or the back key closes the dialog; a back-key cancel does not reach
        // onClick.
        result.setCanceledOnTouchOutside(false);
        result.requestWindowFeature(1);
        return result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        setDialogResult(which);
    }
}
