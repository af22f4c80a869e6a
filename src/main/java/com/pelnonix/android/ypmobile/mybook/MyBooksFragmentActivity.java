/*
 * Builds the My Book screen: a non-swipeable pager of five tab fragments with a sliding tab strip,
 * plus a background request that loads per-tab personalization values into the My Book session.
 * The selected tab index is the state shared by the page listener, the toolbar tagging in onResume
 * and the saved instance state, so the chosen tab survives recreation. Each tab change is logged
 * through the adapter's analytics bundles, and any fragment tagged "map" is removed.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.graphics.Color;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookBusinessesFragment;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.SupportMapFragment;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.mybook.MyBookTabsGetTask;
import com.pelnonix.android.ypmobile.view.SlidingTabLayout;
import com.pelnonix.android.ypmobile.view.YPViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the fragments shown in the tabs of My Book.
 */
public class MyBooksFragmentActivity extends YPMenuActivity implements
        MyBookBusinessesFragment.OnToolbarTitleChangeListener {

    /**
     * Created in onCreate and used later to look up each tab's analytics page name and click data
     * by position.
     */
    private MyBookFragmentPagerAdapter mMyBookFragmentPagerAdapter;

    /**
     * Index into the fragment list built in onCreate, where 0 is collections and 2 is businesses;
     * restored from the saved state and updated on every page selection.
     */
    private int m_selectedTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mybook);

        if (savedInstanceState != null) {
            m_selectedTab = savedInstanceState.getInt("selectedTab");
        }

        // Requests task 0, which runTask routes to runTaskTabRequest.
        execBG(0);

        YPViewPager pager = (YPViewPager) findViewById(R.id.mybook_pager);
        // Swiping is turned off, so pages change only through the tab strip or setCurrentItem.
        pager.setPagingEnabled(false);

        SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.mybook_tabs);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return Color.BLACK;
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.dark_charcoal_30);
            }

        });

        List<Fragment> registeredFragments = new ArrayList<Fragment>();

        MyBookCollectionsFragment collections = new MyBookCollectionsFragment();
        MyBookFollowingFragment following = new MyBookFollowingFragment();
        MyBookNotesFragment notes = new MyBookNotesFragment();
        MyBookCouponsFragment coupons = new MyBookCouponsFragment();
        MyBookBusinessesFragment businesses = new MyBookBusinessesFragment();

        // Get a specific Organize MB screen based on intent
        String temporarySort = getIntent().getStringExtra("temporarySort");
        // The sort hint goes into the businesses fragment's existing arguments; it is null when
        // the launching intent has no "temporarySort" extra.
        Bundle args = businesses.getArguments();
        args.putString("temporarySort", temporarySort);

        // The order of these adds fixes each tab's position, which m_selectedTab and the adapter
        // lookups rely on.
        registeredFragments.add(collections);
        registeredFragments.add(following);
        registeredFragments.add(businesses);
        registeredFragments.add(notes);
        registeredFragments.add(coupons);

        FragmentManager fragmentManager = getSupportFragmentManager();
        mMyBookFragmentPagerAdapter = new MyBookFragmentPagerAdapter(
                fragmentManager, registeredFragments, getResources());
        pager.setAdapter(mMyBookFragmentPagerAdapter);

        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(getViewPagerPageChangeListener());

        // Set a specific tab if the size fits
        if (m_selectedTab < registeredFragments.size()) {
            // The guard keeps a stale saved index from selecting a missing page; for example, a
            // saved 5 with five fragments leaves the pager on its default page.
            pager.setCurrentItem(m_selectedTab);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Toolbar toolbar = getActionBarToolbar();
        toolbar.setTitle(getString(R.string.mybook));
        // Tags the toolbar with the analytics page name of the current tab, so a resumed screen
        // reports the tab that was last selected.
        toolbar.setTag(R.string.d_admspagename, getADMSPageName(m_selectedTab));

        // The back button is shown only when the launching intent asks for it; without the extra
        // it defaults to off.
        boolean isBackEnabled = getIntent().getBooleanExtra("isBackEnabled", false);
        if (isBackEnabled) {
            enableToolbarBackButton();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Paired with the read in onCreate under the same "selectedTab" key.
        outstate.putInt("selectedTab", m_selectedTab);
    }

    @Override
    public void runTask(int taskId, Object... params) {
        switch (taskId) {
            case 0:
                runTaskTabRequest(params);
                break;
            default:
                break;

        }
    }

    /**
     * Copies every name/integer pair of the "personalization" object into a map; for {"a":1,"b":0}
     * it stores a→1 and b→0. A missing or empty object leaves the map null, and a non-integer
     * value becomes 0 through optInt.
     */
    private void runTaskTabRequest(Object... params) {
        Map<String, Integer> map = null;
        try {
            MyBookTabsGetTask task = new MyBookTabsGetTask(this);
            // The response is cached in the external cache directory under "mybook_tabs".
            task.setCacheFile(new File(getExternalCacheDir(), "mybook_tabs"));
            JSONObject jsonObject = task.execute().optJSONObject("personalization");

            if (jsonObject != null && jsonObject.length() != 0) {
                map = new HashMap<String, Integer>();
                JSONArray array = jsonObject.names();
                int count = array.length();
                for (int i = 0; i < count; i++) {
                    String name = array.getString(i);
                    int value = jsonObject.optInt(name);
                    map.put(name, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the tab info already in the session is reused, so the finally block
            // writes back the old values instead of clearing them.
            map = Data.myBookSession().getTabInfo();
        } finally {
            // Runs on every path, so the session always ends up holding the new map, null or the
            // previous values.
            Data.myBookSession().setTabInfo(map);
        }
    }

    private ViewPager.OnPageChangeListener getViewPagerPageChangeListener() {
        ViewPager.OnPageChangeListener pageChangeCat = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Recorded first so onResume and onSaveInstanceState see the new tab.
                m_selectedTab = position;
                logPageSelected(position);
                // get rid if map
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Only a SupportMapFragment under the "map" tag is removed; the transaction is
                // committed even when it removes nothing.
                Fragment frag = fm.findFragmentByTag("map");
                if (frag instanceof SupportMapFragment) {
                    ft.remove(frag);
                }
                ft.commit();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

        };

        return pageChangeCat;
    }

    private String getADMSPageName(int position) {
        return mMyBookFragmentPagerAdapter.getADMSPageName(position);
    }

    private void logPageSelected(int position) {
        // The adapter may return null for either bundle, and each one is logged only when it is
        // present.
        Bundle admsData = mMyBookFragmentPagerAdapter.getADMSData(position);
        if (admsData != null) {
            Log.admsClick(this, admsData);
        }

        Bundle ypcstData = mMyBookFragmentPagerAdapter.getYpcstData(position);
        if (ypcstData != null) {
            Log.ypcstClick(this, ypcstData);
        }
    }

    @Override
    public void onToolbarTitleChanged(String title) {

    }

    @Override
    public void onSetScreenName(String screenName) {

    }
}
