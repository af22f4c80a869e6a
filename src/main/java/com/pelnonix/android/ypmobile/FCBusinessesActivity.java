/*
 * Shows one collection of businesses as an infinitely scrolling list with a header on top and a
 * carousel of other collections in the list footer. From here the user can follow, unfollow, copy
 * or share the collection, and add or remove single businesses from their book. Background
 * handlers fetch data and write it into the shared featured-collections session. The session's
 * change callbacks reach onSessionChanged, which queues UI tasks that copy session data into
 * fields and notify the adapter's observer. Local broadcasts and child-activity results patch the
 * session's Business objects in place and then trigger a rebind.
 */
package com.pelnonix.android.ypmobile;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Telephony;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.facebook.IFBShareListener;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.libhelper.firebaseanalytics.FirebaseAnalyticsHelper;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.task.OpenAssetTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FeaturedCollection;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.MyBookQuestion;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.FeaturedCollectionsSession;
import com.pelnonix.android.ypmobile.dialog.MyBookDeleteBusinessDialog2;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.BPPIntent;
import com.pelnonix.android.ypmobile.intent.FCShareIntent;
import com.pelnonix.android.ypmobile.intent.MyBookOrganizeIntent;
import com.pelnonix.android.ypmobile.intent.MyBookTabsIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.log.YPCST;
import com.pelnonix.android.ypmobile.task.PhoneCallTrackingTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesDeleteTask;
import com.pelnonix.android.ypmobile.task.mybookfc.FeaturedCollectionsCarouselTask;
import com.pelnonix.android.ypmobile.task.mybooksocial.SocialCollectionGetTask;
import com.pelnonix.android.ypmobile.task.mybooksocial.SocialCollectionsCopyTask;
import com.pelnonix.android.ypmobile.task.mybooksocial.SocialCollectionsFollowTask;
import com.pelnonix.android.ypmobile.task.mybooksocial.SocialCollectionsUnfollowTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.AnimateSwipeHelper;
import com.pelnonix.android.ypmobile.view.FCBusinessListItem;
import com.pelnonix.android.ypmobile.view.FCCarousel;
import com.pelnonix.android.ypmobile.view.FCHeaderView;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.SwipeOptionsView;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own list adapter source: position 0 is the collection header and later positions map
 * to m_businesses. It also listens to scrolling, swipes, the session and Facebook share results.
 */
public class FCBusinessesActivity extends YPMenuActivity implements
    View.OnClickListener, AbsListView.OnScrollListener, ActivityListAdapter.Source,
    IFBShareListener, Session.Listener, InfiniteListView.OnInfiniteScrollListener,
    SwipeOptionsView.OnSwipeListener {
  /**
   * Request codes for the child activities started here; onActivityResult forwards any other
   * request code to the Facebook callback manager.
   */
  private static final int REQ_MIP = 1;
  private static final int REQ_OPTIONS_DIALOG = 0;
  private static final int REQ_SHARE_DIALOG = 2;

  private InfiniteListView m_listView;
  private RelativeLayout m_listFooter;
  private FCCarousel m_fcCarousel;
  private FeaturedCollection m_collection;
  private Business[] m_businesses;
  private BroadcastReceiver m_receiver;
  private BitmapCache m_bitmapCache;
  /**
   * True when the collection's subtype is "STANDARD", compared without regard to case; it selects
   * the shared-collection page names instead of the featured ones for logging.
   */
  private boolean m_isStandard = false;

  /**
   * Header message selector passed to FCHeaderView.updateTopMessageDisplay: 0 until a reload sets
   * 1 after follow, 2 after unfollow or 3 after copy. It is saved and restored so the message
   * survives recreation.
   */
  private int m_msgState;
  /**
   * Set to "server" or "network" by the first-page load when the request fails that way, and null
   * otherwise; only these two values raise the unavailable dialog.
   */
  private String m_errMsg;

  /**
   * Request id of the current tracking page view, created in logYPCSTPageView and carried across
   * recreation through the saved state.
   */
  private String m_ypcstRequestId;
  private YPCST m_ypcst = new YPCST(this);
  /**
   * True only between onStart and onStop; the broadcast receiver reloads the list only while this
   * is set.
   */
  private boolean m_isStarted;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered before any task is queued so the session's first change already reaches
    // onSessionChanged; it is removed again in onDestroy.
    Data.featuredCollectionsSession().addListener(this);

    // Local receiver for book add/remove events from other screens; it is unregistered in
    // onDestroy.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_ADDED");
    filter.addAction("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED");
    LocalBroadcastManager.getInstance(this).registerReceiver(
        m_receiver = new MyBroadcastReceiver(), filter);

    // The collection passed in under the "category" extra is shown until the first network load
    // replaces it; without it, m_isStandard stays false.
    m_collection = getIntent().getParcelableExtra("category");
    if (m_collection != null){
        m_isStandard = "STANDARD".equalsIgnoreCase(m_collection.subtype);
    }

    // The cache handed over by onRetainCustomNonConfigurationInstance is read from the superclass,
    // because the getter is overridden below to return m_bitmapCache.
    m_bitmapCache = (BitmapCache) super.getLastCustomNonConfigurationInstance();
    // No cache was retained from a previous instance, so a new one is built with a size argument
    // of 512 * 1024 = 524288.
    if (m_bitmapCache == null) {
      m_bitmapCache = new BitmapCache(512 * 1024);
    }

    setContentView(R.layout.yp_fcbusinesses);

    View view = getWindow().getDecorView();
    ViewUtil.addOnClickListeners(view,
        LogClickListener.get(this));

    m_listView = (InfiniteListView) findViewById(R.id.fcbusinesses_list);
    // The empty footer is filled later, once, with a divider line and the carousel in
    // runTaskFeaturedCollectionsUpdate.
    m_listView.addFooterView(m_listFooter = new RelativeLayout(this));
    // ActivityListAdapter forwards its adapter calls to this activity through the Source
    // interface, which is implemented in the list adapter section below.
    m_listView.setAdapter(new ActivityListAdapter(this));
    m_listView.setOnScrollListener(this);
    m_listView.setOnInfiniteScrollListener(this);

    // After recreation the session still holds the loaded data, because onDestroy clears it only
    // when finishing. So only the three UI update tasks run to rebind from the session, without
    // refetching.
    if (savedInstanceState != null) {
      m_msgState = savedInstanceState.getInt("msgState", m_msgState);
      m_ypcstRequestId = savedInstanceState.getString("ypcstRequestId");

      execUI(RUN_TASK_COLLECTION_UPDATE);
      execUI(RUN_TASK_BUSINESSES_UPDATE);
      execUI(RUN_TASK_FEATURED_COLLECTIONS_UPDATE);

    } else {
      // Fresh start: fetch the first page of businesses with no arguments, so refresh is false and
      // the session total and page are reset.
      execBG(RUN_TASK_BUSINESSES_REQUEST_NEW);

      int gridColumnWidth = 112;
      int gridSpacing = 12;
      // The column width 112 and spacing 12 give the number of grid columns that fit; that count
      // is passed as the carousel limit, which is applied only when it is above 5.
      int span = ViewUtil.getMaximumGridColumns(this, gridColumnWidth,
          gridSpacing);
      execBG(RUN_TASK_FEATURED_COLLECTIONS_REQUEST, span);
      if (savedInstanceState == null) {
        // The tracking page view is logged only on a fresh creation, so recreation reuses the
        // restored request id instead of logging again.
        logYPCSTPageView();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    m_isStarted = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    m_isStarted = false;
  }


  private Toolbar mToolbar;

  @Override
  protected void onResume() {
    super.onResume();
    // mToolbar stays null until the first onResume; setupTitle skips the toolbar title while it is
    // null.
    mToolbar = getActionBarToolbar();
    mToolbar.setTag(R.id.KEY_LOGGING_PAGE_NAME,getLogPageName());
    this.getSupportActionBar().setDisplayShowTitleEnabled(false);
    enableToolbarBackButton();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The keys must match those read back in onCreate.
    super.onSaveInstanceState(outState);
    outState.putInt("msgState", m_msgState);
    outState.putString("ypcstRequestId", m_ypcstRequestId);
  }

  @Override
  public void onLowMemory() {
    // Drops cached bitmaps under memory pressure; rows reload images through the same cache object
    // afterwards.
    if (m_bitmapCache != null) {
      m_bitmapCache.clear();
    }
    super.onLowMemory();
  }

  @Override
  public Object getLastCustomNonConfigurationInstance() {
    return m_bitmapCache;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    return m_bitmapCache;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(m_receiver);
    Data.featuredCollectionsSession().removeListener(this);
    // Session data and the cache are released only when the activity is really finishing; on a
    // configuration change both are kept for the new instance.
    if (isFinishing()) {
      Data.featuredCollectionsSession().clearForBusinesses();
      if (m_bitmapCache != null) {
        m_bitmapCache.clear();
        m_bitmapCache = null;
      }
    }
  }

  /**
   * Uses the collection name with the session's total count, e.g. name "Pizza" and total 25 give
   * "Pizza (25)". Without a collection it falls back to the "title" extra. A one-line title is
   * drawn at size 18, and a wrapped title at 15.
   */
  private void setupTitle() {
    String title = null;
    if (m_collection != null) {
      title = String.format("%s (%d)", m_collection.name,
          Data.featuredCollectionsSession().getTotalCount());
    } else {
      title = getIntent().getStringExtra("title");
    }
    if (mToolbar != null){
      showDualActionToolBarItem(R.id.action_toolbar_center_txt, title, null);
      setDualActionToolBarItemAllCaps(R.id.action_toolbar_center_txt,false);
      if (this.getDualActionToolBarItemNumLines(R.id.action_toolbar_center_txt)==1){
        setDualActionToolBarItemTextSize(R.id.action_toolbar_center_txt,18);
      }else{
        setDualActionToolBarItemTextSize(R.id.action_toolbar_center_txt,15);
      }
    }
  }

  /**
   * The swipe hint animation runs at most three times in total and at least one day apart. For
   * example, counter 0 with a stored time a day or more ago animates, then stores counter 1 and
   * the current time. The counter and time are saved before the animation is queued, so a crash
   * during it still counts the attempt.
   */
  private void checkAnimateSwipeOptions() {
    int counter = Data.appSettings().myBookSwipeOptionsCounter().get();
    if (counter < 3) {
      long lastTime = Data.appSettings().myBookSwipeOptionsTimestamp().get();
      long currentTime = System.currentTimeMillis();
      if (currentTime - lastTime >= DateUtils.DAY_IN_MILLIS) {
        Data.appSettings().myBookSwipeOptionsCounter().set(++counter);
        Data.appSettings().myBookSwipeOptionsTimestamp().set(currentTime);
        Tasks.execBG(new AnimateSwipeHelper(m_listView));
      }
    }
  }

  private void showMyBookAddedToast(FavoriteCategory[] categories) {
    // These toasts are built in background handlers, so the toast itself is queued as a UI task.
    CharSequence msg = UIUtil.formatMybookAdded(categories);
    execUI(RUN_TASK_SHOW_TOAST, msg);
  }

  private void showMyBookRemovedToast(Business business) {
    CharSequence msg = UIUtil.formatMybookRemoved(business);
    execUI(RUN_TASK_SHOW_TOAST, msg);
  }

  // ---------------------------------------------------------------------------
  // TASKS
  // ---------------------------------------------------------------------------

  private static final int RUN_TASK_BUSINESSES_REQUEST_NEW = 0;
  /**
   * Task ids handed to execBG or execUI; runTask maps each id to its handler, and the same handler
   * may be reached from either queue.
   */
  private static final int RUN_TASK_BUSINESSES_REQUEST_PAGE = 1;
  private static final int RUN_TASK_COLLECTION_UPDATE = 2;
  private static final int RUN_TASK_BUSINESSES_UPDATE = 3;
  private static final int RUN_TASK_FEATURED_COLLECTIONS_REQUEST = 4;
  private static final int RUN_TASK_FEATURED_COLLECTIONS_UPDATE = 5;
  private static final int RUN_TASK_SIGNIN_BEFORE_ACTION = 6;
  private static final int RUN_TASK_UI_FACEBOOK_SHARE = 9;
  private static final int RUN_TASK_BG_LOAD_EMAIL_TEMPLATE = 10;
  private static final int RUN_TASK_UI_EMAIL_SHARE = 11;
  private static final int RUN_TASK_FOLLOW_COLLECTION = 12;
  private static final int RUN_TASK_UNFOLLOW_COLLECTION = 13;
  private static final int RUN_TASK_COPY_COLLECTION = 14;
  private static final int RUN_TASK_SHOW_SPINNER = 15;
  private static final int RUN_TASK_UPLOAD_CALL_TRACKING = 16;
  private static final int RUN_TASK_ADD_DIRECTLY_TO_MYBOOK = 17;
  private static final int RUN_TASK_DELETE_FROM_MYBOOK = 18;
  private static final int RUN_TASK_REFRESH_LIST_VIEW = 19;
  private static final int RUN_TASK_SHOW_TOAST = 20;

  /**
   * Single dispatch point for queued tasks; the varargs are passed on unchanged, and each handler
   * casts its own arguments.
   */
  @Override
  public void runTask(int taskId, Object... args) {
    switch (taskId) {
    case RUN_TASK_BUSINESSES_REQUEST_NEW:
      runTaskBusinessesRequestNew(args);
      break;
    case RUN_TASK_BUSINESSES_REQUEST_PAGE:
      runTaskBusinessesRequestPage(args);
      break;
    case RUN_TASK_COLLECTION_UPDATE:
      runTaskCollectionUpdate(args);
      break;
    case RUN_TASK_BUSINESSES_UPDATE:
      runTaskBusinessesUpdate(args);
      break;
    case RUN_TASK_FEATURED_COLLECTIONS_REQUEST:
      runTaskFeaturedCollectionsRequest(args);
      break;
    case RUN_TASK_FEATURED_COLLECTIONS_UPDATE:
      runTaskFeaturedCollectionsUpdate(args);
      break;
    case RUN_TASK_SIGNIN_BEFORE_ACTION:
      runTaskSignInBeforeAction(args);
      break;
    case RUN_TASK_UI_FACEBOOK_SHARE:
      runTaskUIFacebookShare(args);
      break;
    case RUN_TASK_BG_LOAD_EMAIL_TEMPLATE:
      runTaskBGLoadEmailTemplate(args);
      break;
    case RUN_TASK_UI_EMAIL_SHARE:
      runTaskUIEmailShare(args);
      break;
    case RUN_TASK_FOLLOW_COLLECTION:
      runTaskFollowCollection(args);
      break;
    case RUN_TASK_UNFOLLOW_COLLECTION:
      runTaskUnFollowCollection(args);
      break;
    case RUN_TASK_COPY_COLLECTION:
      runTaskCopyCollection(args);
      break;
    case RUN_TASK_SHOW_SPINNER:
      runTaskShowSpinner(args);
      break;
    case RUN_TASK_UPLOAD_CALL_TRACKING:
      runTaskUploadCallTracking(args);
      break;
    case RUN_TASK_ADD_DIRECTLY_TO_MYBOOK:
      runTaskAddDirectlyToMyBook(args);
      break;
    case RUN_TASK_DELETE_FROM_MYBOOK:
      runTaskDeleteFromMyBook(args);
      break;
    case RUN_TASK_REFRESH_LIST_VIEW:
      runTaskRefreshListView();
      break;
    case RUN_TASK_SHOW_TOAST:
      runTaskShowToast(args);
      break;
    }
  }

  /**
   * Loads the first page, or reloads everything already shown when refresh is true. args[0] is the
   * refresh flag and args[1] is the id of the task that caused the reload. The finally block
   * always writes collection and businesses into the session, even as null after a failure. That
   * write feeds the session callbacks that rebind the header and list.
   */
  private void runTaskBusinessesRequestNew(Object... args) {
    boolean refresh = false;
    if (args.length > 0) {
      refresh = (Boolean) args[0];
    }
    FeaturedCollection collection = null;
    Business[] businesses = null;
    int totalCount = 0;
    int refreshReason = -1;
    if (args.length > 1) {
      refreshReason = (Integer) args[1];
    }

    m_errMsg = null;
    try {
      SocialCollectionGetTask scgt = new SocialCollectionGetTask(this);
      scgt.setUniqueCollectionId(getIntent().getStringExtra("uniqueId"));
      if (refresh) {
        // A refresh keeps everything loaded so far, e.g. 30 businesses already loaded gives limit
        // 30 at offset 0. Without a list it uses one page of 10.
        scgt.setLimit(m_businesses != null ? m_businesses.length : 10);
      } else {
        scgt.setLimit(10);
      }
      scgt.setOffset(0);
      JSONObject json = scgt.execute();
      if (json != null) {
        JSONObject jcollection = json.optJSONObject("collection");
        collection = FeaturedCollection.parse(jcollection);
        // A missing total_count becomes -1, which makes hasNextPage false because no page times 10
        // is below -1.
        totalCount = json.optInt("total_count", -1);
        JSONArray jarray = json.optJSONArray("businesses");
        if (jarray != null && jarray.length() > 0) {
          businesses = Business.parseArray(jarray);
          // Page view and impression logging happens only on the first load, never on reloads
          // after follow, copy or broadcasts.
          if (!refresh) {
            logADMSPageView(businesses, null);
            if (businesses != null) {
              logYPCSTImpressions(businesses);
            }
          }
        }
        // the refresh reason is the task that triggered the reload
        switch (refreshReason) {
        case RUN_TASK_FOLLOW_COLLECTION:
          YPBroadcast.featuredCollectionChanged(this, collection);
          m_msgState = 1;
          break;
        case RUN_TASK_UNFOLLOW_COLLECTION:
          YPBroadcast.featuredCollectionChanged(this, collection);
          m_msgState = 2;
          break;
        case RUN_TASK_COPY_COLLECTION:
          m_msgState = 3;
          break;
        }
      }
    } catch (HttpTaskResponseException e) {
      m_errMsg = "server";
    } catch (IOException e) {
      m_errMsg = "network";
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Only server and network failures show the dialog; any other exception is printed and
      // leaves m_errMsg null.
      if ("server".equals(m_errMsg) || "network".equals(m_errMsg)) {
        showMessageDialog("Sorry, this collection is not available.");
      }
      // A refresh keeps the current total and page so that infinite scrolling continues from where
      // it was.
      if (!refresh) {
        Data.featuredCollectionsSession().setTotalCount(totalCount);
        Data.featuredCollectionsSession().setCurrentPage(1);
      }
      Data.featuredCollectionsSession().setCollection(collection);
      Data.featuredCollectionsSession().setBusinesses(businesses);
    }
  }

  /**
   * Fetches the next page of 10 at offset currentPage * 10, e.g. page 2 requests items 21 to 30.
   * The finally block appends the new items after the session's existing array and advances the
   * page.
   */
  private void runTaskBusinessesRequestPage(Object... args) {
    m_errMsg = null;
    Business[] businesses = null;
    int currentPage = Data.featuredCollectionsSession().getCurrentPage();
    try {
      SocialCollectionGetTask scgt = new SocialCollectionGetTask(this);
      scgt.setUniqueCollectionId(getIntent().getStringExtra("uniqueId"));
      scgt.setLimit(10);
      scgt.setOffset(currentPage * 10);
      JSONObject json = scgt.execute();
      if (json != null) {
        JSONArray jarray = json.optJSONArray("businesses");
        if (jarray != null && jarray.length() > 0) {
          businesses = Business.parseArray(jarray);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Business[] arrayA = Data.featuredCollectionsSession().getBusinesses();
      int lengthA = 0;
      if (arrayA != null) {
        lengthA = arrayA.length;
      }
      int lengthB = 0;
      if (businesses != null) {
        lengthB = businesses.length;
      }
      // Builds a new combined array with the old items first, e.g. 20 existing plus 10 new gives
      // 30. A null on either side counts as length 0.
      Business[] arrayC = new Business[lengthA + lengthB];
      for (int i = 0; i < lengthA; i++) {
        arrayC[i] = arrayA[i];
      }
      for (int i = 0; i < lengthB; i++) {
        arrayC[i + lengthA] = businesses[i];
      }
      Data.featuredCollectionsSession().setCurrentPage(currentPage + 1);
      Data.featuredCollectionsSession().setBusinesses(arrayC);
    }
  }

  /**
   * Takes the collection from the session and re-enables the follow and copy buttons, which the
   * click handlers disabled while their task ran. It then redraws the title and header and syncs
   * the carousel entry.
   */
  private void runTaskCollectionUpdate(Object... args) {
    m_collection = Data.featuredCollectionsSession().getCollection();
    if (m_collection != null) {
      if (findViewById(R.id.fcheader_follow) != null) {
        findViewById(R.id.fcheader_follow).setEnabled(true);
      }
      if (findViewById(R.id.fcheader_copy_to_mybook) != null) {
        findViewById(R.id.fcheader_copy_to_mybook).setEnabled(true);
      }
      setupTitle();
      if (m_observer != null) {
        m_observer.onChanged();
      }
      updateCarouselContent();
    }
  }

  /**
   * Copies the session's businesses into m_businesses, hides the spinner and tells the list
   * whether more pages remain. An empty result also ends infinite scrolling, because ready() needs
   * at least one business.
   */
  private void runTaskBusinessesUpdate(Object... args) {
    setupTitle();
    if (m_businesses != null) {
    }

    m_businesses = Data.featuredCollectionsSession().getBusinesses();

    int numBusinesses = m_businesses == null ? 0 : m_businesses.length;
    execUI(RUN_TASK_SHOW_SPINNER, false);
    m_listView.setVisibility(View.VISIBLE);
    if (hasNextPage() && numBusinesses > 0) {
      m_listView.ready();
    } else {
      m_listView.end();
    }
    if (numBusinesses > 0) {
      // The swipe hint is only worth showing when rows exist to animate.
      checkAnimateSwipeOptions();
    }
    if (m_observer != null) {
      m_observer.onChanged();
    }
  }

  /**
   * Compares the count fetched so far with the total: e.g. page 2 with total 25 gives 20 < 25, so
   * another page is loaded, while page 3 gives 30 < 25, which is false.
   */
  private boolean hasNextPage() {
    FeaturedCollectionsSession fcSession = Data.featuredCollectionsSession();
    return fcSession.getCurrentPage() * 10 < fcSession.getTotalCount();
  }

  /**
   * Fetches the collections carousel for this page id and location. args[0] is the column count
   * from onCreate, and it overrides the task's limit only when larger than 5. Any failure is
   * printed and the carousel is left unchanged.
   */
  private void runTaskFeaturedCollectionsRequest(Object... args) {
    JSONObject json;
    JSONArray jcollections;
    FeaturedCollection[] collections;

    try {
      FeaturedCollectionsCarouselTask fcTask = new FeaturedCollectionsCarouselTask(
          this);
      fcTask.setPageId(getYPCSTPageId());
      fcTask.setLocation(Data.appSession().getLocation());
      int limit = (Integer) args[0];
      if (limit > 5) {
        fcTask.setLimit(limit);
      }
      json = fcTask.execute();
      jcollections = json.getJSONArray("collections");
      collections = FeaturedCollection.parseArray(jcollections);
      Data.featuredCollectionsSession().setCarousel(collections);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the footer once, on the first carousel update: a 1-pixel divider line, then the
   * carousel with vertical padding. Later updates only replace the carousel's collections.
   */
  private void runTaskFeaturedCollectionsUpdate(Object... args) {
    if (m_fcCarousel == null) {
      View line;
      line = new View(this);
      line.setBackgroundColor(0xFFCCCCCC);
      line.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
      m_listFooter.addView(line);

      m_fcCarousel = new FCCarousel(this);
      m_fcCarousel.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      m_fcCarousel.setPadding(0, ViewUtil.convertDp(17, this), 0,
          ViewUtil.convertDp(16, this));
      ViewUtil.adjustTextViewMargins(m_fcCarousel);

      m_listFooter.addView(m_fcCarousel);
      m_listFooter.setBackgroundColor(0xFFF7F6F2);

      m_fcCarousel.setPageName(getADMSPageName());
    }
    m_fcCarousel.setCollections(Data.featuredCollectionsSession().getCarousel());
  }

  /**
   * Ensures a signed-in user before running the action whose id is args[0]. If the user is not
   * signed in, the landing flow runs and returns the resulting user. On success the action is
   * queued with a flag telling whether sign-in was needed, which follow and copy use to log a
   * separate click. If sign-in did not succeed, both header buttons are re-enabled.
   */
  private void runTaskSignInBeforeAction(Object... args) {
    try {
      User user = Data.appSession().getUser();
      boolean isLoadLandingActivity = user == null || !user.isSignedInToYP();

      if (isLoadLandingActivity) {
        user = new JoinLandingActivityTask(this).execute();
      }

      if (user != null && user.isSignedInToYP()) {
        execBG((Integer) args[0], isLoadLandingActivity);
      } else {
        findViewById(R.id.fcheader_follow).setEnabled(true);
        findViewById(R.id.fcheader_copy_to_mybook).setEnabled(true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shares the collection link with a source parameter appended; this activity receives the
   * success or failure callback.
   */
  private void runTaskUIFacebookShare(Object... args) {
    String url = m_collection.sharedUrl + "?from=SOC-mybook-fbshare";
    FacebookHelper fbHelper = FacebookHelper.getInstance(this);
    fbHelper.shareLinkOnFacebook(this, this, url, m_collection.name,
        m_collection.icon, m_collection.description);
  }

  /**
   * Reads the HTML email template from assets and fills in the collection's name, link, image and
   * business count. The result is passed to the UI task that opens the mail app. The placeholder
   * patterns contain no regex metacharacters, so replaceAll matches them literally.
   */
  private void runTaskBGLoadEmailTemplate(Object... args) {
    String url = m_collection.sharedUrl + "?from=em-mobile";
    String templateEmail = null;
    try {

      OpenAssetTask task = new OpenAssetTask(this,
          "share_email_featured.html");
      byte[] reader = task.execute();
      templateEmail = new String(reader);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Each replacement is quoted, so a '$' or '\' in the name, URL or icon is copied literally.
    templateEmail = templateEmail.replaceAll("##collection_name##",
        Matcher.quoteReplacement(m_collection.name)).replaceAll("##mybook_shared_url##",
        Matcher.quoteReplacement(url));

    templateEmail = templateEmail.replaceAll("##collection_image##",
        Matcher.quoteReplacement(m_collection.icon));

    // The count is inserted in decimal form.
    templateEmail = templateEmail.replaceAll("##business_count##",
        Integer.toString(m_collection.count));

    execUI(RUN_TASK_UI_EMAIL_SHARE, templateEmail);
  }

  /**
   * The subject quotes the collection name, and args[0] is the filled HTML body from the template
   * task.
   */
  private void runTaskUIEmailShare(Object... args) {
    String subject = String.format(
        "Check out this featured collection \"%s\"", m_collection.name);
    String body = (String) args[0];

    Intent emailIntent = AppUtil.getEmailIntentHtml(null, subject, body);

    startActivity(emailIntent);
  }

  /**
   * Follows the collection, announces the book change and then reloads all shown businesses. The
   * reload runs with FOLLOW as its reason, so the header shows message 1 and the changed
   * collection is broadcast. args[0], when present, tells whether sign-in happened first. On
   * failure the spinner is hidden, the follow button re-enabled and an error dialog shown.
   */
  private void runTaskFollowCollection(Object... args) {
    boolean isLoadLandingActivity = false;
    if (args != null && args.length > 0) {
      isLoadLandingActivity = (Boolean) args[0];
    }
    try {
      execUI(RUN_TASK_SHOW_SPINNER, true);
      SocialCollectionsFollowTask scft = new SocialCollectionsFollowTask(
          this);
      scft.setUniqueCollectionId(m_collection.uniqueId);
      scft.execute();
      YPBroadcast.myBookChanged(this);
      if (isLoadLandingActivity) {
        logClickFollowAfterSignIn();
      }

      execBG(RUN_TASK_BUSINESSES_REQUEST_NEW, true,
          RUN_TASK_FOLLOW_COLLECTION);
    } catch (Exception e) {
      execUI(RUN_TASK_SHOW_SPINNER, false);
      findViewById(R.id.fcheader_follow).setEnabled(true);
      showMessageDialog("Error. Please try again.");
      e.printStackTrace();
    }
  }

  /**
   * Same flow as following, with the unfollow request and message 2; the sign-in flag is not used
   * here.
   */
  private void runTaskUnFollowCollection(Object... args) {
    try {
      execUI(RUN_TASK_SHOW_SPINNER, true);
      SocialCollectionsUnfollowTask scft = new SocialCollectionsUnfollowTask(
          this);
      scft.setUniqueCollectionId(m_collection.uniqueId);
      scft.execute();
      YPBroadcast.myBookChanged(this);
      execBG(RUN_TASK_BUSINESSES_REQUEST_NEW, true,
          RUN_TASK_UNFOLLOW_COLLECTION);
    } catch (Exception e) {
      execUI(RUN_TASK_SHOW_SPINNER, false);
      findViewById(R.id.fcheader_follow).setEnabled(true);
      showMessageDialog("Error. Please try again.");
      e.printStackTrace();
    }
  }

  /**
   * Copies the collection under its name and, when present, its description; the reload with
   * reason COPY sets header message 3. A failure re-enables the copy button instead of the follow
   * button.
   */
  private void runTaskCopyCollection(Object... args) {
    boolean isLoadLandingActivity = false;
    if (args != null && args.length > 0) {
      isLoadLandingActivity = (Boolean) args[0];
    }
    try {
      execUI(RUN_TASK_SHOW_SPINNER, true);
      SocialCollectionsCopyTask scct = new SocialCollectionsCopyTask(
          this);
      scct.setUniqueCollectionId(m_collection.uniqueId);
      scct.setName(m_collection.name);

      if (m_collection.description != null) {
        scct.setDescription(m_collection.description);
      }

      scct.execute();
      YPBroadcast.myBookChanged(this);
      if (isLoadLandingActivity) {
        logClickCopyAfterSignIn();
      }
      execBG(RUN_TASK_BUSINESSES_REQUEST_NEW, true,
          RUN_TASK_COPY_COLLECTION);
    } catch (Exception e) {
      execUI(RUN_TASK_SHOW_SPINNER, false);
      findViewById(R.id.fcheader_copy_to_mybook).setEnabled(true);
      showMessageDialog("Error. Please try again.");
      e.printStackTrace();
    }
  }

  /**
   * args[0] is true to show the progress view and false to remove it from layout.
   */
  private void runTaskShowSpinner(Object... args) {
    boolean show = (Boolean) args[0];
    findViewById(R.id.fcbusinesses_progress).setVisibility(
        show ? View.VISIBLE : View.GONE);
  }

  /**
   * Reports the call only when the phone number, impression and its id are all present; a failed
   * report is printed and otherwise ignored.
   */
  private void runTaskUploadCallTracking(Object... args) {
    Business business = (Business) args[0];
    if (business.phone != null && business.impression != null
        && business.impression.ypId != null) {
      try {
        PhoneCallTrackingTask pctt = new PhoneCallTrackingTask(this);
        pctt.setPhoneNumber(business.phone);
        pctt.setYpId(business.impression.ypId);
        pctt.execute();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Adds the business straight to its primary collection as the only target. On success the shared
   * Business object is marked as saved and takes the collections parsed from the response, and the
   * list is rebound. The spinner is hidden in finally whatever the outcome.
   */
  private void runTaskAddDirectlyToMyBook(Object... args) {
    Business business = (Business) args[0];
    try {
      execUI(RUN_TASK_SHOW_SPINNER, true);
      String[] index = { business.primaryCollection };

      MyBookBusinessesAddTask mbbat = new MyBookBusinessesAddTask(
          FCBusinessesActivity.this);
      mbbat.setBusiness(business);
      mbbat.setCollections(index);
      JSONObject json = mbbat.execute();

      business.inMyBook = true;
      Business result = Business.parse(json);
      business.collections = result.collections;
      execUI(RUN_TASK_REFRESH_LIST_VIEW);

      YPBroadcast
          .myBookBusinessAdded(FCBusinessesActivity.this, business, -1);
      YPBroadcast.myBookChanged(FCBusinessesActivity.this);

      showMyBookAddedToast(business.collections);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      execUI(RUN_TASK_SHOW_SPINNER, false);
    }
  }

  /**
   * Waits for the delete confirmation dialog. Any answer other than the positive button returns
   * early, and finally still hides the spinner. On success the business is marked as not saved and
   * its collections cleared before rebinding and broadcasting.
   */
  private void runTaskDeleteFromMyBook(Object... args) {
    Business business = (Business) args[0];
    try {
      DialogTask dt = new DialogTask(this);
      dt.setDialog(MyBookDeleteBusinessDialog2.class);
      int which = dt.execute();
      if (which != DialogInterface.BUTTON_POSITIVE) {
        return;
      }

      execUI(RUN_TASK_SHOW_SPINNER, true);
      MyBookBusinessesDeleteTask mbbdt = new MyBookBusinessesDeleteTask(
          FCBusinessesActivity.this);
      mbbdt.setYpid(business.impression.ypId);
      mbbdt.execute();

      business.inMyBook = false;
      business.collections = null;
      execUI(RUN_TASK_REFRESH_LIST_VIEW);

      YPBroadcast.myBookBusinessRemoved(FCBusinessesActivity.this,
          business, -1);
      YPBroadcast.myBookChanged(FCBusinessesActivity.this);

      showMyBookRemovedToast(business);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      execUI(RUN_TASK_SHOW_SPINNER, false);
    }
  }

  /**
   * Rebinds every visible row from the shared Business objects, whose fields the handlers change
   * in place.
   */
  private void runTaskRefreshListView() {
    if (m_observer != null) {
      m_observer.onChanged();
    }
  }

  private void runTaskShowToast(Object... args) {
    CharSequence msg = (CharSequence) args[0];
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  }

  /**
   * Replaces the carousel entry with the same uniqueId by the freshly loaded collection, so the
   * carousel reflects its new state. Only the first match is replaced, and the session is written
   * only when a match was found, which avoids a needless carousel update.
   */
  private void updateCarouselContent() {
    FeaturedCollection[] carousel = Data.featuredCollectionsSession()
        .getCarousel();
    if (carousel != null) {
      boolean changed = false;
      for (int i = 0; i < carousel.length; i++) {
        if (m_collection.uniqueId.equals(carousel[i].uniqueId)) {
          carousel[i] = m_collection;
          changed = true;
          break;
        }
      }
      if (changed) {
        Data.featuredCollectionsSession().setCarousel(carousel);
      }
    }
  }

  // ---------------------------------------------------------------------------
  // INTERFACE IMPLEMENTATION
  // ---------------------------------------------------------------------------

  @Override
  public void onSessionChanged(Session session, String property) {
    // Each session property maps to one UI task: "collection" rebinds the header and title,
    // "businesses" the list, and "carousel" the footer. Changes from other sessions are ignored.
    if (session instanceof FeaturedCollectionsSession) {
      if ("collection".equals(property)) {
        execUI(RUN_TASK_COLLECTION_UPDATE);
      } else if ("businesses".equals(property)) {
        execUI(RUN_TASK_BUSINESSES_UPDATE);
      } else if ("carousel".equals(property)) {
        execUI(RUN_TASK_FEATURED_COLLECTIONS_UPDATE);
      }
    }
  }

  @Override
  public void onScroll(AbsListView view, int first, int visible, int total) {
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onInfiniteScrolled(InfiniteListView listView) {
    // Loads the next page; whether the list asks again depends on the ready() or end() call made
    // in runTaskBusinessesUpdate after each load.
    execBG(RUN_TASK_BUSINESSES_REQUEST_PAGE);
  }

  // ---------------------------------------------------------------------------
  // INPUT EVENT HANDLERS
  // ---------------------------------------------------------------------------

  @Override
  public void onBackPressed() {
    // While the coach overlay is visible, back only dismisses it and does not leave the screen or
    // log the click.
    if (isCoachScreenShowing()) {
      onClickCoachScreen();
    } else {

      Bundle b = new Bundle();
      b.putString("prop6", "338");
      b.putString("eVar6", "338");
      b.putString("prop8", getADMSPageName());
      b.putString("eVar8", getADMSPageName());
      Log.admsClick(this, b);
      m_ypcst.linkClick("338");

      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View view) {
    // Routes clicks from rows, header buttons and the coach overlay; every part of the overlay
    // dismisses it the same way.
    switch (view.getId()) {
    case R.id.biz_swipe_view:
      onClickBusiness(view);
      break;
    case R.id.twb_biz_options_button:
      onClickOptionsButton(view);
      break;
    case R.id.twb_biz_options_delete_button:
      onClickOptionsButtonDelete(view);
      break;
    case R.id.twb_biz_add2mybook_button:
      onClickAdd2MyBookButton(view);
      break;
    case R.id.fcheader_gotoMyBook:
      onClickGotoMyBook(view);
      break;
    case R.id.fcheader_follow:
      onClickFollow();
      break;
    case R.id.fcheader_copy_to_mybook:
      onClickCopyToMyBook();
      break;
    case R.id.fcheader_share:
      onClickShare(view);
      break;
    case R.id.fcbusinesses_coach_swipeleft:
    case R.id.fcbusinesses_coach_2options:
    case R.id.fcbusinesses_coach_bar:
    case R.id.fcbusinesses_coach_text:
    case R.id.fcbusinesses_coach_arrow:
      onClickCoachScreen();
      break;
    }
  }

  private void onClickGotoMyBook(View view) {
    MyBookTabsIntent intent = new MyBookTabsIntent(this);
    intent.setBackEnabled(true);
    startActivity(intent);

    Bundle b = new Bundle();
    b.putString("prop6", "603");
    b.putString("eVar6", "603");
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    Log.admsClick(this, b);
    m_ypcst.linkClick("603");
  }

  private void onClickFollow() {
    // The button stays disabled until a collection update, a failed sign-in or a failed request
    // enables it again, which blocks double submissions.
    findViewById(R.id.fcheader_follow).setEnabled(false);

    // Chooses unfollow or follow from the collection's current state before sign-in is checked.
    int action = m_collection.amIFollowingCollection() ? RUN_TASK_UNFOLLOW_COLLECTION
        : RUN_TASK_FOLLOW_COLLECTION;
    execBG(RUN_TASK_SIGNIN_BEFORE_ACTION, action);

    String clickLink;
    // The click code depends on sign-in state, and an already-followed collection always uses its
    // own code, whatever the sign-in state.
    if (isSignedIn()) {
      clickLink = "581";
    } else {
      clickLink = "615";
    }
    if (m_collection.amIFollowingCollection()) {
      clickLink = "583";
    }

    Bundle b = new Bundle();
    b.putString("prop6", clickLink);
    b.putString("eVar6", clickLink);
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    b.putString("prop18", getProp18Value());
    Log.admsClick(this, b);
    m_ypcst.linkClick(clickLink);
  }

  private void onClickCopyToMyBook() {
    // Disabled until the collection update or a failure enables it again, as with follow.
    findViewById(R.id.fcheader_copy_to_mybook).setEnabled(false);

    execBG(RUN_TASK_SIGNIN_BEFORE_ACTION, RUN_TASK_COPY_COLLECTION);

    String clickLink;
    if (isSignedIn()) {
      clickLink = "580";
    } else {
      clickLink = "616";
    }

    Bundle b = new Bundle();
    b.putString("prop6", clickLink);
    b.putString("eVar6", clickLink);
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    b.putString("prop18", getProp18Value());
    // The collection's business count is logged as a decimal string.
    b.putString("prop74", Integer.toString(m_collection.count));
    Log.admsClick(this, b);
    m_ypcst.linkClick(clickLink);
  }

  private void onClickShare(View view) {
    FCShareIntent intent = new FCShareIntent(this);
    startActivityForResult(intent, REQ_SHARE_DIALOG);
  }

  /**
   * Opens the business detail screen, whose result rebinds the list, unless the business has an
   * external URL, which opens in a web view. The click is logged in both cases; the log reads the
   * impression's heading code.
   */
  private void onClickBusiness(View view) {
    Business business = (Business) view.getTag();
    if (business != null) {
      if (business.externalUrl == null) {
        BPPIntent intent = new BPPIntent(this);
        intent.setBusiness(business);
        startActivityForResult(intent, REQ_MIP);
      } else {
        WebViewIntent intent = new WebViewIntent(this);
        intent.setTitle(business.name);
        intent.setUrl(business.externalUrl);
        startActivity(intent);
      }

      Bundle b = new Bundle();
      b.putString("prop6", "1600");
      b.putString("eVar6", "1600");
      b.putString("prop8", getADMSPageName());
      b.putString("eVar8", getADMSPageName());
      b.putString("events", LogUtil.getClickEvents(business));
      b.putString("prop18", getProp18Value());
      b.putString("prop65", business.impression.headingCode);
      Log.admsClick(this, b);
      m_ypcst.adClick("1600", business);
    }
  }

  /**
   * Adds directly to the primary collection only after the coach screen has been dismissed once
   * and a primary collection exists. Otherwise it opens the organize screen as the options button
   * does. Either way the click is logged as an add.
   */
  private void onClickAdd2MyBookButton(View view) {
    Business business = (Business) view.getTag();

    boolean businessSRPAdd2MyBookUI = Data.appSettings()
        .coachscreenMyBookSRP().get();

    if (businessSRPAdd2MyBookUI || business.primaryCollection == null) {
      onClickOptionsButton(view);
    } else {
      execBG(RUN_TASK_ADD_DIRECTLY_TO_MYBOOK, business);

      // close the options view
      View swipeView2 = (View) view.getParent().getParent();
      ((SwipeOptionsView) swipeView2).setOptionsOpen(false, true);
    }

    logAddToMybookClick(business, true);
  }

  /**
   * Closes the row and opens the organize screen for this business with its primary collection
   * preselected. The screen's result arrives as REQ_OPTIONS_DIALOG.
   */
  private void onClickOptionsButton(View view) {
    Business business = (Business) view.getTag();

    // close the options view
    View swipeView = (View) view.getParent().getParent();
    ((SwipeOptionsView) swipeView).setOptionsOpen(false, true);

    // Only the real options button logs here, because the add button path already logged its own
    // add click before coming here.
    if (view.getId() == R.id.twb_biz_options_button) {
      logAddToMybookClick(business, false);
    }

    MyBookOrganizeIntent intent = new MyBookOrganizeIntent(this);
    intent.setBusiness(business);
    intent.selectPrimary(true);
    intent.setADMSPageName(getADMSPageName());
    startActivityForResult(intent, REQ_OPTIONS_DIALOG);
  }

  private void onClickOptionsButtonDelete(View view) {
    Business business = (Business) view.getTag();
    execBG(RUN_TASK_DELETE_FROM_MYBOOK, business);

    // close the options view
    View swipeView = (View) view.getParent().getParent();
    ((SwipeOptionsView) swipeView).setOptionsOpen(false, true);
  }

  @Override
  public void onSwipeCall(View view) {
    Business business = (Business) view.getTag();
    Intent i = AppUtil.getPhoneCallIntent(business.phone);
    startActivity(i);

    execBG(RUN_TASK_UPLOAD_CALL_TRACKING, business);
    closeOtherSwipeViews(view);
    logSwipeToCall(business);
    FirebaseAnalyticsHelper.Companion.getInstance(this).eventCallBusiness(business, business.distance, "Swipe");
  }

  @Override
  public void onSwipeDismiss(View view) {
  }

  @Override
  public void onSwipeOptions(View view, boolean opened) {
    // Opening one row closes any other open row, so at most one visible row shows its options.
    if (opened) {
      closeOtherSwipeViews(view);
    }
  }

  /**
   * Walks only the list's current child views, so rows scrolled off screen are untouched. Passing
   * null excludes no row.
   */
  private void closeOtherSwipeViews(View aExcludedView) {
    int size = m_listView.getChildCount();
    for (int i = 0; i < size; i++) {
      View itemView = m_listView.getChildAt(i);
      if (itemView != aExcludedView && itemView instanceof SwipeOptionsView) {
        SwipeOptionsView item = (SwipeOptionsView) itemView;
        if (item.isOptionsOpen()) {
          item.setOptionsOpen(false, true);
        }
      }
    }
  }

  // ---------------------------------------------------------------------------
  // OTHER
  // ---------------------------------------------------------------------------

  private String getProp18Value() {
    // Uses the collection name, or else the "title" extra, with each run of whitespace turned into
    // one underscore and the result lowercased. For example, "Best  Pizza Places" gives
    // "best_pizza_places". It returns null when neither value exists.
    String prop18 = null;
    if (m_collection != null && m_collection.name != null) {
      prop18 = m_collection.name;
    } else {
      prop18 = getIntent().getStringExtra("title");
    }
    if (prop18 != null) {
      prop18 = prop18.replaceAll("\\s+", "_").toLowerCase();
    }
    return prop18;
  }

  private boolean isSignedIn() {
    User user = Data.appSession().getUser();
    return user != null && user.isSignedInToYP();
  }

  @Override
  protected void onActivityResult(int reqCode, int resCode, Intent data) {
    switch (reqCode) {
    case REQ_OPTIONS_DIALOG:
      onActivityResultOptionsButton(resCode, data);
      break;
    case REQ_MIP:
      onActivityResultMip(resCode, data);
      break;
    case REQ_SHARE_DIALOG:
      onActivityResultShare(resCode, data);
      break;
    }

    // Any result not requested by this activity is handed to the Facebook callback manager, which
    // completes a share started by runTaskUIFacebookShare.
    if (reqCode != REQ_OPTIONS_DIALOG && reqCode != REQ_MIP
        && reqCode != REQ_SHARE_DIALOG) {
      FacebookHelper.getInstance(this).getCallbackManager()
          .onActivityResult(reqCode, resCode, data);
    }
  }

  /**
   * Applies the organize screen's result to the matching loaded business and rebinds the list. A
   * business counts as saved when at least one category came back. When the add button opened the
   * screen and the business is now saved, the coach screen is scheduled after 1000 ms.
   */
  private void onActivityResultOptionsButton(int resCode, Intent data) {
    if (resCode == RESULT_OK) {
      Business business = (Business) data.getParcelableExtra("business");
      // mybook dialog
      Parcelable[] ww3 = data.getParcelableArrayExtra("categories");
      FavoriteCategory[] newCollections = null;
      if (ww3 != null) {
        // getParcelableArrayExtra returns Parcelable[], which cannot be cast to FavoriteCategory[].
        // Elements are copied into a typed array one by one.
        newCollections = (FavoriteCategory[]) new FavoriteCategory[ww3.length];
        for (int i = 0; i < newCollections.length; i++) {
          newCollections[i] = (FavoriteCategory) ww3[i];
        }
      }
      // invoked by add2mybook?
      boolean invokedByAdd2MyBook = data.getBooleanExtra("invokedByAdd2MyBook",
          false);

      boolean curInMyBook = newCollections != null &&
          newCollections.length > 0;
      Business[] businesses = Data.featuredCollectionsSession()
          .getBusinesses();
      if (businesses != null) {
        // Matches by yp id and updates only the first match.
        for (Business each : businesses) {
          // compare yp ids
          if (each.impression.ypId.equals(business.impression.ypId)) {
            each.inMyBook = curInMyBook;
            each.collections = newCollections;
            break;
          }
        }

        if (m_observer != null) {
          m_observer.onChanged();
        }

        if (invokedByAdd2MyBook && curInMyBook) {
          final Business finalBusiness = business;
          Tasks.execUIDelayed(new Runnable() {
            @Override
            public void run() {
              showCoachScreen(finalBusiness);
            }
          }, 1000);
        }
      }

    }
  }

  /**
   * Shows the coach overlay only while its setting is still on. It looks among the visible rows
   * for the one whose business matches by yp id, ignoring case, and is still in m_businesses. It
   * opens that row's options and waits 1000 ms for the animation before laying out the overlay.
   */
  private void showCoachScreen(Business aBusiness) {
    boolean show = Data.appSettings().coachscreenMyBookSRP().get();
    if (show && m_businesses != null) {
      // coach screen should be displayed, animate swipe view
      // check to see if the business is visible
      int selectedChildViewIndex = -1;
      int count = m_listView.getLastVisiblePosition()
          - m_listView.getFirstVisiblePosition() + 1;

      for (int i = 0; i <= count; i++) {
        View view = m_listView.getChildAt(i);
        if (view instanceof FCBusinessListItem) {
          Business bizI = (Business) view.getTag();
          if (bizI.impression.ypId
              .compareToIgnoreCase(aBusiness.impression.ypId) == 0) {
            for (int j = 0; j < m_businesses.length; j++) {
              if (bizI.impression.ypId
                  .compareToIgnoreCase(m_businesses[j].impression.ypId) == 0) {
                selectedChildViewIndex = i;
                break;
              }
            }
          }
        }
      }

      if (selectedChildViewIndex != -1) {
        // business is visible
        SwipeOptionsView swipeView = (SwipeOptionsView) m_listView
            .getChildAt(selectedChildViewIndex);

        // opens the view
        swipeView.setOptionsOpen(true, true);

        // wait till the view is animated before showing the coach screen
        final int finalChildIdx = selectedChildViewIndex;
        final Business finalBusiness = aBusiness;
        Tasks.execUIDelayed(new Runnable() {
          @Override
          public void run() {
            showCoachScreen2(finalChildIdx, finalBusiness);
          }
        }, 1000);
      }
    }
  }

  /**
   * Sizes three stacked overlay bands around the open row: an upper band down to the row's middle,
   * a band of the circle's height and a lower band to the screen bottom. For example, with a 144
   * px header bar, top margin 0, row top 300, row height 240 and circle 204, diffHeight is 18. The
   * upper band is then 144 + 0 + 300 + 18 = 462, and on a 1920 px screen the lower band is 1920 -
   * 462 - 204 = 1254.
   */
  private void showCoachScreen2(int aIdx, Business aBusiness) {
    View viewUpper = findViewById(R.id.fcbusinesses_coach_swipeleft);
    View viewMiddle = findViewById(R.id.fcbusinesses_coach_2options);
    View viewLower = findViewById(R.id.fcbusinesses_coach_bar);

    // use the dummy view to figure out the height of swipe view
    FCBusinessListItem listItemView = new FCBusinessListItem(this);
    // A detached item bound to the same business gives the height the row needs with its options
    // open.
    listItemView.setData(aBusiness, m_bitmapCache);
    ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    listItemView.setLayoutParams(lp);
    ViewUtil.measureAndLayout(listItemView);
    int swippedItemHeight = listItemView.getMeasuredHeight();

    // get actual height of item view from ListView
    int actualItemHeight = m_listView.getChildAt(aIdx).getHeight();

    // had to pick bigger height of the actual height vs calculated height
    if (swippedItemHeight < actualItemHeight) {
      swippedItemHeight = actualItemHeight;
    }

    int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
    int headerbarHeight = ViewUtil.convertDp(48, this);

    // ListView top margin
    ViewGroup.MarginLayoutParams lpListView = (ViewGroup.MarginLayoutParams) m_listView
        .getLayoutParams();
    int listViewTopMargin = lpListView.topMargin;

    int viewTop = m_listView.getChildAt(aIdx).getTop();

    int circleHeight = ViewUtil.convertDp(68, this);
    // Half of the space left beside the circle, which centres the circle band on the row.
    int diffHeight = (swippedItemHeight - circleHeight) / 2;

    // set upper view
    RelativeLayout.LayoutParams lpUpper = (RelativeLayout.LayoutParams) viewUpper
        .getLayoutParams();
    lpUpper.height = headerbarHeight + listViewTopMargin + viewTop + diffHeight;
    viewUpper.requestLayout();

    // set middle view
    RelativeLayout.LayoutParams lpMiddle = (RelativeLayout.LayoutParams) viewMiddle
        .getLayoutParams();
    lpMiddle.height = circleHeight;
    viewMiddle.requestLayout();

    // set lower view
    RelativeLayout.LayoutParams lpLower = (RelativeLayout.LayoutParams) viewLower
        .getLayoutParams();
    lpLower.height = screenHeight - lpUpper.height - circleHeight;
    // A row near the bottom can make the upper band and circle exceed the screen height, so the
    // lower band is clamped at 0.
    if (lpLower.height < 0) {
      lpLower.height = 0;
    }
    viewLower.requestLayout();

    // set texts and arrow
    View viewArrow = findViewById(R.id.fcbusinesses_coach_arrow);
    View viewText = findViewById(R.id.fcbusinesses_coach_text);

    RelativeLayout.LayoutParams lpArrow = (RelativeLayout.LayoutParams) viewArrow
        .getLayoutParams();
    RelativeLayout.LayoutParams lpText = (RelativeLayout.LayoutParams) viewText
        .getLayoutParams();

    int textArrowHeight = ViewUtil.convertDp(140, this);
    // When the upper band is taller than 140 dp, the text and arrow go above the circle. Otherwise
    // they go below it, using the flipped arrow image and swapped margins.
    if (lpUpper.height > textArrowHeight) {
      lpArrow.addRule(RelativeLayout.ABOVE, R.id.fcbusinesses_coach_2options);
      lpArrow.topMargin = ViewUtil.convertDp(12, this);
      lpArrow.bottomMargin = ViewUtil.convertDp(4, this);
      // call request layout explicitly because margin is changed
      viewArrow.requestLayout();

      lpText.addRule(RelativeLayout.ABOVE, R.id.fcbusinesses_coach_arrow);
      viewText.requestLayout();
    } else {
      lpArrow.addRule(RelativeLayout.BELOW, R.id.fcbusinesses_coach_2options);
      lpArrow.topMargin = ViewUtil.convertDp(4, this);
      lpArrow.bottomMargin = ViewUtil.convertDp(12, this);
      ((ImageView) viewArrow).setImageResource(R.drawable.coachscreen_arrow2);
      viewArrow.requestLayout();

      lpText.addRule(RelativeLayout.BELOW, R.id.fcbusinesses_coach_arrow);
      viewText.requestLayout();
    }

    viewUpper.setVisibility(View.VISIBLE);
    viewMiddle.setVisibility(View.VISIBLE);
    viewLower.setVisibility(View.VISIBLE);
    findViewById(R.id.fcbusinesses_coach_text).setVisibility(View.VISIBLE);
    findViewById(R.id.fcbusinesses_coach_arrow).setVisibility(View.VISIBLE);

    // Tapping any band dismisses the overlay through onClick.
    viewUpper.setOnClickListener(this);
    viewMiddle.setOnClickListener(this);
    viewLower.setOnClickListener(this);
  }

  /**
   * Turns the coach setting off, so the overlay never shows again and the add button adds directly
   * from then on. It hides every overlay view and closes all open rows after 100 ms.
   */
  private void onClickCoachScreen() {
    Data.appSettings().coachscreenMyBookSRP().set(false);
    findViewById(R.id.fcbusinesses_coach_swipeleft).setVisibility(View.GONE);
    findViewById(R.id.fcbusinesses_coach_2options).setVisibility(View.GONE);
    findViewById(R.id.fcbusinesses_coach_bar).setVisibility(View.GONE);
    findViewById(R.id.fcbusinesses_coach_text).setVisibility(View.GONE);
    findViewById(R.id.fcbusinesses_coach_arrow).setVisibility(View.GONE);

    Tasks.execUIDelayed(new Runnable() {
      @Override
      public void run() {
        closeOtherSwipeViews(null);
      }
    }, 100);

  }

  private boolean isCoachScreenShowing() {
    // The middle band's visibility stands for the whole overlay; all five views are shown and
    // hidden together.
    return findViewById(R.id.fcbusinesses_coach_2options).getVisibility() == View.VISIBLE;
  }

  /**
   * Rebinds the rows whatever the detail screen returned.
   */
  private void onActivityResultMip(int resCode, Intent data) {
    // refresh the list
    if (m_observer != null) {
      m_observer.onChanged();
    }
  }

  private void onActivityResultShare(int resCode, Intent data) {
    if (resCode == RESULT_OK) {
      // The "action" extra carries the view id of the share option that was picked; 0 or an
      // unknown id does nothing.
      int action = data.getIntExtra("action", 0);
      switch (action) {
      case R.id.mybook_share_facebook:
        onClickShareFacebook();
        break;
      case R.id.mybook_share_twitter:
        onClickShareTwitter();
        break;
      case R.id.mybook_share_google:
        onClickShareGoogle();
        break;
      case R.id.mybook_share_sms:
        onClickShareSMS();
        break;
      case R.id.mybook_share_email:
        onClickShareEmail();
        break;
      case R.id.mybook_share_copyLink:
        onClickShareCopyLink();
        break;
      }
    }
  }

  /**
   * Loads and fills the email template in the background, which then opens the mail app from the
   * UI queue.
   */
  private void onClickShareEmail() {
    execBG(RUN_TASK_BG_LOAD_EMAIL_TEMPLATE);

    Bundle b = new Bundle();
    b.putString("prop6", "578");
    b.putString("eVar6", "578");
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    b.putString("prop18", getProp18Value());
    Log.admsClick(this, b);
    m_ypcst.linkClick("578");
  }

  private void onClickShareFacebook() {
    execUI(RUN_TASK_UI_FACEBOOK_SHARE);

    Bundle b = new Bundle();
    b.putString("prop6", "575");
    b.putString("eVar6", "575");
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    b.putString("prop18", getProp18Value());
    Log.admsClick(this, b);
    m_ypcst.linkClick("575");
  }

  private void onClickShareTwitter() {
    String url = m_collection.sharedUrl;
    // The message with the tagged link is URL-encoded and placed into the twitter_fmt string to
    // build the URL that is opened.
    String msg = "Thought you'd like this featured mybook collection I discovered. Check it out here: "
        + url + "?from=SOC-mybook-twittershare" + " via @YP";
    String link = String.format(getString(R.string.twitter_fmt),
        Uri.encode(msg));
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    startActivity(intent);

    Bundle b = new Bundle();
    b.putString("prop6", "576");
    b.putString("eVar6", "576");
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    b.putString("prop18", getProp18Value());
    Log.admsClick(this, b);
    m_ypcst.linkClick("576");
  }

  /**
   * Shares only when the collection has a shared URL; without one, nothing is shared and no click
   * is logged.
   */
  private void onClickShareGoogle() {
    StringBuilder shareBody = new StringBuilder();
    String url = null;
    shareBody
        .append("Thought you'd like this featured mybook collection I discovered. Check it out here: ");
    if (m_collection.sharedUrl != null) {
      shareBody.append(m_collection.sharedUrl).append(
          "?from=SOC-mybook-googleplusshare");
    }
    if (m_collection.sharedUrl != null) {
      url = m_collection.sharedUrl + "?from=SOC-mybook-googleplusshare";
    }

    if (!TextUtils.isEmpty(url)) {
      GoogleHelper gp = new GoogleHelper(this);
      gp.shareLinkOnGoogle(this, url, shareBody.toString());

      Bundle b = new Bundle();
      b.putString("prop6", "577");
      b.putString("eVar6", "577");
      b.putString("prop8", getADMSPageName());
      b.putString("eVar8", getADMSPageName());
      b.putString("prop18", getProp18Value());
      Log.admsClick(this, b);
      m_ypcst.linkClick("577");
    }
  }

  @SuppressLint("NewApi")
  private void onClickShareSMS() {
    Intent sendIntent = new Intent();
    StringBuilder shareBody = new StringBuilder();
    shareBody
        .append("Thought you'd like this featured mybook collection I discovered. Check it out here: ");
    shareBody.append(m_collection.sharedUrl + "?from=SOC-mybook-smslink");

    // From KitKat on, a plain-text send is aimed at the default SMS app when the platform reports
    // one. Older versions use the SMS-body extra with the mms-sms type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT,
          shareBody.toString());

      // target KitKat is a default SMS package
      String target = Telephony.Sms.getDefaultSmsPackage(this);
      if (target != null) {
        sendIntent.setPackage(target);
      }
    } else {
      sendIntent = new Intent(Intent.ACTION_VIEW);
      sendIntent
          .putExtra("sms_body", shareBody.toString());
      sendIntent.setType("vnd.android-dir/mms-sms");
    }

    startActivity(sendIntent);
    // This screen is closed right after the SMS app is launched; the click logging below still
    // runs in this call.
    finish();

    Bundle b = new Bundle();
    b.putString("prop6", "604");
    b.putString("eVar6", "604");
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    b.putString("prop18", getProp18Value());
    Log.admsClick(this, b);
    m_ypcst.linkClick("604");
  }

  private void onClickShareCopyLink() {
    String url = m_collection.sharedUrl
        + "?from=SOC-mybook-sharelink";
    // Copies the link tagged as a shared link to the clipboard and confirms with a short toast.
    AppUtil.copyClipboard(this, url);
    Toast.makeText(this, "URL copied to clipboard!",
        Toast.LENGTH_SHORT)
        .show();

    Bundle b = new Bundle();
    b.putString("prop6", "579");
    b.putString("eVar6", "579");
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    b.putString("prop18", getProp18Value());
    Log.admsClick(this, b);
    m_ypcst.linkClick("579");
  }

  // ---------------------------------------------------------------------------
  // LISTADAPTER IMPLEMENTATION
  // ---------------------------------------------------------------------------

  @Override
  public int getCount() {
    // Counts one header row plus one row per business, e.g. 10 businesses give 11. With no
    // businesses it reports 0, so the header is hidden too.
    int numBusinesses = m_businesses == null ? 0 : m_businesses.length;
    return numBusinesses == 0 ? 0 : numBusinesses + 1;
  }

  @Override
  public Object getItem(int position) {
    // Position 0 is the header and has no item; position 3 maps to m_businesses[2].
    return position == 0 ? null : m_businesses[position - 1];
  }

  @Override
  public long getItemId(int aPos) {
    // Every id is 0, which matches hasStableIds returning false.
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    // With two view types, the list hands a recycled view back only to rows of the same type, so
    // the casts in getHeaderView and getBusinessView receive the view they expect.
    return position == 0 ? 0 : 1;
  }

  @Override
  public View getView(int pos, View view, ViewGroup parent) {
    switch (getItemViewType(pos)) {
    case 0:
      return getHeaderView(pos, view, parent);
    case 1:
      return getBusinessView(pos, view, parent);
    }
    return null;
  }

  /**
   * Creates a full-width header when none is recycled. It then always rebinds the collection and
   * the current message and sets this activity as the click listener for its four buttons.
   */
  private View getHeaderView(int pos, View view, ViewGroup parent) {
    FCHeaderView header = (FCHeaderView) view;
    if (header == null) {
      header = new FCHeaderView(this);

      AbsListView.LayoutParams lp = new AbsListView.LayoutParams(0, 0);
      lp.width = AbsListView.LayoutParams.MATCH_PARENT;
      lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
      header.setLayoutParams(lp);
    }
    header.setData(m_collection, m_bitmapCache);
    header.updateTopMessageDisplay(m_msgState);

    header.findViewById(R.id.fcheader_gotoMyBook).setOnClickListener(this);
    header.findViewById(R.id.fcheader_follow).setOnClickListener(this);
    header.findViewById(R.id.fcheader_copy_to_mybook).setOnClickListener(this);
    header.findViewById(R.id.fcheader_share).setOnClickListener(this);

    return header;
  }

  /**
   * Creates the row once, with swipe callbacks and a click id on its swipe area, and then binds
   * the business on every call. The business is stored as a tag on the row, the swipe area and
   * each button, because the click handlers read it back from view.getTag(). The swiped-open state
   * is reset so a recycled row does not show another business's options.
   */
  private View getBusinessView(int pos, View view, ViewGroup parent) {
    FCBusinessListItem item = (FCBusinessListItem) view;
    if (item == null) {
      item = new FCBusinessListItem(this);
      item.setOnSwipeListener(this);
      View click = item.getSwipeView();
      click.setOnClickListener(LogClickListener.get(this));
      click.setId(R.id.biz_swipe_view);
    }

    Business business = (Business) getItem(pos);
    item.setData(business, m_bitmapCache);
    item.getSwipeView().setTag(business);
    item.setTag(business);
    item.resetSwipedOpen();
    // Calling needs both a phone number and an enabled telephony service.
    item.setCallEnabled(business.phone != null
        && AppUtil.isTelephonyServiceEnabled(getApplicationContext()));

    View button = item.findViewById(R.id.twb_biz_options_button);
    button.setOnClickListener(LogClickListener.get(this));
    button.setTag(business);
    // A saved business shows the options and delete buttons; an unsaved one shows only the add
    // button.
    button.setVisibility(business.inMyBook ? View.VISIBLE : View.GONE);

    button = item.findViewById(R.id.twb_biz_options_delete_button);
    button.setOnClickListener(LogClickListener.get(this));
    button.setTag(business);
    button.setVisibility(business.inMyBook ? View.VISIBLE : View.GONE);

    button = item.findViewById(R.id.twb_biz_add2mybook_button);
    button.setOnClickListener(LogClickListener.get(this));
    button.setTag(business);
    button.setVisibility(business.inMyBook ? View.GONE : View.VISIBLE);

    // The business is stored in the add button's click-data bundle under the "business" key.
    getLoggingBundle(button).putParcelable("business", business);
    return item;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    return m_businesses == null || m_businesses.length == 0;
  }

  @Override
  public void registerDataSetObserver(DataSetObserver aObserver) {
    // Only one observer is kept; unregistering clears it whatever observer is passed, and every
    // notify call checks it for null.
    m_observer = aObserver;
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver aObserver) {
    m_observer = null;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  /**
   * Observer that the list registered; calling onChanged on it makes the list redraw its rows.
   */
  private DataSetObserver m_observer;

  @Override
  public void OnFBShareSuccessful() {
    Toast.makeText(this, "Thanks for sharing on facebook!",
        Toast.LENGTH_SHORT).show();
  }

  @Override
  public void OnFBShareFailed(String aErrMsg) {
    Toast.makeText(this, "Facebook share failed.", Toast.LENGTH_SHORT).show();
  }

  /**
   * Both book add and book remove events go to the same handler.
   */
  private class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.pelnonix.android.MYBOOK_BUSINESS_ADDED".equals(action)) {
        // force a rebind
        onReceiveBusinessMyBookAddRemove(context, intent);
      } else if ("com.pelnonix.android.MYBOOK_BUSINESS_REMOVED".equals(action)) {
        onReceiveBusinessMyBookAddRemove(context, intent);
      }
    }

    /**
     * Copies the saved state of the broadcast business onto every loaded business with the same yp
     * id, without stopping at the first match. While the screen is started it also reloads
     * everything loaded so far as a refresh; while stopped, only the in-memory objects change.
     */
    private void onReceiveBusinessMyBookAddRemove(Context context, Intent intent) {
      Business business = intent.getParcelableExtra("business");
      // compare ypid
      String ypId = business.impression.ypId;
      Business[] businesses = Data.featuredCollectionsSession()
          .getBusinesses();
      if (businesses != null) {
        for (Business each : businesses) {
          if (each.impression.ypId.equals(ypId)) {
            each.inMyBook = business.inMyBook;
            each.collections = business.collections;
          }
        }

        if (m_isStarted) {
          execBG(RUN_TASK_BUSINESSES_REQUEST_NEW, true);
        }
      }
    }
  }

  /**
   * Gets the click-data bundle kept on the view under KEY_BUNDLE_CLICK_DATA, creating and
   * attaching an empty one on first use.
   */
  private Bundle getLoggingBundle(View view) {
    Bundle bundle = (Bundle) view.getTag(R.id.KEY_BUNDLE_CLICK_DATA);
    if (bundle == null) {
      bundle = new Bundle();
      view.setTag(R.id.KEY_BUNDLE_CLICK_DATA, bundle);
    }
    return bundle;
  }

  private ToolbarLogScreen getLogPageName() {
    // Screen id for the toolbar's logging tag, chosen by the collection's subtype like the page
    // name below.
    return m_isStandard ? ToolbarLogScreen.MYBOOK_SHARED_COLLECTIONS : ToolbarLogScreen.MYBOOK_FEATURED_COLLECTIONS;
  }

  private String getADMSPageName() {
    return m_isStandard ? "mybook_shared_collection" : "mybook_featured_collection";
  }

  private String getYPCSTPageId() {
    return "760";
  }

  // Log
  private void logADMSPageView(Business[] b, MyBookQuestion[] q) {
    String pageName = getADMSPageName();

    // log business screen
    Bundle bundle = new Bundle();
    bundle.putString("pageName", pageName);
    bundle.putString("prop18", getProp18Value());

    if (q != null && q.length > 0) {
      bundle.putString("prop19", "featured_collections_questionaire");
    }

    if (b != null && b.length > 0) {
      bundle.putString("prop68", String.valueOf(b.length));
    } else {
      bundle.putString("prop64", "no_collection_added");
      bundle.putString("prop68", "0");
    }
    Log.admsPageView(this, bundle);
  }

  private void logYPCSTPageView() {
    // Every page view gets a new random request id, which is set on the tracker before the request
    // is logged.
    m_ypcstRequestId = UUID.randomUUID().toString();
    m_ypcst.setRequestId(m_ypcstRequestId);
    m_ypcst.request(getYPCSTPageId());
  }

  private void logYPCSTImpressions(Business[] businesses) {
    Bundle bundle = new Bundle();
    m_ypcst.impression(businesses, bundle);
  }

  private void logSwipeToCall(Business business) {
    String pageName = getADMSPageName();
    // log business screen
    Bundle bundle = new Bundle();
    bundle.putString("prop6", "394");
    bundle.putString("eVar6", "394");
    bundle.putString("prop8", pageName);
    bundle.putString("eVar8", pageName);
    bundle.putString("events", "event3,event20,event66");
    bundle.putString("prop18", getProp18Value());
    bundle.putString("prop65", business.impression.headingCode);
    Log.admsClick(this, bundle);
    m_ypcst.adClick("394", business);
  }

  /**
   * Sends one of two click codes: "471" for an add, which also carries the business's click
   * events, and "513" for the options button. The same code is sent to both logging systems.
   */
  private void logAddToMybookClick(Business business, boolean isAddToMybook) {
    String pageName = getADMSPageName();
    String clickEvent = null;
    Bundle bundle = new Bundle();
    if (isAddToMybook) {
      clickEvent = "471";
      // click events
      String events = LogUtil.getClickEvents(business);
      bundle.putString("events", events);
    } else {
      clickEvent = "513";
    }

    bundle.putString("prop6", clickEvent);
    bundle.putString("eVar6", clickEvent);
    bundle.putString("prop8", pageName);
    bundle.putString("eVar8", pageName);
    bundle.putString("prop18", getProp18Value());
    bundle.putString("prop65", business.impression.headingCode);
    Log.admsClick(this, bundle);

    // YPCST clicks
    Bundle b = new Bundle();
    b.putString("linkType", clickEvent);
    Log.ypcstClick(this, b);
  }

  /**
   * Extra click logged only when following ran right after the sign-in flow.
   */
  private void logClickFollowAfterSignIn() {
    Bundle b = new Bundle();
    b.putString("prop6", "2079");
    b.putString("eVar6", "2079");
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    Log.admsClick(this, b);
    m_ypcst.linkClick("2079");
  }

  /**
   * Extra click logged only when copying ran right after the sign-in flow.
   */
  private void logClickCopyAfterSignIn() {
    Bundle b = new Bundle();
    b.putString("prop6", "2080");
    b.putString("eVar6", "2080");
    b.putString("prop8", getADMSPageName());
    b.putString("eVar8", getADMSPageName());
    Log.admsClick(this, b);
    m_ypcst.linkClick("2080");
  }
}
