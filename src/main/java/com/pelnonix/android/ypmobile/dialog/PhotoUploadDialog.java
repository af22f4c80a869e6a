/*
 * Shows a dialog with no title bar offering camera, gallery and cancel choices. It reports the
 * tapped choice's view id through setDialogResult.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;

public class PhotoUploadDialog extends YPDialogFragment
    implements android.content.DialogInterface.OnClickListener, android.view.View.OnClickListener
{

    public PhotoUploadDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_photo_upload, null);
        dialogView.findViewById(R.id.upload_photo_camera).setOnClickListener(this);
        dialogView.findViewById(R.id.upload_photo_gallery).setOnClickListener(this);
        dialogView.findViewById(R.id.upload_photo_cancel).setOnClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        // Tapping outside cancels the dialog without going through either onClick method.
        dialog.setCanceledOnTouchOutside(true);
        // 1 = no title bar
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Passes the button index straight on as the result and, unlike the view handler, does not
        // call dismiss.
        setDialogResult(which);
    }

    @Override
    public void onClick(View view)
    {
        // The result is a view id such as R.id.upload_photo_camera, and it is set before the
        // dialog is dismissed.
        setDialogResult(view.getId());
        dismiss();
    }
}
