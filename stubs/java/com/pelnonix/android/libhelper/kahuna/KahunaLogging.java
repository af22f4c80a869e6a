// Stand-in for the Kahuna engagement-analytics helper (its SDK can't be had). It sends nothing: it
// keeps the events the app tracks, each as its name and attributes, in the order they were tracked.
package com.pelnonix.android.libhelper.kahuna;

import com.pelnonix.android.ypmobile.data.Business;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KahunaLogging {
    private static KahunaLogging instance;
    private final List<Map<String, String>> events = new ArrayList<>();

    public static synchronized KahunaLogging getInstance() {
        if (instance == null) instance = new KahunaLogging();
        return instance;
    }

    public synchronized void viewBusiness(Business business, String listingId) {
        Map<String, String> event = new LinkedHashMap<>();
        event.put("event", "view_business");
        if (business.impression != null) event.put("ypid", business.impression.ypId);
        event.put("name", business.name);
        if (listingId != null) event.put("listing_id", listingId);
        events.add(event);
    }

    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<>(events);
    }
}
