/*
 * Shows a fixed message about saving businesses, with OK and Cancel buttons. Both buttons go
 * through LogClickListener, and onClick passes BUTTON_POSITIVE or BUTTON_NEGATIVE to
 * setDialogResult so the host can tell the two choices apart.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

public class SaveToAddressBookDialog extends YPDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage("We'll always add the businesses you save to your contacts to mybook, where you can see the most up-to-date business info.");
        dialog.setPositiveButton("OK", LogClickListener.get(this));
        dialog.setNegativeButton("Cancel", LogClickListener.get(this));
        Dialog result = dialog.create();
        // Taps outside are ignored; a back-key cancel does not reach onClick, so neither button
        // code is reported.
        result.setCanceledOnTouchOutside(false);
        result.requestWindowFeature(1);
        return result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        setDialogResult(which);
    }
}
