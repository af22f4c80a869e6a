/*
 * Gives typed access to the two buttons of the delete-account confirmation layout, cancel and
 * delete. Both inflate methods end in bind, which finds each button under the root and throws,
 * naming the missing id, unless both are there.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

/**
 * Binds R.layout.activity_delete_account_confirmation (DeleteAccountConfirmationActivity).
 */
public final class ActivityDeleteAccountConfirmationBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnCancel;

    @NonNull
    public final Button btndelete;

    private ActivityDeleteAccountConfirmationBinding(@NonNull LinearLayout rootView,
            @NonNull Button btnCancel, @NonNull Button btndelete) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btndelete = btndelete;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDeleteAccountConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDeleteAccountConfirmationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here. Attaching is done separately, so the
        // returned binding wraps the layout's root, not the parent.
        View root = inflater.inflate(R.layout.activity_delete_account_confirmation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDeleteAccountConfirmationBinding bind(@NonNull View rootView) {
        int id;
        // btnCancel is looked up first, so when both buttons are absent the exception names
        // btnCancel.
        missingId: {
            id = R.id.btnCancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btndelete;
            Button btndelete = ViewBindings.findChildViewById(rootView, id);
            if (btndelete == null) {
                break missingId;
            }

            // The cast requires the layout's top view to be a LinearLayout; any other root fails
            // here with a ClassCastException instead of the missing-view message.
            return new ActivityDeleteAccountConfirmationBinding((LinearLayout) rootView, btnCancel,
                    btndelete);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
