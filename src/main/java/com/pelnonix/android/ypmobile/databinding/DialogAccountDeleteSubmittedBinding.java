/*
 * Binds the dialog shown after an account deletion request is submitted: a RelativeLayout root
 * holding a loading image, a text container and two text views, each exposed as a final field.
 * inflate builds the tree and hands it to bind, which looks up each child by id. bind returns the
 * binding only when every lookup succeeds, and otherwise throws a NullPointerException naming the
 * first absent id.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

@SuppressWarnings("checkstyle:all")
public final class DialogAccountDeleteSubmittedBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView ivLoading;

    @NonNull
    public final LinearLayoutCompat tvContainer;

    @NonNull
    public final TextView tvRequestSubmitted;

    @NonNull
    public final TextView tvTitle;

    /**
     * Private so that bind is the only way to build an instance; it stores the already-resolved
     * views unchecked.
     */
    private DialogAccountDeleteSubmittedBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageView ivLoading, @NonNull LinearLayoutCompat tvContainer,
            @NonNull TextView tvRequestSubmitted, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.ivLoading = ivLoading;
        this.tvContainer = tvContainer;
        this.tvRequestSubmitted = tvRequestSubmitted;
        this.tvTitle = tvTitle;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAccountDeleteSubmittedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAccountDeleteSubmittedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that the inflated RelativeLayout, not the parent, comes back
        // for bind; a non-null parent still supplies layout parameters.
        View root = inflater.inflate(R.layout.dialog_account_delete_submitted, parent, false);
        if (attachToParent) {
            // Manual attachment means parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAccountDeleteSubmittedBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // id is set before each lookup, so a break leaves it holding the missing view; if
        // ivLoading and tvTitle were both absent, only ivLoading would be reported because it is
        // checked first.
        missingId: {
            id = R.id.ivLoading;
            ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
            if (ivLoading == null) {
                break missingId;
            }

            id = R.id.tvContainer;
            LinearLayoutCompat tvContainer = ViewBindings.findChildViewById(rootView, id);
            if (tvContainer == null) {
                break missingId;
            }

            id = R.id.tvRequestSubmitted;
            TextView tvRequestSubmitted = ViewBindings.findChildViewById(rootView, id);
            if (tvRequestSubmitted == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // A root that is not a RelativeLayout fails here with ClassCastException instead of
            // the missing-view message.
            return new DialogAccountDeleteSubmittedBinding((RelativeLayout) rootView, ivLoading,
                    tvContainer, tvRequestSubmitted, tvTitle);
        }
        // Reached only through a break; getResourceName gives the "package:id/name" form used in
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
