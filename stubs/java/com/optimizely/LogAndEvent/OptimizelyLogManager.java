// Stand-in for the old Optimizely Android SDK's log manager (not served here): a log line becomes
// a store-log intent for the I/O service; a flush drops the stored logs.
package com.optimizely.LogAndEvent;

import android.content.Context;
import android.content.Intent;

import com.optimizely.Optimizely;
import com.optimizely.OptlyIoService;

public class OptimizelyLogManager {
    private final Optimizely optimizely;
    private final OptimizelyDataStore dataStore;

    public OptimizelyLogManager(Optimizely optimizely, OptimizelyDataStore dataStore) {
        this.optimizely = optimizely;
        this.dataStore = dataStore;
    }

    public Intent log(String exceptionMessage, String line, boolean isFatal) {
        Context context = optimizely.getCurrentContext();
        if (context == null) {
            return null;
        }
        String log = (isFatal ? "FATAL " : "") + line + (exceptionMessage == null ? "" : ": " + exceptionMessage);
        return new Intent(context, OptlyIoService.class).setAction("com.optimizely.io.action.STORE_LOG")
                .putExtra("com.optimizely.io.extra.LOG", log);
    }

    public void flushLogs() {
        synchronized (dataStore) {
            dataStore.logs.clear();
        }
    }
}
