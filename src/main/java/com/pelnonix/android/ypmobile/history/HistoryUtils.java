/*
 * Maps a pager position to its logging page name: 0 gives businesses, 1 gives searches, and any
 * other position gives an empty string.
 */
package com.pelnonix.android.ypmobile.history;

public class HistoryUtils {

    protected static String getPageName(int pPosition) {
        String lPageName = "";
        if (pPosition == 0) {
            lPageName = "history_businesses";
        } else if (pPosition == 1) {
            lPageName = "history_searches";
        }
        return lPageName;
    }
}
