/*
 * Shows coupon search results in 13 tabs of a pager. Tab 0 holds the free-text search results and
 * tabs 1 to 12 hold fixed categories. The tab index links the two name arrays, the fragment list
 * and both switch methods, so all of them must keep the same order. Choosing a tab updates the
 * header text and the session's last search term, then logs an impression of that tab's
 * businesses. If the tab's results have not arrived yet, the impression is deferred until the
 * session reports a change to that tab's property. A new intent with a search term moves the pager
 * to the matching tab.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.coupon.CouponPagerAdapter;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.CouponsSearchResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.SRPSession;
import com.pelnonix.android.ypmobile.fragments.CouponFragment;
import com.pelnonix.android.ypmobile.intent.CouponSearchIntent;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.view.SlidingTabLayout;
import com.pelnonix.android.ypmobile.view.YPViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CouponSRPActivity extends YPMenuActivity implements View.OnClickListener, Session.Listener  {

    private YPViewPager pager;
    /**
     * Equals the number of fragments and of entries in each name array, 13.
     */
    int Numboftabs = 13;
    SlidingTabLayout tabs;
    /**
     * Tab 1, All, is shown first, and this value is updated each time a page is selected.
     */
    int m_selectedTab = 1;
    private Toolbar mToolbar;
    private TextView mSearchTextView;
    private String m_ypRequestId;
    /**
     * Index 0 is null because tab 0 is the free-text search tab and has no category; setSearchTerm
     * starts its loop at 1 so it never compares against this null.
     */
    private final String[] m_couponCategories = { null, "ALL", "AUTO", "DINING", "ENTERTAINMENT",
            "MEDICAL", "HEALTH & BEAUTY", "SHOPPING", "HOME",
            "PETS", "PROFESSIONAL", "TRAVEL & LEISURE", "SERVICES" };
    /**
     * Header names by tab index; setupHeaderBar turns index 3 into "Dining Coupons".
     */
    private final String[] m_SearchTitles = { null, "All", "Auto", "Dining", "Entertainment", "Medical",
            "Health & Beauty", "Shopping", "Home", "Pets", "Professional", "Travel & Leisure", "Services" };
    /**
     * Stays -1 until setSearchTerm first runs; it holds the target tab of the latest search term.
     */
    private int m_selectedTabIdx = -1;

    /**
     * True while an impression is owed for the selected tab but its results have not yet been
     * logged.
     */
    private boolean m_sendWhenDataDownloaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_srp);

        View v = getWindow().getDecorView();
        // Hands the whole window view tree to ViewUtil together with the logging click listener.
        ViewUtil.addOnClickListeners(v, LogClickListener.get(CouponSRPActivity.this));


        CouponFragment searchResultsFragment = new CouponFragment();
        CouponFragment allFragment = new CouponFragment();
        CouponFragment autoFragment = new CouponFragment();
        CouponFragment diningFragment = new CouponFragment();
        CouponFragment entertainmentFragment = new CouponFragment();
        CouponFragment medicalFragment = new CouponFragment();
        CouponFragment beautyFragment = new CouponFragment();
        CouponFragment shoppingFragment = new CouponFragment();
        CouponFragment homeFragment = new CouponFragment();
        CouponFragment petsFragment = new CouponFragment();
        CouponFragment professionalFragment = new CouponFragment();
        CouponFragment travelFragment = new CouponFragment();
        CouponFragment servicesFragment = new CouponFragment();

        // Fragments are added in tab order, so search results sit at 0 and services at 12,
        // matching m_couponCategories.
        List<Fragment> lFragments = new ArrayList<Fragment>();
        lFragments.add(searchResultsFragment);
        lFragments.add(allFragment);
        lFragments.add(autoFragment);
        lFragments.add(diningFragment);
        lFragments.add(entertainmentFragment);
        lFragments.add(medicalFragment);
        lFragments.add(beautyFragment);
        lFragments.add(shoppingFragment);
        lFragments.add(homeFragment);
        lFragments.add(petsFragment);
        lFragments.add(professionalFragment);
        lFragments.add(travelFragment);
        lFragments.add(servicesFragment);

        Bundle lBundle;
        // A fresh launch creates a new request id. After recreation the id saved in
        // onSaveInstanceState is reused, so the fragments keep the same id across configuration
        // changes.
        if (savedInstanceState == null) {
            lBundle = new Bundle();
            m_ypRequestId = UUID.randomUUID().toString();
        } else {
            lBundle = savedInstanceState;
            m_ypRequestId = savedInstanceState.getString("bizRequestId");
        }
        // The id goes into the bundle that the adapter receives together with the fragments and
        // categories.
        lBundle.putString("bizRequestId", m_ypRequestId);

        // Instantiates a new CouponPagerAdapter
        CouponPagerAdapter mPagerAdapter = new CouponPagerAdapter(getSupportFragmentManager(), lFragments, m_couponCategories, Numboftabs,lBundle);

        // Locate the ViewPager
        pager = (YPViewPager) findViewById(R.id.pager);
        pager.setAdapter(mPagerAdapter);
        pager.setPagingEnabled(false);
        // Assigning the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Only the search tab's indicator is blue; every category tab's indicator is
                // black.
                if (position == 0) {
                    return getResources().getColor(R.color.yp_blue);
                } else {
                    return Color.BLACK;
                }
            }

            @Override
            public int getDividerColor(int position) {

                return getResources().getColor(R.color.yp_blue);
            }

        });
        // Selecting a tab reaches the pager change listener, which drives header updates and
        // impression logging.
        tabs.setOnPageChangeListener(getViewPagerPageChangeListener());

        pager.setCurrentItem(m_selectedTab);
        tabs.setViewPager(pager);

        initHeaderBar();
        // Registers for session changes, which deliver deferred impressions; onDestroy removes
        // this listener.
        Data.srpSession().addListener(this);

    }

    private void initHeaderBar() {
        mToolbar = getActionBarToolbar();
        {
            Toolbar.LayoutParams lLayoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                    Toolbar.LayoutParams.WRAP_CONTENT);

            // The layout is inflated without a parent, so match-parent width is applied by hand
            // before it is added to the toolbar.
            View lSearchBox = getLayoutInflater().inflate(R.layout.coupon_search_right_side, null);

            mSearchTextView =  (TextView)lSearchBox.findViewById(R.id.srp_search_term_coupon);
            mSearchTextView.setOnClickListener(this);
            mSearchTextView.setVisibility(View.VISIBLE);

            lSearchBox.setLayoutParams(lLayoutParams);
            mToolbar.addView(lSearchBox);
        }
        // Sets the initial header for tab 1, "All Coupons", and stores that text in the session.
        setupHeaderBar(m_selectedTab);
    }

    private void setupHeaderBar(int selectedTab) {
        String lSearch;
        // Category tabs build their header from the title array. Tab 0 shows the searchTerm extra
        // from the current intent, which can be null.
        if (selectedTab > 0) {
            lSearch = String.format("%s Coupons", m_SearchTitles[selectedTab]);
        } else {
            lSearch = getIntent().getStringExtra("searchTerm");
        }
        Data.srpSession().setCouponLastSearchTerm(lSearch);
        // The session term is stored even when the toolbar or its text view is missing; only the
        // on-screen text is skipped.
        if ((mToolbar != null) && (mSearchTextView != null)) {
            mSearchTextView.setText(lSearch);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back button appears only when the launching intent sets isBackEnabled to true.
        boolean isBackEnabled = getIntent().getBooleanExtra("isBackEnabled", false);
        if (isBackEnabled) {
            enableToolbarBackButton();
        }
    }


    @Override
    public void onFragmentAttached(Fragment pIncomingFragment) {
        super.onFragmentAttached(pIncomingFragment);
        // A newly attached fragment will load data, so the next matching session change is allowed
        // to log an impression.
        m_sendWhenDataDownloaded = true;
    }

    /**
     * Maps a tab index to that tab's cached result in the SRP session. It gives null for an index
     * outside 0 to 12, or when the session holds no result for that tab yet.
     */
    private CouponsSearchResult getCouponsSearchResultByTab(int pTabId) {
        CouponsSearchResult result = null;
        switch (pTabId) {
            case 0:
                result = Data.srpSession().getCouponsSearchResult();
                break;
            case 1:
                result = Data.srpSession().getCouponsSearchResultAll();
                break;
            case 2:
                result = Data.srpSession().getCouponsSearchResultAuto();
                break;
            case 3:
                result = Data.srpSession().getCouponsSearchResultDining();
                break;
            case 4:
                result = Data.srpSession().getCouponsSearchResultEnter();
                break;
            case 5:
                result = Data.srpSession().getCouponsSearchResultMed();
                break;
            case 6:
                result = Data.srpSession().getCouponsSearchResultBeauty();
                break;
            case 7:
                result = Data.srpSession().getCouponsSearchResultShopping();
                break;
            case 8:
                result = Data.srpSession().getCouponsSearchResultHome();
                break;
            case 9:
                result = Data.srpSession().getCouponsSearchResultPets();
                break;
            case 10:
                result = Data.srpSession().getCouponsSearchResultProfessional();
                break;
            case 11:
                result = Data.srpSession().getCouponsSearchResultTravel();
                break;
            case 12:
                result = Data.srpSession().getCouponsSearchResultServices();
                break;
        }

        return result;
    }

    /**
     * Maps a tab index to the session property name that changes when that tab's results update,
     * for indexes 0 to 12.
     */
    public String getSessionProperty(int selectedTab) {
        String lSessionProperty = null;

        switch (selectedTab) {
        case 0:
            lSessionProperty = SRPSession.COUPON_SRP_SEARCH ;
            break;
        case 1:
            lSessionProperty = SRPSession.COUPON_SRP_ALL ;
            break;
        case 2:
            lSessionProperty = SRPSession.COUPON_SRP_AUTO;
            break;
        case 3:
            lSessionProperty = SRPSession.COUPON_SRP_DINING;
            break;
        case 4:
            lSessionProperty = SRPSession.COUPON_SRP_ENTER;
            break;
        case 5:
            lSessionProperty = SRPSession.COUPON_SRP_MED;
            break;
        case 6:
            lSessionProperty = SRPSession.COUPON_SRP_BEAUTY;
            break;
        case 7:
            lSessionProperty = SRPSession.COUPON_SRP_SHOPPING;
            break;
        case 8:
            lSessionProperty = SRPSession.COUPON_SRP_HOME;
            break;
        case 9:
            lSessionProperty = SRPSession.COUPON_SRP_PETS;
            break;
        case 10:
            lSessionProperty = SRPSession.COUPON_SRP_PROFESSIONAL;
            break;
        case 11:
            lSessionProperty = SRPSession.COUPON_SRP_TRAVEL;
            break;
        case 12:
            lSessionProperty = SRPSession.COUPON_SRP_SERVICES;
            break;
        }

        return lSessionProperty;
    }

    @Override
    public void onSessionChanged(Session session, String property) {
        // Only a change to the selected tab's property counts; with Dining selected (3), only
        // COUPON_SRP_DINING qualifies.
        if((session instanceof SRPSession) && getSessionProperty(m_selectedTab).equals(property)) {
            CouponsSearchResult result = getCouponsSearchResultByTab(m_selectedTab);
            // Clearing the flag logs one impression per pending request, so later refreshes of the
            // same data do not log it again.
            if((result != null) && m_sendWhenDataDownloaded){
                loggingTabClickImpression(result.businesses);
                m_sendWhenDataDownloaded = false;
            }
        }
    }

    private void loggingTabClickImpression(Business[] pBusinesses) {
        Bundle lYpcstBundle = new Bundle();
        // The logger receives the businesses array under the key "businesses".
        lYpcstBundle.putParcelableArray("businesses", pBusinesses);
        Log.ypcstImpression(this, lYpcstBundle);
    }

    private ViewPager.OnPageChangeListener getViewPagerPageChangeListener() {
        // Logs an impression for the selected tab, or defers it until its data arrives.
        ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int pageIdx) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int selectedTab) {

                // The selected tab is stored first, because setupHeaderBar and the result lookup
                // both read it.
                m_selectedTab = selectedTab;
                setupHeaderBar(m_selectedTab);

                CouponsSearchResult result = getCouponsSearchResultByTab(m_selectedTab);

                if(null != result){
                    loggingTabClickImpression(result.businesses);
                }
                else{
                    m_sendWhenDataDownloaded = true;
                }
            }

        };
        return viewPagerPageChangeListener;
    }

    /**
     * Picks a tab for the term and returns whether the pager should move. A category name, in any
     * case, selects its tab ("dining" gives 3). Any other text selects search tab 0. A null or
     * empty term selects All, returning true unless All is both the target and the shown tab.
     */
    private boolean setSearchTerm(String pSearchTerm) {
        boolean result = false;
        if ((pSearchTerm != null) && ! pSearchTerm.isEmpty()) {
            int index = -1;
            // The match ignores case, so "health & beauty" selects tab 6.
            for (int i = 1; i < m_couponCategories.length; i++) {
                if (pSearchTerm.compareToIgnoreCase(m_couponCategories[i]) == 0) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                result = true;
                m_selectedTabIdx = 0;
            } else {
                result = true;
                m_selectedTabIdx = index;
            }
        } else {
            // Set to "All"
            if ((1 != m_selectedTabIdx) || (1 != m_selectedTab)) {
                result = true;
            }
            m_selectedTabIdx = 1;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the request id so onCreate can restore it after the activity is recreated.
        outState.putString("bizRequestId", m_ypRequestId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent means setupHeaderBar's tab-0 branch reads the new searchTerm, not
        // the one the activity was launched with.
        setIntent(intent); // override the old intent

        // The pager moves and the header refreshes only when setSearchTerm reports a change; a
        // null or empty term while All is already both the target and the shown tab does nothing.
        if (setSearchTerm(getIntent().getStringExtra("searchTerm"))) {
            pager.setCurrentItem(m_selectedTabIdx);
            setupHeaderBar(m_selectedTabIdx);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Data.srpSession().removeListener(this);
    }


    public void onClick(View clickedView) {
        Intent intent = null;

        switch (clickedView.getId()) {
        // Only the search-term text view is handled here; tapping it opens the coupon search
        // screen.
        case R.id.srp_search_term_coupon:
            intent = new CouponSearchIntent(this);
            startActivity(intent);
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware search key opens the general search screen and consumes the event; other
        // keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            boolean result = true;
            startActivity(new SearchIntent(this));
            return result;
        } else {
            boolean result = super.onKeyDown(keyCode, event);
            return result;
        }
    }

}
