/*
 * Tests the older account screens under Robolectric: the sign-in and join menus, the my-profile
 * and public-profile review lists, profile editing, both older UserProfileActivity classes and the
 * PTA promo home. Each test builds its screen from the screen's intent and acts on its views. Work
 * that finishes later is waited on with await. Results are then read from the views, from the
 * session in Data.appSession() or from the intents the screen started. The helpers signInMenu,
 * routedTo, annWithElevenReviews and allReviewsOf hold the steps that several tests share. Tests
 * that call StubServer.stop() do so after the data they need is loaded, so only the request under
 * test goes unanswered.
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
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelnonix.android.app.ResultActivity;
import com.pelnonix.android.ypmobile.EditProfileActivity;
import com.pelnonix.android.ypmobile.ForgotPasswordActivity;
import com.pelnonix.android.ypmobile.SignInSignUpTabActivity;
import com.pelnonix.android.ypmobile.JoinLandingActivity;
import com.pelnonix.android.ypmobile.JoinLandingMenuActivity;
import com.pelnonix.android.ypmobile.MyProfileActivity;
import com.pelnonix.android.ypmobile.PublicProfileActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SignInMenuActivity;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.intent.JoinLandingMenuIntent;
import com.pelnonix.android.ypmobile.intent.MyProfileIntent;
import com.pelnonix.android.ypmobile.intent.PTAHomeIntent;
import com.pelnonix.android.ypmobile.intent.PublicProfileIntent;
import com.pelnonix.android.ypmobile.pta.PTAAdditionalInfoActivity;
import com.pelnonix.android.ypmobile.pta.PTAHomeActivity;
import com.pelnonix.android.ypmobile.task.SubmitReviewTask;
import com.pelnonix.android.ypmobile.task.UserReviewsTask;
import com.pelnonix.android.ypmobile.userprofile.UserImageGalleryFragment;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.UrlImageView;
import com.pelnonix.android.ypmobile.intent.SignInMenuIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServer;

/** The older sign-in menu, join menu and profile screens, started by their intents, against the stand-in users. */
@RunWith(RobolectricTestRunner.class)
public class OlderProfileScreensTest extends AccountTestBase {

    /**
     * Builds SignInMenuActivity through setup(), which runs create, start, resume and visible. It
     * then types the two fields and presses Log in. It returns at once, without waiting for the
     * server, so each caller awaits the outcome it expects, such as finishing or a message dialog.
     */
    private Activity signInMenu(String email, String password) {
        Activity screen = Robolectric.buildActivity(SignInMenuActivity.class, new SignInMenuIntent(context)).setup().get();
        ((TextView) screen.findViewById(R.id.sign_in_menu_email_edit)).setText(email);
        ((TextView) screen.findViewById(R.id.sign_in_menu_password_edit)).setText(password);
        screen.findViewById(R.id.sign_in_menu_login_now_btn).performClick();
        return screen;
    }

    /** The screen an ActivityResultTask of screen opened, answered with RESULT_CANCELED so the task ends. */
    private Intent routedTo(Activity screen) throws Exception {
        // A one-element array, because a lambda cannot assign a local variable but can store into
        // an array slot.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so the condition must
        // keep what it returns instead of calling it a second time.
        await(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        // The captured intent is replayed into a real ResultActivity, which then starts the actual
        // destination for a result.
        ActivityController<ResultActivity> result = Robolectric.buildActivity(ResultActivity.class, started[0]).setup();
        ShadowActivity.IntentForResult target = shadowOf(result.get()).getNextStartedActivityForResult();
        // Answering RESULT_CANCELED ends the task that is waiting on ResultActivity. The
        // destination's intent is still returned so that the caller can check the class name and
        // extras.
        shadowOf(result.get()).receiveResult(target.intent, Activity.RESULT_CANCELED, null);
        return target.intent;
    }

    /** The screen's message dialog (YPActivity.showMessageDialog) is up. */
    private static boolean messageShown(Activity screen) {
        // The dialog is looked up by the fragment tag "message", so this works only for
        // FragmentActivity screens that show the dialog under that tag.
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("message") != null;
    }

    @Test
    public void signInMenuSignsAnnInAndCloses() throws Exception {
        Activity screen = signInMenu(ANN, ANN_PASSWORD);
        // Success is seen in three places: the screen finishes, its result is RESULT_OK, and the
        // session's user is the one just signed in.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Ann", Data.appSession().getUser().profile.firstName);
    }

    @Test
    public void signInMenuWithAWrongPasswordStaysOpen() throws Exception {
        // The password differs from ANN_PASSWORD in its last character. The screen must show its
        // message and stay open, with no user put in the session.
        Activity screen = signInMenu(ANN, "sunny-day-2");
        await(() -> messageShown(screen));
        assertFalse(screen.isFinishing());
        assertNull(Data.appSession().getUser());
    }

    @Test
    public void signInMenuWithAnEmptyPasswordSendsNothing() throws Exception {
        // A password of only spaces also brings up the message dialog. No activity is started, and
        // the session stays empty.
        Activity screen = signInMenu(ANN, "  ");
        await(() -> messageShown(screen));
        assertFalse(screen.isFinishing());
        // Every screen change on this menu goes through an ActivityResultTask hop, so an empty
        // start queue shows that no such hop began.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(Data.appSession().getUser());
    }

    @Test
    public void signInMenuJoinRoutesToTheJoinLanding() throws Exception {
        Activity screen = Robolectric.buildActivity(SignInMenuActivity.class, new SignInMenuIntent(context)).setup().get();
        // The join link uses the same ResultActivity hop as sign-in, so routedTo is needed to
        // reach the real destination.
        screen.findViewById(R.id.sign_in_menu_join_yp_text).performClick();
        assertEquals(JoinLandingActivity.class.getName(), routedTo(screen).getComponent().getClassName());
    }

    @Test
    public void signInMenuForgotPasswordOpensWithTheTypedAddress() throws Exception {
        Activity screen = Robolectric.buildActivity(SignInMenuActivity.class, new SignInMenuIntent(context)).setup().get();
        ((TextView) screen.findViewById(R.id.sign_in_menu_email_edit)).setText(ANN);
        // The address typed into the email field must reach ForgotPasswordActivity as the
        // "email_address" extra.
        screen.findViewById(R.id.sign_in_menu_forgot_password_text).performClick();
        Intent target = routedTo(screen);
        assertEquals(ForgotPasswordActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(ANN, target.getStringExtra("email_address"));
    }

    @Test
    public void joinLandingMenuSignUpRoutesToTheSignUpTabs() throws Exception {
        Activity screen = Robolectric.buildActivity(JoinLandingMenuActivity.class, new JoinLandingMenuIntent(context)).setup().get();
        screen.findViewById(R.id.join_landing_menu_sign_up_btn).performClick();
        assertEquals(SignInSignUpTabActivity.class.getName(), routedTo(screen).getComponent().getClassName());
    }

    /**
     * Reads the adapter's count directly, so it is called only where the screen has already set an
     * adapter on the list.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount();
    }

    @Test
    public void myProfileShowsAnnAndHerReviews() throws Exception {
        annInSession();
        Activity screen = Robolectric.buildActivity(MyProfileActivity.class, new MyProfileIntent(context)).setup().get();
        ListView list = screen.findViewById(R.id.my_profile_list);
        // Ann has five reviews. The list fills asynchronously, so the test waits for the count
        // rather than reading it once.
        await(() -> rows(list) == 5);
        assertEquals("Ann L.", ((TextView) screen.findViewById(R.id.my_profile_name)).getText().toString());
        // The tab label puts the count and the word on two lines, joined by a newline.
        assertEquals("5\nReviews", ((TextView) screen.findViewById(R.id.my_profile_tab_reviews)).getText().toString());
    }

    @Test
    public void myProfileWithNobodySignedInCloses() throws Exception {
        // Without annInSession, nothing is signed in, and the screen must close on its own.
        Activity screen = Robolectric.buildActivity(MyProfileActivity.class, new MyProfileIntent(context)).setup().get();
        await(screen::isFinishing);
    }

    @Test
    public void publicProfileShowsAnotherUser() throws Exception {
        annInSession();
        PublicProfileIntent intent = new PublicProfileIntent(context);
        // User id "7002" belongs to the second account, whose name is shown as "Bo M.". It is
        // checked further down, at the name view.
        intent.setUserId("7002");
        Activity screen = Robolectric.buildActivity(PublicProfileActivity.class, intent).setup().get();
        TextView name = screen.findViewById(R.id.public_profile_name);
        // Both the name and the list arrive from the server after setup, so each is awaited
        // separately.
        await(() -> "Bo M.".equals(name.getText().toString()));
        ListView list = screen.findViewById(R.id.public_profile_list);
        await(() -> rows(list) == 3);
    }

    /**
     * Ann with eleven reviews: the first page lists ten, a review's detail screen hands back all
     * eleven, and the list, once drawn, asks for none of them again.
     */
    @Test
    public void publicProfileTakesTheDetailScreensWholeListWithoutDuplicates() throws Exception {
        // Five existing reviews plus the six added by the helper make eleven. The first page holds
        // ten, leaving one for a second page.
        User ann = annWithElevenReviews();
        PublicProfileIntent intent = new PublicProfileIntent(context);
        intent.setUserId(ann.profile.userId);
        // Not drawn yet: a drawn list asks for its next page at once.
        ActivityController<PublicProfileActivity> controller =
                Robolectric.buildActivity(PublicProfileActivity.class, intent).create().start().postCreate(null).resume();
        PublicProfileActivity screen = controller.get();
        // Waits for the first page: ten of the eleven reviews.
        await(() -> screen.getCount() == 10);
        InfiniteListView list = screen.findViewById(R.id.public_profile_list);
        // The first row's view is built by the adapter and clicked, which starts the review detail
        // screen for a result.
        list.getAdapter().getView(0, null, list).performClick();
        // The detail screen's answer is given directly: RESULT_OK with all eleven reviews under
        // "reviews".
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, allReviewsOf(ann));
        // Only now is the screen made visible. The list draws and may ask for its next page.
        controller.visible();
        await(list::finishedLoading);
        // Eleven means each review appears once. If the returned list had been added onto the ten
        // already shown, the count would have been twenty-one.
        assertEquals(11, screen.getCount());
    }

    /** The same on Ann's own profile, which hands the detail screen her reviews too. */
    @Test
    public void myProfileTakesTheDetailScreensWholeListWithoutDuplicates() throws Exception {
        // Same steps as the public-profile test, but the own-profile screen finds Ann through the
        // session, so it needs no user id.
        User ann = annWithElevenReviews();
        ActivityController<MyProfileActivity> controller =
                Robolectric.buildActivity(MyProfileActivity.class, new MyProfileIntent(context)).create().start().postCreate(null).resume();
        MyProfileActivity screen = controller.get();
        await(() -> screen.getCount() == 10);
        InfiniteListView list = screen.findViewById(R.id.my_profile_list);
        list.getAdapter().getView(0, null, list).performClick();
        // The same eleven-review result goes back, and again at most eleven rows may follow.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, allReviewsOf(ann));
        controller.visible();
        await(list::finishedLoading);
        assertEquals(11, screen.getCount());
    }

    /** Ann in the session with six more reviews, eleven in all. */
    private User annWithElevenReviews() throws Exception {
        // The returned User supplies the user id and the access token that each submission needs.
        User ann = annInSession();
        // Six distinct business ids make six separate reviews. Together with Ann's five existing
        // reviews, that gives eleven.
        for (String ypid : new String[] {"460020", "460021", "460022", "460023", "460024", "460025"}) {
            Map<String, Object> review = new HashMap<>();
            review.put("ypid", ypid);
            // The rating is sent as the string "4", like the other form values in the map.
            review.put("value", "4");
            review.put("body", "Good");
            review.put("oauth_token", ann.accessToken.token);
            SubmitReviewTask submit = new SubmitReviewTask(context);
            submit.setUserId(ann.profile.userId);
            submit.setPostParams(review);
            // The return value of execute() is not used here. allReviewsOf reads execute()'s
            // result directly, which shows the call completes on the test thread, so each review
            // is sent before the next.
            submit.execute();
        }
        return ann;
    }

    /** What a review detail screen hands back: the user's whole list of reviews. */
    private Intent allReviewsOf(User ann) throws Exception {
        UserReviewsTask all = new UserReviewsTask(context);
        all.setUserId(ann.profile.userId);
        // A limit of twenty is above eleven, so a single request returns every review.
        all.setLimit(20);
        // The array is copied into an ArrayList because putParcelableArrayListExtra takes an
        // ArrayList.
        return new Intent().putParcelableArrayListExtra("reviews", new ArrayList<>(Arrays.asList(all.execute().getReviews())));
    }

    /** The profile photo set again with the same address while it is still loading: the image still comes. */
    @Test
    public void profilePhotoSetTwiceWhileLoadingStillShows() throws Exception {
        annInSession();
        PublicProfileIntent intent = new PublicProfileIntent(context);
        intent.setUserId("7002");
        Activity screen = Robolectric.buildActivity(PublicProfileActivity.class, intent).setup().get();
        UrlImageView photo = screen.findViewById(R.id.public_profile_photo);
        // The test does not load this image through the profile; it sets the address on the photo
        // view by hand.
        String url = StubServer.url() + "/cdn/banner-eat_40x40.jpg";
        photo.setImageUrl(url);
        // The second call repeats the same address before the first load has finished. The
        // drawable must still arrive.
        photo.setImageUrl(url);
        await(() -> photo.getDrawable() != null);
    }

    @Test
    public void editProfileSavesTheName() throws Exception {
        User ann = annInSession();
        // A known location is placed in the session before the screen opens. This is the opposite
        // of the city-suggestion test further down, which runs with none.
        Location la = new Location();
        la.city = "Los Angeles";
        la.latitude = 34.0522;
        la.longitude = -118.2437;
        Data.appSession().setLocation(la);
        Intent intent = new Intent(context, EditProfileActivity.class).putExtra("profile", ann.profile);
        Activity screen = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        ((TextView) screen.findViewById(R.id.myprofile_firstname)).setText("Annie");
        screen.findViewById(R.id.myprofile_save).performClick();
        // A result intent is set when the save completes, so the test waits for it before reading
        // the outcome.
        await(() -> shadowOf(screen).getResultIntent() != null);
        assertEquals("Annie", Data.appSession().getUser().profile.firstName);
        // A fresh sign-in confirms that the server stored the new name, not just the local
        // session.
        assertEquals("Annie", signIn(ANN, ANN_PASSWORD).profile.firstName);
    }

    @Test
    public void editProfileSaveWithoutAnAnswerSaysItWasNotUpdated() throws Exception {
        User ann = annInSession();
        Intent intent = new Intent(context, EditProfileActivity.class).putExtra("profile", ann.profile);
        Activity screen = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        // The server stops only after setup, so the screen opens normally and only the save
        // request goes unanswered.
        StubServer.stop();
        ((TextView) screen.findViewById(R.id.myprofile_firstname)).setText("Annie");
        screen.findViewById(R.id.myprofile_save).performClick();
        TextView banner = screen.findViewById(R.id.editprofile_error_banner);
        // The banner is shown once the failed save is handled, so its visibility is awaited before
        // its text is read.
        await(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Your profile could not be updated.", banner.getText().toString());
    }

    @Test
    public void editProfileSuggestsCitiesWhileNoLocationIsKnown() throws Exception {
        User ann = annInSession();
        Intent intent = new Intent(context, EditProfileActivity.class).putExtra("profile", ann.profile);
        Activity screen = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        AutoCompleteTextView city = screen.findViewById(R.id.myprofile_city);
        ((Filterable) city.getAdapter()).getFilter().filter("Pasa");
        // Exactly one suggestion must come back. It is checked through the adapter's item as an
        // AutoSuggestLocation.
        await(() -> city.getAdapter().getCount() == 1);
        assertEquals("Pasadena, CA", ((AutoSuggestLocation) city.getAdapter().getItem(0)).address);
    }

    @Test
    public void userProfilePublicShowsAnotherUser() throws Exception {
        annInSession();
        // The class name is written out in full because the userprofile and mystuff packages both
        // define UserProfileActivity.
        Intent intent = new Intent(context, com.pelnonix.android.ypmobile.userprofile.UserProfileActivity.class)
                .putExtra("profileType", "public").putExtra("userId", "7002");
        Activity screen = Robolectric.buildActivity(com.pelnonix.android.ypmobile.userprofile.UserProfileActivity.class, intent).setup().get();
        TextView name = screen.findViewById(R.id.username);
        await(() -> "Bo M.".equals(name.getText().toString()));
    }

    /** userprofile's photos tab, in the profile screen, with the server out of reach: the grid gives way to the empty message. */
    @Test
    public void userProfilePhotosWithTheServerDownShowTheEmptyMessage() throws Exception {
        User ann = annInSession();
        // The server stops before the screen is built, so the photo gallery's request fails.
        StubServer.stop();
        Intent intent = new Intent(context, com.pelnonix.android.ypmobile.userprofile.UserProfileActivity.class)
                .putExtra("profileType", "public").putExtra("userId", ann.profile.userId);
        FragmentActivity screen = Robolectric.buildActivity(com.pelnonix.android.ypmobile.userprofile.UserProfileActivity.class, intent).setup().get();
        // The fragment is built here and given its user id and profile through its arguments
        // bundle.
        UserImageGalleryFragment photos = new UserImageGalleryFragment();
        photos.getArguments().putString("user_profile_id", ann.profile.userId);
        photos.getArguments().putParcelable("user_profile", ann.profile);
        // commitNow attaches the fragment at once, so requireView() can be called on the next
        // line.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, photos).commitNow();
        TextView empty = photos.requireView().findViewById(R.id.user_profile_empty_text);
        await(() -> empty.getVisibility() == View.VISIBLE);
        // On failure the grid is hidden with GONE, not just left empty, and the empty message
        // takes its place.
        assertEquals(View.GONE, photos.requireView().findViewById(R.id.userProfilePhotoGrid).getVisibility());
    }

    @Test
    public void myStuffProfileShowsTheSignedInUser() throws Exception {
        annInSession();
        // This is the mystuff variant with "private". No user id is passed; the test expects the
        // signed-in user's name.
        Intent intent = new Intent(context, com.pelnonix.android.ypmobile.mystuff.UserProfileActivity.class)
                .putExtra("profileType", "private");
        Activity screen = Robolectric.buildActivity(com.pelnonix.android.ypmobile.mystuff.UserProfileActivity.class, intent).setup().get();
        TextView name = screen.findViewById(R.id.mobile_app_profile_display_name_id);
        await(() -> "Ann L.".equals(name.getText().toString()));
    }

    /**
     * Sets the promo code on the intent and builds PTAHomeActivity with it, which starts the code
     * lookup.
     */
    private Activity ptaHome(String promoCode) {
        PTAHomeIntent intent = new PTAHomeIntent(context);
        intent.setPromoCode(promoCode);
        return Robolectric.buildActivity(PTAHomeActivity.class, intent).setup().get();
    }

    /** A school's link code is looked up; Continue takes a signed-in user on to the promo's first screen. */
    @Test
    public void ptaHomeFindsTheSchoolAndContinues() throws Exception {
        annInSession();
        Activity screen = ptaHome("linc-Lincoln-Elementary");
        View continueButton = screen.findViewById(R.id.valid_promo_layout);
        // The Continue layout is enabled only after the lookup succeeds, so the test waits on
        // isEnabled.
        await(continueButton::isEnabled);
        assertEquals("Lincoln Elementary", ((TextView) screen.findViewById(R.id.title_text_view)).getText().toString());
        continueButton.performClick();
        // Uses the same one-slot capture as routedTo, because reading the started intent removes
        // it from the queue.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(PTAAdditionalInfoActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void ptaHomeWithAnUnknownCodeShowsTheServersMessage() throws Exception {
        // No user is signed in here. The error text comes from the server's answer and must be
        // shown as is.
        Activity screen = ptaHome("nope");
        TextView error = screen.findViewById(R.id.error_message_textview);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("That promo code is not valid.", error.getText().toString());
        // After a failed lookup, Continue must stay disabled.
        assertFalse(screen.findViewById(R.id.valid_promo_layout).isEnabled());
    }
}
