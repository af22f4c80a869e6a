/*
 * Provides click bundles for the landing-skip id only. For YPCST it gives linkType 464; for ADMS
 * it gives 464 under prop6 and eVar6, with page oobe_sign_in under prop8 and eVar8. Any other id
 * gives null.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.R;

public final class OOBELogging {

    public static final OOBELogging INSTANCE;

    private OOBELogging() {
    }

    static {
        INSTANCE = new OOBELogging();
    }

    public static final Bundle logYPCSTClick(int id, Bundle eventBundle) {
        // The bundle is created before the switch, but only the skip case returns it; every other
        // id returns null.
        Bundle bundle = new Bundle();
        switch (id) {
            case R.id.join_sign_in_landing_skip:
                bundle.putString("linkType", "464");
                return bundle;
            default:
                return null;
        }
    }

    public static final Bundle logADMSClick(int id, Bundle eventBundle) {
        Bundle bundle = new Bundle();
        switch (id) {
            case R.id.join_sign_in_landing_skip:
                bundle.putString("prop6", "464");
                bundle.putString("eVar6", "464");
                bundle.putString("prop8", "oobe_sign_in");
                bundle.putString("eVar8", "oobe_sign_in");
                return bundle;
            default:
                return null;
        }
    }
}
