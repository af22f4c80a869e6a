/*
 * Distinguishes the ways a search can be started; the constants carry no data.
 */
package com.pelnonix.android.ypmobile.enums;

public enum SearchType {
    SEARCH,
    VOICE_SEARCH,
    MENU_SEARCH,
    LOCATION_SEARCH,
    BPP_LOCATION_SEARCH
}
