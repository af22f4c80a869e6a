/*
 * Opens RestaurantFilterActivity with the same sort and dealsOnly extras as BusinessFilterIntent,
 * plus the current RestaurantFilter under restaurantFilter.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.mip.RestaurantFilterActivity;

public class RestaurantFilterIntent extends Intent
{

    public RestaurantFilterIntent(Context context, String sort, boolean dealsOnly, RestaurantFilter restaurantFilter)
    {
        super(context, RestaurantFilterActivity.class);
        putExtra("sort", sort);
        putExtra("dealsOnly", dealsOnly);
        putExtra("restaurantFilter", restaurantFilter);
    }
}
