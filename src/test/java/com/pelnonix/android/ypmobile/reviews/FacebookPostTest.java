/*
 * Follows an event from the older events list to Facebook. A long press on the first row opens a
 * popup, and its share button leads to a context menu. Picking "Post to Facebook" there starts
 * FacebookPost with the event as JSON. FacebookPost is then built from that same intent and at
 * once asks the Facebook app for a single sign-on. Cancelling that request closes the screen.
 */
package com.pelnonix.android.ypmobile.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.EventSERPActivity;
import com.pelnonix.android.ypmobile.FacebookPost;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.facebook.Facebook;
import com.pelnonix.android.ypmobile.gen1.Gen1TestBase;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** Posting an event to Facebook from the older events list: Facebook's sign-on is asked first. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPostTest extends Gen1TestBase {

    @Test
    public void theEventGoesToFacebookWhichAsksTheUserToSignInFirst() throws Exception {
        // Robolectric's SystemClock runs on its own clock; setting it to the wall clock keeps the
        // screen's time in step with Instant.now().
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // The extras are the ones the category browser passes for music events.
        EventSERPActivity events = child(EventSERPActivity.class, new Intent(context, EventSERPActivity.class)
                .putExtra("event_what", "Music").putExtra("category", "music").putExtra("from", "BrowseCategories"));
        settle();
        ListView list = events.findViewById(R.id.list_results_listview);
        // The long press is sent straight to the listener, with row 0's view built by the adapter,
        // because the list has no laid-out children to touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // The long press opens a popup window; its share button is what leads to the Facebook menu
        // item.
        shadowOf(events.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.swipe_item_share).performClick();
        // The context-menu choice is made by hand: a RoboMenuItem with group 1 and the menu's
        // title, handed to onContextItemSelected.
        RoboMenuItem facebook = new RoboMenuItem(context);
        facebook.setGroupId(1);
        facebook.setTitle("Post to Facebook");
        events.onContextItemSelected(facebook);

        ShadowActivity.IntentForResult post = shadowOf(events).getNextStartedActivityForResult();
        assertEquals(FacebookPost.class.getName(), post.intent.getComponent().getClassName());
        // The FB Message extra is a JSON string; its name field is the first event's name.
        assertEquals("Jazz on the Plaza", new JSONObject(post.intent.getStringExtra("FB Message")).getString("name"));

        Activity screen = Robolectric.buildActivity(FacebookPost.class, post.intent).setup().get();
        ShadowActivity.IntentForResult signOn = shadowOf(screen).getNextStartedActivityForResult();
        // The sign-on goes to the Facebook app's package with the SSO request code and the publish
        // and read scopes.
        assertEquals("com.facebook.katana", signOn.intent.getComponent().getPackageName());
        assertEquals(Facebook.SSO_REQUEST_CODE, signOn.requestCode);
        assertEquals("publish_stream,read_stream,offline_access", signOn.intent.getStringExtra("scope"));
        // Nobody signs in here: the sign-on comes back without a token and the post is given up.
        shadowOf(screen).receiveResult(signOn.intent, Activity.RESULT_CANCELED, null);
        // A cancelled sign-on with no data makes FacebookPost finish without posting.
        assertTrue(screen.isFinishing());
    }
}
