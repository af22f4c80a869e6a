/*
 * Checks the older Feedback form end to end. The YPMHost host is started before each test, then
 * the form is opened, the fourth star tapped, a text typed and the form submitted. The test reads
 * the ACTION_SEND intent the form starts for a result and checks its address, subject and body. It
 * then pauses and stops the form, opens a new one that must show the unsent text again, and feeds
 * RESULT_OK back to the first form, which must then finish. context comes from StartTestBase.
 */
package com.pelnonix.android.ypmobile.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.Feedback;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMHost;
import com.pelnonix.android.ypmobile.start.StartTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The older feedback form (Feedback), a screen of the gen-1 host: a rating and a text mailed to the app's team. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends StartTestBase {
    @Before
    public void startHost() {
        // The host is set up first because the form is one of its screens.
        Robolectric.buildActivity(YPMHost.class).setup();
    }

    @Test
    public void theRatingAndTextAreMailedAndAnUnsentTextIsKept() {
        ActivityController<Feedback> controller = Robolectric.buildActivity(Feedback.class, new Intent(context, Feedback.class)).setup();
        Feedback form = controller.get();
        ((ViewGroup) form.findViewById(R.id.feedback_stars)).getChildAt(3).performClick();
        ((EditText) form.findViewById(R.id.feedback_text)).setText("Faster maps please");
        form.findViewById(R.id.feedbackSubmit).performClick();

        // The mail is started for a result, so its answer comes back to this form, which
        // receiveResult relies on below.
        ShadowActivity.IntentForResult mail = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
        assertArrayEquals(new String[] {context.getString(R.string.FEEDBACK_ADDRESS)}, mail.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("YP rated as Very Good", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Rating: Very Good\nFeedback: Faster maps please", mail.intent.getStringExtra(Intent.EXTRA_TEXT));

        // leaving the form keeps the text for the next time it opens; the mail's answer closes it
        controller.pause().stop();
        // A second form built after the first one stopped must read back the text the first one
        // kept.
        Feedback again = Robolectric.buildActivity(Feedback.class, new Intent(context, Feedback.class)).setup().get();
        assertEquals("Faster maps please", ((EditText) again.findViewById(R.id.feedback_text)).getText().toString());
        // The result goes to the first form, which must finish once the mail app answers.
        shadowOf(form).receiveResult(mail.intent, Activity.RESULT_OK, null);
        assertTrue(form.isFinishing());
    }
}
