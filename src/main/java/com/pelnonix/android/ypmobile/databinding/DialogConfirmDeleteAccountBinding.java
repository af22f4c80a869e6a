/*
 * Binds the delete-account confirmation dialog, a RelativeLayout root with cancel and delete
 * buttons, a close image, a title and a warning text, to an object holding one final field per
 * view. inflate creates the tree and passes it to bind, which looks up each child by id. bind
 * returns the binding only after every lookup has succeeded, and otherwise throws a
 * NullPointerException naming the first missing id.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

@SuppressWarnings("checkstyle:all")
public final class DialogConfirmDeleteAccountBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final Button btnCancel;

    @NonNull
    public final Button btnDelete;

    @NonNull
    public final AppCompatImageView ivClose;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvWarning;

    /**
     * Private so that bind is the only way to build an instance; the views are stored unchecked
     * because bind has already found them.
     */
    private DialogConfirmDeleteAccountBinding(@NonNull RelativeLayout rootView,
            @NonNull Button btnCancel, @NonNull Button btnDelete,
            @NonNull AppCompatImageView ivClose, @NonNull TextView tvTitle,
            @NonNull TextView tvWarning) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnDelete = btnDelete;
        this.ivClose = ivClose;
        this.tvTitle = tvTitle;
        this.tvWarning = tvWarning;
    }

    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogConfirmDeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogConfirmDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so that inflate returns the dialog's own RelativeLayout root for
        // bind rather than the parent; a non-null parent still supplies layout parameters.
        View root = inflater.inflate(R.layout.dialog_confirm_delete_account, parent, false);
        if (attachToParent) {
            // Manual attachment means parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogConfirmDeleteAccountBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // id is assigned before each lookup, so a break leaves it on the missing view; for
        // example, if btnDelete is absent, id is R.id.btnDelete and ivClose, tvTitle and tvWarning
        // are not checked.
        missingId: {
            id = R.id.btnCancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnDelete;
            Button btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.ivClose;
            AppCompatImageView ivClose = ViewBindings.findChildViewById(rootView, id);
            if (ivClose == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.tvWarning;
            TextView tvWarning = ViewBindings.findChildViewById(rootView, id);
            if (tvWarning == null) {
                break missingId;
            }

            // A root that is not a RelativeLayout fails here with ClassCastException rather than
            // the missing-view message.
            return new DialogConfirmDeleteAccountBinding((RelativeLayout) rootView, btnCancel,
                    btnDelete, ivClose, tvTitle, tvWarning);
        }
        // Reached only through a break; getResourceName gives the "package:id/name" form, so the
        // example above yields a message ending in "id/btnDelete".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
