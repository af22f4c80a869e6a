/*
 * Tests the profile and account screens of the me package, plus their settings, edit, password and
 * delete screens, each built from the intent the program uses. Each test starts from annInSession,
 * except the one that signs in Lia and puts her in the session. Saved changes are checked by
 * signing in again against the server with signIn, not just by reading the local session.
 * dialogFrom and password handle the fiddly steps. dialogFrom clicks a button, runs the main
 * looper until idle so the dialog fragment is attached, and then finds it by tag. password writes
 * into the edit text nested inside a password field.
 */
package com.pelnonix.android.ypmobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.android.ypmobile.DeleteAccountConfirmationActivity;
import com.pelnonix.android.ypmobile.FragmentHolderActivity;
import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SettingsActivity;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.dialog.ConfirmDeleteAccountDialog;
import com.pelnonix.android.ypmobile.dialog.DeleteAccountStatusDialog;
import com.pelnonix.android.ypmobile.intent.ChangePasswordIntent;
import com.pelnonix.android.ypmobile.intent.DeleteAccountIntent;
import com.pelnonix.android.ypmobile.intent.EditProfileIntent;
import com.pelnonix.android.ypmobile.intent.ProfileIntent;
import com.pelnonix.android.ypmobile.intent.SettingsIntent;
import com.pelnonix.android.ypmobile.intent.ViewAllPhotoOrReviewIntent;
import com.pelnonix.android.ypmobile.me.ChangePasswordActivity;
import com.pelnonix.android.ypmobile.me.EditProfileWithAttributeActivity;
import com.pelnonix.android.ypmobile.me.UserProfileActivity;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesAddTask;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile and account screens as the program starts them, for Ann signed in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest extends AccountTestBase {

    /**
     * Reads a TextView's current text by id. It is used inside await conditions as well as in
     * direct assertions.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The bottom navigation's "me": Ann's own profile, with her settings and edit buttons on the
     * screen; a saved coupon's broadcast brings her recent favourites in.
     */
    @Test
    public void ownProfileShowsAnnWithSettingsAndEdit() throws Exception {
        annInSession();
        // Business 460001 is fetched and saved as a favourite before the profile opens, so the
        // recent-favourites row has something to show.
        Business saved = new BusinessDetailsTask(context, "460001").execute();
        FavoriteBusinessesAddTask save = new FavoriteBusinessesAddTask(context);
        save.setBusiness(saved);
        save.execute();
        ProfileIntent intent = new ProfileIntent(context);
        intent.setProfilePrivate();
        Activity screen = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        await(() -> "Ann L.".equals(text(screen, R.id.profile_name)));
        // The member's city and state are joined by a comma with no space after it.
        assertEquals("Los Angeles,CA", text(screen, R.id.profile_member_city_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_settings).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_edit).getVisibility());
        // From the page's top: out of touch mode, a focus change may have scrolled it.
        screen.findViewById(R.id.user_profile_nested_scrollview).scrollTo(0, 0);
        OnScreen.assertOnScreen(screen.findViewById(R.id.profile_edit));
        // The coupon-added broadcast, sent with a null argument, makes the profile reload its
        // recent favourites.
        YPBroadcast.myBookCouponAdded(context, null);
        View recent = screen.findViewById(R.id.mybook_recent_v_1);
        await(() -> recent.getVisibility() == View.VISIBLE);
        // The first recent row must show the business saved at the start of the test.
        assertEquals(saved.name, text(screen, R.id.favorite_business_name));
    }

    /** Another user's profile by id, as a review's author opens it: no settings, no edit. */
    @Test
    public void publicProfileShowsBoWithoutSettingsOrEdit() throws Exception {
        annInSession();
        ProfileIntent intent = new ProfileIntent(context);
        intent.setProfilePublic();
        intent.setUserId("7002");
        Activity screen = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        await(() -> "Bo M.".equals(text(screen, R.id.profile_name)));
        // On another user's profile, both the settings and edit buttons are GONE, not just hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.profile_settings).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.profile_edit).getVisibility());
    }

    /** The profile's "view all" reviews: Ann's reviews listed in the holder's reviews fragment. */
    @Test
    public void viewAllReviewsListsAnnsReviews() throws Exception {
        User ann = annInSession();
        ViewAllPhotoOrReviewIntent intent = new ViewAllPhotoOrReviewIntent(context);
        intent.setData(false);
        intent.putExtra("user_profile", ann.profile).putExtra("is_private_profile", true);
        Activity screen = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
        // The fragment's list and its adapter appear later, so both are null-checked inside the
        // condition before the count of five is compared.
        await(() -> {
            ListView list = screen.findViewById(R.id.fragment_listview);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 5;
        });
    }

    /** The "view all" reviews of Lia, who has written none: the page says so. */
    @Test
    public void viewAllReviewsOfAMemberWithoutReviewsSaysSo() throws Exception {
        // Lia's account is signed in and placed in the session directly, instead of using
        // annInSession.
        User lia = signIn("lia.ortiz@example.com", "lincoln-pta-4");
        Data.appSession().setUser(lia);
        ViewAllPhotoOrReviewIntent intent = new ViewAllPhotoOrReviewIntent(context);
        intent.setData(false);
        intent.putExtra("user_profile", lia.profile).putExtra("is_private_profile", true);
        Activity screen = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
        // The holder passes the fragment no private flag, so it says it as for a public profile.
        String none = context.getString(R.string.public_profile_no_reviews_updated);
        // The header view exists only once the empty state is shown, so it is null-checked before
        // its text is read.
        await(() -> screen.findViewById(R.id.empty_ugc_msg_header) != null
                && none.equals(text(screen, R.id.empty_ugc_msg_header)));
    }

    /** The profile's edit button: a changed first name is saved to the account. */
    @Test
    public void editProfileSavesTheChangedName() throws Exception {
        User ann = annInSession();
        EditProfileIntent intent = new EditProfileIntent(context);
        intent.setProfileEdit(true);
        intent.setUserProfile(ann.profile);
        Activity screen = Robolectric.buildActivity(EditProfileWithAttributeActivity.class, intent).setup().get();
        // The city field's hint is checked before any editing.
        assertEquals("City, State", ((TextInputLayout) screen.findViewById(R.id.auto_text_input_layout)).getHint().toString());
        ((YPFormEditTextView) screen.findViewById(R.id.user_first_name)).setText("Annie");
        // The toolbar's right-hand item saves. The screen finishes once the save succeeds.
        screen.findViewById(R.id.toolbar_right_menu_item).performClick();
        await(screen::isFinishing);
        assertEquals("Annie", signIn(ANN, ANN_PASSWORD).profile.firstName);
    }

    /** A stored nine-digit zip opens the edit screen with the five digits its zip field takes. */
    @Test
    public void editProfileOpensWithANineDigitZip() throws Exception {
        User ann = annInSession();
        // A zip of 5+4 digits. The zip field must show only the first five, 91101.
        ann.profile.zip = "91101-2345";
        EditProfileIntent intent = new EditProfileIntent(context);
        intent.setProfileEdit(true);
        intent.setUserProfile(ann.profile);
        Activity screen = Robolectric.buildActivity(EditProfileWithAttributeActivity.class, intent).setup().get();
        assertEquals("91101", ((YPFormEditTextView) screen.findViewById(R.id.user_zip_code)).getText());
    }

    /** Settings' sign-out row asks first; "Yes" takes Ann out of the session. */
    @Test
    public void signingOutFromSettingsClearsTheSession() throws Exception {
        annInSession();
        AppCompatActivity settings = Robolectric.buildActivity(SettingsActivity.class, new SettingsIntent(context)).setup().get();
        DialogFragment ask = dialogFrom(settings, R.id.settings_signout, "signout");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Data.appSession().getUser());
    }

    @Test
    public void signOutCancelledInSettingsKeepsMyBook() throws Exception {
        annInSession();
        // An array placed in the my-book session before sign-out is offered and declined.
        Business[] saved = {new Business()};
        Data.myBookSession().setBusinesses(saved);
        AppCompatActivity settings = Robolectric.buildActivity(SettingsActivity.class, new SettingsIntent(context)).setup().get();
        DialogFragment ask = dialogFrom(settings, R.id.settings_signout, "signout");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame requires the very same array instance, so a list that was cleared or replaced
        // with an equal copy would also fail.
        assertSame(saved, Data.myBookSession().getBusinesses());
    }

    @Test
    public void changePasswordSavesTheNewPassword() throws Exception {
        User ann = annInSession();
        ChangePasswordIntent intent = new ChangePasswordIntent(context);
        intent.setUserProfile(ann.profile);
        Activity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        // The current password comes first and the new one second. Success is then proved by
        // signing in with the new password.
        password(screen, R.id.change_pass_current_pass, ANN_PASSWORD);
        password(screen, R.id.change_pass_new_pass, "rainy-day-2");
        screen.findViewById(R.id.toolbar_right_menu_item).performClick();
        await(screen::isFinishing);
        assertEquals("Ann", signIn(ANN, "rainy-day-2").profile.firstName);
    }

    /** Settings' delete row: confirm, the request goes out, the closing dialog reports success. */
    @Test
    public void deleteAccountConfirmedRemovesTheAccount() throws Exception {
        annInSession();
        AppCompatActivity screen = Robolectric.buildActivity(DeleteAccountConfirmationActivity.class, new DeleteAccountIntent(context)).setup().get();
        // The button on the confirmation screen shows ConfirmDeleteAccountDialog, and its own
        // Delete button sends the request.
        dialogFrom(screen, R.id.btndelete, ConfirmDeleteAccountDialog.class.getName()).getDialog().findViewById(R.id.btnDelete).performClick();
        FragmentManager fm = screen.getSupportFragmentManager();
        // The status dialog appears only after the server answers, so the test waits for it by its
        // tag.
        await(() -> fm.findFragmentByTag(DeleteAccountStatusDialog.class.getName()) != null);
        ((DialogFragment) fm.findFragmentByTag(DeleteAccountStatusDialog.class.getName())).requireView().findViewById(R.id.btnClose).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Signing in afterwards must be refused with the reason "user_not_found", which shows the
        // account is gone.
        assertEquals("user_not_found", reason(refused(() -> signIn(ANN, ANN_PASSWORD))));
    }

    /** The dialog a tap on the screen's button shows. */
    private static DialogFragment dialogFrom(AppCompatActivity screen, int button, String tag) {
        // After the click, the looper is run until idle so that the dialog fragment's transaction
        // is committed before the lookup by tag.
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The field id names a compound view. The password itself is typed into its nested
     * password_edit_text.
     */
    private static void password(Activity screen, int field, String password) {
        ((TextView) screen.findViewById(field).findViewById(R.id.password_edit_text)).setText(password);
    }
}
