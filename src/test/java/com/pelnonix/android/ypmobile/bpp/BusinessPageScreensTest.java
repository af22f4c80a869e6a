package com.pelnonix.android.ypmobile.bpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.intent.BPPIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens the business page opens. */
@RunWith(RobolectricTestRunner.class)
public class BusinessPageScreensTest extends BusinessPageTestBase {

    private BPPActivity open(String ypid) throws Exception {
        Data.appSession().setCurrentBottomNavId(R.id.action_search);
        BPPIntent intent = new BPPIntent(context, BPPUtil.getBPPActivity());
        intent.setBusiness(business(ypid));
        BPPActivity page = start(intent);
        await("the business details", () -> BPPViewModel.Companion.getInstance(page.getTabId()).getBusiness() != null
                && page.findViewById(R.id.view_progress_bar).getVisibility() == View.GONE);
        return page;
    }

    /** Clicks the page's button and starts the screen it asks for, as Android would. */
    private <T extends Activity> T follow(BPPActivity page, int button) {
        await("the button", () -> page.findViewById(button) != null);
        page.findViewById(button).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        return start(next);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The list's rows as its adapter draws them. */
    private static void awaitRow(Activity screen, int list, String text) {
        await(text, () -> {
            ListView view = screen.findViewById(list);
            ListAdapter adapter = view.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (shows(adapter.getView(i, null, view), text)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void awaitText(Activity screen, String text) {
        await(text, () -> shows(screen.getWindow().getDecorView(), text));
    }

    @Test
    public void moreInfoShowsTheDescription() throws Exception {
        BPPMoreInfoActivity info = follow(open("460001"), R.id.bpp_more_info);
        awaitText(info, "Wood-fired pizza since 1987.");
        awaitText(info, "Slice of Naples");
    }

    @Test
    public void showtimesListTheTheatresMovies() throws Exception {
        ShowtimesActivity showtimes = follow(open("460009"), R.id.bpp_show_times);
        awaitText(showtimes, "The Long Harbor");
        awaitText(showtimes, "Paper Moons");
    }

    @Test
    public void allReviewsListsTheListingsReviews() throws Exception {
        BPPActivity page = open("460001");
        await("the reviews", () -> page.getSupportFragmentManager().findFragmentByTag("bpp_reviews") != null);
        BusinessReviewsActivity reviews = follow(page, R.id.business_mip_reviews_view_all_top);
        awaitRow(reviews, R.id.business_reviews_list, "Best slice downtown");
        awaitRow(reviews, R.id.business_reviews_list, "Solid pizza");
    }

    @Test
    public void theMenuListsTheListingsSectionsAndPrices() throws Exception {
        BPPMenuActivity menu = follow(open("460001"), R.id.bpp_view_menu);
        awaitRow(menu, R.id.menu_list, "Margherita Pizza");
        awaitRow(menu, R.id.menu_list, "13.95");
        awaitRow(menu, R.id.menu_list, "Salads");
    }
}
