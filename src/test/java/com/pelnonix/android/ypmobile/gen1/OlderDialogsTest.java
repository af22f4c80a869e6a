package com.pelnonix.android.ypmobile.gen1;

import static com.pelnonix.android.ypmobile.favorite.MyBookServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.util.YPDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The older screens' dialogs, each brought up as its screen brings it up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ListingTabsTest.PlatformTabHost.class, ListingTabsTest.PlatformTabSpec.class})
public class OlderDialogsTest extends Gen1TestBase {

    @Test
    public void aDealsCategoryWithNoDealsNearbyShowsTheErrorThatOkCloses() throws Exception {
        // Set before the screen is built, so the Deals tab searches at Pasadena.
        YPApplication.getApplication().setYPLocation(pasadena());
        YPListingActivity screen = Robolectric.buildActivity(YPListingActivity.class, new Intent(context, YPListingActivity.class)).setup().get();
        ((TabWidget) screen.findViewById(android.R.id.tabs)).getChildAt(YPListingActivity.NAV_TAB_COUPON).performClick();
        FragmentManager fragments = screen.getSupportFragmentManager();
        // The tab first lists all the deals near the place.
        await(() -> fragments.findFragmentByTag("2") != null && fragments.findFragmentByTag("2").getView() != null
                && rows(fragments.findFragmentByTag("2").getView().findViewById(R.id.coupongroup_list)).toString().contains("Luigi's Pizzeria"));
        // The await above has already proved that fragment "2" and its view exist.
        RadioGroup categories = fragments.findFragmentByTag("2").getView().findViewById(R.id.categoryitem_list);
        // No business near Pasadena has an entertainment deal.
        assertEquals("Entertainment", ((TextView) categories.getChildAt(6)).getText().toString());
        // Index 6 is checked against its label first, so a reordered category list fails on the
        // assert rather than tapping another category.
        categories.getChildAt(6).performClick();

        // The error arrives as a YPDialog fragment tagged "dialog", so it is looked up through the
        // fragment manager.
        await(() -> fragments.findFragmentByTag("dialog") instanceof YPDialog.YPAlertDialogFragment);
        YPDialog.YPAlertDialogFragment error = (YPDialog.YPAlertDialogFragment) fragments.findFragmentByTag("dialog");
        AlertDialog shown = (AlertDialog) error.getDialog();
        assertEquals(context.getString(R.string.coupon_syndication_error), shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing must both remove the fragment and hide its dialog.
        await(() -> !error.isAdded());
        assertFalse(shown.isShowing());
    }
}
