/*
 * Builds the YPCST click bundle for one id only, myhistory_search_field, giving linkType 101.
 * Every other id, and every ADMS request, gets null.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.R;

public final class MyHistoryLogging {

    public static final MyHistoryLogging INSTANCE;

    private MyHistoryLogging() {
    }

    static {
        INSTANCE = new MyHistoryLogging();
    }

    public static final Bundle logYPCSTClick(int id, Bundle eventBundle) {
        if (id != R.id.myhistory_search_field) {
            return null;
        }
        Bundle logTrack = new Bundle();
        logTrack.putString("linkType", "101");
        return logTrack;
    }

    /**
     * Always null, so this class supplies no ADMS click data.
     */
    public static final Bundle logADMSClick(int id, Bundle eventBundle) {
        return null;
    }
}
