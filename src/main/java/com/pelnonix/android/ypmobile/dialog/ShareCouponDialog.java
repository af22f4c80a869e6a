/*
 * Reuses the business share layout for a coupon and keeps Facebook, Twitter, email, SMS and cancel
 * active. It reports the tapped view id through setDialogResult and then dismisses. It reads no
 * fragment arguments.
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

public class ShareCouponDialog extends YPDialogFragment
    implements android.view.View.OnClickListener
{

    public ShareCouponDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_share, null);
        LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)dialogView.findViewById(R.id.share_facebook).getLayoutParams();
        // Always resets the Facebook row's top margin, as the business dialog does when there is
        // no address-book row. The cast assumes a LinearLayout parent.
        layoutparams.topMargin = ViewUtil.convertDp(0, getActivity());
        dialogView.findViewById(R.id.share_facebook).setOnClickListener(this);
        dialogView.findViewById(R.id.share_twitter).setOnClickListener(this);
        dialogView.findViewById(R.id.share_email).setOnClickListener(this);
        dialogView.findViewById(R.id.share_sms).setOnClickListener(this);
        // Unlike the business dialog, these three rows are hidden with no condition.
        dialogView.findViewById(R.id.share_write_review).setVisibility(View.GONE);
        dialogView.findViewById(R.id.share_add_photo).setVisibility(View.GONE);
        dialogView.findViewById(R.id.share_update_info).setVisibility(View.GONE);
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
        // The result is the tapped row's id, for example R.id.share_sms.
        setDialogResult(view.getId());
        dismiss();
    }
}
