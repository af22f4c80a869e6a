// Stand-in for the old Optimizely Android SDK's I/O service (not served here): it only builds the
// service's intents; no service runs and nothing is sent.
package com.optimizely;

import android.content.Context;
import android.content.Intent;

public final class OptlyIoService {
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
