package com.pelnonix.android.ypmobile.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.pelnonix.android.app.BaseDialogFragment;
import com.pelnonix.android.app.DialogActivity;

/**
 * Base of the dialogs that DialogTask shows through DialogActivity. The choice goes back as the
 * activity's result, extra "id", which is what DialogTask reads; closing the dialog closes its
 * host.
 */
public class YPDialogFragment extends BaseDialogFragment {

    protected void setDialogResult(int which) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("id", which);
        activity.setResult(Activity.RESULT_OK, data);
        finishHost(activity);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        finishHost(getActivity());
    }

    // DialogActivity exists only to show this dialog; a recreation is no close.
    private static void finishHost(Activity activity) {
        if (activity instanceof DialogActivity && !activity.isFinishing() && !activity.isChangingConfigurations()) {
            activity.finish();
        }
    }
}
