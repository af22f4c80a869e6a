/*
 * Runs the account request tasks against the StubServer users that AccountTestBase sets up,
 * checking the answers and refusals the screens branch on. Each task is built with the test
 * context, given its fields and run synchronously with execute. Refusals surface as
 * HttpTaskResponseException, caught by refused, and are checked by status code and by keys in the
 * JSON error body. Sign-up and password-change tests follow with a sign-in to show the server kept
 * the change, and the deletion test with a sign-in that must fail.
 */
package com.pelnonix.android.ypmobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserNew;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.task.DeleteUserAccountTask;
import com.pelnonix.android.ypmobile.task.PasswordUpdateTask;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.task.login.UserFromSignUpTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in, sign-up and account requests the screens make, against the users of the stand-in
 * server: the answers and refusals the screens branch on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest extends AccountTestBase {

    @Test
    public void signInGivesTheUserWithTheirProfile() throws Exception {
        User user = signIn(ANN, ANN_PASSWORD);
        assertTrue(user.isSignedInToYP());
        assertEquals("Ann", user.profile.firstName);
        // getCurrentUser is true on the signed-in user's own profile; the profile test below sets
        // this against another user's.
        assertTrue(user.profile.getCurrentUser());
    }

    @Test
    public void wrongPasswordIsRefusedAsNotAuthenticated() throws Exception {
        HttpTaskResponseException e = refused(() -> signIn(ANN, "sunny-day-2"));
        // A known address with the wrong password gives 400 with error_reason not_authenticated,
        // which is distinct from the unknown-address reason tested next.
        assertEquals(400, e.getStatusCode());
        assertEquals("not_authenticated", reason(e));
    }

    @Test
    public void unknownAddressIsRefusedAsUserNotFound() throws Exception {
        HttpTaskResponseException e = refused(() -> signIn("nobody@example.com", ANN_PASSWORD));
        assertEquals("user_not_found", reason(e));
    }

    @Test
    public void emptyPasswordIsRefused() throws Exception {
        HttpTaskResponseException e = refused(() -> signIn(ANN, ""));
        // Only the 400 status is fixed for an empty password, not its reason.
        assertEquals(400, e.getStatusCode());
    }

    @Test
    public void signUpMakesAnAccountThatCanSignIn() throws Exception {
        UserFromSignUpTask task = new UserFromSignUpTask(context);
        // The arguments run first name, last name, address, password, zip and then the string
        // "true".
        task.setAllFields(context, "Dee", "Park", "dee.park@example.com", "garden-44", "90012", "true");
        UserNew created = task.execute();
        assertEquals("dee.park@example.com", created.getEmail());
        // Signing in with the new credentials proves the account was stored, not merely echoed
        // back in the answer.
        assertEquals("Dee", signIn("dee.park@example.com", "garden-44").profile.firstName);
    }

    @Test
    public void signUpWithATakenAddressIsRefused() throws Exception {
        UserFromSignUpTask task = new UserFromSignUpTask(context);
        task.setAllFields(context, "Ann", "Again", ANN, "garden-44", "90012", "true");
        HttpTaskResponseException e = refused(() -> task.execute());
        // A taken address gives 422, and the error body keys the complaint by the field name
        // email.
        assertEquals(422, e.getStatusCode());
        assertTrue(new JSONObject(e.getError()).has("email"));
    }

    /** The profile screen's own/public rule rests on what the profile request gives each way. */
    @Test
    public void ownProfileWithTokenPublicProfileByIdOnly() throws Exception {
        User ann = signIn(ANN, ANN_PASSWORD);
        UserProfileTask other = new UserProfileTask(context);
        // Only an id is set, with no access token, so this fetches the other user's profile as
        // seen from outside.
        other.setUserId("7002");
        UserProfile bo = other.execute();
        assertEquals("Bo", bo.firstName);
        // Fetched by id, the other user is not current, while the signed-in user's own profile is
        // current and carries their address.
        assertFalse(bo.getCurrentUser());
        assertTrue(ann.profile.getCurrentUser());
        assertEquals(ANN, ann.profile.email);
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() throws Exception {
        User ann = signIn(ANN, ANN_PASSWORD);
        PasswordUpdateTask wrong = new PasswordUpdateTask(context);
        wrong.setAccessToken(ann.accessToken);
        wrong.setPostParams("not-it-at-all", "new-pass-55");
        HttpTaskResponseException e = refused(() -> wrong.execute());
        // The server refuses the wrong current password with a message containing Unauthorized, so
        // the next task can still use the original password.
        assertTrue(new JSONObject(e.getError()).getString("message").contains("Unauthorized"));
        PasswordUpdateTask right = new PasswordUpdateTask(context);
        right.setAccessToken(ann.accessToken);
        right.setPostParams(ANN_PASSWORD, "new-pass-55");
        right.execute();
        // Signing in with the new password shows the change took effect on the server.
        assertNotNull(signIn(ANN, "new-pass-55"));
    }

    @Test
    public void deletedAccountCannotSignIn() throws Exception {
        User ann = signIn(ANN, ANN_PASSWORD);
        // The task is given the user at construction and the access token separately; both come
        // from the same sign-in.
        DeleteUserAccountTask task = new DeleteUserAccountTask(context, ann);
        task.setAccessToken(ann.accessToken);
        task.execute();
        HttpTaskResponseException e = refused(() -> signIn(ANN, ANN_PASSWORD));
        // After deletion the address gives the same user_not_found reason as one never registered.
        assertEquals("user_not_found", reason(e));
    }
}
