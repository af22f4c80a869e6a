/*
 * Builds OOBEActivity from an OOBEIntroIntent aimed at that class and checks the intro's skip and
 * sign-in paths. Skip must mark the first run done in app settings, return RESULT_OK and finish,
 * after the carousel is shown to hold more than one page. Sign-in must start a screen whose
 * "intent" extra wraps the sign-in intent, compared by component with a fresh SignInSignUpIntent.
 */
package com.pelnonix.android.ypmobile.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.intent.OOBEIntroIntent;
import com.pelnonix.android.ypmobile.intent.SignInSignUpIntent;
import com.pelnonix.android.ypmobile.oobe.OOBEActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run intro as the chain starts it: the carousel, skip, sign-in. */
@RunWith(RobolectricTestRunner.class)
public class OOBEActivityTest extends StartTestBase {

    private OOBEActivity start() {
        Intent intro = new OOBEIntroIntent(context);
        // setClass aims the intro intent at OOBEActivity explicitly, whatever component it
        // carried.
        intro.setClass(context, OOBEActivity.class);
        return Robolectric.buildActivity(OOBEActivity.class, intro).setup().get();
    }

    @Test
    public void skipEndsTheFirstRun() throws Exception {
        OOBEActivity oobe = start();
        ViewPager pager = oobe.findViewById(R.id.oobe_pager);
        assertTrue(pager.getAdapter().getCount() > 1);
        OnScreen.assertOnScreen(oobe.findViewById(R.id.oobe_skip_button));

        oobe.findViewById(R.id.oobe_skip_button).performClick();
        // Skip also starts an activity; it is taken off the queue without checking its target.
        nextStarted(oobe);

        // After skip the first-time flag reads false, so the intro is not treated as a first run
        // again.
        assertFalse(Data.appSettings().oobeFirstTime().get());
        assertEquals(Activity.RESULT_OK, shadowOf(oobe).getResultCode());
        assertTrue(oobe.isFinishing());
    }

    @Test
    public void signInOpensTheSignInScreen() throws Exception {
        OOBEActivity oobe = start();
        OnScreen.assertOnScreen(oobe.findViewById(R.id.sign_in_yp_btn));
        oobe.findViewById(R.id.sign_in_yp_btn).performClick();
        Intent proxy = nextStarted(oobe);
        // The started intent wraps the real target in its "intent" extra; only the wrapped
        // intent's component is checked.
        Intent signIn = proxy.getParcelableExtra("intent");
        assertEquals(new SignInSignUpIntent(context).getComponent(), signIn.getComponent());
    }
}
