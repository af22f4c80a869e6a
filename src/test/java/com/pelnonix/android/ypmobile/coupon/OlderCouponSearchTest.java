/*
 * Drives the root CouponSearchActivity through its what and where fields and its editor-action
 * handler. Each test opens on a session place that has a full name, which the where field shows.
 * Pressing ENTER after a term either records the term and starts the results screen, or, if the
 * where field is empty, shows an alert fragment tagged "message" and starts nothing.
 */
package com.pelnonix.android.ypmobile.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelnonix.android.ypmobile.CouponSearchActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older coupon search screen (root CouponSearchActivity), started by its Intent as Android would. */
@RunWith(RobolectricTestRunner.class)
public class OlderCouponSearchTest extends StubServerTest {
    /**
     * An ENTER key-down, passed with IME_NULL the way a hardware key arrives, rather than a
     * keyboard search action.
     */
    private static final KeyEvent ENTER = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);

    private CouponSearchActivity screen;
    private EditText what;

    @Before
    public void openInLosAngeles() {
        Location here = new Location();
        here.latitude = 34.0522;
        here.longitude = -118.2437;
        here.fullName = "Los Angeles, CA";
        appSession.setLocation(here);
        // The location is set before the screen is built, so the where field is filled from its
        // full name when the screen is created.
        screen = Robolectric.buildActivity(CouponSearchActivity.class, new Intent(context, CouponSearchActivity.class)).setup().get();
        what = screen.findViewById(R.id.autosuggest_what);
    }

    @Test
    public void aTermEnteredNearTheSessionsPlaceListsItsDeals() throws Exception {
        assertEquals("Los Angeles, CA", ((EditText) screen.findViewById(R.id.autosuggest_where)).getText().toString());
        what.setText("Plumbers");
        screen.onEditorAction(what, EditorInfo.IME_NULL, ENTER);
        // The term is recorded in the session before the results screen is started.
        assertEquals("Plumbers", Data.srpSession().getCouponLastSearchTerm());
        Intent results = shadowOf(screen).getNextStartedActivity();
        assertEquals(CouponSRPActivity.class.getName(), results.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(CouponSRPActivity.class, results).setup().get();
        await(() -> texts(list.getWindow().getDecorView()).contains("$25 off drain cleaning"));
    }

    @Test
    public void withNoPlaceTheSearchAsksForOneAndStartsNothing() throws Exception {
        ((EditText) screen.findViewById(R.id.autosuggest_where)).setText("");
        what.setText("Plumbers");
        screen.onEditorAction(what, EditorInfo.IME_NULL, ENTER);
        // The alert is added by a fragment transaction, so await runs the looper until the
        // fragment is attached.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("message") != null);
        Fragment alert = screen.getSupportFragmentManager().findFragmentByTag("message");
        assertEquals("Please enter one and we'll find you.", alert.getArguments().getString("message"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
