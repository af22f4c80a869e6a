/*
 * Builds a GET of the user's collections from v2/my_book/collections.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookCollectionsGetTask extends MyBookTask {

    public MyBookCollectionsGetTask(Context context) {
        super(context);
        setPath("v2/my_book/collections");
        // By default it asks for roles O,F, sorted by activity in descending order. Calling the
        // public setters afterwards sets these parameters again.
        setRoles("O,F");
        setSort("activity");
        setOrder("desc");
    }

    public void setRoles(String roles) {
        setParam("roles", roles);
    }

    public void setSort(String sort) {
        setParam("s", sort);
    }

    public void setOrder(String order) {
        setParam("order", order);
    }

}
