/*
 * Confirms making a shared MyBook collection private again, explaining that only the owner will
 * see it; the pressed button code is passed to setDialogResult. The title carries the question and
 * is kept.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.log.LogClickListener;

/**
 * Dialog continuation handler for Unshare MyBook Collection option.
 */
public class MyBookUnshareCollectionDialog extends YPDialogFragment implements DialogInterface.OnClickListener
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {        
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle("Stop sharing this collection?");
        ab.setMessage("If you make this collection private, only you can view it.");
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
