/*
 * Walks the PTA join screens under Robolectric. Before each test a user is signed in whose profile
 * already holds a Roosevelt promo. The grade tests pass a Lincoln promo with grade teams to
 * PTAUtils.openDashBoardOrAdditionalInfo, which starts PTASelectGradeActivity. There, choosing a
 * grade and pressing done starts the dashboard, while pressing done with no grade shows the error.
 * The invite tests check that the link copies a URL holding the member's promo code, and that a
 * failed referral-code request shows a toast and closes the screen. The last test sends the
 * review-written local broadcast and expects the points to appear.
 */
package com.pelnonix.android.ypmobile.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.intent.PTACategoryContributionIntent;
import com.pelnonix.android.ypmobile.intent.PTADashboardInviteIntent;
import com.pelnonix.android.ypmobile.pta.PTACategoryContibutionActivity;
import com.pelnonix.android.ypmobile.pta.PTADashboardActivity;
import com.pelnonix.android.ypmobile.pta.PTADashboardInviteActivity;
import com.pelnonix.android.ypmobile.pta.PTASelectGradeActivity;
import com.pelnonix.android.ypmobile.util.PTAUtils;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The PTA screens a member passes through when joining a school. */
@RunWith(RobolectricTestRunner.class)
public class PTAScreensTest {

    /**
     * Rebuilt in each signIn and kept out of the signed-in profile's promos, so the user is not
     * already a member of this school.
     */
    private Promo lincoln;

    @Before
    public void signIn() {
        UserProfile profile = new UserProfile();
        profile.userId = "41";
        // Reuses the package-private PTAUtilsTest.promo helper from the same package.
        profile.promos = new Promo[] {PTAUtilsTest.promo(9, "ROOSEVELT", "Roosevelt Middle")};
        Data.appSession().setUser(User.create(new AccessToken("t-41", new Date(System.currentTimeMillis() + 3600_000)), profile));
        lincoln = PTAUtilsTest.promo(7, "LINCOLN", "Lincoln Elementary");
        // With a grade team type and two team names, First and Second, the promo carries teams for
        // the grade screen to offer.
        lincoln.teamType = "grade";
        lincoln.teamNames = new String[] {"First", "Second"};
    }

    @After
    public void signOut() {
        Data.appSession().setUser(null);
    }

    private PTASelectGradeActivity openSelectGrade() {
        // A plain Activity is enough as the caller, because only the intent it is asked to start
        // is inspected.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PTAUtils.openDashBoardOrAdditionalInfo(caller, lincoln, "ref-1");
        Intent next = shadowOf(caller).getNextStartedActivity();
        // Fails here, before any grade step, if the utility started some other screen.
        assertEquals(PTASelectGradeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PTASelectGradeActivity.class, next).setup().get();
    }

    @Test
    public void newSchoolsGradeChosenOpensItsDashboard() {
        PTASelectGradeActivity screen = openSelectGrade();
        ListView grades = screen.findViewById(R.id.lv_grade);
        // Building the row with getView and clicking its checked text view triggers the row's own
        // click handling without a laid-out list.
        View row = grades.getAdapter().getView(1, null, grades); // 0 is the header
        row.findViewById(R.id.org_custom_checked_text).performClick();

        screen.findViewById(R.id.btn_done).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PTADashboardActivity.class.getName(), next.getComponent().getClassName());
        // The dashboard intent carries the Lincoln promo's id, 7, under promoId.
        assertEquals(7, next.getIntExtra("promoId", 0));
    }

    @Test
    public void doneWithNoGradeShowsTheError() {
        PTASelectGradeActivity screen = openSelectGrade();

        screen.findViewById(R.id.btn_done).performClick();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_error_message).getVisibility());
        // No started activity means the screen stays open while the error is shown.
        assertTrue(shadowOf(screen).getNextStartedActivity() == null);
    }

    @Test
    public void inviteLinkCopiesTheSchoolsInviteUrl() {
        PTADashboardInviteActivity invite = Robolectric.buildActivity(PTADashboardInviteActivity.class,
                new PTADashboardInviteIntent(RuntimeEnvironment.getApplication())).setup().get();

        invite.findViewById(R.id.dashboard_invite_link).performClick();
        // Idles the main looper so any work the click posted has run before the clipboard is read.
        shadowOf(invite.getMainLooper()).idle();

        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // ROOSEVELT is the code of the one promo in the signed-in profile, so the copied URL comes
        // from the session's promo, not from the intent.
        assertTrue(copied, copied.contains("ROOSEVELT"));
        assertTrue(invite.isFinishing());
    }

    @Test
    public void aReferralCodeThatCannotBeFetchedIsReportedAndTheInviteScreenCloses() throws Exception {
        // Nothing answers the referral-code request here.
        PTADashboardInviteActivity invite = Robolectric.buildActivity(PTADashboardInviteActivity.class,
                new PTADashboardInviteIntent(RuntimeEnvironment.getApplication())).setup().get();

        // Polls up to 250 times at 20 ms, about five seconds, idling the looper so the failed
        // request's callback can run and finish the screen.
        for (int i = 0; i < 250 && !invite.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(invite.getMainLooper()).idle();
        }

        assertTrue(invite.isFinishing());
        // The expected toast is the app's generic network-error text, compared word for word.
        assertEquals("Uh oh. Minor network issue. We couldn't complete your request. Please try again.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewWrittenShowsThePointsContributed() {
        PTACategoryContributionIntent intent = new PTACategoryContributionIntent(RuntimeEnvironment.getApplication());
        intent.setUrl("about:blank");
        intent.setPromoId(7);
        PTACategoryContibutionActivity screen = Robolectric.buildActivity(PTACategoryContibutionActivity.class, intent).setup().get();

        // Sent through LocalBroadcastManager, so only receivers registered with that manager in
        // this process get it. The points travel as the string "25", not as a number.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(
                new Intent("com.pelnonix.android.REVIEW_WRITTEN").putExtra("POINTS_EARNED", "25"));
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so the looper is
        // idled before the view is read.
        shadowOf(screen.getMainLooper()).idle();

        TextView submitted = screen.findViewById(R.id.pta_review_submitted);
        assertEquals(View.VISIBLE, submitted.getVisibility());
        assertTrue(submitted.getText().toString(), submitted.getText().toString().contains("25"));
    }
}
