/*
 * Confirms sharing a MyBook collection and reassures the user that notes stay private; the pressed
 * button code goes to setDialogResult. It keeps its title, since the title holds the main
 * statement.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

/**
 * Dialog continuation handler for Share MyBook Collection option.
 */
public class MyBookShareCollectionDialog extends YPDialogFragment implements DialogInterface.OnClickListener
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {        
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle("You are about to share a mybook collection.");
        ab.setMessage("Your notes are personal and won't be shared.");
        // Both buttons use listeners from LogClickListener.get, so onClick separates them only by
        // which.
        ab.setPositiveButton("OK", LogClickListener.get(this));
        ab.setNegativeButton("Cancel", LogClickListener.get(this));
        Dialog dialog = ab.create();
        // Outside touches are ignored so the user answers explicitly.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

	public void onClick(DialogInterface dialog, int which) 
	{
		setDialogResult(which);
	}
}
