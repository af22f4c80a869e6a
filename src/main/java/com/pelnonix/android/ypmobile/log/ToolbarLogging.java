/*
 * Builds analytics bundles for three toolbar actions, each with a fixed code: back 338, menu 395
 * and share 1945. The YPCST builders put only that code under linkType. The ADMS builders put it
 * under prop6 and eVar6 and copy the caller's linkType argument into prop8 and eVar8. These take
 * no id and never return null.
 */
package com.pelnonix.android.ypmobile.log;

import android.os.Bundle;

public final class ToolbarLogging {

    public static final ToolbarLogging INSTANCE;

    private ToolbarLogging() {
    }

    static {
        INSTANCE = new ToolbarLogging();
    }

    public static final Bundle logYPCSTBackClick(String linkType) {
        Bundle bundle = new Bundle();
        bundle.putString("linkType", "338");

        return bundle;
    }

    public static final Bundle logADMSBackClick(String linkType) {
        Bundle bundle = new Bundle();
        bundle.putString("prop6", "338");
        bundle.putString("eVar6", "338");
        // The argument is stored as given, so a null linkType becomes a null prop8 and eVar8
        // value.
        bundle.putString("prop8", linkType);
        bundle.putString("eVar8", linkType);

        return bundle;
    }

    /** Off-canvas menu button click: code 395, the caller's screen name as the page name. */
    public static final Bundle logYPCSTMenuClick(String linkType) {
        Bundle bundle = new Bundle();
        bundle.putString("linkType", "395");

        return bundle;
    }

    public static final Bundle logADMSMenuClick(String linkType) {
        Bundle bundle = new Bundle();
        bundle.putString("prop6", "395");
        bundle.putString("eVar6", "395");
        bundle.putString("prop8", linkType);
        bundle.putString("eVar8", linkType);

        return bundle;
    }

    /**
     * Instance method, unlike the static back and menu builders, so callers reach it through
     * INSTANCE.
     */
    public final Bundle logYPCSTShareClick(String linkType) {
        Bundle bundle = new Bundle();
        bundle.putString("linkType", "1945");

        return bundle;
    }

    public final Bundle logADMSShareClick(String linkType) {
        Bundle bundle = new Bundle();
        bundle.putString("prop6", "1945");
        bundle.putString("eVar6", "1945");
        bundle.putString("prop8", linkType);
        bundle.putString("eVar8", linkType);

        return bundle;
    }

}
