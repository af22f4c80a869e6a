package com.pelnonix.android.ypmobile.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.bpp.BusinessPageTestBase;
import com.pelnonix.android.ypmobile.mip.ui.ListItemFactory;
import com.pelnonix.android.ypmobile.mip.ui.MIPCardBusiness;
import com.pelnonix.android.ypmobile.mip.ui.MIPCardBusinessCollapse;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabBusinessDetails;
import com.pelnonix.android.ypmobile.mip.ui.MIPTabReviews;
import com.pelnonix.android.ypmobile.util.NetworkHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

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
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        details = get("/v2/consumer/business?ypid=460001").getJSONObject("business");
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(new String(NetworkHelper.httpGet(StubServer.url() + path), "UTF-8"));
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void businessCardShowsTheListingAndItsActions() {
        MIPCardBusiness card = new MIPCardBusiness(activity);
        card.update(details);

        assertEquals("Luigi's Pizzeria", text(card, R.id.mip_business_card_name));
        assertEquals("312 W 5th St, Los Angeles, CA 90013", text(card, R.id.mip_business_card_address));
        assertEquals("$$ - Italian, Pizza", text(card, R.id.mip_business_card_restaurantinfo));
        View call = card.findViewById(R.id.mip_business_card_button_call);
        assertEquals(View.VISIBLE, call.getVisibility());
        assertEquals("(213) 555-0101", call.getTag());
        assertEquals("http://luigis.example/", card.findViewById(R.id.mip_business_card_button_website).getTag());
        Intent map = (Intent) card.findViewById(R.id.mip_business_card_button_map).getTag();
        assertTrue(map.getStringExtra("search_result").contains("460001"));

        MIPCardBusinessCollapse collapsed = new MIPCardBusinessCollapse(activity);
        collapsed.update(details);
        assertTrue(shows(collapsed, "Luigi's Pizzeria"));
    }

    @Test
    public void assumedGeoShowsTheServedAreaNotTheStreet() throws Exception {
        MIPCardBusiness card = new MIPCardBusiness(activity);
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
        card.updatePhotos(details.getJSONArray("img_paths"));

        View area = card.findViewById(R.id.mip_business_card_photo_area);
        assertEquals("2 Photos", text(area, R.id.photo_overlay_photo_count));
        assertTrue(((android.os.Bundle) area.getTag()).getString("photosJSON").contains("p460001a"));
    }

    @Test
    public void detailsTabShowsDescriptionAndFeatures() {
        MIPTabBusinessDetails tab = new MIPTabBusinessDetails(activity);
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
        tab.addReviews(get("/v1/businesses/460001/business_reviews"));

        assertEquals("2 Reviews", text(tab, R.id.mip_tab_reviews_header_count));
        assertTrue(shows(tab, "Best slice downtown"));
        assertTrue(shows(tab, "Not deep dish, but very good for what it is."));
    }

    @Test
    public void couponRowShowsTheOfferAndItsExpiry() throws Exception {
        View row = ListItemFactory.createCouponItem(activity, details.getJSONArray("coupons").getJSONObject(0));

        assertEquals("$5 off any large pizza", text(row, R.id.couponitem_title));
        assertTrue(text(row, R.id.couponitem_desc).contains("One per table."));
        assertEquals("Expires 12/31/2031", text(row, R.id.couponitem_expire));
    }
}
