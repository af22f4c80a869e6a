// Stand-in for the old Optimizely Android SDK's event store (not served here): events, time-series
// events and logs are kept in memory until flushed; nothing is sent.
package com.optimizely.LogAndEvent;

import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.List;

public class OptimizelyDataStore {
    final List<String> events = new ArrayList<>();
    final List<String> tsEvents = new ArrayList<>();
    final List<String> logs = new ArrayList<>();

    public OptimizelyDataStore(Optimizely optimizely) {
    }

    public synchronized long storeEvent(String event) {
        events.add(event);
        return events.size();
    }

    public synchronized long storeTimeSeriesEvent(String event) {
        tsEvents.add(event);
        return tsEvents.size();
    }

    public synchronized long storeLog(String log) {
        logs.add(log);
        return logs.size();
    }

    public synchronized void shutdown() {
        events.clear();
        tsEvents.clear();
        logs.clear();
    }
}
