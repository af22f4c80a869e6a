/*
 * Carries out background I/O requested through intents: it flushes queued events, time-series
 * events and logs, stores single records in the data store, and schedules recurring flushes with
 * AlarmManager. handleIntent reads the action string and dispatches to one handler per action. For
 * the store actions it also reads the payload from the matching extra. The SCHEDULE action builds
 * three flush intents with fixed request codes and registers each one as a repeating alarm.
 * Managers and the data store are fetched from the OptimizelyIo instance each time an intent is
 * dispatched.
 */
package com.optimizely;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.optimizely.LogAndEvent.OptimizelyDataStore;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.LogAndEvent.OptimizelyLogManager;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager;

import java.util.ArrayList;
import java.util.List;

public class IntentHandler {

    AlarmManager alarmManager;
    Context context;  // needed for the non-intent work such as scheduling alarms
    OptimizelyIo optimizely;

    public IntentHandler(Context context, OptimizelyIo optimizely, AlarmManager alarmManager) {
        this.context = context;
        this.optimizely = optimizely;
        this.alarmManager = alarmManager;
    }

    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        optimizely.verboseLog(false, "Optimizely Logging", "Handling intent with action: %s", action);
        // A switch on a String throws NullPointerException when the intent has no action; an
        // action that matches no case does nothing.
        switch (action) {
            case "com.optimizely.io.action.FLUSH_EVENTS":
                handleActionFlushEvents(optimizely.getOptimizelyEventsManager());
                break;

            case "com.optimizely.io.action.FLUSH_LOGS":
                handleActionFlushLogs(optimizely.getLogManager());
                break;

            case "com.optimizely.io.action.FLUSH_TS_EVENTS":
                handleActionFlushTsEvents(optimizely.getOptimizelyTimeSeriesEventManager());
                break;

            case "com.optimizely.io.action.STORE_EVENT":
                String event = intent.getStringExtra("com.optimizely.io.extra.EVENT");
                handleActionStoreEvent(optimizely.getDataStore(), event);
                break;

            case "com.optimizely.io.action.STORE_LOG":
                String log = intent.getStringExtra("com.optimizely.io.extra.LOG");
                handleActionStoreLog(optimizely.getDataStore(), log);
                break;

            case "com.optimizely.io.action.STORE_TS_EVENT":
                String tsEvent = intent.getStringExtra("com.optimizely.io.extra.TS_EVENT");
                handleActionStoreTsEvent(optimizely.getDataStore(), tsEvent);
                break;

            case "com.optimizely.io.action.SCHEDULE":
                // Request codes 1, 2 and 3 keep the three PendingIntents apart. A repeated
                // SCHEDULE with the same code and an equal intent resolves to the same
                // PendingIntent, whose alarm is then replaced.
                List<Pair<Integer, Intent>> codeToIntentList = new ArrayList<>();
                codeToIntentList.add(new Pair<>(1, OptlyIoService.getFlushEventsIntent(context)));
                codeToIntentList.add(new Pair<>(2, OptlyIoService.getFlushTsEventsIntent(context)));
                codeToIntentList.add(new Pair<>(3, OptlyIoService.getFlushLogsIntent(context)));
                handleActionSchedule(codeToIntentList, alarmManager, context);
                break;
        }
    }

    /**
     * Each pair is scheduled with AlarmManager.INTERVAL_DAY as the base interval, which schedule
     * may shorten.
     */
    void handleActionSchedule(List<Pair<Integer, Intent>> codeToIntentList, AlarmManager alarmManager, Context context) {
        for (Pair<Integer, Intent> intent : codeToIntentList) {
            schedule(context, alarmManager, AlarmManager.INTERVAL_DAY, intent.second, intent.first);
        }
    }

    private void schedule(Context context, AlarmManager alarmManager, long interval, Intent intent, int requestCode) {
        // release candidates flush every minute
        if (com.optimizely.Build.sdkVersion().contains("rc")) {
            // Reached only when the version contains "rc". With Build's constants, sdkVersion()
            // yields "1.7.0", so the daily interval passed in is kept.
            interval = 60000L;
        }
        // use FLAG_UPDATE_CURRENT so if the alarm is already scheduled, we replace it with the new one
        PendingIntent alarmIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The trigger time is an absolute elapsed-realtime value equal to the interval, so the
        // first alarm is due once uptime reaches the interval and is due at once if uptime already
        // exceeds it. Repeats then follow at inexact intervals and can wake the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval, interval, alarmIntent);
    }

    void handleActionFlushEvents(OptimizelyEventsManager eventsManager) {
        eventsManager.flushEvents();
    }

    void handleActionFlushLogs(OptimizelyLogManager logManager) {
        logManager.flushLogs();
    }

    void handleActionFlushTsEvents(OptimizelyTimeSeriesEventsManager tsEventsManager) {
        tsEventsManager.flushEvents();
    }

    void handleActionStoreEvent(OptimizelyDataStore dataStore, String event) {
        long id = dataStore.storeEvent(event);
        // Only a positive row id is logged; a zero or negative id is ignored without a message, as
        // in the two store handlers below.
        if (id > 0)
            optimizely.verboseLog(
                    OptlyIoService.class.getSimpleName(), "Stored event with id %d", id);
    }

    void handleActionStoreTsEvent(OptimizelyDataStore dataStore, String tsEvent) {
        long id = dataStore.storeTimeSeriesEvent(tsEvent);
        if (id > 0)
            optimizely.verboseLog(
                    OptlyIoService.class.getSimpleName(), "Stored ts event with id %d", id);
    }

    void handleActionStoreLog(OptimizelyDataStore dataStore, String log) {
        long id = dataStore.storeLog(log);
        if (id > 0)
            optimizely.verboseLog(
                    OptlyIoService.class.getSimpleName(), "Stored log with id %d", id);
    }

    /**
     * Shuts down the same data store that the three store handlers write to.
     */
    void shutdown() {
        optimizely.getDataStore().shutdown();
    }
}
