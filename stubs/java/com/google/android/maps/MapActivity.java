// Stand-in for the Google Maps add-on for Android (com.google.android.maps, not served): the
// activity base a MapView lives in.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
