/*
 * Requests featured collections for a carousel, fixed to the first five results: limit 5, offset
 * 0.
 */
package com.pelnonix.android.ypmobile.task.mybookfc;

import android.content.Context;

public class FeaturedCollectionsCarouselTask extends FeaturedCollectionsTask {

    public FeaturedCollectionsCarouselTask(Context context) {
        super(context);

        setLimit(5);
        setOffset(0);
    }
}
