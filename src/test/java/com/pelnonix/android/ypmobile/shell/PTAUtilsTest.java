/*
 * Tests the two routes of PTAUtils.openDashBoardOrAdditionalInfo from a plain caller activity.
 * With no user signed in, the promo leads to PTAAdditionalInfoActivity and the caller finishes.
 * When the signed-in profile already holds a promo with the same id, the profile's own promo
 * object becomes the session's selected promo, and the dashboard starts with its id and school
 * name. signOut clears the user after each test.
 */
package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.pta.PTAAdditionalInfoActivity;
import com.pelnonix.android.ypmobile.pta.PTADashboardActivity;
import com.pelnonix.android.ypmobile.util.PTAUtils;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Joining a school's PTA promo: a first promo asks for the member's details, a promo already
 * joined becomes the selected school and opens its dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class PTAUtilsTest {

    @After
    public void signOut() {
        Data.appSession().setUser(null);
    }

    /**
     * Sets only the id, code and school name; every other field of the promo keeps its default.
     * Package-private so PTAScreensTest can reuse it.
     */
    static Promo promo(int id, String code, String school) {
        Promo promo = new Promo();
        promo.id = id;
        promo.code = code;
        promo.orgName = school;
        return promo;
    }

    @Test
    public void firstPromoAsksForTheMembersDetails() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        PTAUtils.openDashBoardOrAdditionalInfo(caller, promo(7, "LINCOLN", "Lincoln Elementary"), "ref-1");

        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(PTAAdditionalInfoActivity.class.getName(), next.getComponent().getClassName());
        // The caller is finished as well as the details screen being started.
        assertTrue(caller.isFinishing());
    }

    @Test
    public void promoAlreadyJoinedBecomesTheSelectedSchool() {
        UserProfile profile = new UserProfile();
        profile.userId = "41";
        profile.promos = new Promo[] {promo(7, "LINCOLN", "Lincoln Elementary"), promo(9, "ROOSEVELT", "Roosevelt Middle")};
        Data.appSession().setUser(User.create(new AccessToken("t-41", new Date(System.currentTimeMillis() + 3600_000)), profile));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // The code passed is lower case while the profile holds ROOSEVELT, and the referral is
        // null; the assertions below still expect the profile's second entry.
        PTAUtils.openDashBoardOrAdditionalInfo(caller, promo(9, "roosevelt", "Roosevelt Middle"), null);

        // assertSame checks identity: the session must hold the profile's own object, not the one
        // that was passed in.
        assertSame(profile.promos[1], Data.appSession().getPromo());
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(PTADashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(9, next.getIntExtra("promoId", 0));
        // The dashboard title is taken from the promo's school name.
        assertEquals("Roosevelt Middle", next.getStringExtra("title"));
    }
}
