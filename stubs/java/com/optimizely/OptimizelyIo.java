// Stand-in for the old Optimizely Android SDK's view of the SDK that its I/O service uses (not served here).
package com.optimizely;

import com.optimizely.LogAndEvent.OptimizelyDataStore;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.LogAndEvent.OptimizelyLogManager;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager;

public interface OptimizelyIo {
    void verboseLog(boolean error, String componentName, String logLine, Object... args);

    void verboseLog(String componentName, String logLine, Object... args);

    OptimizelyEventsManager getOptimizelyEventsManager();

    OptimizelyLogManager getLogManager();

    OptimizelyTimeSeriesEventsManager getOptimizelyTimeSeriesEventManager();

    OptimizelyDataStore getDataStore();
}
