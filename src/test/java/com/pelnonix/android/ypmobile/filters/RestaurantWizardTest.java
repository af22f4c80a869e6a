package com.pelnonix.android.ypmobile.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.RestaurantWizardIntent;
import com.pelnonix.android.ypmobile.restaurant.RestaurantWizardActivity.RadiusDetails;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.srp.SRPActivity;
import com.pelnonix.android.ypmobile.view.RestaurantView;
import com.pelnonix.android.ypmobile.view.YPViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubs.StubServer;

/** The restaurant wizard (RestaurantWizardTabsActivity) as RestaurantWizardIntent starts it, near Pasadena. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantWizardTest {
    @Rule
    public SearchServerRule server = new SearchServerRule();

    /** Runs the main looper until the condition holds (the screens load on a background pool). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("condition reached", true, condition.getAsBoolean());
    }

    /**
     * Starts a wizard whose place arrives once the cuisines are read, as on a device: the counts'
     * answer then comes after the list it narrows (here the stand-in could answer first). form is
     * what holds the read cuisines, or null until it is there.
     */
    private static <T> T startWithThePlaceAfterTheCuisines(Callable<T> start, Function<T, Object> form) throws Exception {
        com.pelnonix.android.ypmobile.data.Location place = Data.appSession().getLocation();
        Data.appSession().setLocation(null);
        T wizard = start.call();
        await(() -> {
            Object holder = form.apply(wizard);
            return holder != null && !((java.util.List<?>) ReflectionHelpers.getField(holder, "m_restaurants")).isEmpty();
        });
        Data.appSession().setLocation(place);
        return wizard;
    }

    private static String name(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        TextView count = row.findViewById(R.id.count);
        String text = ((TextView) row.findViewById(R.id.name)).getText().toString();
        return count != null && count.getVisibility() == View.VISIBLE ? (text + " " + count.getText()).trim() : text;
    }

    @Test
    public void listsTheCuisinesNearbyWithTheirCountsAndSearchesOne() throws Exception {
        RestaurantWizardTabsActivity wizard = startWithThePlaceAfterTheCuisines(() -> Robolectric.buildActivity(RestaurantWizardTabsActivity.class,
                new RestaurantWizardIntent(server.context)).setup().get(),
                tabs -> tabs.getSupportFragmentManager().getFragments().stream().filter(RestaurantFilterFragment.class::isInstance).findFirst().orElse(null));
        ListView list = wizard.findViewById(R.id.list);
        assertNotNull(list);
        // Within the first 5.3 miles of Pasadena there is one restaurant, an Italian one.
        await(() -> list.getAdapter().getCount() == 10 && name(list, 0).equals("All Restaurants 1"));
        assertEquals("Italian 1", name(list, 1));
        assertEquals("Chinese", name(list, 3));
        assertEquals(View.GONE, wizard.findViewById(R.id.restaurant_loader).getVisibility());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent search = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(SRPActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Restaurants", search.getStringExtra("searchTerm"));
        assertEquals("Italian Restaurants", search.getStringExtra("restaurantType"));
    }

    /** A filter change whose counts cannot be fetched takes the loader down and says so. */
    @Test
    public void aFilterChangeWhoseCountsFailTakesTheLoaderDown() throws Exception {
        RestaurantWizardTabsActivity wizard = Robolectric.buildActivity(RestaurantWizardTabsActivity.class,
                new RestaurantWizardIntent(server.context)).setup().get();
        View loader = wizard.findViewById(R.id.restaurant_loader);
        await(() -> loader.getVisibility() == View.GONE);
        StubServer.stop();
        wizard.findViewById(R.id.filter_price1).performClick();
        assertEquals(View.VISIBLE, loader.getVisibility());
        await(() -> loader.getVisibility() == View.GONE && wizard.getSupportFragmentManager().findFragmentByTag("message") != null);
    }

    @Test
    public void theMenuItemsTabSearchesMenus() throws Exception {
        RestaurantWizardTabsActivity wizard = Robolectric.buildActivity(RestaurantWizardTabsActivity.class,
                new RestaurantWizardIntent(server.context)).setup().get();
        MenuItemsFilterFragment menus = new MenuItemsFilterFragment();
        wizard.getSupportFragmentManager().beginTransaction().add(menus, "menus").commitNow();
        ListView list = (ListView) menus.onCreateView(wizard.getLayoutInflater(), null, null);
        assertEquals("Pizza", list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent search = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(SRPActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Pizza", search.getStringExtra("searchTerm"));
        assertEquals(true, search.getBooleanExtra("isMenuSearch", false));
    }

    /** On a first visit a touch clears the coach cover; a touch on the second tab then shows the menu items. */
    @Test
    public void touchingTheMenuItemsTabShowsTheMenuItems() throws Exception {
        RestaurantWizardTabsActivity wizard = Robolectric.buildActivity(RestaurantWizardTabsActivity.class,
                new RestaurantWizardIntent(server.context)).setup().get();
        View cover = wizard.findViewById(R.id.restaurant_wizard_screen_cover);
        OnScreen.assertOnScreen(cover);
        OnScreen.touch(cover);
        assertEquals(View.GONE, cover.getVisibility());

        View tab = ((ViewGroup) ((ViewGroup) wizard.findViewById(R.id.sliding_tab_layout)).getChildAt(0)).getChildAt(1);
        assertEquals(wizard.getString(R.string.tab_menu_items_title), ((TextView) tab).getText().toString());
        OnScreen.assertOnScreen(tab);
        OnScreen.touch(tab);
        YPViewPager pager = wizard.findViewById(R.id.restaurant_wizard_viewpager);
        assertEquals(1, pager.getCurrentItem());
        // the pager slides to the page as frames are drawn
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        wizard.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        ListView menus = wizard.findViewById(R.id.restaurant_menu_list_view);
        assertTrue(OnScreen.shows(menus));
        assertEquals("Pizza", ((TextView) menus.getChildAt(0).findViewById(R.id.restaurant_heading_name)).getText().toString());
        assertTrue(OnScreen.shows(menus.getChildAt(0)));
    }

    /** The wizard's single-screen form (the root RestaurantWizardActivity), as Android starts it. */
    @Test
    public void theSingleScreenWizardListsTheSameCuisines() throws Exception {
        com.pelnonix.android.ypmobile.RestaurantWizardActivity wizard = startWithThePlaceAfterTheCuisines(() -> Robolectric.buildActivity(
                com.pelnonix.android.ypmobile.RestaurantWizardActivity.class,
                new Intent(server.context, com.pelnonix.android.ypmobile.RestaurantWizardActivity.class)).setup().get(), single -> single);
        ListView list = wizard.findViewById(R.id.list_restaurants);
        await(() -> list.getAdapter().getCount() == 10);
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("Italian", ((TextView) first.findViewById(R.id.text_view_restaurant_name)).getText().toString());

        // its popular dishes, one of which searches menus
        wizard.findViewById(R.id.radio_button_menu).performClick();
        ListView dishes = wizard.findViewById(R.id.list_menu);
        assertEquals(4, dishes.getAdapter().getCount());
        dishes.performItemClick(dishes.getAdapter().getView(1, null, dishes), 1, 0);
        Intent search = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals("Pizza", search.getStringExtra("searchTerm"));
        assertEquals(true, search.getBooleanExtra("isMenuSearch", false));
    }

    /** Before the place is known, the list is told of the cuisines it reads, so its next layout shows them. */
    @Test
    public void theCuisinesReadBeforeThePlaceAreLaidOut() throws Exception {
        Data.appSession().setLocation(null);
        RestaurantWizardTabsActivity wizard = Robolectric.buildActivity(RestaurantWizardTabsActivity.class,
                new RestaurantWizardIntent(server.context)).setup().get();
        ListView list = wizard.findViewById(R.id.list);
        await(() -> list.getAdapter().getCount() > 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // placed anew, as a parent moving it would
        list.layout(0, 0, 480, 800);
        assertEquals(list.getAdapter().getItem(0), ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    /** Started on its second tab, the wizard opens on the menu items and tags its toolbar with their screen. */
    @Test
    public void startedOnTheMenuItemsTabOpensThere() throws Exception {
        RestaurantWizardTabsActivity wizard = Robolectric.buildActivity(RestaurantWizardTabsActivity.class,
                new RestaurantWizardIntent(server.context).putExtra("selectedTab", 1)).setup().get();
        assertEquals(1, ((YPViewPager) wizard.findViewById(R.id.restaurant_wizard_viewpager)).getCurrentItem());
        assertEquals(ToolbarLogScreen.MENU_WIZARD, wizard.getActionBarToolbar().getTag(R.id.log_screen));
    }

    /** A tap on the single-screen wizard's dishes tab while the dishes are still being read shows them once they are. */
    @Test
    public void theSingleScreenWizardShowsDishesReadAfterItsTabIsOpen() throws Exception {
        com.pelnonix.android.ypmobile.RestaurantWizardActivity wizard;
        // the app's files stay busy until the tab has been drawn, as a slow read would keep them
        synchronized (server.context.getAssets()) {
            wizard = Robolectric.buildActivity(com.pelnonix.android.ypmobile.RestaurantWizardActivity.class,
                    new Intent(server.context, com.pelnonix.android.ypmobile.RestaurantWizardActivity.class)).setup().get();
            wizard.findViewById(R.id.radio_button_menu).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        ListView dishes = wizard.findViewById(R.id.list_menu);
        assertEquals(0, dishes.getChildCount());
        await(() -> dishes.getAdapter().getCount() == 4);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(dishes.getChildCount() > 0);
        assertEquals(dishes.getAdapter().getItem(0), ((TextView) dishes.getChildAt(0).findViewById(R.id.text_view_menu_item)).getText().toString());
    }

    /** A finger on the restaurant view above its drag bar, where neither the bar nor the list lies, leaves it as it was. */
    @Test
    public void aTouchAboveTheDragBarIsIgnored() throws Exception {
        RestaurantWizardTabsActivity wizard = Robolectric.buildActivity(RestaurantWizardTabsActivity.class,
                new RestaurantWizardIntent(server.context)).setup().get();
        RestaurantView view = new RestaurantView(wizard, null);
        view.setInitialFilterHeight(300);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 240, 100, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals(300, view.findViewById(R.id.restaurant_list).getTop());
    }

    /** A row of the wizard hands the radius on to the listing screen in its intent's args, which Android parcels. */
    @Test
    public void theRadiusReachesTheListingScreenThroughAParcel() throws Exception {
        Bundle args = new Bundle();
        args.putParcelable(RadiusDetails.class.getName(), new RadiusDetails("{\"radius\": 5.3, \"geo_type\": \"point\"}"));
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RadiusDetails radius = parcel.readBundle(RadiusDetails.class.getClassLoader()).getParcelable(RadiusDetails.class.getName());
        assertEquals(5.3, radius.radius, 0);
    }
}
