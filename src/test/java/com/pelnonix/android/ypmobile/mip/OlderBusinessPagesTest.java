/*
 * Checks the older business activities (menu, menu sections, reviews, coupons, showtimes, gas
 * pages, maps and the business page), each launched from the Intent it is normally started with,
 * by what it then shows. Businesses come from business(...), and gas data comes from running
 * GasPriceTask against the stub server. Pages that fill in content after they start are checked
 * through await with a named condition; start, await, shows and context come from
 * BusinessPageTestBase.
 */
package com.pelnonix.android.ypmobile.mip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.bpp.BusinessPageTestBase;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.DirectionsData;
import com.pelnonix.android.ypmobile.data.GasPricesResult;
import com.pelnonix.android.ypmobile.data.GasStation;
import com.pelnonix.android.ypmobile.intent.BusinessMIPIntent;
import com.pelnonix.android.ypmobile.intent.BusinessMIPMapIntent;
import com.pelnonix.android.ypmobile.intent.GasMIPIntent;
import com.pelnonix.android.ypmobile.intent.GasMIPMapIntent;
import com.pelnonix.android.ypmobile.intent.ShowtimesIntent;
import com.pelnonix.android.ypmobile.task.GasPriceTask;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The older business pages (mip/*), each started by its Intent as the older pages start it. */
@RunWith(RobolectricTestRunner.class)
public class OlderBusinessPagesTest extends BusinessPageTestBase {

    private Intent page(Class<?> screen, Business business) {
        // The Business travels as the "business" extra on an explicit Intent for the given
        // activity.
        return new Intent(context, screen).putExtra("business", business);
    }

    /**
     * Renders each adapter row with no recycled view and searches it for the text. A null adapter
     * counts as showing nothing.
     */
    private static boolean listShows(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (shows(adapter.getView(i, null, list), text)) return true;
        }
        return false;
    }

    @Test
    public void theMenuPageListsTheBusinessMenu() throws Exception {
        MenuActivity menu = start(page(MenuActivity.class, business("460001")));
        ListView list = menu.findViewById(R.id.list_view_menu);
        // The list fills only after the menu arrives, so the test waits for it before checking the
        // price.
        await("the menu", () -> listShows(list, "Margherita Pizza"));
        assertTrue(listShows(list, "13.95"));
    }

    @Test
    public void aBusinessWithoutMenuClosesTheMenuPage() throws Exception {
        // Only onCreate is run, because the test expects the page to finish already there for a
        // business with no menu.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, page(MenuActivity.class, business("460003")))
                .create().get();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aMenuSectionsPageListsItsItemsAndBackGoesToTheHomeTab() throws Exception {
        // A menu section is passed inline as JSON under "data": a title plus items that each carry
        // prices.
        String section = "{\"title\": \"Pizzas\", \"items\": [{\"title\": \"Margherita Pizza\", \"prices\": [{\"price\": \"13.95\"}]}]}";
        MIPActivityMenuItems items = start(new Intent(context, MIPActivityMenuItems.class).putExtra("data", section));
        assertTrue(shows(items.findViewById(R.id.mip_header), "Pizzas"));
        assertTrue(listShows(items.findViewById(R.id.mip_menu_items_list), "Margherita Pizza"));
        items.findViewById(R.id.mip_header_button_back).performClick();
        // Back is expected to start an activity with nav_tab 0.
        assertEquals(0, shadowOf(items).getNextStartedActivity().getIntExtra("nav_tab", -1));
    }

    @Test
    public void theReviewsPageDownloadsTheBusinessReviews() throws Exception {
        // The reviews list is passed empty, so anything the page shows must come from its own
        // download.
        Intent open = page(BusinessReviewsActivity.class, business("460001"))
                .putParcelableArrayListExtra("reviews", new ArrayList<>());
        BusinessReviewsActivity reviews = start(open);
        ListView list = reviews.findViewById(R.id.list_view);
        await("the reviews", () -> listShows(list, "The margherita is a must."));
    }

    @Test
    public void theCouponPageShowsTheBusinessCoupons() throws Exception {
        Business luigis = business("460001");
        CouponMIPActivity coupons = start(page(CouponMIPActivity.class, luigis));
        // The expected text is the first coupon title of the same Business passed in.
        await("the coupon", () -> shows(coupons.getWindow().getDecorView(), luigis.coupons[0].title));
    }

    @Test
    public void theShowtimesPageShowsTheTheatersMovies() throws Exception {
        Intent open = new Intent(context, ShowtimesActivity.class).putExtra(ShowtimesIntent.KEY_BUSINESS, business("460009"));
        ShowtimesActivity showtimes = start(open);
        await("the showtimes", () -> shows(showtimes.findViewById(R.id.viewpager_showtimes), "Paper Moons"));
    }

    @Test
    public void withTicketingTheShowtimesPageShowsMoviesWithoutATicketSeller() throws Exception {
        // The same theatre with ticketing switched on must still show the movie.
        Intent open = new Intent(context, ShowtimesActivity.class).putExtra(ShowtimesIntent.KEY_BUSINESS, business("460009"))
                .putExtra(ShowtimesIntent.KEY_TICKETING_ENABLED, true);
        ShowtimesActivity showtimes = start(open);
        await("the showtimes", () -> shows(showtimes.findViewById(R.id.viewpager_showtimes), "Paper Moons"));
    }

    private GasPricesResult gasNearLosAngeles() throws Exception {
        GasPriceTask task = new GasPriceTask(context);
        task.setLocation("Los Angeles, CA");
        task.setGasGrade("regular");
        task.setSort("price");
        // Location, grade and sort are set before execute, which returns the result directly, so
        // the data is ready before any page starts.
        return task.execute();
    }

    @Test
    public void theGasPageShowsTheStationsPricesByGrade() throws Exception {
        GasPricesResult result = gasNearLosAngeles();
        // The gas page gets one station and the rankings from the same result.
        GasMIPActivity gas = start(new GasMIPIntent(context, arco(), result.gasRankings));
        View regular = gas.findViewById(R.id.regular);
        assertEquals(View.VISIBLE, regular.getVisibility());
        assertTrue(shows(regular, "4.49"));
        assertTrue(OnScreen.shows(regular));
    }

    @Test
    public void aGradeTheStationDoesNotSellIsLeftOffItsPage() throws Exception {
        // The Chevron station is expected to have no diesel price, so that grade's view is GONE
        // while regular stays visible.
        GasMIPActivity gas = start(new GasMIPIntent(context, station("Chevron"), gasNearLosAngeles().gasRankings));
        assertEquals(View.GONE, gas.findViewById(R.id.diesel).getVisibility());
        assertEquals(View.VISIBLE, gas.findViewById(R.id.regular).getVisibility());
    }

    private GasStation station(String name) throws Exception {
        // Each call runs the gas task again and takes the first station whose name matches
        // exactly; if none matches it throws AssertionError.
        for (GasStation station : gasNearLosAngeles().gasStations) if (name.equals(station.name)) return station;
        throw new AssertionError("no " + name);
    }

    private GasStation arco() throws Exception {
        return station("Arco");
    }

    private GasMIPMapActivity gasMap(GasStation station) {
        GasMIPMapIntent open = new GasMIPMapIntent(context);
        // The station goes onto the map Intent through its setter before the activity starts.
        open.setStation(station);
        return start(open);
    }

    @Test
    public void theGasMapCentresOnTheStationsPin() throws Exception {
        GasStation arco = arco();
        GasMIPMapActivity map = gasMap(arco);
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_full)).getMapAsync(m -> shown[0] = m);
        ShadowLooper.idleMainLooper();
        assertEquals(new LatLng(arco.latitude, arco.longitude), shown[0].getCameraPosition().target);
        // The test expects the camera at the station's pin with zoom 13.
        assertEquals(13f, shown[0].getCameraPosition().zoom, 0f);
    }

    @Test
    public void onlyDirectionsToThisStationAreShownOnItsMap() throws Exception {
        GasStation arco = arco();
        DirectionsData elsewhere = new DirectionsData();
        elsewhere.setLatitude(arco.latitude + 1);
        elsewhere.setLongitude(arco.longitude);
        // Directions kept in Data.mipSession() are shown only when their point matches this
        // station; one degree of latitude away leaves the distance view GONE.
        Data.mipSession().setDirectionsResult(elsewhere);
        assertEquals(View.GONE, gasMap(arco).findViewById(R.id.distime).getVisibility());

        DirectionsData here = new DirectionsData();
        here.setLatitude(arco.latitude);
        here.setLongitude(arco.longitude);
        here.distance = 3.46;
        here.drivingTime = 1259;
        Data.mipSession().setDirectionsResult(here);
        TextView distime = gasMap(arco).findViewById(R.id.distime);
        assertEquals(View.VISIBLE, distime.getVisibility());
        // The expected text rounds 3.46 to one decimal, giving 3.5, and turns 1259 into 20 min:
        // 1259 / 60 = 20.98, with the fraction dropped rather than rounded.
        assertEquals("3.5 mi - 20 min", distime.getText().toString());
    }

    @Test
    public void theBusinessPageShowsTheBusinessFromTheResults() throws Exception {
        BusinessMIPIntent open = new BusinessMIPIntent(context);
        open.setBusiness(business("460001"));
        // A search term rides along with the business, as it does when the page is opened from
        // results.
        open.setSearchTerm("pizza");
        BusinessMIPActivity page = start(open);
        await("the details", () -> shows(page.findViewById(R.id.textView_business_name), "Luigi's Pizzeria"));
        assertTrue(shows(page.findViewById(R.id.button_business_phone), "555-0101"));
        assertTrue(OnScreen.shows(page.findViewById(R.id.textView_business_name)));
    }

    private BusinessMIPActivity luigisPage() throws Exception {
        BusinessMIPIntent open = new BusinessMIPIntent(context);
        open.setBusiness(business("460001"));
        BusinessMIPActivity page = start(open);
        // The name appears only after the details load, so the helper waits for it before
        // returning the page.
        await("the details", () -> shows(page.findViewById(R.id.textView_business_name), "Luigi's Pizzeria"));
        return page;
    }

    @Test
    public void theBusinessPageShowsTheBusinessReviewsNewestFirst() throws Exception {
        BusinessMIPActivity page = luigisPage();
        // Reviews load later than the name, so the test waits for the first slot before checking
        // the order and the count label.
        await("the reviews", () -> shows(page.findViewById(R.id.review_1), "Solid pizza"));
        assertTrue(shows(page.findViewById(R.id.review_2), "Best slice downtown"));
        assertTrue(shows(page.findViewById(R.id.textView_label_reviews), "Reviews (2)"));
    }

    @Test
    public void theBusinessDetailsRowOpensTheDetailsPage() throws Exception {
        BusinessMIPActivity page = luigisPage();
        page.findViewById(R.id.view_business_details).performClick();
        // Clicking the details row starts BusinessDetailsActivity; the captured Intent is then
        // started to check the details page itself.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(BusinessDetailsActivity.class.getName(), next.getComponent().getClassName());
        BusinessDetailsActivity details = start(next);
        assertTrue(shows(details.findViewById(R.id.description_textview), "Slice of Naples"));
        assertTrue(shows(details.findViewById(R.id.more_info_container), "Wood-fired pizza since 1987."));
        assertTrue(shows(details.findViewById(R.id.feature_details_container), "Italian, Pizza"));
    }

    @Test
    public void theBusinessMapCentresOnTheBusiness() throws Exception {
        Business luigis = business("460001");
        BusinessMIPMapIntent open = new BusinessMIPMapIntent(context);
        open.setBusiness(luigis);
        BusinessMIPMapActivity map = start(open);
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
        ShadowLooper.idleMainLooper();
        assertEquals(new LatLng(luigis.latitude, luigis.longitude), shown[0].getCameraPosition().target);
    }
}
