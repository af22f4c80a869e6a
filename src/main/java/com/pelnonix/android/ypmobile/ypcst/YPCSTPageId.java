/*
 * Holds the page identifiers sent with tracking calls, as string constants grouped by screen. Some
 * names share a value: MIP and MIP_BUSINESS are both "120", and MIP_EVENT and EVENT_MIP are both
 * "279", so the value alone cannot tell these apart. Names such as SETTINGS_QUICKSTART also appear
 * in YPCSTClickId with other values, so a class implementing both interfaces must qualify them.
 */
package com.pelnonix.android.ypmobile.ypcst;

public interface YPCSTPageId {

    public static final String HOME = "100";

    public static final String SETTINGS_MAIN = "170";
    public static final String SETTINGS_QUICKSTART = "617";
    public static final String SETTINGS_LEGAL = "618";
    public static final String SETTINGS_ATTRIBUTIONS = "619";
    public static final String SETTINGS_TERMS_OF_USE = "176";
    public static final String SETTINGS_PRIVACY = "175";

    public static final String MYSTUFF_COUPONS = "408";
    public static final String MYSTUFF_EVENTS = "527";
    public static final String MYSTUFF_BUSINESS = "525";
    public static final String MYSTUFF_DEALS = "526";
    public static final String MYSTUFF_HISTORY = "621";
    public static final String MYSTUFF_MYRATING="667";

    public static final String MIP_BUSINESS = "120";
    public static final String MIP_COUPON = "122";
    public static final String MIP_EVENT = "279";

    public static final String EVENT_SRP = "278";
    public static final String EVENT_MIP = "279";

    public static final String EULA = "375";
    
    public static final String DEALSALERTPOPUP_FIRSTTIME = "635";
    public static final String DEALSALERTPOPUP_SUBSEQUENT = "642";
    
    public static final String MIP = "120";

}
