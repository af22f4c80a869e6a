/*
 * Builds a share dialog with no title bar for a Business taken from the fragment arguments,
 * showing only the actions that business allows. Each active row reports its view id through
 * setDialogResult and then closes the dialog. The arguments must hold a non-null business, since
 * its fields are read without a check.
 */
package com.pelnonix.android.ypmobile.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.fragments.YPDialogFragment;
import com.pelnonix.android.ypmobile.data.Business;

public class ShareBusinessDialog extends YPDialogFragment
    implements android.view.View.OnClickListener
{

    public ShareBusinessDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        Bundle args = getArguments();
        // A missing newContact key reads as false, which hides the address-book row.
        boolean newContact = args.getBoolean("newContact");
        Business business = (Business)args.getParcelable("business");
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_share, null);
        if (newContact)
        {
            // The listener is attached only when the row is shown.
            dialogView.findViewById(R.id.share_add_to_addressbook).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.share_add_to_addressbook).setOnClickListener(this);
        } else
        {
            dialogView.findViewById(R.id.share_add_to_addressbook).setVisibility(View.GONE);
        }
        // The cast needs the Facebook row's parent to be a LinearLayout. The params object is
        // changed in place before the view is laid out.
        android.widget.LinearLayout.LayoutParams layoutparams = (android.widget.LinearLayout.LayoutParams)dialogView.findViewById(R.id.share_facebook).getLayoutParams();
        if (!newContact)
        {
            // With the address-book row gone, the Facebook row becomes the top row, so its top
            // margin is reset. When newContact is true, the margin from the XML stays.
            layoutparams.topMargin = ViewUtil.convertDp(0, getActivity());
        }
        dialogView.findViewById(R.id.share_facebook).setOnClickListener(this);
        dialogView.findViewById(R.id.share_twitter).setOnClickListener(this);
        dialogView.findViewById(R.id.share_email).setOnClickListener(this);
        dialogView.findViewById(R.id.share_sms).setOnClickListener(this);
        // Example: rateable true but closed 1 hides the review row. The shown branch only adds a
        // listener, so the row's visibility comes from the layout.
        if (business.rateable && business.closed == 0)
        {
            dialogView.findViewById(R.id.share_write_review).setOnClickListener(this);
        } else
        {
            dialogView.findViewById(R.id.share_write_review).setVisibility(View.GONE);
        }
        // Same closed == 0 rule as reviews, here gated by photosUploadAllowed.
        if (business.photosUploadAllowed && business.closed == 0)
        {
            dialogView.findViewById(R.id.share_add_photo).setOnClickListener(this);
        } else
        {
            dialogView.findViewById(R.id.share_add_photo).setVisibility(View.GONE);
        }
        if (business.improvable)
        {
            dialogView.findViewById(R.id.share_update_info).setOnClickListener(this);
        } else
        {
            dialogView.findViewById(R.id.share_update_info).setVisibility(View.GONE);
        }
        dialogView.findViewById(R.id.share_cancel).setOnClickListener(this);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // 1 = no title bar
        dialog.requestWindowFeature(1);
        return dialog;
    }

    @Override
    public void onClick(View view)
    {
        setDialogResult(view.getId());
        dismiss();
    }
}
