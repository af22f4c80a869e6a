/*
 * Checks the older business page's cards, tabs, coupon page, rating dialog and list rows against
 * JSON that the stub server returns through NetworkHelper, along with the tracking hits
 * MIPLoggingWrapper sends. A bare FragmentActivity hosts every view, and the views are fed JSON
 * directly through their update methods rather than through their fragments. Most tests share the
 * details object fetched in page(), and several change it with put. Logging depends on the page id
 * and name that page() sets statically.
 */
package com.pelnonix.android.ypmobile.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SingleBusinessCouponsActivity;
import com.pelnonix.android.ypmobile.bpp.BusinessPageTestBase;
import com.pelnonix.android.ypmobile.mip.ui.ListItemFactory;
import com.pelnonix.android.ypmobile.mip.ui.MIPCardBusiness;
import com.pelnonix.android.ypmobile.mip.ui.MIPCardBusinessCollapse;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabBusinessDetails;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabMovies;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabReviews;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.util.NetworkHelper;
import com.pelnonix.android.ypmobile.view.RatingBarView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import stubs.TrackingServer;

/**
 * The older business page's cards and tabs, built as MIPFragmentBusiness builds them, on the
 * listing, details and reviews the stand-in server answers the page's requests with.
 */
@RunWith(RobolectricTestRunner.class)
public class MIPCardsTest extends BusinessPageTestBase {

    private FragmentActivity activity;
    private JSONObject details;

    @Before
    public void page() throws Exception {
        // setup() takes the activity through create, start and resume, so views built on it have a
        // live context.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The object is fetched again before every test, so changes one test makes with put do not
        // reach the next.
        details = get("/v2/consumer/business?ypid=460001").getJSONObject("business");
        // What MIPActivity sets for a business page before its fragments log.
        MIPLoggingWrapper.setPageIdName("120", MIPLoggingWrapper.LOGGING_PAGENAME_BUSINESS);
    }

    private static JSONObject get(String path) throws Exception {
        // Decodes the whole response as UTF-8 and parses it as one JSON object; a body that is not
        // JSON throws and fails the test.
        return new JSONObject(new String(NetworkHelper.httpGet(StubServer.url() + path), "UTF-8"));
    }

    private String text(View root, int id) {
        // The id must name a TextView in root. Any other view type throws ClassCastException, and
        // a missing id throws NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void businessCardShowsTheListingAndItsActions() {
        MIPCardBusiness card = new MIPCardBusiness(activity);
        card.update(details);

        assertEquals("Luigi's Pizzeria", text(card, R.id.mip_business_card_name));
        assertEquals("312 W 5th St, Los Angeles, CA 90013", text(card, R.id.mip_business_card_address));
        assertEquals("$$ - Italian, Pizza", text(card, R.id.mip_business_card_restaurantinfo));
        View rating = card.findViewById(R.id.mip_business_card_rating);
        assertEquals(View.VISIBLE, rating.getVisibility());
        assertEquals(4.5f, ((RatingBar) rating.findViewById(R.id.rating_stars)).getRating(), 0f);
        assertEquals("2", text(rating, R.id.rating_count));
        View call = card.findViewById(R.id.mip_business_card_button_call);
        assertEquals(View.VISIBLE, call.getVisibility());
        // The card keeps each action's data in the button's tag: the phone number on call, the URL
        // on website, and an Intent whose search_result extra holds the listing on map.
        assertEquals("(213) 555-0101", call.getTag());
        assertEquals("http://luigis.example/", card.findViewById(R.id.mip_business_card_button_website).getTag());
        Intent map = (Intent) card.findViewById(R.id.mip_business_card_button_map).getTag();
        assertTrue(map.getStringExtra("search_result").contains("460001"));

        MIPCardBusinessCollapse collapsed = new MIPCardBusinessCollapse(activity);
        // The collapsed card is fed the same details and only needs to show the name.
        collapsed.update(details);
        assertTrue(shows(collapsed, "Luigi's Pizzeria"));
    }

    @Test
    public void assumedGeoShowsTheServedAreaNotTheStreet() throws Exception {
        MIPCardBusiness card = new MIPCardBusiness(activity);
        // put returns the same object, so both flags land on details itself. With assumed_geo "Y"
        // the street is hidden and omit_phone hides the call button, yet the directions tag still
        // holds the full street address.
        card.update(details.put("assumed_geo", "Y").put("omit_phone", true));

        assertFalse(text(card, R.id.mip_business_card_address).contains("5th St"));
        assertEquals(View.GONE, card.findViewById(R.id.mip_business_card_button_call).getVisibility());
        assertEquals("312 W 5th St, Los Angeles, CA 90013",
                card.findViewById(R.id.mip_business_card_button_directions).getTag());
    }

    @Test
    public void photosFillThePhotoAreaWithTheirCount() throws Exception {
        MIPCardBusiness card = new MIPCardBusiness(activity);
        card.update(details);
        // Photos are added after update. The two image paths give "2 Photos", and the area's tag
        // Bundle carries the photo JSON under photosJSON.
        card.updatePhotos(details.getJSONArray("img_paths"));

        View area = card.findViewById(R.id.mip_business_card_photo_area);
        assertEquals("2 Photos", text(area, R.id.photo_overlay_photo_count));
        assertTrue(((android.os.Bundle) area.getTag()).getString("photosJSON").contains("p460001a"));
    }

    @Test
    public void detailsTabShowsDescriptionAndFeatures() {
        MIPTabBusinessDetails tab = new MIPTabBusinessDetails(activity);
        // The second argument is left null; the description and features come from details alone.
        tab.update(details, null);

        assertTrue(shows(tab, "Wood-fired pizza since 1987."));
        assertTrue(shows(tab, "Visa, MasterCard, Cash"));
        assertTrue(shows(tab, "Cuisine"));
        assertTrue(shows(tab, "Italian, Pizza"));
        assertTrue(shows(tab, "Beer & Wine"));
    }

    @Test
    public void reviewsTabListsTheBusinessReviews() throws Exception {
        MIPTabReviews tab = new MIPTabReviews(activity);
        tab.update(details);
        // Reviews come from their own endpoint and are added after update; the header count then
        // reflects the two reviews.
        tab.addReviews(get("/v1/businesses/460001/business_reviews"));

        assertEquals("2 Reviews", text(tab, R.id.mip_tab_reviews_header_count));
        assertTrue(shows(tab, "Best slice downtown"));
        assertTrue(shows(tab, "Not deep dish, but very good for what it is."));
    }

    @Test
    public void moviesTabShowsTheTheatresShowtimesDayByDay() throws Exception {
        JSONObject theatre = get("/v2/consumer/business?ypid=460009").getJSONObject("business");
        // Confirms that the fixture is a theatre with showtimes. Its theatre id is the first entry
        // of features.tms_source_id.
        assertTrue(UIUtil.businessHasShowtime(theatre));
        String theatreId = theatre.getJSONObject("features").getJSONArray("tms_source_id").getString(0);
        JSONObject showtimes = get("/v2/movie_theatres/showtimes?theatre_id=" + theatreId + "&days=3");

        MIPTabMovies tab = new MIPTabMovies(activity);
        tab.update(showtimes);
        // The first day is labelled Today, and there is no earlier day to step back to, so
        // previous is disabled.
        assertEquals("Today", text(tab, R.id.mip_tab_movies_date));
        assertTrue(shows(tab, "The Long Harbor"));
        assertTrue(shows(tab, "PG-13, 1 hr 58 min"));
        assertTrue(shows(tab, "1:10 PM, 4:20 PM, 7:30 PM, 10:15 PM"));
        assertFalse(tab.findViewById(R.id.mip_tab_movies_prevbutton).isEnabled());

        tab.findViewById(R.id.mip_tab_movies_nextbutton).performClick();
        String tomorrow = showtimes.getJSONArray("theatre_days").getJSONObject(1).getString("day");
        // Later days appear as month/day cut from a day string shaped yyyy-MM-dd: characters 5 and
        // 6 give the month and the rest from 8 gives the day.
        assertEquals(tomorrow.substring(5, 7) + "/" + tomorrow.substring(8), text(tab, R.id.mip_tab_movies_date));
        assertTrue(tab.findViewById(R.id.mip_tab_movies_prevbutton).isEnabled());
    }

    /** Shows the coupon page of one item as MIPActivity pages its items: the item's JSON under "data". */
    private MIPFragmentCoupon showCouponPage(JSONObject item) {
        Bundle args = new Bundle();
        // index and data are the arguments MIPFragmentCoupon reads; data holds the whole item as a
        // JSON string.
        args.putInt("index", 0);
        args.putString("data", item.toString());
        MIPFragmentCoupon page = new MIPFragmentCoupon();
        page.setArguments(args);
        // commitNow runs the transaction synchronously, so getView is not null when the page is
        // returned.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    @Test
    public void couponPageListsTheBusinessCouponsAndOpensOne() throws Exception {
        JSONObject item = get("/v2/businesses/find_listings_by_coupon?q=large%20pizza").getJSONArray("businesses").getJSONObject(0);
        MIPFragmentCoupon page = showCouponPage(item);

        View view = page.getView();
        assertEquals("Luigi's Pizzeria", text(view, R.id.mip_coupon_card_name));
        ViewGroup list = view.findViewById(R.id.mip_tab_coupons_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The test expects the first coupon's row at child 1 of the list, not at child 0.
        assertEquals("$5 off any large pizza", text(list.getChildAt(1), R.id.couponheader_title));

        list.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleBusinessCouponsActivity.class.getName(), opened.getComponent().getClassName());
        // Opening a row starts SingleBusinessCouponsActivity with couponIndex set to that coupon's
        // position, here 0.
        assertEquals(0, opened.getIntExtra("couponIndex", -1));
    }

    @Test
    public void aCouponRowAfterTheFeaturedCouponOpensThatCoupon() throws Exception {
        JSONObject item = get("/v2/businesses/find_listings_by_coupon?q=large%20pizza").getJSONArray("businesses").getJSONObject(0);
        JSONObject coupon = item.getJSONArray("coupons").getJSONObject(0);
        // The toString round trip copies the coupon, and the copy is turned into a DOD coupon with
        // id dod1 and placed first in coupons.
        JSONObject featured = new JSONObject(coupon.toString()).put("id", "dod1").put("coupon_source_code", "DOD");
        item.put("coupons", new JSONArray().put(featured).put(coupon));
        MIPFragmentCoupon page = showCouponPage(item);

        ViewGroup list = page.getView().findViewById(R.id.mip_tab_coupons_list);
        list.getChildAt(1).performClick();
        // Child 1 is expected to open couponIndex 1, which is the regular coupon's position in
        // coupons once the featured copy sits before it.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("couponIndex", -1));
    }

    @Test
    public void aCouponPageWithAnEmptyCouponSlotLogsItsImpressions() throws Exception {
        JSONObject item = get("/v2/businesses/find_listings_by_coupon?q=large%20pizza").getJSONArray("businesses").getJSONObject(0);
        // Slot 0 of coupons holds JSONObject.NULL, which is the slot that logCouponImpression(0)
        // below reaches.
        item.put("coupons", new JSONArray().put(JSONObject.NULL).put(item.getJSONArray("coupons").getJSONObject(0)));
        TrackingServer.clear();
        // The calls run in the order a page uses: setMIPDetails first, then the page view, the
        // impression and the coupon impression. The impression hit must still carry the listing's
        // ypid.
        MIPLoggingWrapper.setMIPDetails(item, "coupon");
        MIPLoggingWrapper.logPageView(item);
        MIPLoggingWrapper.logImpression();
        MIPLoggingWrapper.logCouponImpression(0);
        assertEquals("460001", TrackingServer.await("i/", 5000).fields.get("ypid"));
    }

    @Test
    public void pageViewImpressionAndTabClickAreLoggedForTheListing() throws Exception {
        JSONObject theatre = get("/v2/consumer/business?ypid=460009").getJSONObject("business");
        TrackingServer.clear();
        // What MIPActivity.logBusinessPageView does when a business page is shown.
        MIPLoggingWrapper.setMIPDetails(theatre, "listing");
        MIPLoggingWrapper.logBusinessPageView(theatre, null, false);
        MIPLoggingWrapper.logImpression();
        // The "n/" hit carries the page id that page() set statically.
        assertEquals("120", TrackingServer.await("n/", 5000).fields.get("v"));
        assertEquals("460009", TrackingServer.await("i/", 5000).fields.get("ypid"));

        MIPTabMovies tab = new MIPTabMovies(activity);
        // The tab is given only showtimes, so the ypid expected on the click must come from the
        // logging state that setMIPDetails set above.
        tab.update(get("/v2/movie_theatres/showtimes?theatre_id=9001&days=3"));
        tab.findViewById(R.id.mip_tab_movies_nextbutton).performClick();
        TrackingServer.Hit click = TrackingServer.await("c/", 5000);
        // Stepping to the next day logs a "c/" hit with linkid 323 for this listing.
        assertEquals("323", click.fields.get("linkid"));
        assertEquals("460009", click.fields.get("ypid"));
    }

    @Test
    public void ratingDialogRatesTheListingAndTellsThePage() throws Exception {
        List<Intent> sent = new ArrayList<>();
        // Records every rating broadcast, so the last one sent can be checked.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.pelnonix.android.ypmobile.instant_rating.actionRate"));
        // As MIPActivity shows it for a business page.
        MIPDialogRating dialog = new MIPDialogRating();
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // update comes after show. executePendingTransactions then attaches the dialog's view, and
        // idling the main looper runs any work it posted.
        dialog.update(details);
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        RatingBarView bar = dialog.getView().findViewById(R.id.rating_bar);
        RatingBar stars = bar.findViewById(R.id.ratingbar_stars);
        stars.setRating(4f);
        // setRating only moves the stars; calling onRatingChanged with fromUser set to true
        // delivers what a user's touch would.
        bar.onRatingChanged(stars, 4f, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("460001", dialog.getYpId());
        // The rating is written back into details as the int user_rating, and the last broadcast
        // carries the ypid and the rating.
        assertEquals(4, details.getInt("user_rating"));
        assertEquals("460001", sent.get(sent.size() - 1).getStringExtra("id"));
        assertEquals(4f, sent.get(sent.size() - 1).getFloatExtra("rating", 0), 0f);
    }

    @Test
    public void aReusedBusinessRowShowsTheAddressTheEarlierListingOmitted() throws Exception {
        // The row is created from a copy with omit_address set, then reset with the original
        // details. The address must become visible again, so a reused row cannot keep the earlier
        // GONE.
        View row = ListItemFactory.createBusinessItem(activity, new JSONObject(details.toString()).put("omit_address", true));
        ListItemFactory.resetBusinessItem(row, details);
        assertEquals(View.VISIBLE, row.findViewById(R.id.business_address).getVisibility());
    }

    @Test
    public void couponRowShowsTheOfferAndItsExpiry() throws Exception {
        View row = ListItemFactory.createCouponItem(activity, details.getJSONArray("coupons").getJSONObject(0));

        assertEquals("$5 off any large pizza", text(row, R.id.couponitem_title));
        assertTrue(text(row, R.id.couponitem_desc).contains("One per table."));
        // The expiry is expected as "Expires" followed by the date in month/day/year form.
        assertEquals("Expires 12/31/2031", text(row, R.id.couponitem_expire));
    }
}
