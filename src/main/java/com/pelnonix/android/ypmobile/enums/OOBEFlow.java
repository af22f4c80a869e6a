/*
 * Three onboarding flow variants, each carrying a screen-name string that toString returns, so
 * OOBE_WITHOUT_ADDON prints as "OOBEWithoutAddon" while name() still gives the constant.
 */
package com.pelnonix.android.ypmobile.enums;

public enum OOBEFlow {

    OOBE_ADDON("OOBEAddon"),
    OOBE_WITHOUT_ADDON("OOBEWithoutAddon"),
    OOBE_WITH_LOCATION_ACCESS_ADDON("OOBEWithLocationAccessAddon");

    private String screenName;

    OOBEFlow(String screenName) {
        this.screenName = screenName;

    }

    @Override
    public String toString() {
        return screenName;
    }
}
