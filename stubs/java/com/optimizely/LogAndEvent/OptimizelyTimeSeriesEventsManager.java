// Stand-in for the old Optimizely Android SDK's time-series metrics (not served here): a metric
// becomes a store-ts-event intent for the I/O service; a flush drops the stored events.
package com.optimizely.LogAndEvent;

import android.content.Context;
import android.content.Intent;

import com.optimizely.Optimizely;
import com.optimizely.OptlyIoService;

public class OptimizelyTimeSeriesEventsManager {
    public enum OptimizelyTimeSeriesMetric {
        START_SUCCESS,
        START_FAILED,
        NO_RUNNING_EXP,
        WAIT_FOR_DATA_FILE,
        ERROR_OCCURRED
    }

    private final Optimizely optimizely;
    private final OptimizelyDataStore dataStore;

    public OptimizelyTimeSeriesEventsManager(Optimizely optimizely, OptimizelyDataStore dataStore) {
        this.optimizely = optimizely;
        this.dataStore = dataStore;
    }

    public Intent buildTsEventIntent(OptimizelyTimeSeriesMetric metric) {
        return buildTsEventIntent(metric, 1);
    }

    public Intent buildTsEventIntent(OptimizelyTimeSeriesMetric metric, long value) {
        Context context = optimizely.getCurrentContext();
        if (context == null) {
            return null;
        }
        return new Intent(context, OptlyIoService.class).setAction("com.optimizely.io.action.STORE_TS_EVENT")
                .putExtra("com.optimizely.io.extra.TS_EVENT", metric.name() + "=" + value);
    }

    public void flushEvents() {
        synchronized (dataStore) {
            dataStore.tsEvents.clear();
        }
    }
}
