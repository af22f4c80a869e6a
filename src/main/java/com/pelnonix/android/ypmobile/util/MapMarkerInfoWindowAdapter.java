/*
 * Supplies a custom marker info window for Google Maps by inflating the marker_info layout. The
 * same view is used for every marker, whatever its data.
 */
package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelnonix.android.ypmobile.R;

public class MapMarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context m_context = null;

    public MapMarkerInfoWindowAdapter(Context context) {
        m_context = context;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The maps library asks for contents only when getInfoWindow returns null, which this
        // adapter never does.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // The context must be an Activity or the cast fails; a new view is inflated with no parent
        // on each call.
        View view = ((Activity) m_context).getLayoutInflater().inflate(R.layout.marker_info, null);
        return view;
    }
}
