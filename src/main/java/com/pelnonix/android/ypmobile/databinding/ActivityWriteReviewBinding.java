/*
 * Wraps the write-review screen's view tree in an object whose final fields point at its named
 * child views, so callers reach them without repeated lookups. Callers either inflate the layout
 * through inflate, which hands the new tree to bind, or pass a tree they already inflated straight
 * to bind. bind resolves every required child by id and only then calls the private constructor,
 * so an instance exists only when all lookups succeeded. If a view is absent, binding ends with a
 * NullPointerException that names the first missing resource. The included rating row and toolbar
 * are exposed as their own binding objects rather than as plain views.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.BusinessCardView;

@SuppressWarnings("checkstyle:all")
public final class ActivityWriteReviewBinding {
    /**
     * Root LinearLayout of the bound tree; it is the same view that was passed to bind, kept
     * private and exposed through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout reviewBoxBackground;

    @NonNull
    public final TextView reviewCharacterCount;

    @NonNull
    public final TextView reviewErrorMessage;

    @NonNull
    public final TextView reviewErrorView;

    @NonNull
    public final FragmentContainerView reviewLocalPhotoContainer;

    /**
     * Holds the binding object for the included rating layout, built by
     * ViewReviewRatingBinding.bind from the container view, so its children are reached through
     * this object rather than through the container.
     */
    @NonNull
    public final ViewReviewRatingBinding reviewOverallRatingContainer;

    @NonNull
    public final FragmentContainerView reviewUploadedPhotoContainer;

    /**
     * Binding object for the included toolbar layout, created from the view found under
     * R.id.toolbar_actionbar in the same way as the rating container.
     */
    @NonNull
    public final ToolbarActionbarBinding toolbarActionbar;

    @NonNull
    public final LinearLayout writeReivewContainer;

    @NonNull
    public final LinearLayout writeReviewAddPhotoBtn;

    @NonNull
    public final EditText writeReviewBody;

    @NonNull
    public final TextView writeReviewBodyHint;

    @NonNull
    public final BusinessCardView writeReviewBusinessCardView;

    @NonNull
    public final ScrollView writeReviewScroll;

    @NonNull
    public final Button writeReviewSubmitBtn;

    /**
     * Private so that bind is the only way to build an instance; it stores the references without
     * checking them, because bind has already found each view.
     */
    private ActivityWriteReviewBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout reviewBoxBackground, @NonNull TextView reviewCharacterCount,
            @NonNull TextView reviewErrorMessage, @NonNull TextView reviewErrorView,
            @NonNull FragmentContainerView reviewLocalPhotoContainer,
            @NonNull ViewReviewRatingBinding reviewOverallRatingContainer,
            @NonNull FragmentContainerView reviewUploadedPhotoContainer,
            @NonNull ToolbarActionbarBinding toolbarActionbar,
            @NonNull LinearLayout writeReivewContainer,
            @NonNull LinearLayout writeReviewAddPhotoBtn, @NonNull EditText writeReviewBody,
            @NonNull TextView writeReviewBodyHint,
            @NonNull BusinessCardView writeReviewBusinessCardView,
            @NonNull ScrollView writeReviewScroll, @NonNull Button writeReviewSubmitBtn) {
        this.rootView = rootView;
        this.reviewBoxBackground = reviewBoxBackground;
        this.reviewCharacterCount = reviewCharacterCount;
        this.reviewErrorMessage = reviewErrorMessage;
        this.reviewErrorView = reviewErrorView;
        this.reviewLocalPhotoContainer = reviewLocalPhotoContainer;
        this.reviewOverallRatingContainer = reviewOverallRatingContainer;
        this.reviewUploadedPhotoContainer = reviewUploadedPhotoContainer;
        this.toolbarActionbar = toolbarActionbar;
        this.writeReivewContainer = writeReivewContainer;
        this.writeReviewAddPhotoBtn = writeReviewAddPhotoBtn;
        this.writeReviewBody = writeReviewBody;
        this.writeReviewBodyHint = writeReviewBodyHint;
        this.writeReviewBusinessCardView = writeReviewBusinessCardView;
        this.writeReviewScroll = writeReviewScroll;
        this.writeReviewSubmitBtn = writeReviewSubmitBtn;
    }

    /**
     * Returns the root of the bound layout, the view a caller hands to setContentView or adds to a
     * parent.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflating with no parent and no attachment, so the root gets no layout
     * parameters from a parent.
     */
    @NonNull
    public static ActivityWriteReviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWriteReviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is passed as false even when attaching, because LayoutInflater.inflate then
        // returns the layout's own root instead of the parent; bind needs that root, and a
        // non-null parent still supplies its layout parameters.
        View root = inflater.inflate(R.layout.activity_write_review, parent, false);
        if (attachToParent) {
            // Attachment happens here after inflation, so the returned binding's root is the child
            // just added; parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required child of rootView in turn and builds the binding; it accepts any tree
     * inflated from this layout, which lets callers bind a view they inflated themselves.
     */
    @NonNull
    public static ActivityWriteReviewBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // Each step assigns id before its lookup, so breaking out of this labeled block leaves id
        // holding the view that was not found; later views are not checked, so only the first
        // missing one in this order is reported.
        missingId: {
            id = R.id.review_box_background;
            LinearLayout reviewBoxBackground = ViewBindings.findChildViewById(rootView, id);
            if (reviewBoxBackground == null) {
                break missingId;
            }

            id = R.id.review_character_count;
            TextView reviewCharacterCount = ViewBindings.findChildViewById(rootView, id);
            if (reviewCharacterCount == null) {
                break missingId;
            }

            id = R.id.review_error_message;
            TextView reviewErrorMessage = ViewBindings.findChildViewById(rootView, id);
            if (reviewErrorMessage == null) {
                break missingId;
            }

            id = R.id.review_error_view;
            TextView reviewErrorView = ViewBindings.findChildViewById(rootView, id);
            if (reviewErrorView == null) {
                break missingId;
            }

            id = R.id.review_local_photo_container;
            FragmentContainerView reviewLocalPhotoContainer = ViewBindings.findChildViewById(rootView, id);
            if (reviewLocalPhotoContainer == null) {
                break missingId;
            }

            id = R.id.review_overall_rating_container;
            View reviewOverallRatingContainer = ViewBindings.findChildViewById(rootView, id);
            if (reviewOverallRatingContainer == null) {
                break missingId;
            }
            // The container is the root of an included layout, so it is passed to that layout's
            // own bind, which resolves the nested children before the remaining lookups here run.
            ViewReviewRatingBinding binding_reviewOverallRatingContainer = ViewReviewRatingBinding.bind(reviewOverallRatingContainer);

            id = R.id.review_uploaded_photo_container;
            FragmentContainerView reviewUploadedPhotoContainer = ViewBindings.findChildViewById(rootView, id);
            if (reviewUploadedPhotoContainer == null) {
                break missingId;
            }

            id = R.id.toolbar_actionbar;
            View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbarActionbar == null) {
                break missingId;
            }
            ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

            id = R.id.write_reivew_container;
            LinearLayout writeReivewContainer = ViewBindings.findChildViewById(rootView, id);
            if (writeReivewContainer == null) {
                break missingId;
            }

            id = R.id.write_review_add_photo_btn;
            LinearLayout writeReviewAddPhotoBtn = ViewBindings.findChildViewById(rootView, id);
            if (writeReviewAddPhotoBtn == null) {
                break missingId;
            }

            id = R.id.write_review_body;
            EditText writeReviewBody = ViewBindings.findChildViewById(rootView, id);
            if (writeReviewBody == null) {
                break missingId;
            }

            id = R.id.write_review_body_hint;
            TextView writeReviewBodyHint = ViewBindings.findChildViewById(rootView, id);
            if (writeReviewBodyHint == null) {
                break missingId;
            }

            id = R.id.write_review_business_card_view;
            BusinessCardView writeReviewBusinessCardView = ViewBindings.findChildViewById(rootView, id);
            if (writeReviewBusinessCardView == null) {
                break missingId;
            }

            id = R.id.write_review_scroll;
            ScrollView writeReviewScroll = ViewBindings.findChildViewById(rootView, id);
            if (writeReviewScroll == null) {
                break missingId;
            }

            id = R.id.write_review_submit_btn;
            Button writeReviewSubmitBtn = ViewBindings.findChildViewById(rootView, id);
            if (writeReviewSubmitBtn == null) {
                break missingId;
            }

            // The cast requires the layout root to be a LinearLayout; a root of another type fails
            // here with ClassCastException, not with the missing-view message.
            return new ActivityWriteReviewBinding((LinearLayout) rootView, reviewBoxBackground,
                    reviewCharacterCount, reviewErrorMessage, reviewErrorView,
                    reviewLocalPhotoContainer, binding_reviewOverallRatingContainer,
                    reviewUploadedPhotoContainer, binding_toolbarActionbar, writeReivewContainer,
                    writeReviewAddPhotoBtn, writeReviewBody, writeReviewBodyHint,
                    writeReviewBusinessCardView, writeReviewScroll, writeReviewSubmitBtn);
        }
        // Reached only through a break; getResourceName turns the numeric id into its
        // "package:id/name" form, so a missing review_error_message gives a message ending in
        // "id/review_error_message".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
