/*
 * Hosts a two-page pager: page 0 holds a RestaurantFilterFragment and page 1 a
 * MenuItemsFilterFragment, with a SlidingTabLayout showing their titles. onCreate builds the pager
 * and can move it to the tab named by the intent's "selectedTab" extra. A page change listener
 * then records mSelectedTab, switches mPageName, logs a tab click and a page view, and refreshes
 * the toolbar's log-screen tag. A first-run coach overlay is shown once and hidden by a tap on its
 * cover. A RESULT_OK from request code 0 is passed on as this activity's result, and runTask with
 * id 0 finishes the activity.
 */
package com.pelnonix.android.ypmobile.filters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.View;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPContainerActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.view.SlidingTabLayout;
import com.pelnonix.android.ypmobile.view.YPViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Restaurant Wizard activity with a restaurants tab and a menu items tab.
 */
public class RestaurantWizardTabsActivity extends YPContainerActivity implements View.OnClickListener,
        Session.Listener {

    /**
     * Task id that runTask maps to finish(); any other id does nothing.
     */
    private final static byte TASK_FINISH_ACTIVITY = 0;

    private Context mContext = this;
    private Toolbar mToolbar;
    /**
     * Index of the tab shown, 0 for restaurants and 1 for menu items. It is set from the intent,
     * from onPageSelected and from restored state, and is saved under "selectedTab".
     */
    private int mSelectedTab = 0;
    private SlidingTabLayout mSlidingTabLayout;
    private YPViewPager mViewPager;
    /**
     * Page name sent with each page view; it starts as the restaurants page and is switched only
     * in onPageSelected.
     */
    private String mPageName = "restaurant_wizard";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_wizard);

        View rootView = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(rootView, LogClickListener.get(this));

        mViewPager = (YPViewPager) findViewById(R.id.restaurant_wizard_viewpager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tab_layout);

        //Black tab indicator, no divider color.
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return Color.BLACK;
            }

            @Override
            public int getDividerColor(int position) {
                // A color of 0 is fully transparent in ARGB, so tab dividers do not show.
                return 0;
            }
        });

        // Assigned before updateViewPager, whose setCurrentItem for a tab from the intent calls
        // updateToolbar through onPageSelected.
        mToolbar = getActionBarToolbar();
        updateViewPager();
        // Runs after the pager is built, so the coach overlay is set up over a populated screen.
        showCoachScreen();
        // Logs the initial page view under the page name of the tab shown.
        logPageView();
    }


    /**
     * The title is the same for both tabs; only the log_screen tag depends on mSelectedTab, so
     * this must run again whenever that field changes.
     */
    private void updateToolbar() {
        mToolbar.setTitle(getString(R.string.restaurants_near_title));

        enableToolbarBackButton();
        mToolbar.setTag(R.id.log_screen, getToolbarLogScreen());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // This runs after onCreate has already set up the pager, so it only restores the
            // field; onResume, which follows, uses it to set the toolbar tag.
            mSelectedTab = savedInstanceState.getInt("selectedTab");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Data.appSession().addListener(this);
        // Refreshes the toolbar on each resume so its tag matches mSelectedTab, including a value
        // restored from saved state.
        updateToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Data.appSession().removeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedTab", mSelectedTab);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled; results for any other code are ignored.
        switch (requestCode){
            case 0:
                onActivityResultBusinessSRP(resultCode);
                break;
        }
    }

    /**
     * Passes a successful result from the BusinessSRP activity on to this activity's caller.
     * @param resultCode result from BusinessSRP activity
     */
    private void onActivityResultBusinessSRP(int resultCode){

        // A non-OK result leaves this activity's result unchanged, which is RESULT_CANCELED unless
        // something set it earlier.
        if ( resultCode==RESULT_OK ) {
            this.setResult(RESULT_OK);
        }
    }

    @Override
    public void onClick(View view) {
        // The coach cover is the only view this activity registers itself on.
        switch (view.getId()) {
            case R.id.restaurant_wizard_screen_cover:
                onClickCoachScreenCover();
                break;
        }
    }

    private ViewPager.OnPageChangeListener getViewPagerPageChangeListener() {
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: swiping to the menu items page gives position 1, so mPageName becomes
                // "menu_wizard", a menu items click is logged, the page view is logged under that
                // name, and the toolbar tag becomes MENU_WIZARD. With two pages, no other position
                // occurs.
                mSelectedTab = position;
                switch (mSelectedTab) {
                    case 0:
                        mPageName = "restaurant_wizard";
                        logRestaurantsTabCLick();
                        break;
                    case 1:
                        mPageName = "menu_wizard";
                        logMenuItemsTabClick();
                        break;

                }
                logPageView();
                updateToolbar();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        return onPageChangeListener;
    }

    private void logPageView(){
        Bundle props = new Bundle();
        props.putString("pageName", mPageName);
        Log.admsPageView(mContext, props);
    }

    private ToolbarLogScreen getToolbarLogScreen() {
        ToolbarLogScreen toolbarLogScreen;

        // Any value other than 0 maps to MENU_WIZARD, including an out-of-range value taken from
        // the intent.
        if (mSelectedTab == 0) {
            toolbarLogScreen = ToolbarLogScreen.RESTAURANT_WIZARD;
        } else {
            toolbarLogScreen = ToolbarLogScreen.MENU_WIZARD;
        }

        return toolbarLogScreen;
    }

    @Override
    public void onSessionChanged(Session session, String property) {
    }

    @Override
    public void runTask(int taskId, Object... params) {
        // Any exception from a task is printed and swallowed, so a failed task does not reach the
        // caller.
        try {
            switch (taskId) {
                case TASK_FINISH_ACTIVITY:
                    runTaskFinishActivity();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskFinishActivity() {
        finish();
    }

    private void updateViewPager() {
        // The list order fixes the tab positions; getPageTitle, onPageSelected and
        // getToolbarLogScreen all assume 0 is restaurants and 1 is menu items.
        List<Fragment> lFragments = new ArrayList<Fragment>();
        RestaurantFilterFragment restaurantFilterFragment = new RestaurantFilterFragment();
        MenuItemsFilterFragment menuItemsFilterFragment = new MenuItemsFilterFragment();
        lFragments.add(restaurantFilterFragment);
        lFragments.add(menuItemsFilterFragment);
        FragmentManager lFragmentManager = getSupportFragmentManager();
        RestaurantWizardFragmentPagerAdapter mRestaurantWizardFragmentPagerAdapter = new RestaurantWizardFragmentPagerAdapter(
                lFragmentManager, lFragments, getResources());
        mViewPager.setAdapter(mRestaurantWizardFragmentPagerAdapter);

        //All the tabs should have equal distributions.
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(getViewPagerPageChangeListener());

        // Example: an extra of 1 makes setCurrentItem move the pager, which fires onPageSelected
        // and logs the tab. An extra of 0, or no extra, leaves the pager on page 0 with no
        // callback. A value of 2 or more skips setCurrentItem, but mSelectedTab keeps that value.
        mSelectedTab = getIntent().getIntExtra("selectedTab", 0);
        if (mSelectedTab < lFragments.size()) {
            mViewPager.setCurrentItem(mSelectedTab);
        }
    }

    private void logRestaurantsTabCLick(){
        Bundle props = new Bundle();
        // The click properties for this tab and the menu items tab differ only in these values and
        // the page name.
        props.putString("prop6", "1991");
        props.putString("eVar6", "1991");
        props.putString("prop8", "restaurant_wizard");
        props.putString("eVar8", "restaurant_wizard");
        Log.admsClick(this, props);
    }

    private void logMenuItemsTabClick(){
        Bundle props = new Bundle();
        props.putString("prop6", "1990");
        props.putString("eVar6", "1990");
        props.putString("prop8", "menu_wizard");
        props.putString("eVar8", "menu_wizard");
        Log.admsClick(this, props);
    }


    class RestaurantWizardFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> mFragments;
        private Resources mResources;

        RestaurantWizardFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments,
                                             Resources resources) {
            super(fm);
            // The list is held as given, so getItem returns the same fragment instances that
            // updateViewPager created.
            mFragments = fragments;
            mResources = resources;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title;

            // Any position other than 1 falls back to the restaurants title.
            switch (position) {
                case 1:
                    title = mResources.getText(R.string.tab_menu_items_title);
                    break;
                case 0:
                    title = mResources.getText(R.string.tab_restaurants_title);
                    break;
                    default:
                        title = mResources.getText(R.string.tab_restaurants_title);
            }
            return title;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Shows the coach marks the first time the Restaurant Wizard is opened. */
    private void showCoachScreen() {
        // The flag is cleared as soon as the overlay is shown, so it appears at most once, even if
        // the user leaves without tapping it.
        if (Data.appSettings().restaurantWizardFirstTime().get()) {
            this.findViewById(R.id.restaurant_wizard_screen_cover).setVisibility(View.VISIBLE);
            this.findViewById(R.id.restaurant_wizard_bluedot_1).setVisibility(View.VISIBLE);
            this.findViewById(R.id.restaurant_wizard_up_arrow_down).setVisibility(View.VISIBLE);
            View coverOverlay = this.findViewById(R.id.restaurant_wizard_screen_cover);
            // Replaces the cover's click listener, so a tap on the cover reaches onClick and then
            // onClickCoachScreenCover.
            coverOverlay.setOnClickListener(this);
            Data.appSettings().restaurantWizardFirstTime().set(false);
        }
    }

    /**
     * Hides every coach mark view, including two that showCoachScreen does not touch.
     */
    private void onClickCoachScreenCover() {
        this.findViewById(R.id.restaurant_wizard_bluedot_1).setVisibility(View.GONE);
        this.findViewById(R.id.restaurant_wizard_up_arrow_down).setVisibility(View.GONE);
        this.findViewById(R.id.restaurant_wizard_bluedot_2).setVisibility(View.GONE);
        this.findViewById(R.id.restaurant_wizard_up_arrow_up).setVisibility(View.GONE);
        View coverOverlay = this.findViewById(R.id.restaurant_wizard_screen_cover);
        // The listener is cleared before the cover is hidden, so the cover no longer routes clicks
        // to this activity.
        coverOverlay.setOnClickListener(null);
        coverOverlay.setVisibility(View.GONE);
    }

}
