package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

/**
 * Presents a Yes/No message asking the user if they want to clear their
 * search history.
 */
public class ClearSearchHistoryDialog extends YPDialogFragment implements AlertDialog.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Are you sure you want to clear your search history?");
        // Both buttons report through onClick, so the dialog result is the clicked button's ID.
        builder.setPositiveButton("Yes", LogClickListener.get(this));
        builder.setNegativeButton("No", LogClickListener.get(this));
        AlertDialog dialog = builder.create();
        // Touching outside does not dismiss it, so the user must pick Yes or No.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Sets the dialog result to the ID of the button the user clicked.
     *
     * @param dialogInterface The dialog interface that invoked this method.
     * @param i The ID of the button that was clicked.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // For this dialog i is DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
        setDialogResult(i);
    }
}
