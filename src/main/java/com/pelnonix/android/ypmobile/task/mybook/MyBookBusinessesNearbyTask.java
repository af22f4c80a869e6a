/*
 * Builds a GET of saved businesses near a point from v2/my_book/businesses/nearby. Notes are
 * included and the sort is fixed to distance in the constructor, and the caller adds lat, lon and
 * h/o paging.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookBusinessesNearbyTask extends MyBookTask {

    public MyBookBusinessesNearbyTask(Context context) {
        super(context);
        setPath("v2/my_book/businesses/nearby");
        setParam("include", "notes");

        setParam("s", "distance");
    }

    public void setLimit(int limit) {
        setParam("h", limit);
    }

    public void setOffset(int offset) {
        setParam("o", offset);
    }

    public void setLatitude(double latitude) {
        setParam("lat", latitude);
    }

    public void setLongitude(double longitude) {
        setParam("lon", longitude);
    }

}
