/*
 * Drives the older account screens through Robolectric against the StubServer users of
 * AccountTestBase. Each test builds a screen, fills its fields through type, presses its button
 * and then polls with await, since requests run in the background and only post their results back
 * to the main looper. Where a screen hands off to another, it starts a ResultActivity that in turn
 * starts the next screen for a result; the tests play both hops by hand and feed the results back
 * with receiveResult. Outcomes are read from the session, from the screen's result and views, and
 * by signing in again to see what the server kept.
 */
package com.pelnonix.android.ypmobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.pelnonix.android.app.ResultActivity;
import com.pelnonix.android.ypmobile.FacebookLoginActivity;
import com.pelnonix.android.ypmobile.JoinActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SignInActivity;
import com.pelnonix.android.ypmobile.SocialOptInActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.intent.JoinIntent;
import com.pelnonix.android.ypmobile.intent.OptInIntent;
import com.pelnonix.android.ypmobile.intent.SignInIntent;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** The older sign-in, join, opt-in and change-password screens and the Facebook login stand-in, against the stand-in users. */
@RunWith(RobolectricTestRunner.class)
public class OlderAccountScreensTest extends AccountTestBase {

    /**
     * Fills a form field of either kind: a password field holds its text box under
     * password_edit_text, and any other view is cast to YPFormEditTextView, so a view of a third
     * kind throws ClassCastException.
     */
    private static void type(Activity screen, int field, String text) {
        View view = screen.findViewById(field);
        TextView edit = view.findViewById(R.id.password_edit_text);
        if (edit != null) edit.setText(text);
        else ((YPFormEditTextView) view).setText(text);
    }

    /** The older sign-in form filled in and its login button pressed. */
    private Activity signInForm(String email, String password) {
        // setup runs the sign-in screen through create, start and resume before anything is typed.
        Activity screen = Robolectric.buildActivity(SignInActivity.class, new SignInIntent(context)).setup().get();
        type(screen, R.id.sign_in_email_edit, email);
        type(screen, R.id.sign_in_password_edit, password);
        // The login request starts here but answers later, so callers must await its effects.
        screen.findViewById(R.id.sign_in_login_now_btn).performClick();
        return screen;
    }

    @Test
    public void signInSignsAnnInAndCloses() throws Exception {
        Activity screen = signInForm(ANN, ANN_PASSWORD);
        // The screen finishes only after the background sign-in answers, so the test polls with
        // await instead of checking at once.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Ann", Data.appSession().getUser().profile.firstName);
    }

    @Test
    public void signInWithAWrongPasswordShowsTheErrorAndStaysOpen() throws Exception {
        Activity screen = signInForm(ANN, "sunny-day-2");
        View error = screen.findViewById(R.id.sign_in_show_form_error);
        // The error view turns visible only once the refusal comes back; a screen still open
        // afterwards leaves the form ready for another try.
        await(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(screen.isFinishing());
    }

    /** A user with no zip is asked for one (OptInActivityTask) before the sign-in screen closes. */
    @Test
    public void signInWithoutAZipAsksForItAndSavesIt() throws Exception {
        // This account has no zip, which sends the sign-in through the opt-in step before the
        // screen can close.
        Activity screen = signInForm("cy.nguyen@example.com", "pasadena-33");
        Intent[] started = new Intent[1];
        // The sign-in screen starts a ResultActivity, which then starts the opt-in screen for a
        // result; both hops are taken by hand here.
        await(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class, started[0]).setup();
        ShadowActivity.IntentForResult optInIntent = shadowOf(result.get()).getNextStartedActivityForResult();
        assertEquals(SocialOptInActivity.class.getName(), optInIntent.intent.getComponent().getClassName());

        Activity optIn = Robolectric.buildActivity(SocialOptInActivity.class, optInIntent.intent).setup().get();
        ((TextView) optIn.findViewById(R.id.enter_box)).setText("91101");
        // The five-digit zip passes the opt-in check, so the submit leads the screen to finish.
        optIn.findViewById(R.id.opt_in_submit_button).performClick();
        await(optIn::isFinishing);
        // The opt-in result is relayed to the ResultActivity, and only then can the sign-in screen
        // finish.
        shadowOf(result.get()).receiveResult(optInIntent.intent, shadowOf(optIn).getResultCode(), null);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("91101", Data.appSession().getUser().profile.zip);
        // A fresh sign-in shows the zip was saved on the server as well as in the session.
        assertEquals("91101", signIn("cy.nguyen@example.com", "pasadena-33").profile.zip);
    }

    @Test
    public void optInRefusesAZipThatIsNotFiveDigits() throws Exception {
        annInSession();
        Activity optIn = Robolectric.buildActivity(SocialOptInActivity.class, new OptInIntent(context)).setup().get();
        ((TextView) optIn.findViewById(R.id.enter_box)).setText("9110");
        // A four-digit zip is refused at once, with no request: the title switches to the zip
        // error text and the screen stays open.
        optIn.findViewById(R.id.opt_in_submit_button).performClick();
        assertEquals(context.getString(R.string.opt_in_zip_error),
                ((TextView) optIn.findViewById(R.id.box_title)).getText().toString());
        assertFalse(optIn.isFinishing());
    }

    /** A first sign-in with an address starts at the e-mail page; Next goes on to the zip, page 2 of 2. */
    @Test
    public void optInForAFirstSignInHasTheEmailPageFirst() throws Exception {
        // Marking the session user's profile as a first-time login is what gives the opt-in screen
        // its e-mail page.
        annInSession().profile.setFirstTimeLogin(true);
        Activity optIn = Robolectric.buildActivity(SocialOptInActivity.class, new OptInIntent(context)).setup().get();
        // The e-mail page shows the account's address in the entry box.
        assertEquals(ANN, ((TextView) optIn.findViewById(R.id.enter_box)).getText().toString());
        optIn.findViewById(R.id.opt_in_submit_button).performClick();
        // Idling runs the work the click posted, so the page number is read after the page has
        // changed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // page_number is formatted with 2 and 2 here, the zip page being the second of two.
        assertEquals(String.format(context.getString(R.string.page_number), 2, 2),
                ((TextView) optIn.findViewById(R.id.opt_in_page_number)).getText().toString());
    }

    /** Skipping the zip page after the e-mail page saves the choice but keeps the zip Ann has. */
    @Test
    public void optInSkippingTheZipKeepsTheStoredZip() throws Exception {
        annInSession().profile.setFirstTimeLogin(true);
        Activity optIn = Robolectric.buildActivity(SocialOptInActivity.class, new OptInIntent(context)).setup().get();
        optIn.findViewById(R.id.opt_in_submit_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Skip is pressed on the zip page, reached after the e-mail page as in the test above.
        optIn.findViewById(R.id.opt_in_skip).performClick();
        await(optIn::isFinishing);
        assertEquals("90012", Data.appSession().getUser().profile.zip);
        // 90012 is the zip this account already had; both the session and the server keep it after
        // the skip.
        assertEquals("90012", signIn(ANN, ANN_PASSWORD).profile.zip);
    }

    @Test
    public void optInWithNobodySignedInCloses() {
        // With nobody in the session, the screen finishes during setup before any input.
        Activity optIn = Robolectric.buildActivity(SocialOptInActivity.class, new OptInIntent(context)).setup().get();
        assertTrue(optIn.isFinishing());
    }

    /**
     * Fills every join field with fixed values, with only the address varying, and presses join;
     * the request answers later.
     */
    private Activity joinForm(String email) {
        Activity screen = Robolectric.buildActivity(JoinActivity.class, new JoinIntent(context)).setup().get();
        type(screen, R.id.join_back_firstname_edit, "Dee");
        type(screen, R.id.join_back_lastname_edit, "Park");
        type(screen, R.id.join_back_email_edit, email);
        type(screen, R.id.join_back_zipcode_edit, "90012");
        type(screen, R.id.join_back_password_edit, "garden-44");
        screen.findViewById(R.id.join_back_now_btn).performClick();
        return screen;
    }

    @Test
    public void joinMakesTheAccountAndSignsIn() throws Exception {
        Activity screen = joinForm("dee.park@example.com");
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A successful join also signs in, so the session holds the new user.
        assertEquals("Dee", Data.appSession().getUser().profile.firstName);
    }

    @Test
    public void joinWithATakenAddressShowsTheServersReason() throws Exception {
        Activity screen = joinForm(ANN);
        View error = screen.findViewById(R.id.join_show_form_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(screen.isFinishing());
        // A refused join leaves nobody in the session.
        assertNull(Data.appSession().getUser());
    }

    /** Facebook can't be reached: the stand-in session never opens, so the login answers cancelled. */
    @Test
    public void facebookLoginAnswersCancelledWhenTheSessionDoesNotOpen() {
        // Built with no intent; setup alone makes the screen start FacebookActivity for a result.
        Activity screen = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
        ShadowActivity.IntentForResult facebook = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        // Answering RESULT_OK with no data still ends in RESULT_CANCELED, because no Facebook
        // session opened.
        shadowOf(screen).receiveResult(facebook.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /** A change-password screen started as Android would, with the signed-in user's own profile, filled in and saved. */
    private Activity changePassword(Class<? extends Activity> type, int currentField, int newField, int save, String current)
            throws Exception {
        // This overload first signs the ANN account in and puts it in the session, then delegates
        // with that user.
        return changePassword(type, annInSession(), currentField, newField, save, current);
    }

    private Activity changePassword(Class<? extends Activity> type, User user, int currentField, int newField, int save, String current) {
        // The screen reads the user's profile from the profile extra, so the user passed in
        // decides whose password is changed.
        Intent intent = new Intent(context, type).putExtra("profile", user.profile);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        type(screen, currentField, current);
        // Every new password is rainy-day-2, which the success tests use to sign in afterwards.
        type(screen, newField, "rainy-day-2");
        screen.findViewById(save).performClick();
        return screen;
    }

    /**
     * Shorthand for the mystuff ChangePasswordActivity with its own field and toolbar ids.
     */
    private Activity changePassword(String current) throws Exception {
        return changePassword(com.pelnonix.android.ypmobile.mystuff.ChangePasswordActivity.class, R.id.current_password_text,
                R.id.new_password_text, R.id.dualActionToolbar_DoneButton, current);
    }

    @Test
    public void changePasswordSetsTheNewOne() throws Exception {
        Activity screen = changePassword(ANN_PASSWORD);
        await(screen::isFinishing);
        assertEquals("Ann", signIn(ANN, "rainy-day-2").profile.firstName);
    }

    @Test
    public void changePasswordWithAWrongCurrentOneSaysNotAuthorized() throws Exception {
        Activity screen = changePassword("sunny-day-2");
        TextView banner = screen.findViewById(R.id.change_password_error_txt);
        await(() -> banner.getVisibility() == View.VISIBLE);
        // A wrong current password shows the not-authorized text in the banner, rather than the
        // toast used when there is no answer.
        assertEquals(context.getString(R.string.change_password_not_authorized), banner.getText().toString());
    }

    @Test
    public void olderChangePasswordSetsTheNewOne() throws Exception {
        Activity screen = changePassword(com.pelnonix.android.ypmobile.userprofile.ChangePasswordActivity.class,
                R.id.new_password_current, R.id.new_password_new, R.id.dual_action_bar_right_item, ANN_PASSWORD);
        await(screen::isFinishing);
        assertEquals("Ann", signIn(ANN, "rainy-day-2").profile.firstName);
    }

    /** With no answer from the server, both change-password screens say the password was not changed. */
    @Test
    public void changePasswordWithoutAnAnswerSaysItWasNotUpdated() throws Exception {
        User ann = annInSession();
        // Stopping the server after sign-in makes each request get no answer, while the user
        // already in the session is reused by both screens.
        StubServer.stop();
        changePassword(com.pelnonix.android.ypmobile.userprofile.ChangePasswordActivity.class, ann,
                R.id.new_password_current, R.id.new_password_new, R.id.dual_action_bar_right_item, ANN_PASSWORD);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Your password could not be updated.", ShadowToast.getTextOfLatestToast());

        // Cleared so the second await waits for the second screen's toast instead of seeing the
        // first.
        ShadowToast.reset();
        changePassword(com.pelnonix.android.ypmobile.mystuff.ChangePasswordActivity.class, ann,
                R.id.current_password_text, R.id.new_password_text, R.id.dualActionToolbar_DoneButton, ANN_PASSWORD);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Your password could not be updated.", ShadowToast.getTextOfLatestToast());
    }

    /** Saving stays on the screen and hands the saved profile back as the result. */
    @Test
    public void olderEditProfileSavesTheChangedName() throws Exception {
        Class<? extends Activity> type = com.pelnonix.android.ypmobile.userprofile.EditProfileActivity.class;
        Intent intent = new Intent(context, type).putExtra("profile", annInSession().profile);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        TextView first = screen.findViewById(R.id.edt_first_name);
        first.requestFocus();
        first.setText("Annie");
        screen.findViewById(R.id.image_menu_save).performClick();
        // This screen stays open after saving, so the wait is on its result intent rather than on
        // finishing.
        await(() -> shadowOf(screen).getResultIntent() != null);
        // A fresh sign-in shows the new first name was saved on the server.
        assertEquals("Annie", signIn(ANN, ANN_PASSWORD).profile.firstName);
    }

    @Test
    public void editProfileWithAttributesSavesTheChangedName() throws Exception {
        Class<? extends Activity> type = com.pelnonix.android.ypmobile.mystuff.EditProfileWithAttributeActivity.class;
        Intent intent = new Intent(context, type).putExtra("profile_edit", true).putExtra("profile", annInSession().profile);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        ((YPFormEditTextView) screen.findViewById(R.id.edit_profile_header_user_first_name)).setText("Annie");
        // The done action is a menu item, so it is sent through onOptionsItemSelected with a
        // RoboMenuItem instead of a click.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_item_done));
        await(screen::isFinishing);
        assertEquals("Annie", signIn(ANN, ANN_PASSWORD).profile.firstName);
    }

    /** Edit mode with nobody signed in: the screen asks for a sign-in and, refused, closes. */
    @Test
    public void editProfileWithAttributesWithNobodySignedInCloses() throws Exception {
        Class<? extends Activity> type = com.pelnonix.android.ypmobile.mystuff.EditProfileWithAttributeActivity.class;
        // profile_edit is set, but there is no profile extra and nobody in the session.
        Activity screen = Robolectric.buildActivity(type, new Intent(context, type).putExtra("profile_edit", true)).setup().get();
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class, started[0]).setup();
        ShadowActivity.IntentForResult login = shadowOf(result.get()).getNextStartedActivityForResult();
        // The login step started through the ResultActivity is answered RESULT_CANCELED, which
        // makes the edit screen finish.
        shadowOf(result.get()).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        await(screen::isFinishing);
    }
}
