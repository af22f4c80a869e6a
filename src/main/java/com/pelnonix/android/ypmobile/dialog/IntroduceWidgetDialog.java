/*
 * Builds a modal prompt suggesting the home-screen widget and hands the code of the pressed button
 * to the inherited setDialogResult, so the caller learns whether the user accepted or asked not to
 * be reminded.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

public class IntroduceWidgetDialog extends YPDialogFragment implements
        DialogInterface.OnClickListener {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle("Try our YP widget!");
        ab.setMessage("Enjoying the YP app? Add the YP widget to your home screen for faster access!");
        // Both buttons get a listener built the same way from this fragment, so the only thing
        // that tells them apart in onClick is the which value.
        ab.setPositiveButton("OK", LogClickListener.get(this));
        ab.setNegativeButton("Don't remind me", LogClickListener.get(this));
        Dialog dialog = ab.create();
        // Touches outside the window do not dismiss it, so the usual way out is one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        // Window features must be requested before the dialog is first shown, which is why this
        // comes after create but inside onCreateDialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void onClick(DialogInterface dialog, int which) {
        setDialogResult(which);
    }
}
