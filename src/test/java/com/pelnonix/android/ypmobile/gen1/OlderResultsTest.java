package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ToggleButton;

import com.pelnonix.android.ypmobile.FragmentBusiness;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.SerpFilterActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The older results screens: the business tab's filter, the paged lists, the restaurant menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListingTabsTest.PlatformTabHost.class, ListingTabsTest.PlatformTabSpec.class})
public class OlderResultsTest extends Gen1TestBase {

    @Test
    public void theBusinessTabsFilterReturnsTheSortPicked() throws Exception {
        YPApplication.getApplication().setYPLocation(pasadena());
        ActivityController<YPListingActivity> controller =
                Robolectric.buildActivity(YPListingActivity.class, new Intent(context, YPListingActivity.class)).setup();
        Bundle args = new Bundle();
        args.putString("biz_serp_what", "pizza");
        args.putString("biz_serp_sort", "distance");
        controller.newIntent(new Intent(context, YPListingActivity.class).putExtra("nav_tab", 1).putExtra("args", args));
        settle();
        FragmentBusiness business = (FragmentBusiness) controller.get().getSupportFragmentManager().findFragmentByTag("1");
        business.getView().findViewById(R.id.serp_headerbar_filter).performClick();

        Intent filter = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        SerpFilterActivity screen = Robolectric.buildActivity(SerpFilterActivity.class, filter).setup().get();
        assertTrue(((ToggleButton) screen.findViewById(R.id.list_results_sortDistance)).isChecked());
        screen.findViewById(R.id.list_results_sortName).performClick();
        screen.findViewById(R.id.headerBtn).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("name", result.getStringExtra(SerpFilterActivity.SORT_KEY));
        assertFalse(result.getBooleanExtra(SerpFilterActivity.DEAL_FILTER_KEY, true));
    }
}
