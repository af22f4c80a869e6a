/*
 * Checks IntentChainActivity, which gets an array of intents in its "intents" extra. It starts the
 * first intent for a result, and once that result comes back OK it starts the next intent and
 * finishes. The second test recreates the activity while the first step is open. It checks that
 * the new instance does not start that step again but still moves on to the target when the result
 * arrives.
 */
package com.pelnonix.android.ypmobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IntentChainActivityTest {
    @Test
    public void theEulaStepThenTheTarget() {
        // The array order is the chain order: eula first, target last.
        Intent chain = new Intent().putExtra("intents", new Intent[] { new Intent("eula"), new Intent("target") });
        IntentChainActivity activity = Robolectric.buildActivity(IntentChainActivity.class, chain).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult eula = shadow.getNextStartedActivityForResult();
        assertEquals("eula", eula.intent.getAction());

        // receiveResult hands RESULT_OK back for the started eula intent, as if that step had
        // completed.
        shadow.receiveResult(eula.intent, Activity.RESULT_OK, null);

        assertEquals("target", shadow.getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRotationWhileTheEulaIsOpenDoesNotStartItAgain() {
        Intent chain = new Intent().putExtra("intents", new Intent[] { new Intent("eula"), new Intent("target") });
        ActivityController<IntentChainActivity> controller = Robolectric.buildActivity(IntentChainActivity.class, chain).setup();
        ShadowActivity.IntentForResult eula = shadowOf(controller.get()).getNextStartedActivityForResult();

        // recreate destroys and rebuilds the activity the way a configuration change such as a
        // rotation does.
        controller.recreate();
        ShadowActivity shadow = shadowOf(controller.get());
        assertNull(shadow.getNextStartedActivityForResult());

        // The result reaches the recreated instance, which must still know where it is in the
        // chain to start the target.
        shadow.receiveResult(eula.intent, Activity.RESULT_OK, null);
        assertEquals("target", shadow.getNextStartedActivity().getAction());
    }
}
