package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for play-services-maps' MapsInitializer (see GoogleMap): the stand-in map needs no
 * Play services module, so initializing always succeeds (ConnectionResult.SUCCESS).
 */
public final class MapsInitializer {
    private MapsInitializer() {}

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
