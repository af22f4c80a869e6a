/*
 * Gives typed access to the views of the change-password layout. Both inflate methods end in bind,
 * which finds the current-password field, the error banner and the new-password field under the
 * root. It builds the binding only when all three are present and otherwise throws, naming the
 * first id it could not find, so a returned binding never holds a null view.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.YPFormPasswordEditTextView;

/**
 * Binds R.layout.activity_change_password (me/ChangePasswordActivity).
 */
public final class ActivityChangePasswordBinding {
    /**
     * The layout's top view. bind casts the given root to LinearLayout, so the layout's root must
     * be one.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final YPFormPasswordEditTextView changePassCurrentPass;

    @NonNull
    public final TextView changePassErrorBanner;

    @NonNull
    public final YPFormPasswordEditTextView changePassNewPass;

    private ActivityChangePasswordBinding(@NonNull LinearLayout rootView,
            @NonNull YPFormPasswordEditTextView changePassCurrentPass,
            @NonNull TextView changePassErrorBanner,
            @NonNull YPFormPasswordEditTextView changePassNewPass) {
        this.rootView = rootView;
        this.changePassCurrentPass = changePassCurrentPass;
        this.changePassErrorBanner = changePassErrorBanner;
        this.changePassNewPass = changePassNewPass;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChangePasswordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent with attach set to false gives the root the parent's layout
        // parameters but returns the root itself rather than the parent. That way bind always
        // starts from the layout's own top view, and the addView below attaches it when asked.
        View root = inflater.inflate(R.layout.activity_change_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityChangePasswordBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup sets id before it searches, so a break leaves id on the view that was
        // missing. For example, if the error banner is absent, id is change_pass_error_banner and
        // the lookup after it is skipped.
        missingId: {
            id = R.id.change_pass_current_pass;
            YPFormPasswordEditTextView changePassCurrentPass = ViewBindings.findChildViewById(rootView, id);
            if (changePassCurrentPass == null) {
                break missingId;
            }

            id = R.id.change_pass_error_banner;
            TextView changePassErrorBanner = ViewBindings.findChildViewById(rootView, id);
            if (changePassErrorBanner == null) {
                break missingId;
            }

            id = R.id.change_pass_new_pass;
            YPFormPasswordEditTextView changePassNewPass = ViewBindings.findChildViewById(rootView, id);
            if (changePassNewPass == null) {
                break missingId;
            }

            return new ActivityChangePasswordBinding((LinearLayout) rootView, changePassCurrentPass,
                    changePassErrorBanner, changePassNewPass);
        }
        // getResourceName turns the numeric id into its package-qualified name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
