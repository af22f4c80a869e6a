/*
 * Drives the sign-in and sign-up screens under Robolectric. Each test builds an activity from the
 * intent the app would send, fills in its fields and clicks its buttons, then awaits the outcome.
 * A flow counts as a success when the activity finishes with RESULT_OK and the app session holds
 * the expected user, and as a failure when the form error shows and the session has no user. Flows
 * that cross screens are chained by hand: the intent the shadow recorded builds the next activity,
 * and receiveResult carries results back, because Robolectric does not pass them between
 * activities itself.
 */
package com.pelnonix.android.ypmobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pelnonix.android.app.ResultActivity;
import com.pelnonix.android.ypmobile.BusinessLoginActivity;
import com.pelnonix.android.ypmobile.ForgotPasswordActivity;
import com.pelnonix.android.ypmobile.JoinLandingActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SignInAddNameActivity;
import com.pelnonix.android.ypmobile.SignInSignUpTabActivity;
import com.pelnonix.android.ypmobile.SignUpOptionsActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.intent.JoinLandingIntent;
import com.pelnonix.android.ypmobile.intent.SignInAddNameIntent;
import com.pelnonix.android.ypmobile.intent.SignInSignUpIntent;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The sign-in and sign-up screens as the program starts them, against the stand-in users. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest extends AccountTestBase {

    /** The sign-in tab filled in and its login button pressed. */
    private Activity signInForm(Intent intent, String email, String password) {
        // setup() runs the activity through create, start and resume, so the tab's views exist
        // before they are looked up. The login click only starts the sign-in, and each caller
        // awaits the outcome it expects.
        Activity tabs = Robolectric.buildActivity(SignInSignUpTabActivity.class, intent).setup().get();
        ((YPFormEditTextView) tabs.findViewById(R.id.sign_in_email_edit)).setText(email);
        // The password widget is a compound view, so the helper below reaches the text box inside
        // it.
        password(tabs, R.id.sign_in_password_edit, password);
        tabs.findViewById(R.id.sign_in_login_now_btn).performClick();
        return tabs;
    }

    /**
     * Looks up the form's password widget by id, then the password_edit_text box inside it, and
     * sets the text. If either id is absent from the screen, the chained call throws a
     * NullPointerException.
     */
    private static void password(Activity screen, int field, String password) {
        ((TextView) screen.findViewById(field).findViewById(R.id.password_edit_text)).setText(password);
    }

    @Test
    public void signInTabSignsAnnInAndCloses() throws Exception {
        // The sign-in completes after the click returns, so the test polls isFinishing instead of
        // checking it at once.
        Activity tabs = signInForm(new SignInSignUpIntent(context), ANN, ANN_PASSWORD);
        await(tabs::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        // Checking the session's user shows that the sign-in took effect, not just that the screen
        // closed.
        assertEquals("Ann", Data.appSession().getUser().profile.firstName);
    }

    /** The gate other screens pass through: sign in from it, through ResultActivity and the tabs. */
    @Test
    public void joinLandingSignInReturnsWithAnnSignedIn() throws Exception {
        // Clicking sign in on the landing starts ResultActivity, which in turn starts the tabs for
        // a result. The test plays Android's part by building each activity from the intent that
        // was recorded.
        Activity landing = Robolectric.buildActivity(JoinLandingActivity.class, new JoinLandingIntent(context)).setup().get();
        landing.findViewById(R.id.join_landing_sign_in_tv).performClick();
        // A one-element array lets the lambda hand back the intent it found, since a lambda may
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the shadow's queue, so it is kept the moment
        // it is non-null rather than fetched a second time.
        await(() -> (started[0] = shadowOf(landing).getNextStartedActivity()) != null);
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class, started[0]).setup();
        // The tabs were started for a result during ResultActivity's setup. That request's intent
        // is used both to build the tabs and to route their result back.
        Intent tabsIntent = shadowOf(result.get()).getNextStartedActivityForResult().intent;
        assertEquals(SignInSignUpTabActivity.class.getName(), tabsIntent.getComponent().getClassName());

        Activity tabs = signInForm(tabsIntent, ANN, ANN_PASSWORD);
        await(tabs::isFinishing);
        // The tabs' result code is delivered to ResultActivity by hand. The landing then finishing
        // with RESULT_OK shows that the result travelled back through it.
        shadowOf(result.get()).receiveResult(tabsIntent, shadowOf(tabs).getResultCode(), null);
        await(landing::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(landing).getResultCode());
    }

    @Test
    public void joinTabMakesTheAccountAndSignsIn() throws Exception {
        SignInSignUpIntent intent = new SignInSignUpIntent(context);
        // The tabs open on the join form, so the join_back fields filled below are the ones in
        // use.
        intent.setShowSignUpTab();
        Activity tabs = Robolectric.buildActivity(SignInSignUpTabActivity.class, intent).setup().get();
        ((YPFormEditTextView) tabs.findViewById(R.id.join_back_firstname_edit)).setText("Dee");
        ((YPFormEditTextView) tabs.findViewById(R.id.join_back_lastname_edit)).setText("Park");
        ((YPFormEditTextView) tabs.findViewById(R.id.join_back_email_edit)).setText("dee.park@example.com");
        ((YPFormEditTextView) tabs.findViewById(R.id.join_back_zipcode_edit)).setText("90012");
        password(tabs, R.id.join_back_password_edit, "garden-44");
        // The button must pass OnScreen's check before the click, because performClick alone would
        // fire even on a view the user could not reach.
        OnScreen.assertOnScreen(tabs.findViewById(R.id.join_back_now_btn));
        tabs.findViewById(R.id.join_back_now_btn).performClick();
        await(tabs::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        // The first name typed into the form comes back as the session user's name, which shows
        // the account was both made and signed in.
        assertEquals("Dee", Data.appSession().getUser().profile.firstName);
    }

    /** Backing out of Google's sign-in leaves the landing saying it could not sign in. */
    @Test
    public void cancelledGoogleSignInSaysItFailed() throws Exception {
        Activity landing = Robolectric.buildActivity(JoinLandingActivity.class, new JoinLandingIntent(context)).setup().get();
        // The Google button starts a sign-in for a result. The test answers it with
        // RESULT_CANCELED and a Status carrying SIGN_IN_CANCELLED under the googleSignInStatus
        // extra, the way a backed-out sign-in returns.
        landing.findViewById(R.id.join_landing_google_btn).performClick();
        ShadowActivity.IntentForResult google = shadowOf(landing).getNextStartedActivityForResult();
        shadowOf(landing).receiveResult(google.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        // The landing writes its message into its own toast_text view, so the text is read from
        // there rather than from a system toast.
        TextView toast = landing.findViewById(R.id.toast_text);
        assertEquals(context.getString(R.string.login_google_login_fail), toast.getText().toString());
        assertNull(Data.appSession().getUser());
    }

    /** The form is checked before anything is sent: the error shows at once. */
    @Test
    public void emptyPasswordShowsTheFormErrorWithoutARequest() throws Exception {
        // The error is checked straight after the click, with no await, so an empty password has
        // to be refused before any request is sent.
        Activity tabs = signInForm(new SignInSignUpIntent(context), ANN, "");
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.sign_in_show_form_error).getVisibility());
        assertNull(Data.appSession().getUser());
    }

    @Test
    public void wrongPasswordShowsTheFormErrorAndStaysOpen() throws Exception {
        // A wrong password is only refused once the request answers, so the error's visibility is
        // awaited.
        Activity tabs = signInForm(new SignInSignUpIntent(context), ANN, "sunny-day-2");
        View error = tabs.findViewById(R.id.sign_in_show_form_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertNull(Data.appSession().getUser());
    }

    @Test
    public void businessSignInTakesWhatTheTabHeldAndSignsAnnIn() throws Exception {
        Activity tabs = Robolectric.buildActivity(SignInSignUpTabActivity.class, new SignInSignUpIntent(context)).setup().get();
        ((YPFormEditTextView) tabs.findViewById(R.id.sign_in_email_edit)).setText(ANN);
        password(tabs, R.id.sign_in_password_edit, ANN_PASSWORD);
        // This button hands what the tab holds to BusinessLoginActivity. The test checks the
        // started intent's target class, then builds that screen from the same intent.
        tabs.findViewById(R.id.business_sign_in_login_btn).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(BusinessLoginActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(BusinessLoginActivity.class, intent).setup().get();
        // The email typed on the tab reaches the business screen through the intent, so it is
        // already filled in there.
        assertEquals(ANN, ((YPFormEditTextView) screen.findViewById(R.id.sign_in_email_edit)).getText());
        // The password is never typed on this screen. It arrives on the intent too, and ANN ending
        // up signed in proves it did.
        screen.findViewById(R.id.sign_in_business_login_now_btn).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Ann", Data.appSession().getUser().profile.firstName);
    }

    @Test
    public void businessSignInWithAWrongPasswordShowsTheFormError() throws Exception {
        // Starts the business screen directly with the email and password extras, without going
        // through the tab.
        Intent intent = new Intent(context, BusinessLoginActivity.class).putExtra("email", ANN).putExtra("password", "sunny-day-2");
        Activity screen = Robolectric.buildActivity(BusinessLoginActivity.class, intent).setup().get();
        screen.findViewById(R.id.sign_in_business_login_now_btn).performClick();
        View error = screen.findViewById(R.id.sign_in_show_form_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertNull(Data.appSession().getUser());
    }

    /** Started as ForgotPasswordTask starts it, with the address typed on the sign-in form. */
    private Activity forgotPassword(String email) {
        // The address goes in the email_address extra, and the submit click sends it. Callers
        // await the outcome because it arrives after the click.
        Intent intent = new Intent(context, ForgotPasswordActivity.class).putExtra("email_address", email);
        Activity screen = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        screen.findViewById(R.id.forgot_password_submit_btn).performClick();
        return screen;
    }

    @Test
    public void forgotPasswordSendsTheMailAndShowsTheConfirmation() throws Exception {
        Activity screen = forgotPassword(ANN);
        // The OK button becoming visible marks the confirmation state; only then is the subject's
        // text checked.
        await(() -> screen.findViewById(R.id.forgot_password_ok_btn).getVisibility() == View.VISIBLE);
        assertEquals("Thank you!", ((TextView) screen.findViewById(R.id.forgot_password_subject)).getText().toString());
    }

    @Test
    public void forgotPasswordForAnUnknownAddressSaysItIsNotRegistered() throws Exception {
        // No account uses this address.
        Activity screen = forgotPassword("nobody@example.com");
        TextView error = screen.findViewById(R.id.forgot_password_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.email_not_registered), error.getText().toString());
    }

    @Test
    public void addNameSavesTheNamesAndReturnsTheProfile() throws Exception {
        SignInAddNameIntent intent = new SignInAddNameIntent(context);
        // The screen works on a signed-in user, so signIn runs first and its user is placed on the
        // intent.
        intent.setUser(signIn("cy.nguyen@example.com", "pasadena-33"));
        Activity screen = Robolectric.buildActivity(SignInAddNameActivity.class, intent).setup().get();
        ((TextView) screen.findViewById(R.id.sign_in_add_name_first_name)).setText("Cyrus");
        ((TextView) screen.findViewById(R.id.sign_in_add_name_last_name)).setText("Nguyen");
        screen.findViewById(R.id.sign_in_add_name_continue_btn).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The saved names come back as a UserProfile parcel under the profile extra of the result
        // intent.
        UserProfile profile = shadowOf(screen).getResultIntent().getParcelableExtra("profile");
        assertEquals("Cyrus", profile.firstName);
    }

    @Test
    public void signUpOptionsSignInPassesTheTabsResultOn() throws Exception {
        // Built without an intent, so the activity gets Robolectric's default one.
        Activity screen = Robolectric.buildActivity(SignUpOptionsActivity.class).setup().get();
        screen.findViewById(R.id.join_landing_sign_in_tv).performClick();
        ShadowActivity.IntentForResult tabs = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SignInSignUpTabActivity.class.getName(), tabs.intent.getComponent().getClassName());
        // RESULT_OK from the tabs is fed back by hand. The options screen must then finish at once
        // with the same code, checked without an await.
        shadowOf(screen).receiveResult(tabs.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
