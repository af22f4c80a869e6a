/*
 * Receives taps on an event widget, along with the event, its category index and name, and a
 * location string.
 */
package com.pelnonix.android.ypmobile.ui;

import com.pelnonix.android.ypmobile.common.EventDetails;

//============================
public interface EPLEventWidgetCallback
{
    public void onEPLEventPressed(EventDetails inEvent, int inCategoryIndex, String inCategoryName, String inLocation);
}
