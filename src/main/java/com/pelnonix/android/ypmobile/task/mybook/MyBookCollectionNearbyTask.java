/*
 * Builds a GET of a collection's businesses near a point, with notes and the distance sort set up
 * front. Only setCollection sets the path, v2/my_book/collections/<collection>/nearby, so it must
 * be called before executing. Unlike the collection GET, lat and lon are sent as given, zero
 * included.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookCollectionNearbyTask extends MyBookTask {

    public MyBookCollectionNearbyTask(Context context) {
        super(context);
        setParam("include", "notes");
        setParam("s", "distance");
    }

    public void setCollection(String collection) {
        setPath("v2/my_book/collections/" + collection + "/nearby");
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
