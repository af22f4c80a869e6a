/*
 * Maps a numeric rating to one of eleven star drawables in half-star steps, and fillRatingStar
 * applies the chosen drawable to an ImageView.
 */
package com.pelnonix.android.ypmobile.util;

import android.widget.ImageView;

import com.pelnonix.android.ypmobile.R;

public class ReviewStarFilter {

    public static void fillRatingStar(ImageView imageView, float ratingValue) {
        imageView.setImageResource(getRatingImage(ratingValue));
    }

    public static int getRatingImage(float ratingValue) {

        int drawableId;

        // Thresholds sit at quarter points, so the rating rounds to the nearest half with ties
        // going up: 3.6 gives star35 and 3.75 gives star4. Negatives give star0, values from 4.75
        // up give star5, and NaN fails every comparison and also lands on star5.
        if (ratingValue < 0.25) {
            drawableId = R.drawable.star0;
        } else if (ratingValue < 0.75) {
            drawableId = R.drawable.starpt5;
        } else if (ratingValue < 1.25) {
            drawableId = R.drawable.star1;
        } else if (ratingValue < 1.75) {
            drawableId = R.drawable.star15;
        } else if (ratingValue < 2.25) {
            drawableId = R.drawable.star2;
        } else if (ratingValue < 2.75) {
            drawableId = R.drawable.star25;
        } else if (ratingValue < 3.25) {
            drawableId = R.drawable.star3;
        } else if (ratingValue < 3.75) {
            drawableId = R.drawable.star35;
        } else if (ratingValue < 4.25) {
            drawableId = R.drawable.star4;
        } else if (ratingValue < 4.75) {
            drawableId = R.drawable.star45;
        } else {
            drawableId = R.drawable.star5;
        }

        return drawableId;
    }
}
