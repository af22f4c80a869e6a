/*
 * Tests the search screens: business results and their map, a business page with its reviews,
 * review writing and theatre showtimes. It also covers the older home's category gallery, browsing
 * categories and setting the place. Screens are started with child() or Robolectric.buildActivity,
 * and settle() runs their fetches. Started intents are read in order from host.get().started or
 * from shadows. Some tests change shared state first: signInAnn and RecordKeeper for review
 * writing, YPM.manager's location for the home, or a gallery file written to the files directory.
 */
package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.BrowseCategories;
import com.pelnonix.android.ypmobile.BusinessSERPActivity;
import com.pelnonix.android.ypmobile.EPLActivity;
import com.pelnonix.android.ypmobile.LocationSetter;
import com.pelnonix.android.ypmobile.MIPActivity;
import com.pelnonix.android.ypmobile.ReviewDetailsActivity;
import com.pelnonix.android.ypmobile.ReviewListActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.YPMMapActivity;
import com.pelnonix.android.ypmobile.reviews.WriteReviewActivity;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.ui.EPLGalleryWidget;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older search screens: results and their map, categories, the older home's gallery, the place. */
@RunWith(RobolectricTestRunner.class)
public class OlderSearchTest extends Gen1TestBase {

    @Test
    public void businessResultsListTheBusinessesFoundNearThePlace() throws Exception {
        // As the launcher bar starts a category search.
        Intent intent = new Intent(context, BusinessSERPActivity.class).putExtra("biz_serp_what", "pizza");
        // Started the way the launcher bar starts a category search, with only "biz_serp_what"
        // set.
        BusinessSERPActivity screen = child(BusinessSERPActivity.class, intent);
        settle();
        List<String> rows = rows(screen.findViewById(R.id.list_results_listview));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("Luigi's Pizzeria")));

        // The header's map button hands the listed businesses to the map screen, one pin each.
        screen.findViewById(R.id.twoLineHeaderImageButton).performClick();
        settle();
        // The map screen must be the first intent recorded after the results opened.
        Intent map = host.get().started.get(0);
        assertEquals(YPMMapActivity.class.getName(), map.getComponent().getClassName());
        YPMMapActivity mapScreen = child(YPMMapActivity.class, map);
        settle();
        List<Overlay> overlays = ((MapView) mapScreen.findViewById(R.id.mapview)).getOverlays();
        // Only the last overlay is checked. Its two items correspond to the pizza search's listed
        // businesses.
        assertEquals(2, ((ItemizedOverlay<?>) overlays.get(overlays.size() - 1)).size());

        // Another search typed in the bar runs on Enter in the where field.
        screen.findViewById(R.id.searchbarFieldPreview).performClick();
        ((TextView) screen.findViewById(R.id.searchbarFieldWhat)).setText("coffee");
        // The where field gets the place, and an Enter key-down on it runs the new search in the
        // same screen.
        TextView where = screen.findViewById(R.id.searchbarFieldWhere);
        where.setText("Pasadena, CA");
        where.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        // The same list view is read again and must now hold the coffee results.
        List<String> coffee = rows(screen.findViewById(R.id.list_results_listview));
        assertTrue(coffee.toString(), coffee.stream().anyMatch(r -> r.contains("Grand Avenue Coffee")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aResultOpensTheBusinessPage() throws Exception {
        MIPActivity page = firstResultPage("pizza");
        assertEquals("Luigi's Pizzeria", ((TextView) page.findViewById(R.id.mip_business_name)).getText().toString());
        assertTrue(texts(page), ((TextView) page.findViewById(R.id.mip_business_address)).getText().length() > 0);
        // Two reviews are shown as " (2 reviews)", with a leading space and the plural form.
        assertEquals(" (2 reviews)", ((TextView) page.findViewById(R.id.mip_business_num_reviews)).getText().toString());
        assertTrue(page.findViewById(R.id.mip_business_stars).isShown());
        assertTrue(OnScreen.shows(page.findViewById(R.id.mip_business_name)));
        // drawn at 480x800, its action bar's tiled background included
        page.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

        // Its reviews, then one review's details.
        page.findViewById(R.id.mip_business_read_review).performClick();
        // The review list is the second recorded start, after the one that led to this page.
        Intent reviews = host.get().started.get(1);
        assertEquals(ReviewListActivity.class.getName(), reviews.getComponent().getClassName());
        ReviewListActivity reviewList = child(ReviewListActivity.class, reviews);
        ListView reviewRows = reviewList.findViewById(R.id.review_list_view);
        String firstReview = rows(reviewRows).get(0);
        reviewRows.performItemClick(reviewRows.getAdapter().getView(0, null, reviewRows), 0, 0);
        Intent details = host.get().started.get(2);
        assertEquals(ReviewDetailsActivity.class.getName(), details.getComponent().getClassName());
        ReviewDetailsActivity review = child(ReviewDetailsActivity.class, details);
        String body = ((TextView) review.findViewById(R.id.review_details_body)).getText().toString();
        // Compares up to 20 leading characters of the body with the row text. Math.min keeps
        // substring in range for short bodies, and the length check fails an empty body first.
        assertTrue(firstReview + " / " + body, body.length() > 0 && firstReview.contains(body.substring(0, Math.min(20, body.length()))));
    }

    @Test
    public void aSignedInUserWritesAReviewFromTheBusinessPage() throws Exception {
        // Ann's token, which the review form sends, and the older sign-in that the page asks for.
        signInAnn(null);
        // Stores a signed-in older user with Ann's username, for the page's sign-in check.
        RecordKeeper.getInstance().storeUserInfo(true, new JSONObject().put("username", "ann.lee@example.com"));
        MIPActivity page = firstResultPage("coffee");
        // The coffee business starts with one review, in the singular " (1 review)" form.
        assertEquals(" (1 review)", ((TextView) page.findViewById(R.id.mip_business_num_reviews)).getText().toString());
        page.findViewById(R.id.mip_business_write_review_btn).performClick();
        ShadowActivity.IntentForResult write = shadowOf(page).getNextStartedActivityForResult();
        WriteReviewActivity form = Robolectric.buildActivity(WriteReviewActivity.class, write.intent).setup().get();
        ((EditText) form.findViewById(R.id.write_review_title)).setText("Smooth espresso");
        ((EditText) form.findViewById(R.id.write_review_body)).setText("Smooth espresso, friendly baristas and quiet tables.");
        // The rating widget must contain a child with this exact numeric id, or the lookup yields
        // null and the click fails.
        form.findViewById(R.id.write_review_rating).findViewById(0xABCD0004).performClick();
        form.findViewById(R.id.write_review_submit).performClick();
        // Settles up to 50 times, until the form finishes after the server accepts the review.
        for (int i = 0; i < 50 && !form.isFinishing(); i++) settle();

        // Back on the page: the thanks, and the reviews fetched again count Ann's.
        shadowOf(page).receiveResult(write.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();
        assertEquals("Your review has been submitted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The count went from one to two, so the page fetched the reviews again after the result.
        assertEquals(" (2 reviews)", ((TextView) page.findViewById(R.id.mip_business_num_reviews)).getText().toString());
    }

    @Test
    public void aTheatresPageShowsItsShowtimesDayByDay() throws Exception {
        MIPActivity page = firstResultPage("movie theaters");

        // The showtimes open to the three days; a day's button shows that day's movies.
        page.findViewById(R.id.mip_business_showtime_container).performClick();
        // Opening the showtimes must show the day buttons, the middle one included.
        assertTrue(page.findViewById(R.id.showtime_btn_middle).isShown());
        page.findViewById(R.id.showtime_btn_middle).performClick();
        // The chosen day's button is disabled while its day is shown.
        assertFalse(page.findViewById(R.id.showtime_btn_middle).isEnabled());
        assertTrue(SearchServerRule.texts(page.findViewById(R.id.showtime_list_all)).contains("The Long Harbor"));
    }

    @Test
    public void theOlderHomeGalleryStartsASearch() throws Exception {
        EPLActivity home = child(EPLActivity.class, new Intent(context, EPLActivity.class));
        settle();
        EPLGalleryWidget gallery = home.findViewById(R.id.epl_gallery);
        // The gallery's texts must begin with the "Restaurants" group followed by its first entry,
        // "Pizza".
        assertTrue(SearchServerRule.texts(gallery), SearchServerRule.texts(gallery).startsWith("Restaurants | Pizza"));

        ((ViewGroup) gallery.getChildAt(0)).getChildAt(1).performClick();
        Intent search = host.get().started.get(0);
        assertEquals(BusinessSERPActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Pizza", search.getStringExtra("biz_serp_what"));
    }

    @Test
    public void leavingTheOlderHomeWhileItWaitsForAFixLetsTheNextScreenSearch() throws Exception {
        // No place yet and no fix on the device: the home keeps asking for one in the background.
        YPM.manager.getLocationUtil().setUserAllowLocation(true);
        // Location is allowed but no place is set, so the home has no place to search and keeps
        // asking for a fix.
        YPM.manager.setYPLocation(null);
        ActivityController<EPLActivity> home = Robolectric.buildActivity(EPLActivity.class, new Intent(context, EPLActivity.class)).setup();
        // The user goes on to a search in Pasadena; the home is paused.
        YPM.manager.setYPLocation(pasadena());
        home.pause();
        BusinessSERPActivity screen = child(BusinessSERPActivity.class, new Intent(context, BusinessSERPActivity.class).putExtra("biz_serp_what", "pizza"));
        settle();
        // The results screen must still search and list the pizza results after the home was left
        // mid-request.
        List<String> rows = rows(screen.findViewById(R.id.list_results_listview));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("Luigi's Pizzeria")));
    }

    @Test
    public void theOlderHomeGalleryWithAStoredFileWithoutModulesShowsOnlyMore() throws Exception {
        // A gallery file the server answered without its "modules", kept from an earlier refresh.
        Files.write(new File(context.getFilesDir(), "epl_categories.json").toPath(), "{\"expires\":1800}".getBytes());
        EPLActivity home = child(EPLActivity.class, new Intent(context, EPLActivity.class));
        // With no modules, only the "More" entry is shown.
        assertEquals("More", SearchServerRule.texts(home.findViewById(R.id.epl_gallery)));
    }

    @Test
    public void browseCategoriesOpensACategoryAndSearchesItsSubcategory() throws Exception {
        BrowseCategories screen = child(BrowseCategories.class, new Intent(context, BrowseCategories.class));
        ListView list = screen.findViewById(R.id.category_list);
        assertEquals("Restaurants", rows(list).get(0));

        // Tapping the first category replaces the same list's rows with its subcategories, and
        // "Pizza" is expected at index 1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        List<String> subcategories = rows(list);
        assertEquals("Pizza", subcategories.get(1));

        // Position 1 in the subcategory list is "Pizza", which must start a business search for
        // that term.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent search = host.get().started.get(0);
        assertEquals(BusinessSERPActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Pizza", search.getStringExtra("biz_serp_what"));
    }

    @Test
    public void locationSetterSetsTheTypedPlace() throws Exception {
        LocationSetter screen = child(LocationSetter.class, new Intent(context, LocationSetter.class));
        ((EditText) screen.findViewById(R.id.location_setter_header_edittext)).setText("Chicago, IL");
        screen.findViewById(R.id.location_setter_header_button).performClick();
        settle();
        // After the typed "Chicago, IL" is resolved, the application's place must report Chicago
        // as its city.
        assertEquals("Chicago", YPM.manager.getYPLocation().getCity());
    }
}
