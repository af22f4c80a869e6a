// Stand-in for the old Optimizely Android SDK's I/O service (not served here): it hands each
// intent to the tree's IntentHandler; what would be sent stays in the in-memory data store.
package com.optimizely;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class OptlyIoService extends IntentService {
    public OptlyIoService() {
        super("OptlyIoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only where the SDK was set up in this process; otherwise there is nothing to flush.
        if (Optimizely.sharedInstance().getDataStore() != null) {
            new IntentHandler(this, Optimizely.sharedInstance(), (AlarmManager) getSystemService(Context.ALARM_SERVICE)).handleIntent(intent);
        }
    }

    public static Intent getFlushEventsIntent(Context context) {
        return intent(context, "com.optimizely.io.action.FLUSH_EVENTS");
    }

    public static Intent getFlushTsEventsIntent(Context context) {
        return intent(context, "com.optimizely.io.action.FLUSH_TS_EVENTS");
    }

    public static Intent getFlushLogsIntent(Context context) {
        return intent(context, "com.optimizely.io.action.FLUSH_LOGS");
    }

    public static Intent getScheduleIntent(Context context) {
        return intent(context, "com.optimizely.io.action.SCHEDULE");
    }

    static Intent intent(Context context, String action) {
        return new Intent(context, OptlyIoService.class).setAction(action);
    }
}
