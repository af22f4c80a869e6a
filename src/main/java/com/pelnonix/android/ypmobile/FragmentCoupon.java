/*
 * Shows coupon search results in a list, with a radio bar of coupon categories above it. Picking a
 * category, receiving a search term through the arguments, or receiving a new location queues a
 * request on a single-thread executor. On that thread, runSyndicationRequest builds the query URL,
 * fetches and parses the JSON, and flattens each business's coupons into rows held in m_coupons.
 * The background task then posts back to the UI thread, where impressions are recorded and the
 * rows are copied into m_couponsUI, which the fragment serves as its own list adapter. A
 * main-thread Handler shows and dismisses dialogs, while taps, long presses and the options
 * tooltip start activities, save or share coupons, and send tracking data through log.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.CommonShareSupport;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.geolocation.YPLocationListener;
import com.pelnonix.android.ypmobile.mip.MIPActivity;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.tracking.Syndication;
import com.pelnonix.android.ypmobile.ui.YPKeyDownListener;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.SequentialUUID;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.YPDialog;
import com.pelnonix.android.ypmobile.util.YPHttpClient;
import com.pelnonix.android.ypmobile.ypcst.SridGenerator;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own adapter, click and long-click listener, category listener, handler callback and
 * task runner, so most state lives in fields shared between the UI thread and the executor thread.
 */
public class FragmentCoupon extends YPFragment implements View.OnClickListener, YPKeyDownListener,
                                                            ListAdapter, RadioGroup.OnCheckedChangeListener,
                                                            TaskRunner, Handler.Callback, AbsListView.OnScrollListener,
                                                            View.OnLongClickListener, YPLocationListener
{
   /**
    * Paths appended to the endpoint. runSyndicationRequest uses CATEGORY_SEARCH_URL for term
    * searches, COUPON_SEARCH_URL when neither a term nor a category is given, and USER_SEARCH_URL
    * for category searches.
    */
   private static final String CATEGORY_SEARCH_URL = "/v2/businesses";
   private static final String COUPON_SEARCH_URL = "/v2/businesses/find_listings_by_coupon";
   private static final String USER_SEARCH_URL = "/v2/businesses";

   /**
    * Ids given to each row and to the footer button so onClick can tell them apart from the
    * tooltip buttons, which keep their layout ids. The category radio buttons also get small ids,
    * but they do not use this click listener.
    */
   private static final int LOCAL_VIEW_ID_COUPONGROUP = 0;
   private static final int LOCAL_VIEW_ID_VIEWMORE = 1;

   /**
    * Key in a coupon's JSON under which the shortened share link is stored and later read by the
    * share menu.
    */
   private static final String URL_FIELD = "coupon_url";

   /* Constants for log calls */
   private static final int LOG_COUPONSEARCH_VIEW_ENTER_CATEGORY = 1;
   private static final int LOG_COUPONSEARCH_VIEW_ENTER_SERP = 2;
   private static final int LOG_COUPONSEARCH_VIEW_RETURN = 3;
   private static final int LOG_COUPONSEARCH_CLICK_CATEGORY = 5;
   private static final int LOG_COUPONSEARCH_CLICK_ITEM_COUPON = 6;
   private static final int LOG_COUPONSEARCH_CLICK_ITEM_BUSINESS = 7;
   private static final int LOG_COUPONSEARCH_CLICK_VIEWMORE = 8;
   private static final int LOG_COUPONSEARCH_LONGCLICK_ITEM = 9;
   private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_CALL = 10;
   private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_MAP = 11;
   private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_INFO = 12;
   private static final int LOG_COUPONSEARCH_LONGCLICK_CLICK_SAVE = 13;
   private static final int LOG_COUPONSEARCH_CLICK_MYSTUFF = 14;
   private static final int LOG_COUPONSEARCH_CLICK_SEARCHBAR = 15;
   private static final int LOG_COUPONSEARCH_CLICK_LOCATION = 4;

   /* Constants for handler call backs */
   private static final int SYNDICATION_REQUEST = 0;
   /**
    * These are Handler message codes, while SYNDICATION_REQUEST and SAVE_COUPON are task ids for
    * runTask. SAVE_COUPON and OUTOFMEMORY_DIALOG share a value, but they do not collide because
    * handleMessage and runTask switch separately.
    */
   private static final int SYNDICATION_DIALOG = 1;
   private static final int SYNDICATION_NORESULTS = 2;
   private static final int SHOW_TRYAGAIN = 3;
   private static final int OUTOFMEMORY_DIALOG = 4;
   private static final int START_ACTIVITY = 5;
   private static final int START_ACTIVITY_DELAYED = 6;
   private static final int SAVE_COUPON = 4;

   /**
    * Number of businesses requested per page; each business can yield several coupon rows.
    */
   private static final int SEARCH_LIMIT = 10;
   /**
    * Task ids for work posted to the UI thread. They share values with some message codes, but
    * they are only dispatched through runTask.
    */
   private static final int UPDATE_CONTENT_VIEW = 1;
   private static final int REVERT_CATEGORY_BAR = 2;

   /**
    * Category names from resources. A name's index is also the id of its radio button, so a
    * checked id indexes straight into this array.
    */
   private String[] m_couponCategories;

   private Context m_context;
   /**
    * Non-null only while the long-press options tooltip is attached to m_view.
    */
   private View m_popupTooltip;
   private YPApplication m_app;
   private RadioGroup m_categoryRadioGroup;
   private Button m_viewMoreButton;
   /**
    * Row whose options bar was built last; the share handlers read its coupon and business.
    */
   private CouponListViewData m_sharedData;
   /**
    * Root FrameLayout wrapping the inflated layout, so the tooltip can be layered over the list.
    */
   private ViewGroup m_view;
   private Syndication m_syndication;

   /**
    * Single thread, so syndication requests, delayed activity starts and coupon saves run one at a
    * time in the order they were queued.
    */
   private ExecutorService m_executor;
   /**
    * Created in onCreate on the main thread, so handleMessage runs there.
    */
   private Handler m_handler;
   /**
    * Last location received. No request is sent from the radio bar or reLoad until this is set.
    */
   private YPLocation m_searchLocation;
   private String m_initCategory;
   private String m_initSearchTerm;

   /**
    * Recorded before each request runs, so a request that loaded nothing can be retried from the
    * footer button.
    */
   private int m_lastAttemptedCategory;
   private String m_lastAttemptedSearchTerm;

   /**
    * Number of businesses consumed so far; the next View More request starts at this offset.
    */
   private int m_searchOffset = 0;
   private String m_currentSearchTerm;

   /**
    * total_available from the last reply, compared with the coupon row count to decide whether
    * View More is shown.
    */
   private int m_totalAvailable;
   private DataSetObserver m_dataSetObserver;
   /**
    * Written on the executor thread by runSyndicationRequest and read on the UI thread; volatile
    * so the UI thread sees the new list after the swap.
    */
   private volatile List<CouponListViewData> m_coupons;
   private List<CouponListViewData> m_couponsUI;

   private String m_userAgent;

   /**
    * Static, so the last category that loaded outlives this fragment and becomes the default for a
    * new instance started without arguments.
    */
   private static String m_sessionCategory;

   /**
    * -1 means none. m_pendingCategory is the last category requested through the radio bar;
    * m_currentCategory is the last one that actually loaded.
    */
   private int m_pendingCategory = -1;
   private int m_currentCategory = -1;

   /**
    * Set in onActivityCreated; category checks are logged only after that.
    */
   private boolean m_finishedOnCreate;

   private View m_childContentView;

   /**
    * Set on pause, so onResume logs a return visit only after a pause.
    */
   private boolean m_hasPaused;
   
   private YPCST ypcst = new YPCST();

    @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The category names, executor, handler and initial category or term set here must exist
      // before onCreateView and any request run.
      super.onCreate(savedInstanceState);

      m_context = getActivity();
      m_app = (YPApplication) getActivity().getApplication();
      Resources res = getResources();
      m_userAgent = Syndication.createUserAgent();
      m_couponCategories = res.getStringArray(R.array.coupon_categories);

      m_executor = Executors.newSingleThreadExecutor();
      m_handler = new Handler(this);

      m_syndication = new Syndication();

      processArguments(getArguments());
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Logs entry according to which initial value processArguments produced. A term-only entry
      // also seeds m_currentSearchTerm, so the first location callback searches by that term.
      if (m_initCategory != null) {
         log(LOG_COUPONSEARCH_VIEW_ENTER_CATEGORY, null);
      } else if (m_initSearchTerm != null) {
         log(LOG_COUPONSEARCH_VIEW_ENTER_SERP, null);
         m_currentSearchTerm = m_initSearchTerm;
      }

      View couponView = inflater.inflate(R.layout.fragment_coupon, container, false);

      View headerBar = couponView.findViewById(R.id.headerbar_coupon);
      View categoryList = couponView.findViewById(R.id.categoryitem_list);
      View couponGroups = couponView.findViewById(R.id.coupongroup_list);

      setupHeaderBar(headerBar);
      setupCategoryBar(inflater, categoryList);
      setupCouponGroups(inflater, couponGroups);

      m_view = new FrameLayout(m_context);
      m_view.addView(couponView);
      return m_view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // The location is requested only after the view exists, because onLocationObtained reads the
      // checked radio button and starts the first search.
      m_app.requestYPLocation(this, getActivity());
      m_finishedOnCreate = true;
   }

   @Override
   public void onResume()
   {
      super.onResume();

      // Make sure view more button matches the current data.
      handleViewMoreButton();
      // Clears the tracker's request id on each resume; runSyndicationRequest sends whatever id it
      // holds at request time.
      ypcst.setRequestId(null);
      YPCST.put("main", ypcst);
      
      if (m_hasPaused) {
         log(LOG_COUPONSEARCH_VIEW_RETURN, "");

         m_hasPaused = false;
      }
   }

   @Override
   public void onPause() {
      // Marks the pause so the next onResume logs a return visit.
      super.onPause();

      m_hasPaused = true;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // A recreated view starts without a pending return log.
      m_hasPaused = false;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (m_executor != null) {
         // shutdownNow interrupts a task that is running, such as a request sleeping or waiting on
         // the network, and drops the queued ones.
         m_executor.shutdownNow();
         m_executor = null;
      }
   }

      @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Returns true when the key was consumed. Search opens the coupon search, back closes an
      // open tooltip first, and other keys go to m_childContentView when one is set.
      boolean didHandleIt = false;

      if (keyCode == KeyEvent.KEYCODE_SEARCH) {
         // Start into Search Activity
         Intent search_intent = new Intent(m_context, SearchActivity.class);
         search_intent.putExtra("coupon_search", true);
         startActivity(search_intent);
         didHandleIt = true;
      } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (m_popupTooltip != null)) {
         closeOptionsListItem();
         didHandleIt = true;
      } else {
         if (m_childContentView != null) {
            m_childContentView.dispatchKeyEvent(event);
            didHandleIt = true;
         }
      }

      return didHandleIt;
   }

   /**
    * Reads the initial category and term from the bundle; a non-null bundle overwrites both
    * fields, even with null. When both end up null, the session category is used, then the first
    * category. For example, an instance started without arguments after an earlier one loaded a
    * category opens on that category again.
    */
   private void processArguments(Bundle arg) {
      if (arg != null) {
         m_initCategory = arg.getString("category");
         m_initSearchTerm = arg.getString("term");
      }

      if ((m_initCategory == null) && (m_initSearchTerm == null)) {
         if (m_sessionCategory != null) {
            m_initCategory = m_sessionCategory;
         } else {
            m_initCategory = m_couponCategories[0];
         }
      }
   }

   @Override
   public void reLoad(Bundle newArg, boolean bDelayReload ) {

      // A null bundle leaves the current results untouched.
      if (newArg == null)   return;

      super.reLoad(newArg, bDelayReload);
      // Re-reads category and term from m_newArgument after the base class call.
      processArguments(m_newArgument);

      int categoryIndex = -1;

      // A term that equals a category name, ignoring case, checks that category's button; any
      // other term clears the bar. Checking also passes through onCheckedChanged.
      for (int i = 0; i < m_couponCategories.length; i++) {
          String category = m_couponCategories[i];
          if (category.equalsIgnoreCase(m_initSearchTerm)) {
              categoryIndex = i;
              break;
          }
      }

      if (categoryIndex >= 0) {
          m_categoryRadioGroup.check(categoryIndex);
      } else {
          m_categoryRadioGroup.clearCheck();
      }

      m_currentSearchTerm = m_initSearchTerm;

      // With bDelayReload, the new term is stored but no request is sent here. runTask prefers the
      // checked category over the term when both are passed.
      if( !bDelayReload ) {
          if(m_searchLocation != null) {
              executeSyndicationRequest(m_searchLocation, m_searchOffset = 0,
                      SEARCH_LIMIT, m_categoryRadioGroup.getCheckedRadioButtonId(), m_currentSearchTerm);
          }
      }

   }
   
   private void setupHeaderBar(View headerBar) {
      // The hosting activity handles the icon click, so it must be a YPListingActivity or this
      // cast throws.
      headerBar.findViewById(R.id.id_headerbar_ypicon).setOnClickListener((YPListingActivity) getActivity());
      headerBar.findViewById(R.id.serp_headerbar_search).setOnClickListener(this);
   }

   /**
    * Adds one radio button per category with an id equal to its index, then checks the initial
    * one: the matching category, none when starting from a term, or else the first. Checking runs
    * onCheckedChanged, which sends a request only once a location is known.
    */
   private void setupCategoryBar(LayoutInflater inflater, View categoryList) {
      RadioGroup categories = (RadioGroup) categoryList;
      categories.setOnCheckedChangeListener(this);

      int categoryIndex = -1;
      for (int i = 0; i < m_couponCategories.length; i++) {
         String category = m_couponCategories[i];

         View v = inflater.inflate(R.layout.categoryitem, null);
         v.setId(i);
         ((TextView) v).setText(category);
         categories.addView(v);

         if (category.equalsIgnoreCase(m_initCategory)) {
            categoryIndex = i;
         }
      }

      if (categoryIndex != -1) {
         categories.check(categoryIndex);
      } else if( m_initSearchTerm != null ) {
          categories.check(-1);
      }else {
         categories.check(0);
      }

      m_categoryRadioGroup = categories;
   }

   /**
    * Puts the View More button in a non-selectable footer and hides it until handleViewMoreButton
    * or showTryAgainButton shows it. The footer is added before setAdapter, the order ListView
    * requires on older platforms.
    */
   private void setupCouponGroups(LayoutInflater inflater, View couponGroups) {
      ListView coupons = (ListView) couponGroups;

      coupons.setOnScrollListener(this);
      coupons.setItemsCanFocus(true);

      View viewMore = inflater.inflate(R.layout.viewmorebutton, null);
      viewMore.setId(LOCAL_VIEW_ID_VIEWMORE);
      viewMore.setOnClickListener(this);
      viewMore.setVisibility(View.GONE);
      m_viewMoreButton = (Button) viewMore;

      FrameLayout footerView = new FrameLayout(m_context);
      footerView.setBackgroundColor(Color.WHITE);
      footerView.setPadding(5, 5, 5, 5);
      footerView.addView(viewMore);

      coupons.addFooterView(footerView, null, false);

      coupons.setAdapter(this);
   }
   
   
   /**
    * Reads the stream in 4 KB chunks until read returns -1 and returns every byte. An empty body
    * yields an empty array, and the caller closes the stream.
    */
   private static final byte[] readInputStream(final InputStream is) throws IOException {
      final byte[] buffer = new byte[4096];
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      for (;;) {
         final int bytesRead = is.read(buffer);
         if (bytesRead == -1) {
            break;
         }
         baos.write(buffer, 0, bytesRead);
      }
      return baos.toByteArray();
   }

   /**
    * Shapes a coupon for the favorites store by nesting the business, minus its distance, under
    * business and setting the type to deal. Both arguments are modified in place; runTask passes
    * freshly parsed copies, so list rows stay untouched.
    */
   private void saveSavedCouponData(JSONObject business, JSONObject coupon) throws JSONException{
	   JSONObject saved_coupon = coupon;
	   JSONObject saved_business = business;
	   saved_business.remove("distance");
	   saved_coupon.put("business", saved_business);
	   saved_coupon.put("ypobjectType", "deal");
	   RecordKeeper.getInstance().storeFavorites(saved_coupon, 2);
   }
   
   /**
    * A coupon counts as saved only when a stored favorite matches both its id and its business id.
    * No favorites gives false, and a missing id field throws JSONException to the caller.
    */
   private boolean isCouponSaved(JSONObject business, JSONObject coupon) throws JSONException{
	   String business_id = business.getString("id");
	   String coupon_id = coupon.getString("id");
	   List<SyncDataDetails> saved_coupons = RecordKeeper.getInstance().getFavoriteBusinesses(getActivity(), 2);
	   if(saved_coupons != null){
		   int iSize = saved_coupons.size();
		   for (int i = 0; i < iSize; i ++ ){
			   JSONObject saved_coupon = saved_coupons.get(i).getJSONObject();
			   JSONObject saved_business = saved_coupon.getJSONObject("business");
			   String saved_coupon_id = saved_coupon.getString("id");
			   String saved_business_id = saved_business.getString("id");
			   if(coupon_id.equals(saved_coupon_id) && business_id.equals(saved_business_id)){
				   return true;				   
			   }
		   }
	   }
	   
	   return false;
   }
   
   

   /**
    * The adapter reads a copy of the rows. The executor thread can replace m_coupons while the
    * list is drawing, but the copy is only swapped here on the UI thread.
    */
   private void updateContentView(boolean invalidateList)
   {
      if (m_coupons == null) {
         m_couponsUI = null;
      } else {
         m_couponsUI = new ArrayList<CouponListViewData>(m_coupons);
      }

      // Only the single registered observer is told. A first page invalidates the list so it
      // resets, while appended pages report a change.
      DataSetObserver observer = m_dataSetObserver;
      if (observer != null) {
          if( invalidateList )
            observer.onInvalidated();
          else
            observer.onChanged();
      }

      handleViewMoreButton();

      // Ensure selected category is visible
      if (m_currentCategory != -1) {
         Rect rect = new Rect();
         // Uses the category index as a child position, which matches the order in which
         // setupCategoryBar added the buttons.
         m_categoryRadioGroup.getChildAt(m_currentCategory).getHitRect(rect);
         m_categoryRadioGroup.requestRectangleOnScreen(rect);
      }
   }

   private void handleViewMoreButton() {
      // Shows View More while fewer coupon rows are held than total_available reports. For
      // example, 10 rows with a total of 25 shows it, 25 of 25 hides it, and no data hides it. The
      // text is reset too, replacing a Try Again label.
      boolean moreToView = (m_coupons != null) && m_coupons.size() < m_totalAvailable;
      if (moreToView) {
         m_viewMoreButton.setVisibility(View.VISIBLE);
         m_viewMoreButton.setText("View More");
      } else {
         m_viewMoreButton.setVisibility(View.GONE);
      }
   }

   /**
    * Reuses the View More button as a retry control. Its click still goes to
    * viewMoreBusinessResults, which repeats the last attempt when nothing has loaded.
    */
   private void showTryAgainButton() {
      m_viewMoreButton.setText("Try Again");
      m_viewMoreButton.setVisibility(View.VISIBLE);
   }

   private void closeOptionsListItem() {
      // Does nothing when no tooltip is shown.
      if (m_popupTooltip != null) {
         m_view.removeView(m_popupTooltip);
         m_popupTooltip = null;
      }
   }

   // OnClickListener interface

   @Override
   public void onClick(final View view) {

      // Dispatches on the view id. Rows and the footer carry local ids, tooltip buttons carry
      // their layout ids, and each button's tag holds the object it acts on. Any exception,
      // including a JSONException from a missing field, is printed and the click is dropped.
      try {
         final Object tag = view.getTag();
         switch (view.getId()) {
            case LOCAL_VIEW_ID_COUPONGROUP: {
               final CouponListViewData data = (CouponListViewData) tag;

               // impression_id is written into every row during UPDATE_CONTENT_VIEW, so it exists
               // once rows are displayed.
               String couponId = data.coupon.getString("id");
               String impressionId = data.coupon.getString("impression_id");
               log(LOG_COUPONSEARCH_CLICK_ITEM_COUPON, couponId, impressionId);
               closeOptionsListItem();
               startSingleBusinessCouponsActivity(data);
               break;
            }

            case LOCAL_VIEW_ID_VIEWMORE:
               log(LOG_COUPONSEARCH_CLICK_VIEWMORE, null);
               closeOptionsListItem();
               viewMoreBusinessResults();
               break;

            case R.id.phonecallbutton:
               log(LOG_COUPONSEARCH_LONGCLICK_CLICK_CALL, null);
               closeOptionsListItem();
               final String phone = (String) tag;
               startPhonecallActivity(phone);
               break;
               
            case R.id.sharebutton:{
            	final CouponListViewData data = (CouponListViewData) tag;
            	final View v = view;
            	// The button stays disabled until the shortened link comes back, so repeated taps
            	// do not start more requests.
            	v.setEnabled(false);
            	final JSONObject business = data.business;
                final String long_url = YPActivity.ConstructCouponShareUrl(business, m_sharedData.coupon);
                // A short link is requested only when a long link could be built. The share menu
                // opens right away in either case and reads coupon_url when an option is picked.
                if (long_url.length() > 0) {
                	m_syndication.clearBodyParams();
    				Bundle bundle = new Bundle();
    				bundle.putString("long_url", long_url);				
    				
    				TaskListener coupon_share_task_listener = new TaskListener(){

    					@Override
    					public void onTaskFinished(int task_id, Bundle bundle) {
    						String location_header;
    						location_header = bundle.getString("location_header");
    						// Stores the short link on the shared coupon, where openShareMenu
    						// reads it under URL_FIELD.
    						String short_url = CommonShareSupport.processShortUrl(location_header);
    						if (short_url != null) {
    							try {
    								m_sharedData.coupon.put(URL_FIELD, short_url);
    							} catch (JSONException e) {
    								e.printStackTrace();
    							}
    						}
    						v.setEnabled(true);

						}

						@Override
						public void onTaskError(int task_id, Bundle bundle) {
							
						}
    					
    				};
    				
    				Tasks.execute(12, bundle, coupon_share_task_listener);                
                }
                closeOptionsListItem();
                
                openShareMenu();
                
                String[][] share_clicks = {{"prop8", "coupon_details"}, {"eVar8", "coupon_details"}, {"prop6", "1624"}, {"eVar6", "1624"}};
                m_app.getOmniLogger().track(share_clicks);
                // Finds the row's position in the displayed list, so the ad click goes out with
                // the listing built for that row. It is skipped when the row is no longer shown or
                // no listings exist.
                final int position = (m_couponsUI != null) ? m_couponsUI.indexOf(data) : -1;
                if (ypcstListings != null && position >= 0 && position < ypcstListings.length) {
                    ypcst.sendAdClick("1624", ypcstListings[position]);
                }
                
                String[][] popup_logs = {{"pageName", "share_this_deal_popup"},{"eVar17", "share_this_deal_popup"}};
                m_app.getOmniLogger().track(popup_logs);
            }
            break;
            
            //the button handler for save
            case R.id.savebutton:{
               final CouponListViewData data = (CouponListViewData) tag;
               
               String couponId = data.coupon.getString("id");
               // The save log uses the business's impression id, whereas the row click uses the
               // coupon's.
               String impressionId = data.business.getString("impression_id");
               log(LOG_COUPONSEARCH_LONGCLICK_CLICK_SAVE, couponId, impressionId);
               saveBusinessCoupons(view, data);
            }
            break;
            
            case R.id.mapbutton:
               log(LOG_COUPONSEARCH_LONGCLICK_CLICK_MAP, null);
               closeOptionsListItem();
               final JSONObject business3 = (JSONObject) tag;
               startMapActivity(business3);
               break;
               
            case R.id.infobutton:
               log(LOG_COUPONSEARCH_LONGCLICK_CLICK_INFO, null);
               closeOptionsListItem();
               final JSONObject business = (JSONObject) tag;
               startInfoActivity(business);
               break;


            case R.id.serp_headerbar_search:
               log(LOG_COUPONSEARCH_CLICK_SEARCHBAR, null);
               closeOptionsListItem();
               startSearchActivity();
               break;
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   // OnCheckedChangeListener interface

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId)
   {
      // Ignores a cleared check, any check before a location is known, and a repeat of the
      // category already pending. A newly pending category that differs from the loaded one starts
      // a first-page request with no term. Checking back to the loaded category only updates
      // m_pendingCategory: with 1 loaded and 3 failed, reverting to 1 sets pending to 1 and sends
      // nothing.
      if (checkedId != -1 &&
          m_searchLocation != null &&
          m_pendingCategory != checkedId) {

         m_pendingCategory = checkedId;

         closeOptionsListItem();

         if (m_currentCategory != checkedId) {
            // Skips logging for checks made while the view is first being set up.
            if ( m_finishedOnCreate ) {
               final String category = m_couponCategories[checkedId];
               log(LOG_COUPONSEARCH_CLICK_CATEGORY, category);
            }
            executeSyndicationRequest(m_searchLocation, m_searchOffset = 0,
                                      SEARCH_LIMIT, checkedId, null);
         }
      }
   }

   @Override
   public boolean onLongClick(View view) {
      // Replaces any open tooltip with one for the pressed row. Returning true consumes the press,
      // so no click follows.
      if (m_popupTooltip != null) {
         m_view.removeView(m_popupTooltip);
         m_popupTooltip = null;
      }

      CouponListViewData data = (CouponListViewData) view.getTag();
      try {
    	  String couponId = data.coupon.getString("id");
    	  log(LOG_COUPONSEARCH_LONGCLICK_ITEM, couponId);
      } catch (Exception e) {
    	  e.printStackTrace();
      }
      
      
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View tooltip = inflater.inflate(R.layout.coupontooltipbar, null);

      setupOptionsBar(tooltip, data);

      // Distance from the root's top to the row's top, in screen coordinates; for example, a row
      // top of 300 and a root top of 100 give 200.
      Rect rect = new Rect();
      view.getGlobalVisibleRect(rect);
      int scrollY = rect.top;
      m_view.getGlobalVisibleRect(rect);
      scrollY -= rect.top;

      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                                                 ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                 Gravity.NO_GRAVITY);
      // The top margin is that distance plus 18 (37 times 0.5, truncated), minus the tooltip's
      // measured height, so the tooltip's bottom sits 18 pixels below the row's top. For example,
      // 200 plus 18 minus a height of 60 gives 158.
      lp.setMargins(8, scrollY + (int) (37 * 0.5f), 8, 0);
      tooltip.setLayoutParams(lp);
      // Zero specs mean unspecified, so the height is known before layout.
      tooltip.measure(0, 0);
      lp.topMargin -= tooltip.getMeasuredHeight();

      m_popupTooltip = tooltip;
      m_view.addView(tooltip);
      return true;
   }

   // Callback interface

   @Override
   public boolean handleMessage(final Message msg) {
      final Activity activity = getActivity();
      final boolean removing = isRemoving();
      final boolean detached = isDetached();

      // Does nothing once the fragment has lost its activity or is leaving.
      if (activity == null || removing || detached) {
         return false;
      }

      FragmentManager fManager = getFragmentManager();
      FragmentTransaction ft = fManager.beginTransaction();
      // Any fragment tagged dialog is removed first, so each message replaces the previous dialog;
      // state loss is allowed because messages can arrive after state is saved.
      Fragment prev = fManager.findFragmentByTag("dialog");
      if (prev != null) {
    	  ft.remove(prev);
    	  ft.commitAllowingStateLoss();
      }

      switch (msg.what) {
           // All three error codes show the same alert text.
           case OUTOFMEMORY_DIALOG: {
              DialogFragment dialog = YPDialog.YPAlertDialogFragment.newInstance(getString(R.string.coupon_syndication_error));
              if( dialog != null ) {
            	  ft = fManager.beginTransaction();
            	  ft.add(dialog, "dialog");
            	  ft.commitAllowingStateLoss();
              }

            }
            break;

         case SYNDICATION_NORESULTS:{
        	 DialogFragment dialog = YPDialog.YPAlertDialogFragment.newInstance(getString(R.string.coupon_syndication_error));
             if( dialog != null ) {
          	  ft = fManager.beginTransaction();
          	  ft.add(dialog, "dialog");
          	  ft.commitAllowingStateLoss();
             }
         }
             break;

         case SHOW_TRYAGAIN:{
        	 DialogFragment dialog = YPDialog.YPAlertDialogFragment.newInstance(getString(R.string.coupon_syndication_error));
             if( dialog != null ) {
          	  ft = fManager.beginTransaction();
          	  ft.add(dialog, "dialog");
          	  ft.commitAllowingStateLoss();
             }
         }
            break;

         case SYNDICATION_DIALOG: {
            // Progress dialog shown when a request starts; the next message from runTask removes
            // it.
            DialogFragment dialog = YPDialog.YPProgressDialogFragment.newInstance(getString(R.string.coupon_syndication));
            if( dialog != null ) {
           	 ft = fManager.beginTransaction();
           	 ft.add(dialog, "dialog");
           	 ft.commitAllowingStateLoss();
            }
         }
            break;

         // An unknown code, such as the -1 sent after a successful load, only dismisses the
         // current dialog.
         default:
            return true;
      }

      return true;
   }

   @Override
   public void runTask(final int taskId, final Bundle args)
   {
      // Entry point for every Task this class creates; each id runs on the thread its Task was
      // handed to. SYNDICATION_REQUEST, START_ACTIVITY_DELAYED and SAVE_COUPON are queued on
      // m_executor, and the other ids are posted with runOnUiThread.
      if (getActivity() == null || isRemoving()) {
         return;
      }

      switch (taskId)
      {
         case SYNDICATION_REQUEST: {
            try {
               m_handler.sendEmptyMessage(SYNDICATION_DIALOG);

               final int offset = args.getInt("offset");
               final int limit = args.getInt("limit");
               final int categoryIndex = args.getInt("category");
               final String term = args.getString("term");

               final String location = args.getString("location");
               final double latitude = args.getDouble("latitude");
               final double longitude = args.getDouble("longitude");

               // A category wins over a term. With neither, nothing is fetched, and the check
               // below runs on whatever m_coupons already holds.
               if (categoryIndex != -1) {
                  runSyndicationRequest(categoryIndex, null, offset, limit, location, latitude, longitude);
               } else if (term != null) {
                  runSyndicationRequest(-1, term, offset, limit, location, latitude, longitude);
               }

               // Show the no results dialog if m_coupons is still empty
               if (m_coupons != null && !m_coupons.isEmpty()) {
                  // -1 has no case in handleMessage, so it only dismisses the progress dialog.
                  m_handler.sendEmptyMessage(-1);
               } else {
                  m_handler.sendEmptyMessage(SYNDICATION_NORESULTS);
               }

               final Activity activity = getActivity();
               if (activity != null) {
                  // Hands the same args to the UI thread, where the offset decides between
                  // resetting the list and appending to it.
                  activity.runOnUiThread(new Task(UPDATE_CONTENT_VIEW, args, this));
               }
            } catch (OutOfMemoryError e) {
               e.printStackTrace();
               m_handler.sendEmptyMessage(OUTOFMEMORY_DIALOG);
            } catch (Exception e) {
               e.printStackTrace();

               if (!isRemoving()) {
                  final Activity activity = getActivity();
                  if (activity != null) {
                     // Only I/O failures show the alert and, under the condition below, switch the
                     // footer to Try Again. Every non-memory failure reverts the category bar.
                     if (e instanceof IOException) {
                        m_handler.sendEmptyMessage(SHOW_TRYAGAIN);
                        if (m_currentCategory == -1 || m_currentSearchTerm == null) {
                            activity.runOnUiThread(new Task(SHOW_TRYAGAIN, null, this));
                        }
                     }
                     // Checks the last loaded category again. onCheckedChanged then finds it equal
                     // to m_currentCategory and sends no request.
                     activity.runOnUiThread(new Task(REVERT_CATEGORY_BAR, null, this));
                  }
               }
            }
            } break;

         case UPDATE_CONTENT_VIEW: {
            // An offset of 0 means a new search, so the list is invalidated rather than appended.
            final boolean isInitialFetch = (args.getInt("offset") == 0);
            try {
               final List<CouponListViewData> rows = m_coupons;
               if (rows != null && rows.size() > 0) {
                   // Rebuilt for all rows each time, not only the new page, with one-based
                   // positions, and sent as one impression batch.
                   ypcstListings = new YPCST.Listing[rows.size()];
                   SequentialUUID m_suid = new SequentialUUID();
                   for (int i = 0; i < rows.size(); i++) {
                       YPCST.Listing listing = new YPCST.Listing();
                       CouponListViewData c = rows.get(i);
                       
                       BusinessDetails bd = new BusinessDetails(c.business);
                       String iid = c.coupon.optString("impression_id");
                       // A row without an impression id gets a generated one, written back into
                       // the coupon JSON so later clicks and logs can read it.
                       if (iid == null 
                       ||  iid.length() == 0) {
                           iid = m_suid.nextUUID().toString();
                           c.coupon.put("impression_id", iid);
                       }
                       
                       listing.position = i + 1;
                       listing.itemId = c.coupon.getString("id");
                       listing.listingId = bd.getListingID();
                       listing.ypId = bd.getYpID();
                       // If a coupon lacks srid or id, getString throws: listing building stops
                       // and no impressions are sent, but the list below is still updated.
                       listing.srid = c.coupon.getString("srid");
                       listing.impressionId = iid;
                       listing.type = "coupon";
                       ypcstListings[i] = listing;
                   }
                   
                   ypcst.sendImpression(ypcstListings);
               } else {
                   ypcstListings = null;
               }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            updateContentView(isInitialFetch);
            break;
            }
         case REVERT_CATEGORY_BAR: {
            // With no category loaded, check(-1) clears the bar.
            m_categoryRadioGroup.check(m_currentCategory);
            break;
         }

         case SHOW_TRYAGAIN: {
            showTryAgainButton();
            break;
         }

         case START_ACTIVITY: {
            final Intent intent = args.getParcelable("intent");
            // A missing clear flag reads as false, as it does for the dial intent.
            final boolean clear = args.getBoolean("clear");
            if (clear) {
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
            break;
         }

         case START_ACTIVITY_DELAYED: {
            try {
               // This runs on the executor, so it waits its turn behind queued work, then pauses
               // 50 ms before posting START_ACTIVITY to the UI thread.
               Thread.sleep(50);
            } catch (Exception e) {
            }

            final Activity activity = getActivity();
            if (activity != null) {
               activity.runOnUiThread(new Task(START_ACTIVITY, args, this));
            }
            break;
         }
         
         case SAVE_COUPON:{
        	 try {
    			 // Parses fresh objects from the bundle strings, so the save edits copies rather
    			 // than the row JSON.
    			 String jsonBusiness = args.getString("business");
    			 String jsonCoupon = args.getString("coupon");
    			 JSONObject business = new JSONObject(jsonBusiness);
    			 JSONObject coupon = new JSONObject(jsonCoupon);
		    	 saveSavedCouponData(business, coupon);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stored after the try, so the flag is set even when saving failed.
			RecordKeeper.getInstance().store("rate_me_positive_flag", true);
         }
         break;
      }
   }

   private void runSyndicationRequest(int categoryIndex,
                                      String searchTerm,
                                      int offset, int limit,
                                      String address, double latitude, double longitude)
      throws IOException, InterruptedException, JSONException
   {
      // Runs on the executor. Builds the query URL, fetches and parses the reply, then replaces
      // m_coupons and the current category or term. An exception before the swap leaves m_coupons
      // and the selection as they were.
      final StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append(YPApplication.getApplication().getEndPoint());

      // A term search adds coupon_search and the encoded term, and a category search adds the
      // encoded category name and a coupon-flag refinement. Each branch ends with ? or &, so the
      // shared parameters can follow.
      if (searchTerm != null) {
         urlBuilder.append(CATEGORY_SEARCH_URL);
         urlBuilder.append("?coupon_search=true");
         urlBuilder.append("&q=");
         urlBuilder.append(URLEncoder.encode(searchTerm));
         urlBuilder.append("&");
      } else if (categoryIndex < 0) {
         urlBuilder.append(COUPON_SEARCH_URL);
         urlBuilder.append("?");
      } else {
         final String category = m_couponCategories[categoryIndex];
         urlBuilder.append(USER_SEARCH_URL);
         urlBuilder.append("?uc[]=");
         urlBuilder.append(URLEncoder.encode(category));
         urlBuilder.append("&refinements[coupon_flag]=Y");
         urlBuilder.append("&");
      }
      urlBuilder.append("api_key=");
      urlBuilder.append(YPApplication.getApplication().getAPIKey());
      urlBuilder.append("&offset=");
      urlBuilder.append(offset);
      urlBuilder.append("&limit=");
      urlBuilder.append(limit);
      urlBuilder.append("&format=json");
      urlBuilder.append("&prof=");
      urlBuilder.append(getString(R.string.X_Ypc_Profile_Id));
      // A street address, when present, is sent instead of the coordinates and marked to be used
      // first.
      if (address != null) {
         urlBuilder.append("&geo_location=");
         urlBuilder.append(URLEncoder.encode(address));
         urlBuilder.append("&force_first_location=true");
      } else {
         urlBuilder.append("&lat=");
         urlBuilder.append(latitude);
         urlBuilder.append("&lon=");
         urlBuilder.append(longitude);
      }

      urlBuilder.append("&ypc[partner_id]=");
      urlBuilder.append(getString(R.string.X_Ypc_Partner_Id));
      
      String hashedVisitorId = m_app.getHashedVisitorId();
      if(hashedVisitorId != null && hashedVisitorId.length() > 0) {
    	  urlBuilder.append("&ypc[hashed_visitor]=");
          urlBuilder.append(hashedVisitorId);
      }
      
      // The page id depends on the search kind and, for categories, on whether the first category
      // is shown.
      if( searchTerm != null ) {
    	  urlBuilder.append("&ypc[page_id]=644");
    	  urlBuilder.append("&ypc[search_type_id]=77");
      } else {
    	  urlBuilder.append("&ypc[page_id]=");
          urlBuilder.append( (categoryIndex==0?"406":"415") );
      }
      
      urlBuilder.append("&");
      // These parameter names contain brackets, so they are URL-encoded like the values.
      urlBuilder.append(java.net.URLEncoder.encode("ypc[set_request_id]"));
      urlBuilder.append("=");
      urlBuilder.append(java.net.URLEncoder.encode(ypcst.getRequestId()));

      urlBuilder.append("&");
      urlBuilder.append(java.net.URLEncoder.encode("ypc[no_log_click]"));
      urlBuilder.append("=true");

      urlBuilder.append("&");
      urlBuilder.append(java.net.URLEncoder.encode("ypc[no_log_impression]"));
      urlBuilder.append("=true");

      urlBuilder.append("&");
      urlBuilder.append(java.net.URLEncoder.encode("ypc[only_log_search]"));
      urlBuilder.append("=true");
      
      final HttpGet get = new HttpGet(urlBuilder.toString());

      get.addHeader("User-Agent", m_userAgent);
      // The header value depends on the client type the application reports.
      if (m_app.getClientType() == 0) {
         get.addHeader("X-YPC-SGT1", "CHAINYES");
      } else {
         get.addHeader("X-YPC-SGT1", "CHAINNO");
      }

      final HttpClient client = new YPHttpClient();
      final HttpResponse response = client.execute(get);

      // Force a minimum of a 1ms delay for sequencing requests
      Thread.sleep(1);

      final HttpEntity httpEntity = response.getEntity();
      final InputStream in = httpEntity.getContent();
      final byte[] bytes;
      try {
         bytes = readInputStream(in);
      } finally {
         in.close();
      }

      // Decodes with the platform default charset before the reply is handed to SridGenerator and
      // parsed.
      String content = new String(bytes);

      content = SridGenerator.generateSrid(content);
      final JSONObject json = new JSONObject(content);

      // A reply without businesses counts as an empty page.
      JSONArray data = json.optJSONArray("businesses");
      if (data == null) {
         data = new JSONArray();
      }

      // Keep track of offset into syndication
      m_searchOffset = offset + data.length();

      // Offset 0 starts a fresh list, while a later page copies the current rows and appends, so
      // the UI thread never sees a list being filled. For example, 12 rows held at offset 10, plus
      // a page of 10 businesses with 14 coupons, gives 26 rows and a next offset of 20.
      final List<CouponListViewData> rows = (m_coupons == null || offset == 0)
            ? new ArrayList<CouponListViewData>() : new ArrayList<CouponListViewData>(m_coupons);

      for (int i = 0, iSize = data.length(); i < iSize; i++) {
         final JSONObject business = data.getJSONObject(i);
    	  
         JSONArray coupons = business.optJSONArray("coupons");
         // Businesses without coupons add no rows; every coupon of a business becomes its own row.
         if (coupons == null || coupons.length() == 0) {
            continue;
         }

         for (int j = 0, jSize = coupons.length(); j < jSize; j++) {
            final JSONObject coupon = coupons.getJSONObject(j);
            final CouponListViewData cli = new CouponListViewData();
            cli.coupon = coupon;
            // Position within the business's coupons array, passed on to open that coupon in
            // SingleBusinessCouponsActivity.
            cli.couponIndex = j;
            cli.business = business;
            rows.add(cli);
         }
      }

      // A single volatile write publishes the finished list to the UI thread.
      m_coupons = rows;

      // A missing total_available reads as 0, which hides View More.
      m_totalAvailable = json.optInt("total_available");

      // A term search clears all category state. A category search records the category, including
      // the static session field, and clears the term state.
      if (searchTerm != null) {
         m_currentSearchTerm = searchTerm;
         m_pendingCategory = -1;
         m_currentCategory = -1;
         m_lastAttemptedCategory = -1;
      } else {
         m_currentCategory = categoryIndex;
         m_sessionCategory = m_couponCategories[m_currentCategory];
         m_currentSearchTerm = null;
         m_lastAttemptedSearchTerm = null;
      }
   }
   // ListAdapter interface

   @Override
   public boolean areAllItemsEnabled() {
      return true;
   }

   @Override
   public boolean isEnabled(int position) {
      return true;
   }

   @Override
   public int getCount() {
      // Counts the UI copy rather than m_coupons, so the count matches what getItem can return
      // until the next notification.
      return (m_couponsUI != null) ? m_couponsUI.size() : 0;
   }

   @Override
   public Object getItem(int position) {
      return (m_couponsUI != null) ? m_couponsUI.get(position) : null;
   }

   @Override
   public long getItemId(int position) {
      // Ids are not used, and hasStableIds reports false.
      return 0;
   }

   @Override
   public int getItemViewType(int position) {
      return 0;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      // The long-click listener is added once per new row view; recycled views keep it.
      if (convertView == null) {
         LayoutInflater inflater = getActivity().getLayoutInflater();
         convertView = inflater.inflate(R.layout.coupongroup, null);
         convertView.setOnLongClickListener(this);
      }

      CouponListViewData data = (CouponListViewData) getItem(position);
      setupCouponGroup(convertView, data);

      return convertView;
   }

   private void setupCouponGroup(final View couponGroup, CouponListViewData data)
   {
      // Fills a new or recycled row. Each missing value sets empty text, so text from a previous
      // row does not remain.
      final JSONObject coupon = data.coupon;
      final JSONObject business = data.business;

      final String businessName = jsonOptString(business, "name");
      // -1 marks a missing distance.
      final double distance = business.optDouble("distance", -1);
      final String couponTitle = jsonOptString(coupon, "coupon_title");

      View v;

      v = couponGroup.findViewById(R.id.coupongroup_name);
      if (businessName != null) {
         ((TextView) v).setText(businessName);
      } else {
         ((TextView) v).setText("");
      }

      v = couponGroup.findViewById(R.id.coupongroup_distance);
      if (distance != -1) {
         String distanceString = formatDistance(distance);
         ((TextView) v).setText(distanceString);
      } else {
         ((TextView) v).setText("");
      }

      v = couponGroup.findViewById(R.id.coupongroup_description);
      if (couponTitle != null) {
         ((TextView) v).setText(couponTitle);
      } else {
         ((TextView) v).setText("");
      }

      // The row's id and tag route its click to the coupon case of onClick.
      couponGroup.setId(LOCAL_VIEW_ID_COUPONGROUP);
      couponGroup.setTag(data);
      couponGroup.setOnClickListener(this);
   }

   private void setupOptionsBar(final View optionsBar, CouponListViewData data) {

      // Wires the tooltip buttons for one row, each tag holding what its click case reads, and
      // makes this row the share target in m_sharedData.
      final JSONObject business = data.business;

      final String phoneNumber = jsonOptString(business, "phone");
      final String assumedGeo = jsonOptString(business, "assumed_geo");
      final String address = jsonOptString(business, "address");

      View v = null;

      // Without a phone number, the call button gets no tag or listener.
      if (phoneNumber != null) {
         v = optionsBar.findViewById(R.id.phonecallbutton);
         v.setTag(phoneNumber);
         v.setOnClickListener(this);
      }

      v = optionsBar.findViewById(R.id.mapbutton);
      v.setTag(business);
      v.setOnClickListener(this);

      // The map button shows only for a business with an address whose assumed_geo is absent or N.
      if ((assumedGeo == null || "N".equals(assumedGeo)) && address != null) {
         v.setVisibility(View.VISIBLE);
      } else {
         v.setVisibility(View.GONE);
      }

      v = optionsBar.findViewById(R.id.sharebutton);
      v.setVisibility(View.VISIBLE);
      v.setOnClickListener(this);
      v.setTag(data);
      m_sharedData = data;

      v = optionsBar.findViewById(R.id.infobutton);
      v.setTag(business);
      v.setOnClickListener(this);
      
      v = optionsBar.findViewById(R.id.savebutton);
      v.setTag(data);
      v.setOnClickListener(this);
      
      // Make save button greyed out if the coupon was already saved. 
      // If it's already saved, the save button's text should be changed to "saved".
      try
      {
          Button save_button = (Button) v;

          // If isCouponSaved throws, the button keeps its layout state.
          if(isCouponSaved(data.business, data.coupon)){
              save_button.setEnabled(false);
              save_button.setText("Saved");
          } else {
              save_button.setEnabled(true);
              save_button.setText("Save");
          }
              
      } catch (Exception e)
      {
         e.printStackTrace();
         
      }
     
   }

   private String jsonOptString(JSONObject data, String fieldName) {
      // Returns null for both a missing key and an explicit JSON null, where optString alone would
      // return the text null.
      return (data.isNull(fieldName)) ? null : data.optString(fieldName, null);
   }

   private String formatDistance(double distance) {
      // Rounds half up to two decimals and appends mi; Java prints the double without trailing
      // zeros. For example, 1.234 becomes 123.4 plus 0.5, which is 123.9, truncated to 123, giving
      // 1.23 mi, while 2.5 gives 2.5 mi.
      double rounded = (int) (distance * 100 + 0.5);
      return (rounded / 100) + " mi";
   }

   // ListAdapter interfaces

   @Override
   public int getViewTypeCount() {
      return 1;
   }

   @Override
   public boolean hasStableIds() {
      return false;
   }

   @Override
   public boolean isEmpty() {
      return (m_couponsUI == null || m_couponsUI.isEmpty());
   }

   @Override
   public void registerDataSetObserver(DataSetObserver observer) {
      // Keeps only one observer, so a second registration replaces the first.
      m_dataSetObserver = observer;
   }

   @Override
   public void unregisterDataSetObserver(DataSetObserver observer) {
      // Clears the observer whatever argument is passed.
      m_dataSetObserver = null;
   }

   private void executeSyndicationRequest(YPLocation location, int offset, int limit,
                                          int category, String term) {
      // Records the attempt before queueing, then packs everything runTask needs into a Bundle.
      // Needs m_executor, which exists only between onCreate and onDestroy.
      m_lastAttemptedCategory = category;
      m_lastAttemptedSearchTerm = term;

      final Bundle bundle = new Bundle();
      bundle.putInt("offset", offset);
      bundle.putInt("limit", limit);
      bundle.putInt("category", category);
      bundle.putString("term", term);

      // The address is sent only when getSource() and getYPAccuracy() both return 1. Otherwise
      // coordinates go instead, location stays absent, and runSyndicationRequest uses lat and lon.
      if ((location.getSource() == 1) && (location.getYPAccuracy() == 1)) {
         bundle.putString("location", location.getAddress());
      } else {
         bundle.putDouble("latitude", location.getLatitude());
         bundle.putDouble("longitude", location.getLongitude());
      }

      m_executor.execute(new Task(SYNDICATION_REQUEST, bundle, this));
   }

   private void startSingleBusinessCouponsActivity(CouponListViewData data) {
      JSONObject business = data.business;
      int couponIndex = data.couponIndex;

      final Intent intent = new Intent(m_context, SingleBusinessCouponsActivity.class);
      // Passes the whole business as JSON text plus the coupon index; the start is queued through
      // the executor like the other navigation helpers.
      intent.putExtra("business", business.toString());
      intent.putExtra("couponIndex", couponIndex);

      Bundle bundle = new Bundle();
      bundle.putParcelable("intent", intent);
      bundle.putBoolean("clear", false);
      m_executor.execute(new Task(START_ACTIVITY_DELAYED, bundle, this));
   }

   private void viewMoreBusinessResults() {
      // When a page has loaded, requests the next one from m_searchOffset for the same category or
      // term. When nothing has loaded, it retries the last attempt: a category by checking its
      // button so onCheckedChanged sends the request, or a term directly.
      final int category = m_currentCategory;
      final String term = m_currentSearchTerm;
      if (category == -1 && term == null) {
         if (m_lastAttemptedCategory != -1) {
            m_categoryRadioGroup.check(m_lastAttemptedCategory);
         } else if (m_lastAttemptedSearchTerm != null) {
            executeSyndicationRequest(m_searchLocation, m_searchOffset, SEARCH_LIMIT, -1, m_lastAttemptedSearchTerm);
         }
      } else {
      executeSyndicationRequest(m_searchLocation, m_searchOffset, SEARCH_LIMIT, category, term);
   }
   }

   private void startEPLActivity() {
      // Opens the application's home action; clear true adds FLAG_ACTIVITY_CLEAR_TOP when
      // START_ACTIVITY runs.
      final Intent intent = new Intent(m_app.getHomeIntentAction());

      Bundle bundle = new Bundle();
      bundle.putParcelable("intent", intent);
      bundle.putBoolean("clear", true);
      m_executor.execute(new Task(START_ACTIVITY_DELAYED, bundle, this));
   }

   private void startLocationActivity() {
      final Intent intent = new Intent(m_context, LocationSetter.class);

      Bundle bundle = new Bundle();
      bundle.putParcelable("intent", intent);
      bundle.putBoolean("clear", false);
      m_executor.execute(new Task(START_ACTIVITY_DELAYED, bundle, this));
   }

   private void startSearchActivity() {
      final Intent intent = new Intent(m_context, SearchActivity.class);
      intent.putExtra("coupon_search", true);

      Bundle bundle = new Bundle();
      bundle.putParcelable("intent", intent);
      bundle.putBoolean("clear", false);
      m_executor.execute(new Task(START_ACTIVITY_DELAYED, bundle, this));
   }

   private void startMyStuffFragment() {
      Intent intent = new Intent(m_context, YPListingActivity.class);
      intent.putExtra("nav_tab", 4);
      // FLAG_ACTIVITY_CLEAR_TOP is set on the intent itself, so clear stays false.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      Bundle bundle = new Bundle();
      bundle.putParcelable("intent", intent);
      bundle.putBoolean("clear", false);
      m_executor.execute(new Task(START_ACTIVITY_DELAYED, bundle, this));
   }

   private void startPhonecallActivity(String number) {
      // Opens the dialer with the number filled in; the bundle has no clear flag, which
      // START_ACTIVITY reads as false.
      Intent intent = new Intent(Intent.ACTION_DIAL);
      intent.setData(Uri.parse("tel:" + number));

      Bundle bundle = new Bundle();
      bundle.putParcelable("intent", intent);
      m_executor.execute(new Task(START_ACTIVITY_DELAYED, bundle, this));
   }

   private void startMapActivity(JSONObject business) throws JSONException{
       String name = business.getString("name");
       Intent intent = new Intent(m_context, YPMMapActivity.class);
       intent.putExtra("what", name);
       intent.putExtra("type", "coupon");

       // Wraps the single business in a businesses array, so the map receives the same shape as a
       // search reply.
       JSONArray businesses = new JSONArray();
       businesses.put(business);

       JSONObject searchResult = new JSONObject();
       searchResult.put("businesses", businesses);

       intent.putExtra("search_result", searchResult.toString());

       Bundle bundle = new Bundle();
       bundle.putParcelable("intent", intent);
       bundle.putBoolean("clear", false);
       m_executor.execute(new Task(START_ACTIVITY_DELAYED, bundle, this));
   }

   private void startInfoActivity(JSONObject business) throws JSONException {
      Intent intent = new Intent(m_context, MIPActivity.class);
      intent.putExtra("type", 0);
      intent.putExtra("data", business.toString());

      Bundle bundle = new Bundle();
      bundle.putParcelable("intent", intent);
      bundle.putBoolean("clear", false);
      m_executor.execute(new Task(START_ACTIVITY_DELAYED, bundle, this));

   }

   private void saveBusinessCoupons(View view, CouponListViewData data) throws JSONException {
	   // Queues the save and marks the button Saved at once, without waiting for the store to
	   // finish.
	   Bundle bundle = new Bundle();
	   bundle.putString("business", data.business.toString());
	   bundle.putString("coupon", data.coupon.toString());
	   m_executor.execute(new Task(SAVE_COUPON, bundle, this));
	   try
	   {
	       Button save_button = (Button) view;
	       save_button.setEnabled(false);
	       save_button.setText("Saved");
	   } catch (Exception e)
	   {
	      e.printStackTrace();
	   }
   }    
   

   // ListView.OnScrollListener interface

   @Override
   public void onScroll(
      AbsListView absListView,
      int firstVisibleItem, int visibleItemCount, int totalItemCount) {
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
      // A touch scroll closes the tooltip, because its position was computed for where the row
      // was.
      if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
         closeOptionsListItem();
      }
   }
   
   private void log(int flag, String appendData)
   {
      // Logs without an impression id.
      log(flag, appendData, null);
   }

   private void log(int flag, String appendData, String impression_id) {

      // Builds a listing from the item id and impression id for the ad-click cases, then sends the
      // tracking fields and clicks chosen by flag. An unmatched flag sends nothing.
      Map<String,String> logMap = new HashMap<String,String>();
      YPCST.Listing listing = new YPCST.Listing();
      listing.impressionId = impression_id;
      listing.itemId = appendData;
      listing.type = "coupon";

      switch(flag) {
         case LOG_COUPONSEARCH_VIEW_ENTER_CATEGORY:
        	 {
        		 logMap.put("pageName", "search_results_coupons_category");
                 logMap.put("eVar17", "search_results_coupons_category");
                 m_app.getOmniLogger().track(logMap);
        	 }
        	 break;

         case LOG_COUPONSEARCH_VIEW_ENTER_SERP:
        	 {
        		 logMap.put("pageName", "search_results_coupons_category");
                 logMap.put("eVar17", "search_results_coupons_category");
                 m_app.getOmniLogger().track(logMap);
        	 }
        	 break;

         case LOG_COUPONSEARCH_VIEW_RETURN:
            {
				 logMap.put("pageName",	"search_results_coupons_category");
                 logMap.put("eVar17", "search_results_coupons_category");
                 m_app.getOmniLogger().track(logMap);
            }
            break;

         case LOG_COUPONSEARCH_CLICK_LOCATION:
            if (m_currentCategory == 0) {
               logMap.put("prop6", "1532");
               logMap.put("prop8", "search_results_coupon");
               logMap.put("eVar6", "1532");
               logMap.put("eVar8", "search_results_coupon");
            } else {
               logMap.put("prop6", "1532");
               logMap.put("prop8", "search_results_coupons_category");
               logMap.put("eVar6", "1532");
               logMap.put("eVar8", "search_results_coupons_category");
            }
            m_app.getOmniLogger().track(logMap);
            ypcst.sendLinkClick("1532");
            break;

         case LOG_COUPONSEARCH_CLICK_CATEGORY:
        	 // log runs before the new request, so m_currentCategory still holds the previous
        	 // category here.
        	 logMap.clear();
             logMap.put("events", "events35");
             logMap.put("prop6", "1627");
             
             if (m_currentCategory == 0) {
            	 logMap.put("prop8", "search_results_coupons_category");
                 logMap.put("eVar6", "1627");
                 logMap.put("eVar8", "search_results_coupons_category");
             } else {
            	 logMap.put("prop8", "search_results_coupons_category");
                 logMap.put("eVar6", "1627");
                 logMap.put("eVar8", "search_results_coupons_category");
             }
             
             m_app.getOmniLogger().track(logMap);
             
             logMap.clear();
             logMap.put("pageName", "search_results_coupons_category");
             logMap.put("eVar17", "search_results_coupons_category");
                 
             m_app.getOmniLogger().track(logMap);
             
            logMap.clear();
            ypcst.sendLinkClick("1627");
            break;

         case LOG_COUPONSEARCH_CLICK_ITEM_COUPON: {

            if(m_currentCategory == 0) {
               logMap.put("prop6", "4");
               logMap.put("prop8", "search_results_coupon");
               
               logMap.put("eVar6", "4");
               logMap.put("eVar8", "search_results_coupon");
               
               logMap.put("events",  "event3,event26");
            } else if (m_currentCategory != -1) {
               logMap.put("prop6", "4");
               logMap.put("prop8", "search_results_coupons_category");
               
               logMap.put("eVar6", "4");
               logMap.put("eVar8", "search_results_coupons_category");
               
               logMap.put("events",  "event3,event26");
            } else if (m_currentSearchTerm != null) {
               logMap.put("prop6", "4");
               logMap.put("prop8", "search_results_coupons_category");
               
               logMap.put("eVar6", "4");
               logMap.put("eVar8", "search_results_coupons_category");
               
               logMap.put("events",  "event3,event26");
            }
            
            m_app.getOmniLogger().track(logMap);
         }   

         // Also reached from the coupon-click case, which has no break, so that click sends this
         // ad click with its listing too.
         case LOG_COUPONSEARCH_CLICK_ITEM_BUSINESS:
            ypcst.sendAdClick("4", listing);
            break;

         case LOG_COUPONSEARCH_CLICK_VIEWMORE:
         {
        	 logMap.put("prop6", "132");
       		 logMap.put("prop8", "search_results_coupons_category");
       		 logMap.put("eVar6", "132");
       		 logMap.put("eVar8", "search_results_coupons_category");
       		 m_app.getOmniLogger().track(logMap);
       		 
       		 ypcst.sendLinkClick("132");
         }
         break;

         case LOG_COUPONSEARCH_LONGCLICK_ITEM:{
             logMap.put("prop6", "1632");
      		 logMap.put("prop8", "search_results_coupons_category");
      		 logMap.put("eVar6", "1632");
      		 logMap.put("eVar8", "search_results_coupons_category");
      		 m_app.getOmniLogger().track(logMap);
      		 
      		 ypcst.sendLinkClick("1632");
   			}
         break;

         case LOG_COUPONSEARCH_LONGCLICK_CLICK_CALL:
         {
        	 logMap.put("prop6", "82");
       		 logMap.put("prop8", "search_results_coupons_category");
       		 logMap.put("eVar6", "82");
       		 logMap.put("eVar8", "search_results_coupons_category");
       		 m_app.getOmniLogger().track(logMap);
         }
         break;

         case LOG_COUPONSEARCH_LONGCLICK_CLICK_MAP:
         {
        	String[][] map_clicks = { { "prop6", "13" }, { "prop8", "search_results_coupons_category" }, {"eVar6","13"}, {"eVar8", "search_results_coupons_category"} }  ;  	 
            m_app.getOmniLogger().track(map_clicks);
         }
         break;

         case LOG_COUPONSEARCH_LONGCLICK_CLICK_INFO:
        	 logMap.put("prop6", "7");
      		 logMap.put("prop8", "search_results_coupons_category");
      		 logMap.put("eVar6", "7");
      		 logMap.put("eVar8", "search_results_coupons_category");
      		 m_app.getOmniLogger().track(logMap);
      		 
      		 // Both ad clicks go out with the same listing.
      		 ypcst.sendAdClick("1625", listing);
      		 ypcst.sendAdClick("7", listing);
         break;

         case LOG_COUPONSEARCH_LONGCLICK_CLICK_SAVE:
        	 logMap.put("prop6", "1623");
        	 logMap.put("prop8", "search_results_coupons_category");
        	 logMap.put("eVar6", "1623");
        	 logMap.put("eVar8", "search_results_coupons_category");
        	 m_app.getOmniLogger().track(logMap);
        	 
        	 ypcst.sendAdClick("1623", listing);
        	 ypcst.sendAdClick("1533", listing);
        	break;
         case LOG_COUPONSEARCH_CLICK_MYSTUFF:
        	 logMap.put("prop6", "1585");
        	 logMap.put("prop8", "search_results_coupons_category");
        	 logMap.put("eVar6", "1585");
        	 logMap.put("eVar8", "search_results_coupons_category");
        	 m_app.getOmniLogger().track(logMap);
        	 
        	 ypcst.sendLinkClick("1585");
         	break;
         case LOG_COUPONSEARCH_CLICK_SEARCHBAR:
        	 logMap.put("prop6", "1694");
        	 logMap.put("prop8", "search_results_coupons_category");
        	 logMap.put("eVar6", "1694");
        	 logMap.put("eVar8", "search_results_coupons_category");
        	 m_app.getOmniLogger().track(logMap);
        	 
        	 ypcst.sendLinkClick("1694");
        	break;
      }

   }

   private void openShareMenu() {

        // When an option is picked, its index comes from the tapped view's tag, and the texts are
        // read from m_sharedData at that moment, so a short link stored by then is used.
        CommonShareSupport.showCommonShareMenu(m_context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = (Integer) v.getTag();
                if (m_sharedData.coupon.optString("short_url").length() == 0) {
                	try {
                		m_sharedData.coupon.wait();
    				}catch (Exception e) {
    				}
                }
                String coupon_url = m_sharedData.coupon.optString(URL_FIELD);
                String business_name = m_sharedData.business.optString("name");
                String coupon_name = m_sharedData.coupon.optString("coupon_title");
                String street = m_sharedData.business.optString("address");
                String city = m_sharedData.business.optString("city");
                String state = m_sharedData.business.optString("state");
                String phone = m_sharedData.business.optString("phone");
                CommonShareSupport.shareCoupon(getActivity(), i, business_name, coupon_name, coupon_url, street, city, state, phone);
            }
        });
   }
   
   /**
    * One list row: a coupon, its index in the owning business's coupons array, and that business;
    * several rows can share one business object.
    */
   private static class CouponListViewData {
      public JSONObject coupon;
      public int couponIndex;
      public JSONObject business;
   }

    @Override
    public void onLocationObtained( YPLocation location ) {

        // Ignored when the fragment is detached, leaving, or given no location.
        if( getActivity() == null || isRemoving() || location == null ) return;

        // Sends a first-page search for the checked category or current term when no location was
        // held, or when the new one shares neither latitude nor longitude with the previous one.
        // The location is stored either way.
        if ((m_searchLocation == null) ||
            !(m_searchLocation.getLatitude() == location.getLatitude() || m_searchLocation.getLongitude() == location.getLongitude())) {
            executeSyndicationRequest(location, m_searchOffset = 0,
                                      SEARCH_LIMIT, m_categoryRadioGroup.getCheckedRadioButtonId(), m_currentSearchTerm);
        }

        m_searchLocation = location;
    }
    
    /**
     * One listing per row, in m_coupons order, built in UPDATE_CONTENT_VIEW and null when there
     * are no rows; share clicks index it by row position.
     */
    YPCST.Listing[] ypcstListings;
}
