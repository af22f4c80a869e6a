/*
 * Maps three ids (griditem, listitem, profile_settings) to YPCST linkType codes 1518, 1174 and
 * 479, and unmatched ids give null. The ADMS method returns null for every id.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.R;

public final class ProfileLogging {

    public static final ProfileLogging INSTANCE;

    private ProfileLogging() {
    }

    static {
        INSTANCE = new ProfileLogging();
    }

    public static final Bundle logYPCSTClick(int id, Bundle eventBundle) {
        // Starts null and stays null through default, so null is the result for any unmatched id.
        Bundle bundle = null;
        switch (id) {
            case R.id.griditem:
                bundle = new Bundle();
                bundle.putString("linkType", "1518");
                break;
            case R.id.listitem:
                bundle = new Bundle();
                bundle.putString("linkType", "1174");
                break;
            case R.id.profile_settings:
                bundle = new Bundle();
                bundle.putString("linkType", "479");
                break;
            default:
                break;
        }
        return bundle;
    }

    public static final Bundle logADMSClick(int id, Bundle eventBundle) {
        return null;
    }

}
