/*
 * Builds a GET of the user's saved businesses from v2/my_book/businesses and always asks for
 * notes. The setters add paging (h for the limit, o for the offset), sort, order and a lat/lon
 * position as parameters.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookBusinessesGetTask extends MyBookTask {

    public MyBookBusinessesGetTask(Context context) {
        super(context);
        setPath("v2/my_book/businesses");
        setParam("include", "notes");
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
        setParam("lat", latitude);
    }

    public void setLongitude(double longitude) {
        setParam("lon", longitude);
    }

}
