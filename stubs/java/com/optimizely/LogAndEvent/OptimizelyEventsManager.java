// Stand-in for the old Optimizely Android SDK's events manager (not served here): a flush drops
// the stored events, as there is no results server here.
package com.optimizely.LogAndEvent;

import com.optimizely.Optimizely;

public class OptimizelyEventsManager {
    private final OptimizelyDataStore dataStore;

    public OptimizelyEventsManager(Optimizely optimizely, OptimizelyDataStore dataStore) {
        this.dataStore = dataStore;
    }

    public void flushEvents() {
        synchronized (dataStore) {
            dataStore.events.clear();
        }
    }
}
