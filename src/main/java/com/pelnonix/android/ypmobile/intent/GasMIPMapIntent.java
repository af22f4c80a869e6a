package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.DirectionsData;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.mip.GasMIPMapActivity;

/**
 * Builds an intent for GasMIPMapActivity; the station and directions data are attached separately
 * through setters and can be set in any order.
 */
public class GasMIPMapIntent extends Intent {
    public GasMIPMapIntent(Context packageContext) {
        super(packageContext, GasMIPMapActivity.class);
        this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Uses the key "station" rather than the "biz" key GasMIPIntent uses, so the two screens read
     * different keys for a station.
     */
    public void setStation(GasStation station) {
        putExtra("station", station);
    }

    public void setDirections(DirectionsData directionsData) {
        putExtra("directions", directionsData);
    }
}
