/*
 * The survey address comes from a resource that points at a fixed port. Before each test a
 * StubServer is started on that port, and if the port is taken the test is skipped, not failed.
 * The first test stores a launch count of 3, asks HandleFeedbackPopups for the prompt, presses OK,
 * and expects WebViewActivity opened on the survey's URL with survey_skip set. The second runs
 * SurveyTask on its own and expects the same description and URL from the server.
 */
package com.pelnonix.android.ypmobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelnonix.android.ypmobile.WebViewActivity;
import com.pelnonix.android.ypmobile.common.HandleFeedbackPopups;
import com.pelnonix.android.ypmobile.coupon.StubServerTest;
import com.pelnonix.android.ypmobile.data.Survey;
import com.pelnonix.android.ypmobile.task.SurveyTask;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.net.BindException;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** The user survey: the prompt on the fourth launch, and the survey read by SurveyTask. */
@RunWith(RobolectricTestRunner.class)
public class SurveyPromptTest extends StubServerTest {

    /** The survey address is a resource: the stand-in where the resources point (port 8080). */
    @Before
    public void surveyServer() throws Exception {
        try {
            StubServer.start(8080);
        } catch (BindException e) {
            // Assume turns the BindException into a failed assumption, so JUnit reports the test
            // as skipped.
            Assume.assumeNoException("port 8080 is taken", e);
        }
    }

    @Test
    public void onTheFourthLaunchTheSurveyIsOfferedAndOkOpensIt() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The stored count of 3 is what makes the call below show the prompt.
        RecordKeeper.getInstance().store("survey_counter", 3);
        HandleFeedbackPopups.showSurveyPromptIfNeeded(host);
        // The prompt is awaited rather than read at once, so whatever the call does first is
        // allowed to finish.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tell us how we are doing", shadowOf(prompt).getMessage().toString());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle runs what the OK press posted, so the started activity is there to read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent survey = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("https://survey.example.com/ypm/3", survey.getStringExtra("url"));
        // Once the survey is opened, survey_skip is stored as true.
        assertTrue(RecordKeeper.getInstance().getBoolean("survey_skip", false));
    }

    @Test
    public void theSurveyTaskReadsTheCurrentSurvey() throws Exception {
        // execute() returns the Survey here, so the task reads the server before the assertions
        // run.
        Survey survey = new SurveyTask(context).execute();
        assertEquals("Tell us how we are doing", survey.getDescription());
        assertEquals("https://survey.example.com/ypm/3", survey.getUrl());
    }
}
