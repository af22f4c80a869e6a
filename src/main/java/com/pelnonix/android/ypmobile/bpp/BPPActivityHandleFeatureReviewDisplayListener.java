/*
 * Runs once after a review's user-info row has been laid out, because only then do the views
 * report real widths. It adds the widths of the padding, rating view, trusted icon, date, reviewer
 * name and a margin, and compares the sum with the screen width. When the row would overflow, it
 * narrows the reviewer name, anchors it to the row's end, and gives the date a top margin so it
 * sits lower.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;

public final class BPPActivityHandleFeatureReviewDisplayListener implements ViewTreeObserver.OnGlobalLayoutListener {
    RelativeLayout userInfoRow;
    View ratingView;
    TextView reviewedBy;
    TextView reviewedDate;
    ImageView trustedIcon;
    BPPActivity activity;

    BPPActivityHandleFeatureReviewDisplayListener(android.widget.RelativeLayout userInfoRow, BPPActivity activity, View ratingView, ImageView trustedIcon, TextView reviewedBy, TextView reviewedDate) {
        super();
        this.userInfoRow = userInfoRow;
        this.activity = activity;
        this.ratingView = ratingView;
        this.trustedIcon = trustedIcon;
        this.reviewedBy = reviewedBy;
        this.reviewedDate = reviewedDate;
    }

    @Override
    public void onGlobalLayout() {
        int TrustedIconWidth;
        int reviewedDateTextWidth;
        int reviewedByWidth = 0;
        // Removed first so that the layout changes made below do not trigger this listener again.
        this.userInfoRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int reviewedByChildrenWidth = ViewUtil.getScreenWidth();
        int paddingWidth = ViewUtil.convertDp(29, this.activity);
        int ratingIconWidth = this.ratingView.getWidth();
        // A hidden trusted icon counts as zero width and adds no extra margin.
        if (this.trustedIcon.getVisibility() == View.VISIBLE) {
            TrustedIconWidth = this.trustedIcon.getWidth();
        } else {
            TrustedIconWidth = 0;
        }
        int trustedPadding = 0;
        if (this.trustedIcon.getVisibility() == View.VISIBLE) {
            trustedPadding = 10;
        } else {
            trustedPadding = 0;
        }
        int reviewedByTextWidth = this.reviewedBy.getWidth();
        reviewedDateTextWidth = this.reviewedDate.getWidth();
        // The margin is 50dp, or 60dp when the trusted icon is visible.
        int margin = ViewUtil.convertDp(50 + trustedPadding, this.activity);
        // When the row overflows the screen, shrink the reviewer name and move the date below it
        if ((paddingWidth + ratingIconWidth + TrustedIconWidth + reviewedDateTextWidth + reviewedByTextWidth) + margin >= reviewedByChildrenWidth) {
            // The date width is left out and 10dp is subtracted. For example, at 3x density with a
            // 1080px screen, 87 padding, 200 rating, no icon, an 800 name and 150 margin, this
            // gives 1207, so the name shrinks by 127 to 673px.
            int amountToTrim = ((((paddingWidth + ratingIconWidth + TrustedIconWidth) + reviewedByTextWidth) + margin) - ViewUtil.convertDp(10, this.activity));
            // If the sum does not exceed the screen, the trim stays 0 and the name keeps its width
            // but is still re-anchored.
            if (amountToTrim > reviewedByChildrenWidth) {
                reviewedByWidth = amountToTrim - reviewedByChildrenWidth;
            }
            RelativeLayout.LayoutParams reviewedByLayoutParams = (RelativeLayout.LayoutParams) this.reviewedBy.getLayoutParams();
            reviewedByLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            reviewedByLayoutParams.width = reviewedByTextWidth - reviewedByWidth;
            this.reviewedBy.setLayoutParams(reviewedByLayoutParams);
            RelativeLayout.LayoutParams reviewedDateLayoutParams = (RelativeLayout.LayoutParams) this.reviewedDate.getLayoutParams();
            // A 20dp top margin drops the date below the name, and a 16dp end margin keeps it off
            // the edge.
            reviewedDateLayoutParams.setMargins(0, ViewUtil.convertDp(20, this.activity), ViewUtil.convertDp(16, this.activity), 0);
            this.reviewedDate.setLayoutParams(reviewedDateLayoutParams);
        }
    }
}
