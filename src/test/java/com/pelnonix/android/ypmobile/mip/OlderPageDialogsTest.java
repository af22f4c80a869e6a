package com.pelnonix.android.ypmobile.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnonix.android.ypmobile.FragmentBusiness;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SearchActivity;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.gen1.Gen1TestBase;
import com.pelnonix.android.ypmobile.gen1.ListingTabsTest;
import com.pelnonix.android.ypmobile.reviews.WriteReviewActivity;
import com.pelnonix.android.ypmobile.util.RecordKeeper;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The older business pages' dialogs, each opened as its page opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListingTabsTest.PlatformTabHost.class, ListingTabsTest.PlatformTabSpec.class})
public class OlderPageDialogsTest extends Gen1TestBase {

    /** The details page a row of the business tab's pizza results opens. */
    private ActivityController<MIPActivity> pizzaPage() throws Exception {
        FragmentBusiness business = businessTab("pizza", null);
        ListView list = business.getView().findViewById(R.id.list_results_listview);
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent open = shadowOf(business.getActivity()).getNextStartedActivity();
        assertEquals(MIPActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(MIPActivity.class, open).setup();
    }

    /** Taps the header button and gives the dialog it shows under the tag. */
    private static android.app.Dialog tap(MIPActivity page, int button, String tag) {
        page.findViewById(button).performClick();
        page.getSupportFragmentManager().executePendingTransactions();
        return ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void theHeadersControlsReviewSaveShareAndGoBackAndMoreNearbySearches() throws Exception {
        MIPActivity page = pizzaPage().get();
        ShadowActivity shadow = shadowOf(page);
        JSONObject shown = new JSONArray(page.getIntent().getStringExtra("data")).getJSONObject(0);

        // The overflow's actions: Write a Review opens the review form; its OK brings the thanks notice.
        tap(page, R.id.mip_header_button_overflow, "actions").findViewById(R.id.action_write_review).performClick();
        ShadowActivity.IntentForResult review = shadow.getNextStartedActivityForResult();
        assertEquals(WriteReviewActivity.class.getName(), review.intent.getComponent().getClassName());
        assertEquals(shown.optString("id"), review.intent.getStringExtra("ypId"));

        shadow.receiveResult(review.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        DialogFragment thanks = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("thanks");
        assertTrue(thanks.getDialog().isShowing());
        assertEquals("Your review has been submitted.", shadowOf((AlertDialog) thanks.getDialog()).getMessage().toString());

        // The save choices: My Stuff keeps the business (and is offered no more), Address Book opens the contact form.
        tap(page, R.id.mip_header_button_save, "save").findViewById(R.id.save_mystuff).performClick();
        assertTrue(RecordKeeper.getInstance().isFavorite(new BusinessDetails(shown)));

        android.app.Dialog save = tap(page, R.id.mip_header_button_save, "save");
        assertFalse(save.findViewById(R.id.save_mystuff).isEnabled());
        save.findViewById(R.id.save_addressbook).performClick();
        Intent contact = shadow.getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals(shown.optString("name"), contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // Share offers its choices; More nearby searches the business's heading; Back returns to the home tab.
        page.findViewById(R.id.mip_header_button_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sharebutton_email).isShown());
        page.findViewById(R.id.mip_tab_nearby_viewmore).performClick();
        Intent nearby = shadow.getNextStartedActivity();
        assertEquals("Pizza", nearby.getBundleExtra("args").getString("biz_serp_what"));
        page.findViewById(R.id.mip_header_button_back).performClick();
        assertEquals(0, shadow.getNextStartedActivity().getIntExtra("nav_tab", -1));
        assertTrue(page.isFinishing());
    }

    @Test
    public void anEventPagesSearchNearbyOpensTheSearchAtTheVenue() throws Exception {
        // As the events tab opens its first event. The device clock at today (the tab lists the next ten days),
        // then the place again, so its fix is not older than a day by the clock.
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        YPM.manager.setYPLocation(pasadena());
        YPListingActivity tabs = Robolectric.buildActivity(YPListingActivity.class,
                new Intent(context, YPListingActivity.class).putExtra("nav_tab", YPListingActivity.NAV_TAB_EVENT)).setup().get();
        settle();
        ListView list = tabs.getSupportFragmentManager().findFragmentByTag("3").getView().findViewById(R.id.list_results_listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        MIPActivity page = Robolectric.buildActivity(MIPActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        settle();

        page.findViewById(R.id.mip_tab_details_searchnearby).performClick();
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("300 E Green St, Pasadena, CA", search.getStringExtra("where"));
    }
}
