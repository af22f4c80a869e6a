/*
 * Takes the station and price ranking in the constructor rather than through setters, so every
 * GasMIPIntent carries both extras.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.GasPricesRanking;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.mip.GasMIPActivity;

public class GasMIPIntent extends Intent {
    public GasMIPIntent(Context packageContext, GasStation station, GasPricesRanking gasRanking) {
        super(packageContext, GasMIPActivity.class);
        this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The station goes under "biz", not the "business" key the other intents use, so the
        // reader must use "biz".
        putExtra("biz", station);
        putExtra("ranking", gasRanking);
    }
}
