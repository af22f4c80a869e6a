/*
 * Maps three click ids to analytics Bundles tagged with the section "pta_landing", in the same
 * four-key shape that MenuLogging.logADMSClick builds.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

public class PTAHomeLogging {
    /**
     * Each listed id gets a new Bundle with prop6 and eVar6 set to one number string and prop8 and
     * eVar8 set to "pta_landing". For example, 2131690146 gives "2302". Any other id returns null.
     */
    public static Bundle logADMSClick(int id, Bundle data) {
        Bundle bundle = null;
        switch (id) {
            case 2131690137:
                bundle = new Bundle();
                bundle.putString("prop6", "2312");
                bundle.putString("eVar6", "2312");
                bundle.putString("prop8", "pta_landing");
                bundle.putString("eVar8", "pta_landing");
                break;
            case 2131690146:
                bundle = new Bundle();
                bundle.putString("prop6", "2302");
                bundle.putString("eVar6", "2302");
                bundle.putString("prop8", "pta_landing");
                bundle.putString("eVar8", "pta_landing");
                break;
            case 2131690147:
                bundle = new Bundle();
                bundle.putString("prop6", "2303");
                bundle.putString("eVar6", "2303");
                bundle.putString("prop8", "pta_landing");
                bundle.putString("eVar8", "pta_landing");
                break;
        }
        return bundle;
    }
}
