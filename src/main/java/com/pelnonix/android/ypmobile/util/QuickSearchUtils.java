/*
 * Maps a quick-search category name to a drawable resource id by comparing it, ignoring case, with
 * a fixed list of names. Some icons accept several spellings, and names not on the list fall to
 * one fixed id.
 */
package com.pelnonix.android.ypmobile.util;

import com.pelnonix.android.ypmobile.R;

public class QuickSearchUtils {

    public static int getQuickSearchIcon(String category) {
        // equalsIgnoreCase is called on the literal, so a null category matches nothing and falls
        // through to the final id, while "restaurants" or "RESTAURANTS" also match here.
        if ("Restaurants".equalsIgnoreCase(category)) {
            return R.drawable.icon_restaurants;
        }
        else if ("ATM".equalsIgnoreCase(category)) {
            return R.drawable.icon_atms;
        }
        else if ("Auto Parts".equalsIgnoreCase(category)) {
            return R.drawable.icon_auto_parts;
        }
        else if ("Auto Repair".equalsIgnoreCase(category)) {
            return R.drawable.icon_auto_repair;
        }
        else if ("Banks".equalsIgnoreCase(category)) {
            return R.drawable.icon_banks;
        }
        else if ("Bars/Clubs".equalsIgnoreCase(category)
                || "Bars & Clubs".equalsIgnoreCase(category)
                || "Bars and Clubs".equalsIgnoreCase(category)) {
            return R.drawable.icon_bars;
        }
        else if ("Beauty Salons".equalsIgnoreCase(category)) {
            return R.drawable.icon_beauty_salons;
        }
        else if ("Coffee".equalsIgnoreCase(category)) {
            return R.drawable.icon_coffee;
        }
        else if ("Doctors".equalsIgnoreCase(category)) {
            return R.drawable.icon_doctors;
        }
        else if ("Groceries".equalsIgnoreCase(category)
                || "Grocery Stores".equalsIgnoreCase(category)) {
            return R.drawable.icon_groceries;
        }
        else if ("Hotels".equalsIgnoreCase(category)) {
            return R.drawable.icon_hotels;
        }
        else if ("Theaters".equalsIgnoreCase(category)
                || "Movie Theaters".equalsIgnoreCase(category)) {
            return R.drawable.icon_movie_theaters;
        }
        else if ("Pharmacies".equalsIgnoreCase(category)) {
            return R.drawable.icon_pharmacies;
        }
        else if ("Pizza".equalsIgnoreCase(category)) {
            return R.drawable.icon_pizza;
        }
        else if ("Recreation".equalsIgnoreCase(category)) {
            return R.drawable.icon_recreation;
        }
        else if ("Shopping".equalsIgnoreCase(category)) {
            return R.drawable.icon_shopping;
        }
        else if ("Taxis".equalsIgnoreCase(category)) {
            return R.drawable.icon_taxis;
        }
        else {
            // Any unmatched or null name, such as "Gas", returns this fixed id.
            return 2130838071;
        }
    }

    /**
     * The first-run screen's tiles carry the quick-search icons.
     */
    public static int getOObeQuickSearchIcon(String category) {
        return getQuickSearchIcon(category);
    }

}
