/*
 * Binds the review-rating layout: a LinearLayout root holding an overall RatingBar, a second
 * RatingBar for the error state, their text labels, an attributes container and a FlexboxLayout
 * for keywords. bind takes a view that is already inflated and looks up the six required children
 * in a fixed order, each behind a null check. If every child is found, it builds the binding with
 * the root cast to LinearLayout; otherwise it throws a NullPointerException naming the first ID
 * that was not found.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.pelnonix.android.ypmobile.R;

public final class ViewReviewRatingBinding {
    public final LinearLayout ratingAttributes;
    public final FlexboxLayout ratingKeywordContainer;
    /**
     * Kept private and exposed only through getRoot, unlike the public child fields.
     */
    private final LinearLayout rootView;
    public final TextView reviewAdditionalRatingsText;
    public final RatingBar reviewOverallRating;
    public final RatingBar reviewOverallRatingError;
    public final TextView reviewOverallRatingText;

    private ViewReviewRatingBinding(LinearLayout rootView, LinearLayout ratingAttributes, FlexboxLayout ratingKeywordContainer, TextView reviewAdditionalRatingsText, RatingBar reviewOverallRating, RatingBar reviewOverallRatingError, TextView reviewOverallRatingText) {
        this.rootView = rootView;
        this.ratingAttributes = ratingAttributes;
        this.ratingKeywordContainer = ratingKeywordContainer;
        this.reviewAdditionalRatingsText = reviewAdditionalRatingsText;
        this.reviewOverallRating = reviewOverallRating;
        this.reviewOverallRatingError = reviewOverallRatingError;
        this.reviewOverallRatingText = reviewOverallRatingText;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ViewReviewRatingBinding bind(View rootView) {
        // id is advanced before each lookup; a missing review_overall_rating_error, for instance,
        // leaves id at that value, and the children already found are discarded.
        int id = R.id.rating_attributes;
        LinearLayout ratingAttributes = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.rating_attributes);
        if (ratingAttributes != null) {
            id = R.id.rating_keyword_container;
            FlexboxLayout ratingKeywordContainer = (FlexboxLayout) ViewBindings.findChildViewById(rootView, R.id.rating_keyword_container);
            if (ratingKeywordContainer != null) {
                id = R.id.review_additional_ratings_text;
                TextView reviewAdditionalRatingsText = (TextView) ViewBindings.findChildViewById(rootView, R.id.review_additional_ratings_text);
                if (reviewAdditionalRatingsText != null) {
                    id = R.id.review_overall_rating;
                    RatingBar reviewOverallRating = (RatingBar) ViewBindings.findChildViewById(rootView, R.id.review_overall_rating);
                    if (reviewOverallRating != null) {
                        id = R.id.review_overall_rating_error;
                        RatingBar reviewOverallRatingError = (RatingBar) ViewBindings.findChildViewById(rootView, R.id.review_overall_rating_error);
                        if (reviewOverallRatingError != null) {
                            id = R.id.review_overall_rating_text;
                            TextView reviewOverallRatingText = (TextView) ViewBindings.findChildViewById(rootView, R.id.review_overall_rating_text);
                            if (reviewOverallRatingText != null) {
                                // Reached only when all six lookups matched; arguments follow the
                                // constructor's order, which differs from the field declaration
                                // order above.
                                return new ViewReviewRatingBinding((LinearLayout) rootView, ratingAttributes, ratingKeywordContainer, reviewAdditionalRatingsText, reviewOverallRating, reviewOverallRatingError, reviewOverallRatingText);
                            }
                        }
                    }
                }
            }
        }
        // Thrown after any failed lookup; the message uses the resource name rather than the raw
        // integer, so the missing view can be identified.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
