package com.pelnonix.android.ypmobile.srp.listeners;

/**
 * An interface to update an event over a map view.
 */

public interface SrpUpdateMapViewListener {
    /**
     * Delivers a map event as an event code plus two integer arguments.
     */
    public void onUpdateMapView(int what, int arg1, int arg2);
}
