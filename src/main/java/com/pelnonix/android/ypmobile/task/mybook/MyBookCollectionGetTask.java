/*
 * Builds a GET of one collection's businesses, with notes included and HTML stripped. The
 * constructor sets no path, so setCollection must run to put the collection into
 * v2/my_book/collections/<collection>.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookCollectionGetTask extends MyBookTask {

    public MyBookCollectionGetTask(Context context) {
        super(context);
        setParam("include", "notes");
        setParam("strip_html", "true");
    }

    public void setCollection(String collection) {
        setPath("v2/my_book/collections/" + collection);
    }

    public void setLimit(int limit) {
        setParam("h", limit);
    }

    public void setOffset(int offset) {
        setParam("o", offset);
    }

    public void setSort(String sort) {
        setParam("s", sort);
    }

    public void setOrder(String order) {
        setParam("order", order);
    }

    public void setLatitude(double latitude) {
        // A coordinate of exactly 0.0, or -0.0, which compares equal, is sent as an empty string,
        // so latitude 0.0 gives lat="". Any other value is sent as the number.
        if (latitude != 0.0) {
            setParam("lat", latitude);
        } else {
            setParam("lat", "");
        }
    }

    public void setLongitude(double longitude) {
        if (longitude != 0.0) {
            setParam("lon", longitude);
        } else {
            setParam("lon", "");
        }
    }

}
