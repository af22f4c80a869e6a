/*
 * Binds the action sheet layout, whose root is a ScrollView, to an object exposing its buttons,
 * grouping containers, header and dividers as final fields. inflate creates the tree from
 * R.layout.bpp_action_sheet and passes it to bind, and bind can also take a tree inflated
 * elsewhere. bind checks each required child in a fixed order and calls the private constructor
 * only once every one has been found. Otherwise it throws a NullPointerException naming the first
 * missing id. The root appears twice: as the private rootView returned by getRoot and as the
 * public bppActionSheetLayout field.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

@SuppressWarnings("checkstyle:all")
public final class BppActionSheetBinding {
    /**
     * The ScrollView root; it is the same object as bppActionSheetLayout, since bind passes
     * rootView for both.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Not looked up by id: bind takes it from the root view itself, so it can never be reported
     * missing and refers to the same ScrollView that getRoot returns.
     */
    @NonNull
    public final ScrollView bppActionSheetLayout;

    /**
     * The LinearLayout groups are plain containers; the binding only locates them and leaves their
     * visibility and contents to its callers.
     */
    @NonNull
    public final LinearLayout collectionsCustomActions;

    @NonNull
    public final LinearLayout customActions;

    @NonNull
    public final Button customActionsAddPhotoButton;

    @NonNull
    public final Button customActionsDeleteCollectionButton;

    @NonNull
    public final Button customActionsEditCollectionButton;

    @NonNull
    public final Button customActionsNoteButton;

    @NonNull
    public final Button customActionsOrganizeButton;

    /**
     * The header container and its message text are separate fields, so callers can set the text
     * and toggle the container independently.
     */
    @NonNull
    public final LinearLayout customActionsPtaInviteHeaderContainer;

    @NonNull
    public final TextView customActionsPtaInviteHeaderMsg;

    @NonNull
    public final Button customActionsSaveToContactsButton;

    @NonNull
    public final Button customActionsSocialShare;

    @NonNull
    public final Button customActionsSuggestAnEditButton;

    @NonNull
    public final Button customActionsViewDescriptionButton;

    @NonNull
    public final Button customActionsWriteAReviewButton;

    @NonNull
    public final LinearLayout futureCustomActions;

    @NonNull
    public final LinearLayout personalCustomActions;

    @NonNull
    public final LinearLayout reviewDetailCustomActions;

    @NonNull
    public final Button reviewDetailCustomActionsDeleteReview;

    @NonNull
    public final Button reviewDetailCustomActionsEditReview;

    @NonNull
    public final Button reviewDetailCustomActionsUnfollowReview;

    @NonNull
    public final LinearLayout socialCustomActions;

    /**
     * The dividers are typed as plain View, so only View methods are available on them without a
     * cast.
     */
    @NonNull
    public final View viewDividerOne;

    @NonNull
    public final View viewDividerTwo;

    /**
     * Private so that bind is the only way to build an instance; the arguments are stored
     * unchecked because bind has already resolved each one.
     */
    private BppActionSheetBinding(@NonNull ScrollView rootView,
            @NonNull ScrollView bppActionSheetLayout,
            @NonNull LinearLayout collectionsCustomActions,
            @NonNull LinearLayout customActions,
            @NonNull Button customActionsAddPhotoButton,
            @NonNull Button customActionsDeleteCollectionButton,
            @NonNull Button customActionsEditCollectionButton,
            @NonNull Button customActionsNoteButton, @NonNull Button customActionsOrganizeButton,
            @NonNull LinearLayout customActionsPtaInviteHeaderContainer,
            @NonNull TextView customActionsPtaInviteHeaderMsg,
            @NonNull Button customActionsSaveToContactsButton,
            @NonNull Button customActionsSocialShare,
            @NonNull Button customActionsSuggestAnEditButton,
            @NonNull Button customActionsViewDescriptionButton,
            @NonNull Button customActionsWriteAReviewButton,
            @NonNull LinearLayout futureCustomActions,
            @NonNull LinearLayout personalCustomActions,
            @NonNull LinearLayout reviewDetailCustomActions,
            @NonNull Button reviewDetailCustomActionsDeleteReview,
            @NonNull Button reviewDetailCustomActionsEditReview,
            @NonNull Button reviewDetailCustomActionsUnfollowReview,
            @NonNull LinearLayout socialCustomActions, @NonNull View viewDividerOne,
            @NonNull View viewDividerTwo) {
        this.rootView = rootView;
        this.bppActionSheetLayout = bppActionSheetLayout;
        this.collectionsCustomActions = collectionsCustomActions;
        this.customActions = customActions;
        this.customActionsAddPhotoButton = customActionsAddPhotoButton;
        this.customActionsDeleteCollectionButton = customActionsDeleteCollectionButton;
        this.customActionsEditCollectionButton = customActionsEditCollectionButton;
        this.customActionsNoteButton = customActionsNoteButton;
        this.customActionsOrganizeButton = customActionsOrganizeButton;
        this.customActionsPtaInviteHeaderContainer = customActionsPtaInviteHeaderContainer;
        this.customActionsPtaInviteHeaderMsg = customActionsPtaInviteHeaderMsg;
        this.customActionsSaveToContactsButton = customActionsSaveToContactsButton;
        this.customActionsSocialShare = customActionsSocialShare;
        this.customActionsSuggestAnEditButton = customActionsSuggestAnEditButton;
        this.customActionsViewDescriptionButton = customActionsViewDescriptionButton;
        this.customActionsWriteAReviewButton = customActionsWriteAReviewButton;
        this.futureCustomActions = futureCustomActions;
        this.personalCustomActions = personalCustomActions;
        this.reviewDetailCustomActions = reviewDetailCustomActions;
        this.reviewDetailCustomActionsDeleteReview = reviewDetailCustomActionsDeleteReview;
        this.reviewDetailCustomActionsEditReview = reviewDetailCustomActionsEditReview;
        this.reviewDetailCustomActionsUnfollowReview = reviewDetailCustomActionsUnfollowReview;
        this.socialCustomActions = socialCustomActions;
        this.viewDividerOne = viewDividerOne;
        this.viewDividerTwo = viewDividerTwo;
    }

    /**
     * Returns the ScrollView root, the view to add to a dialog or parent.
     */
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflating with no parent and no attachment, so the root gets no layout
     * parameters from a parent.
     */
    @NonNull
    public static BppActionSheetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BppActionSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false here because LayoutInflater.inflate would otherwise return the
        // parent, while bind needs the layout's own ScrollView root; a non-null parent still
        // supplies layout parameters.
        View root = inflater.inflate(R.layout.bpp_action_sheet, parent, false);
        if (attachToParent) {
            // Attachment is done manually after inflation, so parent must be non-null whenever
            // attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves each required child under rootView and builds the binding; it accepts any tree
     * inflated from this layout, including one the caller inflated.
     */
    @NonNull
    public static BppActionSheetBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // Every lookup assigns id first, so a break leaves id naming the view just found missing;
        // lookups after it are skipped, so only the first absent view in this order is reported.
        missingId: {
            // The cast runs before any lookup, so a root that is not a ScrollView throws
            // ClassCastException before any missing-view check; findChildViewById searches only
            // beneath rootView, which is why the root is taken directly rather than by its id.
            ScrollView bppActionSheetLayout = (ScrollView) rootView;

            // ViewBindings.findChildViewById returns null when no descendant carries the id, which
            // is what each null check below relies on.
            id = R.id.collections_custom_actions;
            LinearLayout collectionsCustomActions = ViewBindings.findChildViewById(rootView, id);
            if (collectionsCustomActions == null) {
                break missingId;
            }

            id = R.id.custom_actions;
            LinearLayout customActions = ViewBindings.findChildViewById(rootView, id);
            if (customActions == null) {
                break missingId;
            }

            id = R.id.custom_actions_add_photo_button;
            Button customActionsAddPhotoButton = ViewBindings.findChildViewById(rootView, id);
            if (customActionsAddPhotoButton == null) {
                break missingId;
            }

            id = R.id.custom_actions_delete_collection_button;
            Button customActionsDeleteCollectionButton = ViewBindings.findChildViewById(rootView, id);
            if (customActionsDeleteCollectionButton == null) {
                break missingId;
            }

            id = R.id.custom_actions_edit_collection_button;
            Button customActionsEditCollectionButton = ViewBindings.findChildViewById(rootView, id);
            if (customActionsEditCollectionButton == null) {
                break missingId;
            }

            id = R.id.custom_actions_note_button;
            Button customActionsNoteButton = ViewBindings.findChildViewById(rootView, id);
            if (customActionsNoteButton == null) {
                break missingId;
            }

            id = R.id.custom_actions_organize_button;
            Button customActionsOrganizeButton = ViewBindings.findChildViewById(rootView, id);
            if (customActionsOrganizeButton == null) {
                break missingId;
            }

            id = R.id.custom_actions_pta_invite_header_container;
            LinearLayout customActionsPtaInviteHeaderContainer = ViewBindings.findChildViewById(rootView, id);
            if (customActionsPtaInviteHeaderContainer == null) {
                break missingId;
            }

            id = R.id.custom_actions_pta_invite_header_msg;
            TextView customActionsPtaInviteHeaderMsg = ViewBindings.findChildViewById(rootView, id);
            if (customActionsPtaInviteHeaderMsg == null) {
                break missingId;
            }

            id = R.id.custom_actions_save_to_contacts_button;
            Button customActionsSaveToContactsButton = ViewBindings.findChildViewById(rootView, id);
            if (customActionsSaveToContactsButton == null) {
                break missingId;
            }

            id = R.id.custom_actions_social_share;
            Button customActionsSocialShare = ViewBindings.findChildViewById(rootView, id);
            if (customActionsSocialShare == null) {
                break missingId;
            }

            id = R.id.custom_actions_suggest_an_edit_button;
            Button customActionsSuggestAnEditButton = ViewBindings.findChildViewById(rootView, id);
            if (customActionsSuggestAnEditButton == null) {
                break missingId;
            }

            id = R.id.custom_actions_view_description_button;
            Button customActionsViewDescriptionButton = ViewBindings.findChildViewById(rootView, id);
            if (customActionsViewDescriptionButton == null) {
                break missingId;
            }

            id = R.id.custom_actions_write_a_review_button;
            Button customActionsWriteAReviewButton = ViewBindings.findChildViewById(rootView, id);
            if (customActionsWriteAReviewButton == null) {
                break missingId;
            }

            id = R.id.future_custom_actions;
            LinearLayout futureCustomActions = ViewBindings.findChildViewById(rootView, id);
            if (futureCustomActions == null) {
                break missingId;
            }

            id = R.id.personal_custom_actions;
            LinearLayout personalCustomActions = ViewBindings.findChildViewById(rootView, id);
            if (personalCustomActions == null) {
                break missingId;
            }

            id = R.id.review_detail_custom_actions;
            LinearLayout reviewDetailCustomActions = ViewBindings.findChildViewById(rootView, id);
            if (reviewDetailCustomActions == null) {
                break missingId;
            }

            id = R.id.review_detail_custom_actions_delete_review;
            Button reviewDetailCustomActionsDeleteReview = ViewBindings.findChildViewById(rootView, id);
            if (reviewDetailCustomActionsDeleteReview == null) {
                break missingId;
            }

            id = R.id.review_detail_custom_actions_edit_review;
            Button reviewDetailCustomActionsEditReview = ViewBindings.findChildViewById(rootView, id);
            if (reviewDetailCustomActionsEditReview == null) {
                break missingId;
            }

            id = R.id.review_detail_custom_actions_unfollow_review;
            Button reviewDetailCustomActionsUnfollowReview = ViewBindings.findChildViewById(rootView, id);
            if (reviewDetailCustomActionsUnfollowReview == null) {
                break missingId;
            }

            id = R.id.social_custom_actions;
            LinearLayout socialCustomActions = ViewBindings.findChildViewById(rootView, id);
            if (socialCustomActions == null) {
                break missingId;
            }

            // The dividers are checked like every other view, so a layout without one of them also
            // stops binding.
            id = R.id.view_divider_one;
            View viewDividerOne = ViewBindings.findChildViewById(rootView, id);
            if (viewDividerOne == null) {
                break missingId;
            }

            id = R.id.view_divider_two;
            View viewDividerTwo = ViewBindings.findChildViewById(rootView, id);
            if (viewDividerTwo == null) {
                break missingId;
            }

            // The cast repeats the earlier one on the same object; the constructor receives
            // rootView both as the private root and as bppActionSheetLayout.
            return new BppActionSheetBinding((ScrollView) rootView, bppActionSheetLayout,
                    collectionsCustomActions, customActions, customActionsAddPhotoButton,
                    customActionsDeleteCollectionButton, customActionsEditCollectionButton,
                    customActionsNoteButton, customActionsOrganizeButton,
                    customActionsPtaInviteHeaderContainer, customActionsPtaInviteHeaderMsg,
                    customActionsSaveToContactsButton, customActionsSocialShare,
                    customActionsSuggestAnEditButton, customActionsViewDescriptionButton,
                    customActionsWriteAReviewButton, futureCustomActions, personalCustomActions,
                    reviewDetailCustomActions, reviewDetailCustomActionsDeleteReview,
                    reviewDetailCustomActionsEditReview, reviewDetailCustomActionsUnfollowReview,
                    socialCustomActions, viewDividerOne, viewDividerTwo);
        }
        // Reached only through a break; getResourceName gives the "package:id/name" form, so a
        // missing view_divider_two produces a message ending in "id/view_divider_two".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
