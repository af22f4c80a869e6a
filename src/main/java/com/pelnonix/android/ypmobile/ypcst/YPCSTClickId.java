/*
 * Holds the click identifiers sent with tracking calls, as string constants grouped by screen:
 * settings actions, the EULA accept action and the map, direction and call actions. Toggles have
 * separate values for each direction, such as deals alerts and notifications on and off. Because
 * these are interface fields, any implementing class can use the names unqualified.
 */
package com.pelnonix.android.ypmobile.ypcst;

public interface YPCSTClickId {

    public static final String SETTINGS_QUICKSTART = "1669";
    public static final String SETTINGS_LEGAL = "1672";
    public static final String SETTINGS_ATTRIBUTIONS = "1673";
    public static final String SETTINGS_RATE_IT = "1724";
    public static final String SETTINGS_TERMS_OF_USE = "1670";
    public static final String SETTINGS_PRIVACY = "1671";
    public static final String SETTINGS_FEEDBACK = "1674";
    public static final String SETTINGS_LOGIN = "164";
    public static final String SETTINGS_LOGOUT = "1079";
    public static final String SETTINGS_DEALS_ALERT_ON = "1731";
    public static final String SETTINGS_DEALS_ALERT_OFF = "1746";
    public static final String SETTINGS_CLEAR_HISTORY = "1232";
    public static final String SETTINGS_NOTIFICATIONS_ON = "1982";
    public static final String SETTINGS_NOTIFICATIONS_OFF = "1985";
    
    public static final String EULA_ACCEPT = "1721";
    public static final String MIP_DIRECTION = "14";
    public static final String MIP_MAP = "13";
    public static final String MIP_CALL = "82";
}
