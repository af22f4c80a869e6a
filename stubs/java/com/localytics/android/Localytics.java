/*
 * Stands in for the Localytics SDK (not served), with only the members the app calls. It keeps the
 * options set, the events tagged and the push events in memory; nothing is sent anywhere.
 */
package com.localytics.android;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {
    public static final Map<String, Object> OPTIONS = new HashMap<String, Object>();
    public static final List<Bundle> PUSHES_RECEIVED = new ArrayList<Bundle>();
    public static final List<Bundle> PUSHES_OPENED = new ArrayList<Bundle>();
    public static final List<Map<String, String>> EVENTS = new ArrayList<Map<String, String>>();

    private Localytics() {
    }

    public static synchronized void setOption(String key, Object value) {
        OPTIONS.put(key, value);
    }

    /** Kept as the attributes plus the event's name under "event". */
    public static synchronized void tagEvent(String name, Map<String, String> attributes) {
        Map<String, String> event = new HashMap<String, String>(attributes);
        event.put("event", name);
        EVENTS.add(event);
    }

    public static synchronized void tagPushReceivedEvent(Bundle data) {
        PUSHES_RECEIVED.add(data);
    }

    /** Keeps the extras of an intent that came from a push (a Localytics push carries "ll"). */
    public static synchronized void handlePushNotificationOpened(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.hasExtra("ll")) {
            PUSHES_OPENED.add(intent.getExtras());
        }
    }
}
