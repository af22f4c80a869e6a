/*
 * Tests the Optimizely integration in the app under Robolectric. setUp clears both static shared
 * instances so no started instance carries over between tests, and it opens local storage.
 * startWithDataFile writes the data file into storage before starting, because without it the
 * start stops. The tests cover OptimizelyHelper's OOBE intent chain with and without a forced
 * variation, the I/O service's alarms, OrDimensionsEvaluator against stored values, and
 * EditInfoActivity's behaviour when stopped and when started.
 */
package com.optimizely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import com.optimizely.Audiences.DimensionsEvaluatorFactory;
import com.optimizely.Audiences.OrDimensionsEvaluator;
import com.optimizely.Core.OptimizelyStorage;
import com.optimizely.Core.OptimizelyStorageFactory;
import com.pelnonix.android.libhelper.optimizely.OptimizelyHelper;
import com.pelnonix.android.ypmobile.HomeActivity;
import com.pelnonix.android.ypmobile.OOBEActivityOptionA;
import com.pelnonix.android.ypmobile.OOBELocationAccessActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.enums.OOBEFlow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Optimizely copy as the app runs it: OptimizelyHelper's start and its OOBE code block, the
 * audience rules, and the preview screen. There is no CDN here, so a start needs the data file in
 * local storage to reach STARTED.
 */
@RunWith(RobolectricTestRunner.class)
public class OptimizelyTest {

    /**
     * Holds one running experiment and one dimension with id d1 and key plan. The evaluator tests
     * store values under "plan" or "d1" for that dimension.
     */
    private static final String DATA_FILE = "{\"experiments\":[{\"id\":\"e1\",\"state\":\"running\"}],"
            + "\"dimensions\":[{\"id\":\"d1\",\"key\":\"plan\",\"segment_id\":\"5\"}]}";

    private Application app;
    private OptimizelyStorage storage;

    @Before
    public void setUp() {
        // These statics outlive a single test in the same JVM, so they must be reset before each
        // one.
        Optimizely.sharedInstance = null;
        OptimizelyEditorModule.sharedInstance = null;
        app = RuntimeEnvironment.getApplication();
        storage = OptimizelyStorageFactory.getStorageInstance(app);
    }

    private Optimizely startWithDataFile() {
        // This must be written before the start call, which reads it from storage.
        storage.putString("com.optimizely.DATA_FILE", DATA_FILE);
        Optimizely.startOptimizelyWithAPIToken("key~1", app);
        return Optimizely.sharedInstance();
    }

    /**
     * The started intent carries its chain as a Parcelable array under "intents". Arrays.copyOf
     * with Intent[].class retypes it and would throw ArrayStoreException for any element that is
     * not an Intent.
     */
    private static Intent[] chain(Intent started) {
        Parcelable[] intents = started.getParcelableArrayExtra("intents");
        return Arrays.copyOf(intents, intents.length, Intent[].class);
    }

    @Test
    public void helperStartsAndRunsTheDefaultOobeBranch() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();

        // init must come before execute, which starts the chain from the given activity.
        OptimizelyHelper.getInstance().init(app, act);
        OptimizelyHelper.getInstance().execute(act);

        // No data file could be had, so the start stopped; the default branch still runs.
        assertEquals(Optimizely.OptimizelyStartState.STOPPED, Optimizely.getStartState());
        // The default branch gives two intents: OOBEActivityOptionA, then HomeActivity flagged
        // with the Optimizely intent key.
        Intent[] intents = chain(shadowOf(act).getNextStartedActivity());
        assertEquals(2, intents.length);
        assertEquals(OOBEActivityOptionA.class.getName(), intents[0].getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), intents[1].getComponent().getClassName());
        assertTrue(intents[1].getBooleanExtra(app.getString(R.string.optimizely_intent_key), false));
    }

    @Test
    public void locationAccessVariationPutsItsScreenBeforeHome() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The variation is forced before init so that the helper takes the location-access branch.
        Optimizely.forceVariation(OOBEFlow.OOBE_WITH_LOCATION_ACCESS_ADDON.toString(), OOBEFlow.OOBE_ADDON.toString());

        OptimizelyHelper.getInstance().init(app, act);
        OptimizelyHelper.getInstance().execute(act);

        Intent[] intents = chain(shadowOf(act).getNextStartedActivity());
        // This branch gives three intents, with the location-access screen in the middle. The last
        // intent's madlibs flag is read with a default of true, so false means the flag was set
        // explicitly.
        assertEquals(3, intents.length);
        assertEquals(OOBELocationAccessActivity.class.getName(), intents[1].getComponent().getClassName());
        assertFalse(intents[2].getBooleanExtra(app.getString(R.string.optimizely_show_madlibs_key), true));
    }

    @Test
    public void ioServiceSchedulesTheThreeDailyFlushes() {
        // Without a data file the start stops, but it has set up its I/O parts and asked for the
        // I/O service to schedule its flushes.
        Optimizely.startOptimizelyWithAPIToken("key~1", app);
        Intent schedule = null;
        // Drains every started service and keeps the last one with the SCHEDULE action.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.optimizely.io.action.SCHEDULE".equals(started.getAction())) {
                schedule = started;
            }
        }

        // Calls onHandleIntent directly, so the scheduling runs on the test thread before alarms
        // are read.
        Robolectric.setupService(OptlyIoService.class).onHandleIntent(schedule);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms();
        // The service schedules three alarms, each repeating once a day.
        assertEquals(3, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
    }

    /**
     * Builds one audience condition. A null value leaves the "value" key out entirely instead of
     * storing null.
     */
    private static Map<String, String> attribute(String id, String value) {
        Map<String, String> condition = new HashMap<>();
        condition.put("id", id);
        if (value != null) {
            condition.put("value", value);
        }
        return condition;
    }

    @Test
    public void orConditionMatchesWhenAnyLaterConditionMatches() throws Exception {
        // Stored under the dimension's key before the start, so d1 reads "gold".
        storage.putString("plan", "gold");
        Optimizely optimizely = startWithDataFile();
        assertEquals(Optimizely.OptimizelyStartState.STARTED, Optimizely.getStartState());
        OrDimensionsEvaluator or = new OrDimensionsEvaluator(new DimensionsEvaluatorFactory(optimizely));

        // The first condition ("silver") fails and the second ("gold") matches, so the or is true.
        // With only "silver" in the list, it is false.
        assertTrue(or.evaluate(Arrays.asList("or", attribute("d1", "silver"), attribute("d1", "gold"))));
        assertFalse(or.evaluate(Arrays.asList("or", attribute("d1", "silver"))));
        // The first element is the operator's place: a condition there is never evaluated.
        assertFalse(or.evaluate(Collections.singletonList(attribute("d1", "gold"))));
        // A condition without a value never matches.
        assertFalse(or.evaluate(Arrays.asList("or", attribute("d1", null))));
        // Third-party dimensions: one without a name, and one no plugin serves.
        List third = Arrays.asList("or", new JSONObject(), new JSONObject().put("name", "plugin.dim"));
        assertFalse(or.evaluate(third));
    }

    @Test
    public void valueStoredUnderTheIdWinsAndUnknownIdsAreForgotten() {
        storage.putString("plan", "gold");
        // d1 has "platinum" under its id and "gold" under its key plan; the next assertion shows
        // the id's value is the one used.
        storage.putString("d1", "platinum");
        // "gone" is not the id of any dimension in the data file.
        storage.putString("gone", "x");
        Optimizely optimizely = startWithDataFile();
        OrDimensionsEvaluator or = new OrDimensionsEvaluator(new DimensionsEvaluatorFactory(optimizely));

        assertTrue(or.evaluate(Arrays.asList("or", attribute("d1", "platinum"))));
        assertFalse(or.evaluate(Arrays.asList("or", attribute("gone", "x"))));
        // Evaluating a condition on an unknown id also deletes that id's stored value.
        assertNull(storage.getString("gone"));
    }

    @Test
    public void editInfoClosesWhenOptimizelyIsNotRunning() {
        // Nothing has started Optimizely in this test, so the screen finishes during setup.
        Activity screen = Robolectric.buildActivity(EditInfoActivity.class, new Intent(app, EditInfoActivity.class)).setup().get();

        assertTrue(screen.isFinishing());
    }

    @Test
    public void editInfoPreviewButtonSwitchesToPreviewMode() {
        startWithDataFile();
        // Once Optimizely has started, the same screen stays open.
        EditInfoActivity screen = Robolectric.buildActivity(EditInfoActivity.class, new Intent(app, EditInfoActivity.class)).setup().get();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.edit_info_preview).performClick();
        // Idling the main looper runs the work posted by the click, including the fetch failure
        // and its toast.
        ShadowLooper.idleMainLooper();

        // The mode is PREVIEW before the fetch; with no CDN the fetch fails and says so.
        assertEquals(OptimizelyRunningMode.PREVIEW, Optimizely.getRunningMode());
        assertEquals("Unable to get preview settings", ShadowToast.getTextOfLatestToast());
    }
}
