package com.pelnonix.android.ypmobile.task.favorite;

import android.content.Context;

/**
 * This task does the API call to retrieve user's
 * favourite collections
 */
public final class FavoriteCollectionsGetTask extends FavoriteTask {

    /**
     * Defaults are owned and followed collections, most recently active first. The setters below
     * can replace these values before execute.
     */
    public FavoriteCollectionsGetTask(Context context) {
        super(context);
        setPath("v2/my_book/collections");
        setRoles("O,F");
        setSort("activity");
        setOrder("desc");
    }

    /**
     * asc -- ascending order
     * desc -- descending order
     */
    public final void setOrder(String order) {
        setParam("order", order);
    }

    /**
     * O -- For user who is the owner of collection
     * F -- For user who is the follower of collection
     */
    public final void setRoles(String roles) {
        setParam("roles", roles);
    }

    /**
     * 'activity' to sort by the collections
     * that were recently viewed. Ordered by desc will give the latest
     * viewed collections first
     */
    public final void setSort(String sort) {
        setParam("s", sort);
    }
}
