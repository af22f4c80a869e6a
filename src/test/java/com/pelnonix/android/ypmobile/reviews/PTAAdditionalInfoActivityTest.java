/*
 * Covers the member-details form of the school promo, PTAAdditionalInfoActivity. In the first test
 * a signed-in member enters a promo code, opens the form from the school's page, edits it and
 * saves; the dashboard then opens with the promo id, and a fresh sign-in shows the new name on the
 * account. Two tests open the form signed out: the form starts a ResultActivity that asks for
 * sign-in, and after Ann signs in and that request returns OK, the form fills in her name. The
 * last two tests stop the server before saving and check how the failure is reported.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelnonix.android.app.ResultActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.intent.PTAHomeIntent;
import com.pelnonix.android.ypmobile.pta.PTAAdditionalInfoActivity;
import com.pelnonix.android.ypmobile.pta.PTADashboardActivity;
import com.pelnonix.android.ypmobile.pta.PTAHomeActivity;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Joining a school's promo: the member's details asked after the school is found, saved to the account. */
@RunWith(RobolectricTestRunner.class)
public class PTAAdditionalInfoActivityTest extends PhotosAndTrackingTestBase {

    @Test
    public void theDetailsAreSavedAndTheSchoolsDashboardOpens() throws Exception {
        // Signed in first, so the form opens already filled from Ann's account.
        signInAnn();
        PTAHomeIntent home = new PTAHomeIntent(context);
        home.setPromoCode("linc-Lincoln-Elementary");
        Activity school = Robolectric.buildActivity(PTAHomeActivity.class, home).setup().get();
        // The valid-promo layout is enabled only once the promo code is accepted, so clicking it
        // before then would do nothing.
        waitFor(school.findViewById(R.id.valid_promo_layout)::isEnabled);
        school.findViewById(R.id.valid_promo_layout).performClick();

        // The form is built from the intent the school screen started, so it carries the school's
        // promo.
        Activity form = Robolectric.buildActivity(PTAAdditionalInfoActivity.class, started(school, PTAAdditionalInfoActivity.class)).setup().get();
        // The first name shown comes from the account, not from the intent.
        assertEquals("Ann", ((TextView) form.findViewById(R.id.tv_user_first_name)).getText().toString());
        ((YPFormEditTextView) form.findViewById(R.id.et_user_first_name)).setText("Annie");
        ((YPFormEditTextView) form.findViewById(R.id.et_user_zipcode)).setText("91101");
        form.findViewById(R.id.btn_driver_edit_done).performClick();

        Intent dashboard = started(form, PTADashboardActivity.class);
        // 301 is the promo id for the code entered above.
        assertEquals(301, dashboard.getIntExtra("promoId", 0));
        // A fresh sign-in reads the saved profile back from the server. Its checked exceptions are
        // wrapped so waitFor can keep polling until the name change arrives.
        waitFor(() -> {
            try {
                return "Annie".equals(signIn(ANN, ANN_PASSWORD).profile.firstName);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void aMemberWhoSignsInFirstGetsTheFormFilledIn() throws Exception {
        // One entry: a promo id with nobody signed in.
        signInFirstAndWaitForTheForm(new Intent(context, PTAAdditionalInfoActivity.class).putExtra("promoId", 301));
    }

    @Test
    public void editingBeforeSigningInGetsTheFormFilledIn() throws Exception {
        // The other entry: profile_edit with nobody signed in.
        signInFirstAndWaitForTheForm(new Intent(context, PTAAdditionalInfoActivity.class).putExtra("profile_edit", true));
    }

    private void signInFirstAndWaitForTheForm(Intent intent) throws Exception {
        Activity form = Robolectric.buildActivity(PTAAdditionalInfoActivity.class, intent).setup().get();
        // Nobody is signed in: the form asks for a sign-in first, and Ann signs in there.
        ResultActivity proxy = Robolectric.buildActivity(ResultActivity.class, started(form, ResultActivity.class)).setup().get();
        signInAnn();
        // Ann's session exists before RESULT_OK reaches the proxy, so the form finds her profile
        // once the result comes back.
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        TextView firstName = form.findViewById(R.id.tv_user_first_name);
        waitFor(() -> "Ann".equals(firstName.getText().toString()));
    }

    @Test
    public void aSaveTheServerNeverGetsIsReportedAndTheFormStaysOpen() throws Exception {
        signInAnn();
        Intent intent = new Intent(context, PTAAdditionalInfoActivity.class).putExtra("profile_edit", true);
        Activity form = Robolectric.buildActivity(PTAAdditionalInfoActivity.class, intent).setup().get();
        ((YPFormEditTextView) form.findViewById(R.id.et_user_first_name)).setText("Annie");
        // Stopping the server makes the save request fail rather than be refused.
        StubServer.stop();
        form.findViewById(R.id.btn_driver_edit_done).performClick();
        // A failed save is reported as a toast, and the form stays open for another try.
        waitFor(() -> "Your profile could not be updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void anEmailChangeTheServerNeverGetsIsReportedAndTheFormStaysOpen() throws Exception {
        signInAnn();
        Intent intent = new Intent(context, PTAAdditionalInfoActivity.class).putExtra("profile_edit", true);
        PTAAdditionalInfoActivity form = Robolectric.buildActivity(PTAAdditionalInfoActivity.class, intent).setup().get();
        ((YPFormEditTextView) form.findViewById(R.id.et_user_email)).setText("annie.lee@example.com");
        StubServer.stop();
        form.findViewById(R.id.btn_driver_edit_done).performClick();
        // An email change reports its failure in a dialog fragment tagged message instead of a
        // toast. The loading fragment must be gone by the time that dialog shows.
        waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("message") != null);
        assertEquals("Your profile could not be updated.",
                form.getSupportFragmentManager().findFragmentByTag("message").getArguments().getString("message"));
        assertNull(form.getSupportFragmentManager().findFragmentByTag("loading"));
        assertFalse(form.isFinishing());
    }
}
