package com.pelnonix.android.ypmobile.srp.listeners;

import com.pelnonix.android.data.DataBlob;

import java.util.List;

/**
 * An interface to update a list view with a list of DataBlobs.
 */

public interface SrpUpdateListViewListener {
    /**
     * Called with the DataBlobs the list view should now display.
     */
    public void onUpdateListView(List<DataBlob> dataBlobs);
}
