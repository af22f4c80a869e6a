/*
 * Stands in for the old Omniture AppMeasurement library (not served), with only the members the
 * app calls. A page view or custom link is assembled as Omniture would send it (the set variables
 * plus the call's own) and kept in memory in HITS; nothing is sent anywhere.
 */
package com.omniture.android;

import android.app.Application;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class AppMeasurement {
    public static final List<Map<String, String>> HITS = new ArrayList<Map<String, String>>();

    public String account;
    public String pageName;
    public String pageURL;
    public String prop9, prop10, prop12, prop13;
    public String eVar9, eVar10, eVar12, eVar13, eVar15, eVar19;

    public AppMeasurement(Application application) {
    }

    public void clearVars() {
        pageName = pageURL = null;
        prop9 = prop10 = prop12 = prop13 = null;
        eVar9 = eVar10 = eVar12 = eVar13 = eVar15 = eVar19 = null;
    }

    public void track(Map<String, String> vars) {
        send(vars, null, null, null);
    }

    public void trackLink(String linkURL, String linkType, String linkName, Map<String, String> vars) {
        send(vars, linkURL, linkType, linkName);
    }

    private void send(Map<String, String> vars, String linkURL, String linkType, String linkName) {
        Hashtable<String, String> hit = new Hashtable<String, String>();
        String[][] own = {{"account", account}, {"pageName", pageName}, {"pageURL", pageURL},
                {"prop9", prop9}, {"prop10", prop10}, {"prop12", prop12}, {"prop13", prop13},
                {"eVar9", eVar9}, {"eVar10", eVar10}, {"eVar12", eVar12}, {"eVar13", eVar13},
                {"eVar15", eVar15}, {"eVar19", eVar19}, {"linkURL", linkURL}, {"linkType", linkType},
                {"linkName", linkName}};
        for (String[] v : own) {
            if (v[1] != null) {
                hit.put(v[0], v[1]);
            }
        }
        if (vars != null) {
            hit.putAll(vars);
        }
        synchronized (HITS) {
            HITS.add(hit);
        }
    }
}
