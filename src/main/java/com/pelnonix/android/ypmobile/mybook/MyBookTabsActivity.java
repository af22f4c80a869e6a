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

//This activity houses 5 fragments (Collections, Followings, Businesses, Notes, Coupons)
public class MyBookTabsActivity extends YPMenuActivity implements
    MyBookBusinessesFragment.OnToolbarTitleChangeListener
{
  private MyBookFragmentPagerAdapter mMyBookFragmentPagerAdapter;
  private int m_selectedTab = 0;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mybook_tabs);

    // Restore the tab shown before the activity was recreated; without saved state it stays 0, the
    // first tab.
    if (savedInstanceState != null)
      m_selectedTab = savedInstanceState.getInt("selectedTab");

    // execute background task to get the MyBook tabs JSON object
    execBG(0);

    // setup ViewPager with paging disabled
    YPViewPager lViewPager = (YPViewPager) findViewById(R.id.vp_mybook_pager);
    lViewPager.setPagingEnabled(false);

    // setup SlidingTabLayout
    SlidingTabLayout lSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.stl_mybook_pager);

    // set the tab color
    lSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

      @Override
      public int getIndicatorColor(int position) {
        return Color.BLACK;
      }

      @Override
      public int getDividerColor(int position) {
        return getResources().getColor(R.color.line_color_gray);
      }
    });

    List<Fragment> lFragments = new ArrayList<Fragment>();

    // setup fragments and add them to the list of fragments
    MyBookCollectionsFragment lMyBookCollectionFragment = new MyBookCollectionsFragment();
    MyBookFollowingFragment lMyBookFollowingFragment = new MyBookFollowingFragment();
    MyBookNotesFragment lMyBookNotesFragment = new MyBookNotesFragment();
    MyBookCouponsFragment lMyBookCouponsFragment = new MyBookCouponsFragment();
    MyBookBusinessesFragment lMyBookBusinessesFragment = new MyBookBusinessesFragment();

    // pass the temp sort options to the businesses fragment
    String sort = getIntent().getStringExtra(
        "temporarySort");

    // getArguments() is only non-null if the fragment set its own arguments Bundle when it was
    // built. When the intent has no "temporarySort" extra, null is stored.
    lMyBookBusinessesFragment.getArguments().putString(
        "temporarySort", sort);

    // The order added here fixes the tab positions: 0 Collections, 1 Following, 2 Businesses, 3
    // Notes, 4 Coupons. m_selectedTab, the saved state and the adapter's logging lookups all index
    // into this order.
    lFragments.add(lMyBookCollectionFragment);
    lFragments.add(lMyBookFollowingFragment);
    lFragments.add(lMyBookBusinessesFragment);
    lFragments.add(lMyBookNotesFragment);
    lFragments.add(lMyBookCouponsFragment);


    FragmentManager lSupportFragmentManager = getSupportFragmentManager();

    // setup the pager adapter
    mMyBookFragmentPagerAdapter = new MyBookFragmentPagerAdapter(
        lSupportFragmentManager, lFragments, getResources());

    lViewPager.setAdapter(mMyBookFragmentPagerAdapter);
    lSlidingTabLayout.setViewPager(lViewPager);

    // setup listener that logs the selected page and removes the map fragment
    lSlidingTabLayout.setOnPageChangeListener(getViewPagerPageChangeListener());


    // Only apply a restored index that still falls inside the list, e.g. 0..4 for five fragments;
    // otherwise the pager stays on its first page.
    if(m_selectedTab < lFragments.size())
      lViewPager.setCurrentItem(m_selectedTab);
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    Toolbar lToolBar = getActionBarToolbar();
    lToolBar.setTitle(getString(R.string.view_my_book));
    // The adapter is created in onCreate, which always runs before onResume, so it is set here.
    lToolBar.setTag(R.id.toolbar_tag_adms_page_name, getADMSPageName(m_selectedTab));

    boolean isBackEnabled = getIntent().getBooleanExtra("isBackEnabled", false);

    if(isBackEnabled)
    {
      enableToolbarBackButton();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putInt("selectedTab", m_selectedTab);
  }

  // Listener callback from MyBookBusinessesFragment; nothing to do here
  @Override
  public void onToolbarTitleChanged(String pageName) {

  }

  // Listener callback from MyBookBusinessesFragment; nothing to do here
  @Override
  public void onSetScreenName(String pageName) {

  }

  @Override
  public void runTask(int aTaskId, Object... aParams)
  {
    if (aTaskId == 0)
    {
      runTaskTabRequest(aParams);
    }
  }

  private void runTaskTabRequest(Object... aParams)
  {
    Map<String, Integer> tabInfo = null;

    try
    {
      // create a request (get) to get JSON data
      MyBookTabsGetTask myTabsReq = new MyBookTabsGetTask(this);

      // The response is cached in a file named "mybook_tabs" under the app's external cache
      // directory.
      myTabsReq.setCacheFile(new File(getExternalCacheDir(), "mybook_tabs"));

      // execute the request - the result is the MyBook tabs data (JSON)
      JSONObject res = myTabsReq.execute();

      // Gets the JSONObject for tab information.
      JSONObject tabInformation = res.optJSONObject("personalization");


      // Creates the map only if tab information exists in the returned JSONObject.
      // Otherwise, the tab info stays null.
      if (tabInformation != null && tabInformation.length() != 0) {
        // Each key under "personalization" maps to an int; optInt gives 0 for a missing or
        // non-numeric value.
        tabInfo = new HashMap<String, Integer>();

        JSONArray lTabNames = tabInformation.names();
        for (int i = 0, size = lTabNames.length(); i < size; ++i) {
          String name = lTabNames.getString(i);
          int isSelected = tabInformation.optInt(name);
          tabInfo.put(name, isSelected);
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure, network or JSON, keeps the tab info the session already holds rather than
      // clearing it.
      ex.printStackTrace();

      // keep the tab info already stored in the session
      tabInfo = Data.myBookSession().getTabInfo();
    }finally
    {
      // This runs on every path. A response without a "personalization" object, or with an empty
      // one, stores null and clears the session's tab info.
      Data.myBookSession().setTabInfo(tabInfo);
    }
  }


  private ViewPager.OnPageChangeListener getViewPagerPageChangeListener()
  {
    ViewPager.OnPageChangeListener lOnPageChangeListener = new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        // Keep the position so onSaveInstanceState and onResume use the tab now shown.
        m_selectedTab = position;

        logPageSelected(m_selectedTab);

        // remove the map fragment if one is attached
        FragmentManager  lFragmentManager = getSupportFragmentManager();
        FragmentTransaction lFragmentTransaction = lFragmentManager.beginTransaction();

        // The fragment tagged "map" is removed on every page change. The transaction is committed
        // even when there is nothing to remove.
        Fragment mapFragment = lFragmentManager.findFragmentByTag("map");
        if (mapFragment instanceof SupportMapFragment) {
          lFragmentTransaction.remove(mapFragment);
        }
        lFragmentTransaction.commit();
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }

      @Override
      public void onPageScrollStateChanged(int state)
      {
      }
    };
    return lOnPageChangeListener;
  }

  private String getADMSPageName(int currentSelectedPage)
  {
      return mMyBookFragmentPagerAdapter.getADMSPageName(currentSelectedPage);
  }

  private void logPageSelected(int currentSelectedPage)
  {
    // log ADMS
    Bundle lADMSData = mMyBookFragmentPagerAdapter.getADMSData(currentSelectedPage);

    // The adapter can return null for a position that has nothing to log; that tab is then skipped
    // for this tracker.
    if(lADMSData != null)
    {
      // log page selected
      Log.admsClick(this, lADMSData);
    }

    // log YPCST
    Bundle lYPCSTData = mMyBookFragmentPagerAdapter.getYpcstData(currentSelectedPage);

    if(lYPCSTData != null)
    {
      // log page selected
      Log.ypcstClick(this, lYPCSTData);
    }
  }
}
