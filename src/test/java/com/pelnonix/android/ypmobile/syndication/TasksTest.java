/*
 * Checks the gen-1 Tasks runner and the Syndication requests against StubServer. Tasks.execute
 * reports through the shared m_listener, which keeps the finished bundle or the failed task id;
 * tests poll those fields with await. Tests that need the gen-1 host first restart the server on
 * port 8080, point the settings there and set up YPMHost; destroyHost tears the host down after
 * each test. The review tests sign a user in, hand the token to the application's user info, fill
 * the older form and submit it.
 */
package com.pelnonix.android.ypmobile.syndication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPMHost;
import com.pelnonix.android.ypmobile.account.AccountTestBase;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.reviews.WriteReviewActivity;
import com.pelnonix.android.ypmobile.util.TaskListener;

import java.net.BindException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;

/**
 * The gen-1 task runner: a visitor's place sent by LocationTracker to the stand-in sign-in server,
 * the answer delivered to the listener on the main thread, and a server that can't be reached
 * reported to the listener as the task's error. The older screens' requests run in the gen-1 host
 * against the API host its resources name (the stand-in on port 8080): a business search, and a
 * review sent from the older review form.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest extends AccountTestBase {

    /**
     * Stays null unless startGen1Host ran, which is why destroyHost checks it.
     */
    private ActivityController<YPMHost> m_host;
    private Bundle m_finished;
    /**
     * await waits for m_failedId >= 0, so the starting -1 reads as "no failure reported yet".
     */
    private int m_failedId = -1;

    private final TaskListener m_listener = new TaskListener() {
        public void onTaskFinished(int taskId, Bundle bundle) {
            // Only the bundle is kept; the id of a finished task is not checked.
            m_finished = bundle;
        }

        public void onTaskError(int taskId, Bundle bundle) {
            m_failedId = taskId;
        }
    };

    @After
    public void destroyHost() {
        if (m_host != null) {
            m_host.destroy();
        }
    }

    /** The stand-in where the gen-1 resources point, with the settings following it; the gen-1 host up. */
    private void startGen1Host() throws Exception {
        try {
            // Port 8080 is fixed because the gen-1 resources name it, unlike the free port used by
            // the base setup.
            StubServer.start(8080);
        } catch (BindException e) {
            // A taken port skips the test through an assumption instead of failing it.
            Assume.assumeNoException("port 8080 is taken", e);
        }
        // The settings are re-pointed at the fixed port, replacing the base setup's values.
        Data.debugSettings().syndicationUrl().set("http://localhost:8080/");
        Data.debugSettings().loginUrl().set("http://localhost:8080/login/");
        // The controller is kept so destroyHost can destroy the host.
        m_host = Robolectric.buildActivity(YPMHost.class).setup();
    }

    @Test
    public void locationIsSentAndAnUnreachableServerFailsTheTask() throws Exception {
        Bundle place = new Bundle();
        place.putString("location", "Glendale, CA");

        // The first run goes to the server from the base setup, whose answer echoes the location
        // sent.
        Tasks.execute(Tasks.SEND_LOCATION, place, m_listener);
        await(() -> m_finished != null);
        JSONObject answer = new JSONObject(m_finished.getString("response_text"));
        assertEquals("ok", answer.getString("status"));
        assertEquals("Glendale, CA", answer.getString("location"));

        // With the server stopped the same request cannot connect, so onTaskError must get the
        // SEND_LOCATION id.
        StubServer.stop();
        Tasks.execute(Tasks.SEND_LOCATION, place, m_listener);
        await(() -> m_failedId >= 0);
        assertEquals(Tasks.SEND_LOCATION, m_failedId);
    }

    @Test
    public void businessSearchInTheGen1Host() throws Exception {
        startGen1Host();
        Bundle search = new Bundle();
        search.putString("search_term", "pizza");
        search.putString("location", "Pasadena, CA");
        search.putInt("offset", 0);
        search.putString("sort", "distance");

        Tasks.execute(Tasks.BUSINESS_SEARCH, search, m_listener);
        await(() -> m_finished != null);
        // The answer must carry code 200 and at least one business; the first must mention pizza,
        // matched case-insensitively through toLowerCase.
        assertEquals(200, m_finished.getInt("response_code"));
        JSONArray businesses = new JSONObject(m_finished.getString("response")).getJSONArray("businesses");
        assertTrue(businesses.length() > 0);
        assertTrue(businesses.getJSONObject(0).toString().toLowerCase().contains("pizza"));
    }

    @Test
    public void businessPhotosComeFromThePhotoServer() throws Exception {
        startGen1Host();
        // Photo requests read yupUrl, pointed at the same server under /photos/.
        Data.debugSettings().yupUrl().set("http://localhost:8080/photos/");
        Bundle business = new Bundle();
        business.putString("yp_id", "460001");

        // runPhotoRequest returns its bundle directly, so no await is needed; for business 460001
        // the first photo id is "p460001a".
        JSONArray photos = new JSONArray(Syndication.runPhotoRequest(business).getString("response"));
        assertEquals("p460001a", photos.getJSONObject(0).getString("id"));
    }

    /** The older review form, opened for a signed-in user and filled in with a title, a body and a rating. */
    private WriteReviewActivity filledOlderReviewForm() throws Exception {
        startGen1Host();
        User ann = signIn(ANN, ANN_PASSWORD);
        // The new account's token goes in as access_token with expires_in 3600, so the form opens
        // for a signed-in user.
        YPApplication.getApplication().m_userInfo.parseYPAccessToken(
                new JSONObject().put("access_token", ann.accessToken.token).put("expires_in", 3600));
        Intent intent = new Intent(context, WriteReviewActivity.class).putExtra("ypId", "460001").putExtra("listingId", "9100001");
        WriteReviewActivity form = Robolectric.buildActivity(WriteReviewActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.write_review_title)).setText("Great crust");
        ((EditText) form.findViewById(R.id.write_review_body)).setText("Thin crust, fresh basil and quick service.");
        // Clicks one child of the rating view, looked up by id, to set the rating.
        form.findViewById(R.id.write_review_rating).findViewById(0xABCD0003).performClick();
        return form;
    }

    @Test
    public void olderReviewFormSendsTheReview() throws Exception {
        WriteReviewActivity form = filledOlderReviewForm();

        form.findViewById(R.id.write_review_submit).performClick();
        // Submission runs in the background, so the test waits until the form finishes.
        await(form::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Bundle business = new Bundle();
        business.putString("business_id", "460001");
        // Reading the business's reviews back and finding the body text shows that the review
        // reached the server.
        assertTrue(Syndication.runBusinessReviewsRequest(business, false).getString("response").contains("fresh basil"));
    }

    @Test
    public void olderReviewFormCanBeSentAgainWhenTheServerCannotBeReached() throws Exception {
        WriteReviewActivity form = filledOlderReviewForm();

        StubServer.stop();
        form.findViewById(R.id.write_review_submit).performClick();
        // The failed send re-enables cancel, which the test waits for before checking that submit
        // is enabled too, so the review can be sent again.
        await(() -> form.findViewById(R.id.write_review_cancel).isEnabled());

        assertTrue(form.findViewById(R.id.write_review_submit).isEnabled());
    }
}
