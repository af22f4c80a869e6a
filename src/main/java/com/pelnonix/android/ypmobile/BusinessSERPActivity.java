/*
 * Shows a paged list of business search results and drives every search made from this screen.
 * Search parameters come from intent extras in onCreate and onNewIntent, and onResume starts a
 * text or voice search when m_isDirty is set. __doBusinessSearch and __doBusinessVoiceSearch send
 * asynchronous requests whose answers reach onHTTPresponse and then __processResults, which fills
 * the adapter; __updateListView then sets the result range text and the paging buttons. Sort
 * buttons, paging buttons and search bar callbacks all lead back to __doBusinessSearch through the
 * shared fields m_what, m_sort and m_pageNumber.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.BusinessItemViewFiller;
import com.pelnonix.android.ypmobile.common.CommonMenuManager;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.ui.ErrorDialogs;
import com.pelnonix.android.ypmobile.ui.YPAd;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessSERPActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SyndicationCallback,
                                                              View.OnClickListener, YPAd.YPAdListener
{
	/**
	 * Intent extra keys read in onCreate and onNewIntent, except LAST_SEARCH_WHAT, which is the
	 * key __updateListView uses to store the last search term in RecordKeeper.
	 */
	public static final String WHAT = "biz_serp_what";
	public static final String SORT = "biz_serp_sort";
    public static final String LAST_SEARCH_WHAT = "biz_last_search_what";
    public static final String IS_CAT = "biz_serp_is_cat";
    public static final String IS_FROM_EPLGALLERY = "biz_serp_eplgallery";
    public static final String IS_FROM_LAUNCHERBAR = "biz_serp_launcherbar";
    public static final String PAGE_NUMBER = "biz_serp_page_number";
    public static final String VOICE = "voice"; 
		
	/**
	 * Page size used for the range text and paging buttons, while __doBusinessSearch multiplies
	 * the page by a literal 10 for the request offset, so page 2 requests offset 20 and shows
	 * "Results 21 - 30" only while this value is also 10.
	 */
	private static final int NUM_ITEMS_PER_PAGE = 10;
	/**
	 * Request ids handed to SyndicationRequest and matched in onHTTPresponse; both route to
	 * __processResults, where m_isVoiceSearch rather than the id decides how the body is parsed.
	 */
	private static final int SYN_BUSINESS_SEARCH_ID = 1;
	private static final int SYN_BUSINESS_VOICE_ID = 2;
	
	// Views and stuff
	private Syndication           m_syndication;
	private BusinessListAdapter   m_listAdapter;
	private ListView              m_listView;
	private View				  m_listFooter;
	private RelativeLayout        m_pCover;
	private ViewGroup             m_pLauncherBar;
	private View                  m_thinLauncherBarSearchTerm;
	private SearchBar             m_searchBar;
	private PopupWindow           m_pPopupWindow;
    /**
     * Each overlay field is null whenever nothing of that kind is showing, because the __dismiss
     * helpers dismiss and then null it; this keeps at most one tracked dialog or popup of each
     * kind.
     */
    private AlertDialog           m_alertDialog = null;
    private ProgressDialog        m_progressDialog = null;
    /**
     * Business picked by the last long press; the share context menu and onContextItemSelected act
     * on it.
     */
    private BusinessDetails       m_currentContextData;
    /**
     * Set at the start of onDestroy so onHTTPresponse drops responses that arrive during or after
     * teardown.
     */
    private boolean               m_destroyed = false;
    private Handler               m_handler;
    /**
     * Hides the "Results sorted by" text; posted three seconds after each successful load and
     * cancelled whenever a new search starts.
     */
    private Runnable              m_hideSortTextRunnable;
    /**
     * Snapshot of the adapter items taken on the UI thread by the map callback and read by the
     * background map thread.
     */
    private ArrayList<BusinessDetails> m_mapItems = new ArrayList<BusinessDetails>();

	
	/**
	 * Raw businesses array from the last response, sent to the detail screen as pageContent; set
	 * to null when a load fails or has no array.
	 */
	private JSONArray             m_pageData;
	/**
	 * When true, onResume clears it and runs a search with the current state.
	 */
	private boolean               m_isDirty;
	private String                m_what;
	/**
	 * One of "relevance", "distance" or "name"; the matching sort button is disabled while that
	 * sort is active.
	 */
	private String                m_sort = "relevance";
	/**
	 * Bounding box read from the last response; added to the map intent only when present.
	 */
	private JSONObject            m_boundingBox = null;
	private boolean               m_fromLauncherBar;
	
	/**
	 * Zero-based page index; page 0 gets a "view more" button, later pages get prev and next.
	 */
	private int                 m_pageNumber;
	/**
	 * The response's "total_available", or 0 when the response has no businesses array.
	 */
	private int                 m_totalResults;
	private YPLocation          m_location;
	/**
	 * True while __processResults rebuilds the adapter, so onAdsReceived does not redraw a
	 * half-built list.
	 */
	private boolean             m_listResultsProcessing;
    private boolean             m_isCatSearch;
    private boolean             m_fromEPLGallery;
    private boolean             m_isVoiceSearch;

	
	// Sort options
	private View m_pSortArea;
	private View m_sortText;
	private View m_sortByBestBtn;
	private View m_sortByDistanceBtn;
	private View m_sortByNameBtn;

	// Ad display
	private YPAd m_ypAd;
	
	/**
	 * Builds views, wires listeners and reads the intent extras but sends no request; the
	 * m_isDirty flag set at the end makes the following onResume run the first search.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_results);

		// Handler on the UI thread, used for the delayed hide of the sort text and for posting the
		// scroll to the top.
		m_handler = new Handler();
		m_hideSortTextRunnable = new Runnable() {
			public void run() {
				m_sortText.setVisibility(View.GONE);
			}
		};
		
		m_pageNumber = 0;

		// Initialize syndication
		m_syndication = new Syndication(this);

		m_pCover = (RelativeLayout)findViewById(R.id.search_button_cover);
		m_pCover.setVisibility(View.INVISIBLE);

		// Register the background view for context menu
		this.registerForContextMenu(m_pCover);

		// Setup the launcher bar
		m_pLauncherBar = (ViewGroup)findViewById(R.id.thin_launcherbar_view);
		m_pLauncherBar.setVisibility(View.VISIBLE);

		m_thinLauncherBarSearchTerm = findViewById(R.id.thin_launcherbar_searchterm);
		m_thinLauncherBarSearchTerm.setOnClickListener(this);
		m_thinLauncherBarSearchTerm.setOnTouchListener(new View.OnTouchListener() {
			// On ACTION_UP the event is passed to the view's own handler first so its normal click
			// still runs, then the search form opens with an empty term and the current address;
			// other actions return false and go on to default handling.
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.onTouchEvent(event);
					HashMap<String, String> analytics = new HashMap<String, String>();
					analytics.put("prop6", "101");
					analytics.put("prop8", "search_results");
					analytics.put("eVar6", "101");
					analytics.put("eVar8", "search_results");
					YPM.manager.getOmniLogger().track(analytics);
					YPM.manager.getClickLogger().submit("101");
					
					m_searchBar.setSearchTerms("", m_location.getAddress());
					m_searchBar.expandSearchForm();

					handled = true;
				}
				return handled;
			}
		});

		// Setup the mystuff button
		findViewById(R.id.thin_launcherbar_mystuff).setOnClickListener(this);

		LayoutInflater inf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Setup the listview
		m_listView = (ListView)findViewById(R.id.list_results_listview);
		m_listView.setOnItemClickListener(this);
		m_listView.setOnItemLongClickListener(this);
		m_listView.setItemsCanFocus(false);

		// Add a footer to the ListView to hold the result text & buttons
		m_listFooter = (LinearLayout)inf.inflate(R.layout.list_results_footer, null);
		m_listView.addFooterView(m_listFooter);

		m_ypAd = new YPAd(this);
		m_ypAd.setCallback(this);

		// The ad is the list header, which is why the click handlers subtract getHeaderViewsCount
		// from list positions.
		m_listView.addHeaderView(m_ypAd);

		m_listAdapter = new BusinessListAdapter(getApplicationContext(), 0);
		m_listView.setAdapter(m_listAdapter);
		// Automatic notification is off so the clear and per-item adds in __processResults do not
		// redraw each time; callers invoke notifyDataSetChanged themselves.
		m_listAdapter.setNotifyOnChange(false);

		// Assign button onclick method(s)
		findViewById(R.id.list_results_next).setOnClickListener(this);
		findViewById(R.id.list_results_prev).setOnClickListener(this);
		findViewById(R.id.list_results_view_more).setOnClickListener(this);
		findViewById(R.id.list_results_try_again).setOnClickListener(this);

		// Sort area
		m_pSortArea = findViewById(R.id.list_results_sortArea);

		// Assign sort button onclick method(s)
		m_sortByBestBtn = findViewById(R.id.list_results_sortMatch);
		m_sortByBestBtn.setOnClickListener(this);
		// Best match starts disabled because "relevance" is the default sort.
		m_sortByBestBtn.setEnabled(false);
		m_sortByDistanceBtn = findViewById(R.id.list_results_sortDistance);
		m_sortByDistanceBtn.setOnClickListener(this);
		m_sortByNameBtn = findViewById(R.id.list_results_sortName);
		m_sortByNameBtn.setOnClickListener(this);

		m_sortText = findViewById(R.id.list_results_sort_text);
		this.registerForContextMenu(m_sortText);

		//
		// Initialize searchbar w/button behaviours
		//

		m_searchBar = new SearchBar(this);
		m_searchBar.setBarForTwoLineHeader();
		m_searchBar.setTwoLineButtons("Sort", R.drawable.icon_mapview);
		m_searchBar.setBusinessSearch();

		SearchbarCallback searchCallback = new SearchbarCallback() {
			// A search typed into the bar resets the origin flags so no search_type_id body param
			// is sent, resets the sort to relevance with matching button states, and loads page 0.
			public void run(String what, String where, YPLocation location) {
				// Update location for app, might have changed
				YPM.manager.setYPLocation(location);
				m_location = location;
				
				m_isCatSearch = false;
				m_fromEPLGallery = false;
				m_fromLauncherBar = false;
				
				HashMap<String, String> analytics = new HashMap<String, String>();
				analytics.put("prop6", "101");
				analytics.put("prop8", "search_results");
				analytics.put("eVar6", "101");
				analytics.put("eVar8", "search_results");
				YPM.manager.getOmniLogger().track(analytics);
				YPM.manager.getClickLogger().submit("101");
				
				m_sortByBestBtn.setEnabled(false);
        m_sortByDistanceBtn.setEnabled(true);
        m_sortByNameBtn.setEnabled(true);
        m_sort = "relevance";
				__doBusinessSearch(what, 0, m_sort);
			}
		};

		m_searchBar.setSearchCallback(searchCallback);

		SearchbarCallback mapCallback = new SearchbarCallback() {
			public void run(String what, String where, YPLocation location) {
				HashMap<String, String> analytics = new HashMap<String, String>();
				analytics.put("prop6", "74");
				analytics.put("prop8", "search_results");
				analytics.put("eVar6", "74");
				analytics.put("eVar8", "search_results");
				YPM.manager.getOmniLogger().track(analytics);
				YPM.manager.getClickLogger().submit("74");

				__showProgressDialog();

				// The listed businesses are copied here on the UI thread for the map payload.
				ArrayList<BusinessDetails> mapItems = new ArrayList<BusinessDetails>();
				for (int i = 0; i < m_listAdapter.getCount(); i++) {
					mapItems.add(m_listAdapter.getItem(i));
				}
				m_mapItems = mapItems;

				// Payload building runs off the UI thread; it only reads m_mapItems, the ad data
				// and a few fields, and hands the activity start back to the UI thread.
				Thread loadMap = new Thread(new Runnable() {
						public void run() {
							__loadMapForBusinessResults();
						}
					});
				loadMap.start();
			}
		};

		SearchbarCallback sortCallback = new SearchbarCallback() {
			// Toggles the sort area between visible and gone; Back and every sort choice also hide
			// it.
			public void run(String what, String where, YPLocation ypLocation) {
				if (m_pSortArea.getVisibility() == View.VISIBLE) {
					m_pSortArea.setVisibility(View.GONE);
				}
				else {
				  m_pSortArea.setVisibility(View.VISIBLE);
				}
			}
		};

		m_searchBar.setTwoLineCallabcks(sortCallback, mapCallback);

		SearchbarCallback onExpand = new SearchbarCallback() {
			// While the form is expanded the cover is shown over the list and the launcher bar is
			// hidden; the collapse callback below reverses both.
			public void run(String what, String where, YPLocation ypLocation) {
				m_pCover.setVisibility(View.VISIBLE);
				m_pLauncherBar.setVisibility(View.GONE);
			}
		};

		SearchbarCallback onCollapse = new SearchbarCallback() {
			@Override
			public void run(String what, String where, YPLocation ypLocation) {
				m_pCover.setVisibility(View.INVISIBLE);
				m_pLauncherBar.setVisibility(View.VISIBLE);
			}};

		m_searchBar.setFormExpandAndCollapseCallbacks(onExpand, onCollapse);

		findViewById(R.id.thin_launcherbar_browse).setOnClickListener(this);

		// Hint
		EditText searchTermET = (EditText)findViewById(R.id.thin_launcherbar_searchterm);
		searchTermET.setHint("Search Businesses");

		// Missing extras fall back to defaults: sort to relevance, page to 0, flags to false; a
		// missing WHAT leaves m_what null.
		Intent intent = getIntent();
		m_what = intent.getStringExtra(WHAT);
		m_sort = intent.getStringExtra(SORT);
		if (m_sort == null) {
			m_sort = "relevance";
		}
		m_isCatSearch = intent.getBooleanExtra(IS_CAT, false);
		m_fromEPLGallery = intent.getBooleanExtra(IS_FROM_EPLGALLERY, false);
		m_fromLauncherBar = intent.getBooleanExtra(IS_FROM_LAUNCHERBAR, false);
		m_pageNumber = intent.getIntExtra(PAGE_NUMBER, 0);
        m_isVoiceSearch = intent.getBooleanExtra(VOICE, false);
		m_isDirty = true;
		// Location taken now so onResume's change check has something to compare against.
		m_location = YPM.manager.getYPLocation();
	}

	@Override
	protected void onDestroy() {
		// Set before anything else so late responses are ignored while the overlays and search bar
		// are torn down.
		m_destroyed = true;
		__dismissAlertDialog();
		__dismissPopupWindow();
		__dismissProgressDialog();

		// Destroy Searchbar
		m_searchBar.cleanup();

		// Destroy Ad
		m_ypAd.destroy();

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

        String what = intent.getStringExtra(WHAT);
        m_sort = intent.getStringExtra(SORT);
        int offset = intent.getIntExtra(PAGE_NUMBER, 0);
        m_isCatSearch = intent.getBooleanExtra(IS_CAT, false);
        m_fromEPLGallery = intent.getBooleanExtra(IS_FROM_EPLGALLERY, false);
        m_fromLauncherBar = intent.getBooleanExtra(IS_FROM_LAUNCHERBAR, false);
        
        m_sortByBestBtn.setEnabled(true);
        m_sortByDistanceBtn.setEnabled(true);
        m_sortByNameBtn.setEnabled(true);
        if (m_sort == null) {
          m_sort = "relevance";
        }
        if ("relevance".equals(m_sort)) {
          m_sortByBestBtn.setEnabled(false);
        }
        else if ("distance".equals(m_sort)) {
          m_sortByDistanceBtn.setEnabled(false);
        }
        else if ("name".equals(m_sort)) {
          m_sortByNameBtn.setEnabled(false);
        }
        
        // getIntent() keeps returning the creating intent because setIntent is never called here,
        // so this compares against that first intent.
        if (intent != getIntent()) {
          // The page is reset to 0 before the comparison, so any nonzero offset extra marks the
          // screen dirty: offset 2 sets page 2 and dirty, offset 0 leaves page 0 and changes
          // nothing.
          m_pageNumber = 0;
          m_isVoiceSearch = intent.getBooleanExtra(VOICE, false);
          if (m_isVoiceSearch == true) {
            m_isDirty = true;
          }
        
          if (offset != m_pageNumber) {
            m_isDirty = true;
            m_pageNumber = offset;
          }

          // A null or unchanged term keeps the previous one.
          if (what != null && !what.equals(m_what)) {
            m_isDirty = true;
            m_what = what;
          }
        }

	}

	@Override
	protected void onPause() {
		__dismissAlertDialog();
		__dismissPopupWindow();
		__dismissProgressDialog();
		// The expanded search form is collapsed so the screen is not left in that state when it
		// comes back.
		m_searchBar.collapseSearchForm();

		// Ad cleanup here, with destroy reserved for onDestroy.
		m_ypAd.cleanup();

		super.onPause();
	}

	@Override 
	protected void onResume() {
		super.onResume();

		// Tracking
		HashMap<String, String> analytics = new HashMap<String, String>();
		analytics.put("pageName", "search_results");
		analytics.put("eVar17", "search_results");
		YPM.manager.getOmniLogger().track(analytics);

		// Check if locations changed since last time
		YPLocation newLocation = YPM.manager.getYPLocation();
		// A missing stored location, or one whose latitude and longitude both differ from the
		// app's current one, replaces the stored location, marks the screen dirty and restarts
		// from page 0; a change in only one coordinate keeps the old location.
		if (m_location == null ||((m_location.getLatitude() != newLocation.getLatitude()) && (m_location.getLongitude() != newLocation.getLongitude()))) {
			m_isDirty = true;
			m_location = newLocation;
			
			//reset the page number;
			m_pageNumber = 0;
		}

		// During a voice search the bar text is left alone, because __processResults sets it once
		// the response supplies the resolved term and place.
		if (m_isVoiceSearch == false) {
      m_searchBar.setSearchTerms("", m_location.getAddress());
      m_searchBar.setTwoLineText(m_what + " near", m_location.getAddress());
		}
		
		if (m_isDirty) {
			// Cleared before the request so another resume while it runs does not send the same
			// search again.
			m_isDirty = false;
			
			if (m_isVoiceSearch) {
			  __doBusinessVoiceSearch(m_what);
			}
			else {			
			  __doBusinessSearch(m_what, m_pageNumber, m_sort);
			}
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
      // Handles the result for request code 1234 as speech recognition output: only the first
      // phrase is searched, an empty list does nothing, and a result other than RESULT_OK is only
      // logged.
      if( requestCode == 1234 )
      {
          // get all speech data
          if( resultCode == RESULT_OK ) 
          {
              ArrayList<String> thingsYouSaid = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );

              //we only want 1 voice referral
              if( thingsYouSaid.size() > 0 )
              {
                String term = thingsYouSaid.get(0);
                
              
                m_isVoiceSearch = true;
                HashMap<String, String> analytics = new HashMap<String, String>();
                analytics.put("prop6", "1297");
                analytics.put("prop8", "search_results");
                analytics.put("eVar6", "1297");
                analytics.put("eVar8", "search_results");
                YPM.manager.getOmniLogger().track(analytics);
                YPM.manager.getClickLogger().submit("1297");
                
                __doBusinessVoiceSearch(term);
              }
          }
          else
          {
              HashMap<String, String> analytics = new HashMap<String, String>();
              analytics.put("prop6", "1300");
              analytics.put("prop8", "voice_record");
              analytics.put("eVar6", "1300");
              analytics.put("eVar8", "voice_record");
              YPM.manager.getOmniLogger().track(analytics);
              YPM.manager.getClickLogger().submit("1300");
          }
      }
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isShowing = false;
		boolean handled = false;

		if (m_pPopupWindow != null) {
			isShowing = m_pPopupWindow.isShowing();
		}

		if (keyCode == KeyEvent.KEYCODE_MENU && isShowing) {
			__dismissPopupWindow();
			handled = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isShowing) {
				__dismissPopupWindow();
				handled = true;
			}
			else if (m_searchBar.collapseSearchForm()) {
				handled = true;
			}
			else {
				View v = (View)findViewById(R.id.list_results_sortArea);
				if (v.getVisibility() == View.VISIBLE) {
					v.setVisibility(View.GONE);
					handled = true;
				}
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			m_searchBar.setSearchTerms("", m_location.getAddress());
			handled = m_searchBar.expandSearchForm();
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Dismisses and nulls the dialog, so repeated calls are harmless no-ops.
	 */
	private void __dismissAlertDialog() {
		if (m_alertDialog != null) {
			m_alertDialog.dismiss();
			m_alertDialog = null;
		}
	}

	private void __dismissPopupWindow() {
		if (m_pPopupWindow != null) {
			m_pPopupWindow.dismiss();
			m_pPopupWindow = null;
		}
	}

	private void __dismissProgressDialog() {
		if (m_progressDialog != null) {
	  	m_progressDialog.dismiss();
	  	m_progressDialog = null;    	
	  }
	}

	/**
	 * Closes every other overlay first, then shows the item menu for one business, with paging
	 * context given by m_pageNumber.
	 */
	private void __showPopupWindow(BusinessDetails biz, View v) {
		__dismissAlertDialog();
		__dismissPopupWindow();
		__dismissProgressDialog();

    UniversalClickListener listener = new UniversalClickListener(this, 2, m_pageNumber);
    m_pPopupWindow = CommonMenuManager.createCommonItemPopupMenu(this, biz, listener);

		// hook up the share button onclick listener
		View share = m_pPopupWindow.getContentView().findViewById(R.id.swipe_item_share);
		// onClick handles this button by reading the business from the view's tag.
		share.setOnClickListener(this);

		// The vertical offset is row top plus list top plus 20, e.g. a row at 300 in a list
		// starting at 120 puts the popup 440 pixels from the top.
		m_pPopupWindow.showAtLocation(v, Gravity.TOP, 0, v.getTop() + 20 + m_listView.getTop());
	}

    /**
     * Offered when a voice search returns no businesses; the positive button starts another voice
     * search through the search bar, the negative button only closes the dialog.
     */
    private void __showRedoVoiceSearchAlert() {
        __dismissAlertDialog();
        __dismissPopupWindow();
        __dismissProgressDialog();

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                __dismissAlertDialog();

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    m_searchBar.doVoiceSearch();
                }
            }
        };
        
        m_alertDialog = new AlertDialog.Builder(this).create();
        m_alertDialog.setMessage(getResources().getString(R.string.no_voice_search_results));
        m_alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no_voice_negative_button), listener);
        m_alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.no_voice_positive_button), listener);
        m_alertDialog.show();
    }
    /**
     * Builds the dialog from the status code and response body via ErrorDialogs and adds a single
     * button that only dismisses it.
     */
    private void __showSearchErrorAlert(int statusCode, String errorData) {
		__dismissAlertDialog();
		__dismissPopupWindow();
		__dismissProgressDialog();

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				__dismissAlertDialog();
			}
		};

		m_alertDialog = ErrorDialogs.createDialog(this, statusCode, errorData);
		m_alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.error_dialog_button_text), listener);
		m_alertDialog.show();
	}

	/**
	 * Closing other overlays first keeps a single tracked progress dialog; it stays until
	 * __updateListView, the error path, a new overlay or onPause dismisses it.
	 */
	private void __showProgressDialog() {
		__dismissAlertDialog();
		__dismissPopupWindow();
		__dismissProgressDialog();

		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setIndeterminate(true);
		m_progressDialog.setMessage(getString(R.string.throbber_msg));
		m_progressDialog.show();
	}

	/**
	 * Stores term, page and sort before requesting so the response handling and later paging use
	 * them, and clears the voice flag so the response is parsed as a plain result list.
	 */
	private void __doBusinessSearch(String what, int pageNumber, String sort) {
		__showProgressDialog();

		m_what = what;
		m_pageNumber = pageNumber;
        m_sort = sort;
		m_isVoiceSearch = false;
		
		// If the list is empty set the visibility to false as well.
		if (m_listAdapter.getCount() == 0) {
			m_listView.setVisibility(View.GONE);
		}
		m_handler.removeCallbacks(m_hideSortTextRunnable);
		
		// Body params are cleared on every search so an earlier search_type_id does not carry
		// over; when both origin flags are set, the launcher bar value wins.
		if (m_isCatSearch) {
      m_syndication.clearBodyParams();
      if (m_fromLauncherBar) {
        m_syndication.addBodyParam("ypc[search_type_id]", "51");
      } else 
      if (m_fromEPLGallery) {
          m_syndication.addBodyParam("ypc[search_type_id]", "43");
      }
		  // Offset is the page times 10, e.g. page 3 requests from result 30.
		  SyndicationRequest.doBusinessCatSearch(m_syndication, this, SYN_BUSINESS_SEARCH_ID, what, m_location, pageNumber*10, sort);
		}
		else {
      m_syndication.clearBodyParams();
      if (m_fromLauncherBar) {
        m_syndication.addBodyParam("ypc[search_type_id]", "51");
      } else 
      if (m_fromEPLGallery) {
        m_syndication.addBodyParam("ypc[search_type_id]", "43");
      }
		  SyndicationRequest.doBusinessSearch(m_syndication, this, SYN_BUSINESS_SEARCH_ID, what, m_location, pageNumber*10, sort);
        }
		// The ad request runs alongside the list request and reports back through onAdsReceived.
		m_ypAd.doSearch(m_what, m_location);

		m_listAdapter.notifyDataSetChanged();
	}

	/**
	 * Always starts at page 0 with no sort and no search_type_id. No ad request is made here;
	 * __processResults requests the ad once the response has resolved the spoken term.
	 */
	private void __doBusinessVoiceSearch(String what) {
      __showProgressDialog();

      m_what = what;
      m_pageNumber = 0;
      m_isVoiceSearch = true;
      
      // If the list is empty set the visibility to false as well.
      if (m_listAdapter.getCount() == 0) {
          m_listView.setVisibility(View.GONE);
      }
      m_handler.removeCallbacks(m_hideSortTextRunnable);
      
      m_syndication.clearBodyParams();
      
      SyndicationRequest.doBusinessSearchSSB(m_syndication, this, SYN_BUSINESS_VOICE_ID, what, m_location);
  }
	
	/**
	 * Runs on the background thread started by the map callback. Builds {"businesses": [...]} from
	 * the snapshot, appending the ad's JSON as the last element when the ad has data, and adds the
	 * bounding box only when the last response had one.
	 */
	private void __loadMapForBusinessResults() {
		HashMap<String, String> analytics = new HashMap<String, String>();
		analytics.put("prop6", "281");
		analytics.put("prop8", "search_results");
		analytics.put("eVar6", "281");
		analytics.put("eVar8", "search_results");
		YPM.manager.getOmniLogger().track(analytics);
		YPM.manager.getClickLogger().submit("281");

		final Intent intent = new Intent(this, YPMMapActivity.class);
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		ArrayList<BusinessDetails> mapItems = m_mapItems;
		int numItems = mapItems.size();
		for (int i = 0; i < numItems; i++) {
			array.put(mapItems.get(i).getJSONObject());
		}

		// Add the ad
		if (m_ypAd != null) {
			JSONObject adInfo = m_ypAd.getJSONdata();
			if (adInfo != null) {
				array.put(adInfo);
			}
		}

		try {
			json.put("businesses", array);
		}
		catch (JSONException ex) {
		}

		intent.putExtra("search_result", json.toString());
		intent.putExtra("type", "serp");
		intent.putExtra("what", m_what);
		intent.putExtra("sort", m_sort);
		intent.putExtra("business_list", true);
		if (m_boundingBox != null) {
			intent.putExtra("bounding_box", m_boundingBox.toString());
		}

		// Launch map model
		runOnUiThread(new Runnable() {
				public void run() {
					YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MAP_LIST_BIZ), intent);
				}
			});
	}

	/**
	 * Classifies the response: a null or offline response is a network error; 200 and 202 fill the
	 * list; 500 and 419 show an unexpected-error page; any other code shows an error dialog. A
	 * null response leaves the status at -1, but the network flag is checked first, so the network
	 * message wins.
	 */
	private void __processResults(SyndicationResponse syndResponse) {
		boolean showError = false;
		boolean showNetworkError = false;
		boolean show500Error = false;
		boolean updateListView = false;
		String resultText = null;
		int statusCode = -1;

		if (syndResponse != null) {
			statusCode = syndResponse.getStatusCode();
			resultText = syndResponse.getResponseText();
			if (!syndResponse.wasOnline()) {
				showNetworkError = true;
			}
		}
		else {
			showNetworkError = true;
		}

		switch (statusCode) {
			case 200:
			case 202:
				updateListView = true;
				break;

			case 500:
			case 419:
				show500Error = true;
				break;

			default:
				showError = true;
				break;
		}

		// The error-dialog path leaves the current list and text untouched.
		if (!showNetworkError && !show500Error) {
			if (showError) {
				__showSearchErrorAlert(statusCode, resultText);
			}
            else if( updateListView )
            {
				m_listResultsProcessing = true;

              try {
                // Voice responses come first: a geo_info with canonical_description replaces the
                // app-wide location, with latitude and longitude defaulting to 0.0. The term
                // becomes searched_term, else the first heading's Name, else stays unchanged.
                if (m_isVoiceSearch) {
                  JSONObject result_obj = new JSONObject(resultText);
                  
                  if (result_obj.has("geo_info")) {
                    final JSONObject geo_info;
                    
                    geo_info = result_obj.optJSONObject("geo_info");
                    
                    if( geo_info.has("canonical_description"))
                    {
                      final YPLocation loc = new YPLocation(new Location("YP"));
                      
                      loc.setStatus( 1 );
                      loc.setLatitude(geo_info.optDouble("latitude", 0.0));
                      loc.setLongitude(geo_info.optDouble("longitude", 0.0));
                      loc.setAddress(geo_info.optString("canonical_description"));
                      
                      YPM.manager.setYPLocation(loc);
                      m_location = loc;
                      
                      // Try to get the ZIP for this location
                      Thread thread = new Thread(new Runnable()
                      {
                        public void run()
                        {
                          YPLocation locCopy = new YPLocation(loc);

                          LocationUtil.reverseGeocodeAndUpdateYPLocation(locCopy, true);
                          loc.setZip(locCopy.getZip());
                        }
                      });
                      thread.start();
                      
                    }  
                  }
                  
                  if (result_obj.has("searched_term")) {
                   	m_what = result_obj.optString("searched_term");
                  }
                  else if (result_obj.has("headings")) {
                    JSONArray headingsArray = result_obj.optJSONArray("headings");
                    
                    if (headingsArray != null) {
                      JSONObject headings = headingsArray.optJSONObject(0);
                      
                      if (headings != null) {
                        if (headings.has("Name")) {
                          m_what = headings.optString("Name");
                        }
                      }
                    }
                  }
                  
                  m_ypAd.doSearch(m_what, m_location);
                  m_listAdapter.notifyDataSetChanged();
                }
                
				// The adapter is rebuilt from the businesses array, skipping entries whose name
				// has one character or fewer, so the adapter can hold fewer items than m_pageData.
				m_listAdapter.clear();
				m_pageData = null;
				JSONObject resultSet = new JSONObject(resultText);
				JSONArray allItems = resultSet.optJSONArray("businesses");
				if (allItems != null) {
					int length = allItems.length();
					m_pageData = allItems;

					for (int i = 0; i < length; i++) {
						JSONObject biz = allItems.getJSONObject(i);
						BusinessDetails details = new BusinessDetails(biz);
						if (details.getName().length() > 1) {
							m_listAdapter.add(details);
						}
					}
					
					m_totalResults = resultSet.optInt("total_available", 0);

					// Enable sort buttons
					m_searchBar.setTwoLineButtonsEnabled(length > 0);
				}
				else {
					m_totalResults = 0;
				}

				m_boundingBox = YPMMapActivity.getBoundingBox(resultSet);
              }
              catch (JSONException ex)
              {
              }

              // Reached after a JSON failure too, so whatever was added before the failure is
              // still displayed.
              m_listResultsProcessing = false;
              __updateListView();
            }
		}
		else {
			// Failure page: clears results, hides paging buttons and shows try again, which reruns
			// the same term, page and sort.
			__dismissProgressDialog();
			m_pSortArea.setVisibility(View.GONE);
			
			m_listResultsProcessing = true;

			// Erase old data
			m_listAdapter.clear();
			m_pageData = null;

			String htmlString;
			TextView results = (TextView)findViewById(R.id.list_results_text);
			View btns = findViewById(R.id.list_results_button_container);
			View more = findViewById(R.id.list_results_view_more);
			View tryAgain = findViewById(R.id.list_results_try_again);

			btns.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
			tryAgain.setVisibility(View.VISIBLE);

			if (showNetworkError) {
				htmlString = getString(R.string.serp_no_network);
				results.setText(Html.fromHtml("<h2>Network Error</h2><br/>" + htmlString));
			}
			else if (show500Error) {
					// The message is formatted with the current term and address.
					htmlString = String.format(getString(R.string.serp_500_error_format), m_what, m_location.getAddress());
					results.setText(Html.fromHtml("<h2>Unexpected Error</h2><br/>" + htmlString));
			}

			// Update the list view with changes
			m_listView.setVisibility(View.VISIBLE);
			m_listAdapter.notifyDataSetChanged();

			m_listResultsProcessing = false;
		}

		// Update the last search what text with new value
		m_searchBar.setSearchTerms(m_what, m_location.getAddress());
		m_searchBar.setTwoLineText(m_what + " near", m_location.getAddress());
	}

	/**
	 * Shows the loaded results, records the term in RecordKeeper, and sets the range text and
	 * paging buttons from m_pageNumber and m_totalResults.
	 */
	private void __updateListView() {
		__dismissProgressDialog();

		m_listAdapter.notifyDataSetChanged();
		m_listView.setVisibility(View.VISIBLE);

		RecordKeeper.getInstance().store(LAST_SEARCH_WHAT, m_what);

		m_pSortArea.setVisibility(View.GONE);
		
		String htmlString;
		int numItems = m_listAdapter.getCount();
		TextView results = (TextView)findViewById(R.id.list_results_text);
		Button more = (Button)findViewById(R.id.list_results_view_more);
		View btns = findViewById(R.id.list_results_button_container);
		View tryAgain = findViewById(R.id.list_results_try_again);

		tryAgain.setVisibility(View.GONE);

		// An empty list gets the no-results message and no buttons; after a voice search it also
		// offers another try.
		if (numItems == 0) {
			htmlString = String.format(getString(R.string.no_results_business_format), m_what, m_location.getAddress());
			results.setText(Html.fromHtml("<h2>No Search Results</h2><br/>" + htmlString));
			more.setVisibility(View.GONE);
			btns.setVisibility(View.GONE);
      if (m_isVoiceSearch) {
        __showRedoVoiceSearchAlert();
      }
      m_isVoiceSearch = false;
		}
		else {
      // scroll to top
      
      m_handler.post( new Runnable()
      {
        public void run()
        {
          m_listView.setSelection( 0 );
        }
      });

          m_isVoiceSearch = false;
      m_searchBar.collapseSearchForm();

      TextView sortText = (TextView)m_sortText;
      if (m_sort == null || "relevance".equals(m_sort)) {
        sortText.setText("Results sorted by \"Best Match\"");
      } else if ("distance".equals(m_sort)) {
        sortText.setText("Results sorted by \"Distance\"");
      } else if ("name".equals(m_sort)) {
        sortText.setText("Results sorted by \"Name\"");
      }
      // The sort label appears now and hides three seconds later; removing pending callbacks first
      // keeps an earlier post from hiding it early.
      sortText.setVisibility(View.VISIBLE);
      m_handler.removeCallbacks(m_hideSortTextRunnable);
      m_handler.postDelayed(m_hideSortTextRunnable, 3000);

      // Example: page 2 with 47 total gives "Results 21 - 30 of 47"; page 4 caps the right index
      // to give "41 - 47".
      int leftIndex = (m_pageNumber*NUM_ITEMS_PER_PAGE) + 1;
      int rightIndex = (m_pageNumber*NUM_ITEMS_PER_PAGE) + 10;
      if (rightIndex > m_totalResults) {
        rightIndex = m_totalResults;
      }

      results.setText("Results " + leftIndex + " - " + rightIndex + " of " + m_totalResults);
      results.setVisibility(View.VISIBLE);

      // Ten or fewer total shows no paging buttons; page 0 with more shows "view more"; later
      // pages show prev and next.
      if (m_totalResults <= NUM_ITEMS_PER_PAGE) {
        // All results shown
        btns.setVisibility(View.GONE);
        more.setVisibility(View.GONE);
      }
      else if (m_totalResults > NUM_ITEMS_PER_PAGE && m_pageNumber == 0) {
        // Show "view more" button
        btns.setVisibility(View.GONE);
        more.setVisibility(View.VISIBLE);
      }
      else {
        // Show "next & prev" buttons
        Button prev = (Button)findViewById(R.id.list_results_prev);
        Button next = (Button)findViewById(R.id.list_results_next);

        more.setVisibility(View.GONE);
        btns.setVisibility(View.VISIBLE);
        prev.setVisibility(View.VISIBLE);
        prev.setText("Prev " + NUM_ITEMS_PER_PAGE);
        next.setVisibility(View.VISIBLE);

        // Next is labelled with what remains after the right index: 47 total on page 3 ends at 40,
        // leaving "Next 7"; on page 4 the right index is 47 and next is made invisible.
        if (m_totalResults - rightIndex > NUM_ITEMS_PER_PAGE) {
          next.setText("Next " + NUM_ITEMS_PER_PAGE);
        }
        else if (m_totalResults != rightIndex) {
          next.setText("Next " + (m_totalResults - rightIndex));
        }
        else {
          next.setVisibility(View.INVISIBLE);
        }
      }
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Shifts past the ad header so position indexes the adapter.
        position = position - m_listView.getHeaderViewsCount();
		
		// A footer click gives a position equal to the adapter count, so it is rejected here.
		// Header clicks give a negative position and are rejected as well.
		if (m_listAdapter == null || position < 0 || m_listAdapter.getCount() == 0 || m_listAdapter.getCount() <= position) {
			// Ignore clicks that don't map to an item in the adapter
			return;
		}
		BusinessDetails biz = m_listAdapter.getItem(position);
        
        HashMap<String, String> analytics = new HashMap<String, String>();
        analytics.put("prop6", "1");
        analytics.put("prop8", "search_results");
        analytics.put("prop24", biz.getBusinessID());
        analytics.put("prop26", "home_eat");
        analytics.put("eVar6", "1");
        analytics.put("eVar8", "search_results");
        YPM.manager.getOmniLogger().track(analytics);
        
        // Carousel modal data
		int numBiz = m_listAdapter.getCount();
		// The ids of every listed business go to the detail screen along with the position, which
		// indexes the adapter and not m_pageData, since short-named entries were skipped.
		String[] bizIds = new String[numBiz];
		for (int i = 0; i < numBiz; i++) {
			bizIds[i] = m_listAdapter.getItem(i).getBusinessID();
		}

		Intent intent = new Intent(this, MIPActivity.class);
		intent.putExtra("id", biz.getID());
		intent.putExtra("businessID", biz.getBusinessID());
		intent.putExtra("json", biz.getJSONObject().toString());
		intent.putExtra("pageContent", m_pageData.toString());
		intent.putExtra("pageContentIDs", bizIds);
        intent.putExtra("position", position );

		// Launch modal
    YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MIP_BIZ), intent, false);
	}
    
	/**
	 * Uses the same range check as onItemClick; remembers the business for the share menu and
	 * returns false for header and footer presses so they are not consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		position = position - m_listView.getHeaderViewsCount();
		
		boolean handled = false;
		if (m_listAdapter != null && position >= 0 && m_listAdapter.getCount() != 0 && m_listAdapter.getCount() > position) {
	    BusinessDetails biz = m_listAdapter.getItem(position);
			m_currentContextData = biz;
			YPM.manager.getClickLogger().submit("1632", biz.getID());

            __showPopupWindow(biz, view);
			handled = true;
		}

		return handled;
	}

	/**
	 * Ignores responses once the activity is destroyed and any request id not listed below.
	 */
	public void onHTTPresponse(SyndicationResponse syndResponse, int request_id) {
		if (!m_destroyed) {
			switch (request_id) {
				case SYN_BUSINESS_SEARCH_ID:
                case SYN_BUSINESS_VOICE_ID:
					__processResults(syndResponse);
					break;
			}
		}
	}

	/**
	 * Sort buttons close the sort area, set button states and search from page 0 only when the
	 * sort really changes. Prev and next move m_pageNumber by one before searching;
	 * __updateListView shows them only on pages after the first.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.list_results_sortMatch:
				m_pSortArea.setVisibility(View.GONE);
                
                m_sortByBestBtn.setEnabled(false);
                m_sortByDistanceBtn.setEnabled(true);
                m_sortByNameBtn.setEnabled(true);
                
				if (!"relevance".equals(m_sort)) {
					m_sort = "relevance";
					HashMap<String, String> analytics = new HashMap<String, String>();
					analytics.put("prop6", "1629");
					analytics.put("prop8", "search_results");
					analytics.put("eVar6", "1629");
					analytics.put("eVar8", "search_results");
					YPM.manager.getOmniLogger().track(analytics);
					YPM.manager.getClickLogger().submit("1629");
					__doBusinessSearch(m_what, 0, m_sort);
				}
				break;

			case R.id.list_results_sortDistance:
				m_pSortArea.setVisibility(View.GONE);
                
                m_sortByBestBtn.setEnabled(true);
                m_sortByDistanceBtn.setEnabled(false);
                m_sortByNameBtn.setEnabled(true);
                
				if (!"distance".equals(m_sort)) {
					m_sort = "distance";
					HashMap<String, String> analytics = new HashMap<String, String>();
					analytics.put("prop6", "1630");
					analytics.put("prop8", "search_results");
					analytics.put("eVar6", "1630");
					analytics.put("eVar8", "search_results");
					YPM.manager.getOmniLogger().track(analytics);
					YPM.manager.getClickLogger().submit("1630");
					__doBusinessSearch(m_what, 0, m_sort);
				}
				break;

			case R.id.list_results_sortName:
				m_pSortArea.setVisibility(View.GONE);
                
                m_sortByBestBtn.setEnabled(true);
                m_sortByDistanceBtn.setEnabled(true);
                m_sortByNameBtn.setEnabled(false);
                
				if (!"name".equals(m_sort)) {
					m_sort = "name";			
					HashMap<String, String> analytics = new HashMap<String, String>();
					analytics.put("prop6", "1631");
					analytics.put("prop8", "search_results");
					analytics.put("eVar6", "1631");
					analytics.put("eVar8", "search_results");
					YPM.manager.getOmniLogger().track(analytics);
					YPM.manager.getClickLogger().submit("1631");
					__doBusinessSearch(m_what, 0, m_sort);
				}
				break;
			
			case R.id.list_results_prev:
				{				
					HashMap<String, String> analytsWayPrev = new HashMap<String, String>();
					analytsWayPrev.put("prop6", "132");
					analytsWayPrev.put("prop8", "search_results");
					analytsWayPrev.put("eVar6", "132");
					analytsWayPrev.put("eVar8", "search_results");
					YPM.manager.getOmniLogger().track(analytsWayPrev);

					m_pageNumber--;
					__doBusinessSearch(m_what, m_pageNumber, m_sort);
				}
				break;

			case R.id.list_results_next:
			case R.id.list_results_view_more:
				{
					HashMap<String, String> analyticsWay = new HashMap<String, String>();
					analyticsWay.put("prop6", "132");
					analyticsWay.put("prop8", "search_results");
					analyticsWay.put("eVar6", "132");
					analyticsWay.put("eVar8", "search_results");
					YPM.manager.getOmniLogger().track(analyticsWay);

					m_pageNumber++;
					__doBusinessSearch(m_what, m_pageNumber, m_sort);
				}
				break;

			case R.id.list_results_try_again:
				// Reruns the search with the current term, page and sort, e.g. after a network or
				// unexpected error.
				__doBusinessSearch(m_what, m_pageNumber, m_sort);
				break;

			case R.id.swipe_item_share:
				BusinessDetails biz = (BusinessDetails)v.getTag();

				HashMap<String, String> analytics = new HashMap<String, String>();
				analytics.put("prop6", "15");
				analytics.put("prop8", "search_results");
				analytics.put("eVar6", "15");
				analytics.put("eVar8", "search_results");
				analytics.put("events", "event18");
				YPM.manager.getOmniLogger().track(analytics);
				YPM.manager.getClickLogger().submit("15", biz.getBusinessID());

				// The share menu opens as a context menu anchored on the sort text view registered
				// in onCreate, and onCreateContextMenu builds it for m_currentContextData.
				this.openContextMenu(m_sortText);
				__dismissPopupWindow();

				break;

			case R.id.thin_launcherbar_browse:
			{
				HashMap<String, String> analytics_data = new HashMap<String, String>();
				analytics_data.put("prop6", "1228");
				analytics_data.put("prop8", "search_results");
				analytics_data.put("eVar6", "1228");
				analytics_data.put("eVar8", "search_results");
				YPM.manager.getOmniLogger().track(analytics_data);
				YPM.manager.getClickLogger().submit("1228");

				Intent camera_intent = new Intent(YPM.manager, BrowseCategories.class);
				YPM.manager.startChildActivity(getResources().getString(R.string.YPM_BROWSE), camera_intent, false);
			}
			break;

			case R.id.thin_launcherbar_mystuff:
			{
				HashMap<String, String> analytics_data = new HashMap<String, String>();
				analytics_data.put("prop6", "1585");
				analytics_data.put("prop8", "search_results");
				analytics_data.put("eVar6", "1585");
				analytics_data.put("eVar8", "search_results");
				YPM.manager.getOmniLogger().track(analytics_data);
				YPM.manager.getClickLogger().submit("1585");

				Intent camera_intent = new Intent(YPM.manager, MyStuffActivity.class);
				YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MYSTUFF), camera_intent, false);
			}
			break;

		}

		
	}
	
	

	/**
	 * Redraws rows when ads arrive, but not while __processResults is rebuilding the adapter.
	 */
	public void onAdsReceived(int numAds) {
		if (!m_listResultsProcessing) {
			m_listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the share menu only after a long press has chosen a business. With no short URL yet,
	 * one is requested for the business website, falling back to its YP website; the reply is
	 * parsed into the business asynchronously, so it may arrive after the menu is already shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  if (m_currentContextData != null) {
	    if (m_currentContextData.getShortWebsite().length() == 0) {
	      String longUrl = m_currentContextData.getWebsite().trim();
	      if (longUrl.length() == 0) {
	        longUrl = m_currentContextData.getYPWebsite().trim();
	      }
	      
	      if (longUrl.length() > 0) {
		      SyndicationCallback shortUrlCallback = new SyndicationCallback() {
		        public void onHTTPresponse(SyndicationResponse response, int request_id) {
		          m_currentContextData.parseShortUrlSyndResponse(response);
		        } 
		      };
		      m_syndication.clearBodyParams();
		      SyndicationRequest.getShortUrl(m_syndication, shortUrlCallback, 0, longUrl);
	      }
	    }
				        
	    CommonMenuManager.createCommonShareMenu(menu, null, menuInfo);
	  }
	}	

	/**
	 * Group 1 items go to the shared menu handler for the long-pressed business; every selection
	 * is also passed to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
	  int group_id = item.getGroupId();
	
	  switch (group_id) {
			case 1:
				CommonMenuManager.onSharedMenuSelected(item, m_currentContextData, this);
	        	break;
	}
	return super.onContextItemSelected(item);
	}
	
	/**
	 * Adapter that inflates one business row layout, reuses recycled rows and fills them through
	 * BusinessItemViewFiller.
	 */
	private static class BusinessListAdapter extends ArrayAdapter<BusinessDetails> {

		public BusinessListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_result_business, null);
			}

			BusinessDetails biz = getItem(position);

			BusinessItemViewFiller.fillBusinessItemView(v, biz);

			return v;
		}

		/**
		 * One view type, so any recycled row can be reused for any business.
		 */
		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}
}
