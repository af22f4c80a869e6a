/*
 * Each test stores the state that makes HomeActivity raise one popup and opens home through
 * popupAnswered. It then presses the button under test and checks what followed: an activity
 * started, a setting stored or a user action recorded. The setup puts the session in Pasadena and
 * moves the reminder counter past its turn. The teardown empties the saved-reviews map, which is
 * shared through a singleton.
 */
package com.pelnonix.android.ypmobile.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pelnonix.android.app.ResultActivity;
import com.pelnonix.android.ypmobile.HomeActivity;
import com.pelnonix.android.ypmobile.JoinLandingActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.WebViewActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.YPUserAction;
import com.pelnonix.android.ypmobile.intent.HomeIntent;
import com.pelnonix.android.ypmobile.reviews.PhotosAndTrackingTestBase;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.util.LocalStorageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The popups home raises once the location permission question is answered, one at a time:
 * privacy policy changed, app upgrade, saved local reviews, rate the app. Each is answered as a
 * user would.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePopupsTest extends PhotosAndTrackingTestBase {

    @Before
    public void atHomeInPasadena() {
        Data.appSession().setLocation(SearchServerRule.pasadena());
        // The e-mail verification reminder has had its turn.
        Data.appSettings().emailVerificationPopupCounter().set(1);
    }

    /** The saved reviews (a singleton's) are cleared, so they do not outlive the test. */
    @After
    public void forgetSavedReviews() {
        LocalStorageUtil.getInstance().mSavedReviewMap.clear();
    }

    /**
     * Starts home, says no to the location question (which follows its notification question) and
     * presses button on the popup home raises then.
     */
    private HomeActivity popupAnswered(int button) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new HomeIntent(context)).setup().get();
        // The request code 4 and the two denials are delivered straight to the activity, with no
        // system permission dialog involved.
        home.onRequestPermissionsResult(4, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Only the latest alert dialog is pressed, so the popup under test must be the one showing
        // at this point.
        answer(home, host -> ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick());
        return home;
    }

    @Test
    public void aChangedPrivacyPolicyIsShownOnRequest() throws Exception {
        // The pattern gives today's date followed by a literal T, in US digits. Storing it as both
        // bounds makes the policy's dates name today.
        String today = new SimpleDateFormat("yyyy-MM-dd'T'", Locale.US).format(new java.util.Date());
        Data.appSettings().privacyPolicyIsEnabled().set(true);
        Data.appSettings().privacyPolicyFromDate().set(today);
        Data.appSettings().privacyPolicyToDate().set(today);
        HomeActivity home = popupAnswered(DialogInterface.BUTTON_POSITIVE);
        Intent policy = started(home, WebViewActivity.class);
        assertEquals(home.getString(R.string.privacypolicy_url), policy.getStringExtra("url"));
        // Pressing positive also stores that the user has seen the privacy policy dialog.
        assertTrue(Data.userSettings().isUserSeenPrivacyPolicyDialog().get());
    }

    @Test
    public void aNewerAppInTheStoreIsOfferedAndGoOpensTheStore() throws Exception {
        Data.appSettings().lastUpgradeVersionCode().set(10070000);
        HomeActivity home = popupAnswered(DialogInterface.BUTTON_POSITIVE);
        // The stored code changes from 10070000 to 10080000 after the answer, and the store intent
        // is read only after that change.
        waitFor(() -> Data.appSettings().lastUpgradeVersionCode().get() == 10080000);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
    }

    @Test
    public void savedLocalReviewsLeadToSignUp() throws Exception {
        // One saved review, under business id 460001, is what this test stores to raise the
        // saved-reviews popup.
        LocalStorageUtil.getInstance().mSavedReviewMap.put("460001", new Review());
        HomeActivity home = popupAnswered(DialogInterface.BUTTON_POSITIVE);
        // started gives the ResultActivity intent that home started. Building that activity lets
        // the test see the join screen it asks for in turn.
        ResultActivity proxy = Robolectric.buildActivity(ResultActivity.class, started(home, ResultActivity.class)).setup().get();
        ShadowActivity.IntentForResult join = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(JoinLandingActivity.class.getName(), join.intent.getComponent().getClassName());
        // The user backs out of joining.
        shadowOf(proxy).receiveResult(join.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void aUserWhoRatedABusinessIsAskedToRateTheAppAndNoThanksIsKept() throws Exception {
        // User actions are stored by an AsyncTask; this one runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A recorded business rating is the state this test relies on to raise the rate-the-app
        // popup.
        Data.ypUserAction().addUserAction(YPUserAction.ACTION_ID.YPUserActionRatedBusiness, true, false);
        // reset puts Robolectric's usual executor back before home starts.
        ShadowPausedAsyncTask.reset();
        popupAnswered(DialogInterface.BUTTON_NEGATIVE);
        // Pressing the negative button is kept as the user's refusal, which the wait polls for.
        waitFor(() -> Data.ypUserAction().isUserRefusedToRate());
    }
}
