/*
 * Adds facet and location filters to the featured-collections request. setLocation picks either a
 * national filter or a city-and-state geo filter from the chosen facet entry.
 */
package com.pelnonix.android.ypmobile.task.mybookfc;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.CollectionsFilter;

public class FeaturedCollectionsFeaturedpageTask extends FeaturedCollectionsTask {
    public FeaturedCollectionsFeaturedpageTask(Context context) {
        super(context);
    }

    public void enableFacet() {
        String[] facets = {"citystate", "natl"};
        setParam("facets[]", facets);
    }

    /**
     * aFacetSelected must be a valid index into filters. For example, city "Austin" and state "TX"
     * produce f[] = "geo:Austin, TX".
     */
    public void setLocation(int aFacetSelected, CollectionsFilter[] filters) {
        if (filters[aFacetSelected].isNatl) {
            setNationalLocation();
        } else {
            setParam("f[]", String.format("geo:%s, %s", filters[aFacetSelected].city, filters[aFacetSelected].state));
        }
    }

    public void setNationalLocation() {
        setParam("f[]", "natl:true");
    }

}
