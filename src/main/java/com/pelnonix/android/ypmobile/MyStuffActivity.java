/*
 * Shows the user's saved deals, businesses and events, plus recently viewed listings, in one list
 * that a row of four category radio buttons switches between. Each category change or resume
 * clears the adapter and refills it from RecordKeeper JSON, turning each stored object into a
 * typed details object by its "ypobjectType", and the adapter picks a row layout per type. A long
 * press stores the row as m_currentContextData and opens a popup with call, map, share and delete
 * actions. Share opens a context menu, which may first request a short URL, and delete removes the
 * record from RecordKeeper and from the adapter. Taps open detail screens through
 * YPM.manager.startChildActivity, category switches are reported through logging, and a header
 * search bar starts business searches while a cover view blocks the page during its expanded form.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.ATTiAdsDetails;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.BusinessItemViewFiller;
import com.pelnonix.android.ypmobile.common.CommonMenuManager;
import com.pelnonix.android.ypmobile.common.CouponDataDetails;
import com.pelnonix.android.ypmobile.common.CouponItemViewFiller;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.common.EventItemViewFiller;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.searchbar.SearchbarCallback;
import com.pelnonix.android.ypmobile.syndication.Syndication;
import com.pelnonix.android.ypmobile.syndication.SyndicationCallback;
import com.pelnonix.android.ypmobile.syndication.SyndicationRequest;
import com.pelnonix.android.ypmobile.syndication.SyndicationResponse;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for list taps, long presses, radio changes and button clicks,
 * so onClick has to tell its sources apart by view ID.
 */
public class MyStuffActivity extends Activity 
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, 
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * Row view types returned by getItemViewType; ListView recycles rows by type index, so
	 * NUM_TYPES must stay equal to the number of non-negative types.
	 */
	private static final int COUPON_VIEW = 0;
	private static final int BUSINESS_VIEW = 1;
	private static final int EVENT_VIEW = 2;
	private static final int NUM_TYPES = 3;
	
	/**
	 * __showEmptyView replaces "data" with a category noun, so the deals category shows "You have
	 * not saved any deals yet."
	 */
	public static final String NO_DATA_STR = "You have not saved any data yet.";
	public static final String NO_HISTORY_STR = "Recently viewed listings will display here.";
	
	/**
	 * Each label's index becomes its radio button's view ID, and therefore the value held in
	 * m_currentCategory: 0 Deals, 1 Businesses, 2 Events, 3 History.
	 */
	private String m_categoryArray[] = {"Deals", "Businesses", "Events", "History"};
	
	/**
	 * Starts at -1 so the first check(0) differs from it and is not ignored by onCheckedChanged,
	 * which makes that first check load the deals list.
	 */
	private int m_currentCategory = -1;
	
	private Syndication m_syndication;
	
    private LayoutInflater m_inflater;
    private SearchBar m_pSearchBar;
    private RelativeLayout m_pCover;
    private RadioGroup m_categoryRadioGroup;
    private ListView m_listView;
    private Button m_clearHistoryButton;
    private View m_contextView;
    private Button m_noItemsButton;
    private TextView m_noItemsText;
    private MyStuffAdapter m_adapter;
    /**
     * The row last long-pressed; the context menu uses it to fetch a short URL and to share, and a
     * null value makes both do nothing.
     */
    private SyncDataDetails m_currentContextData;
    /**
     * Non-null only while an item popup is up; __dismissPopupWindow sets it back to null so key
     * handling can tell whether one is showing.
     */
    private PopupWindow m_pPopupWindow;
    private ImageLoader m_imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.mystuff);
	    
	    m_syndication = new Syndication(this);
	    m_imageLoader = new ImageLoader(this.getApplicationContext());
	    
	    m_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    // The cover starts hidden and is only made visible by the expand callback below.
	    m_pCover = (RelativeLayout)findViewById(R.id.search_button_cover);
	    m_pCover.setVisibility(View.INVISIBLE);
	    
	    m_pSearchBar = new SearchBar(this);
	    m_pSearchBar.setBarForHeader();
	    m_pSearchBar.setPageHeader("My Stuff");
	    m_pSearchBar.setBusinessSearch();
	    // A submitted search stores the chosen location globally, then opens the business results
	    // screen at page 0 with the typed "what" term.
	    SearchbarCallback searchCallback = new SearchbarCallback(){
			@Override
			public void run(String what, String where,YPLocation location) {
				YPM.manager.setYPLocation(location);
				
				Intent intent = new Intent(YPM.manager,BusinessSERPActivity.class);
				intent.putExtra("biz_serp_what", what);
				intent.putExtra("biz_serp_page_number", 0);
				
				YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, false);
			}
	    };
	    // Set the callback for running a search from the search bar.
		m_pSearchBar.setSearchCallback(searchCallback);
	    
		// bringToFront raises the cover above its sibling views while the search form is open;
		// onCollapse hides it again.
		SearchbarCallback onExpand = new SearchbarCallback(){
			@Override
			public void run(String what, String where,YPLocation location) {
				m_pCover.setVisibility(View.VISIBLE);
				m_pCover.bringToFront();
			}
	    };
	    SearchbarCallback onCollapse = new SearchbarCallback(){
			@Override
			public void run(String what, String where,YPLocation location) {
				m_pCover.setVisibility(View.INVISIBLE);
			}
	    };
	    // Set the callback for expanding and collapsing the search form.
		m_pSearchBar.setFormExpandAndCollapseCallbacks(onExpand,onCollapse);
	    
	    // The share popup action opens the context menu on this view, not on the list, so the menu
	    // can be shown for the item held in m_currentContextData.
	    m_contextView = findViewById(R.id.mystuff_context_view);
		registerForContextMenu(m_contextView);
		m_currentContextData = null;
	    
		m_listView = (ListView)findViewById(R.id.mystuff_list_results_listview);
		// The footer is added before setAdapter, which older Android versions require. It also
		// adds one list position after the last adapter item.
		LinearLayout footer = (LinearLayout) m_inflater.inflate(R.layout.mystuff_clearhistory_footer, null);
		m_listView.addFooterView(footer);
		m_listView.setOnItemClickListener(this);
		m_listView.setOnItemLongClickListener(this);
		m_noItemsButton = (Button)findViewById(R.id.mystuff_no_result);
		m_noItemsButton.setOnClickListener(this);
		m_noItemsText = (TextView) findViewById(R.id.mystuff_no_data);
		// Resource 0 is never inflated, because getView builds every row itself.
		m_adapter = new MyStuffAdapter(this, 0);
		m_listView.setAdapter(m_adapter);
		m_clearHistoryButton = (Button) footer.findViewById(R.id.mystuff_clear_history);
		m_clearHistoryButton.setOnClickListener(this);

		m_categoryRadioGroup = (RadioGroup) findViewById(R.id.categoryitem_list);
		m_categoryRadioGroup.setOnCheckedChangeListener(this);
		
		// Runs last because its check(0) fires onCheckedChanged, which needs the adapter, list and
		// empty views already wired up.
		__setupCategoryRadioGroup();
    }
	
	@Override
	protected void onDestroy() {
		// Both image loaders (the activity's and the adapter's) are cleaned up and their threads
		// stopped before the activity goes away.
		m_pSearchBar.cleanup();
		m_imageLoader.cleanup();
		m_imageLoader.stopThread();
		m_adapter.m_imageLoader.cleanup();
		m_adapter.m_imageLoader.stopThread();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		//clear memory cache when device's memory is low
		m_imageLoader.cleanup();
		m_imageLoader.stopThread();
		m_adapter.m_imageLoader.cleanup();
		super.onLowMemory();
	}
	
	@Override
	protected void onPause() {
		// Collapsing the form and dismissing the popup on pause keeps neither open when the user
		// comes back.
		m_pSearchBar.collapseSearchForm();
		
		__dismissPopupWindow();
		
		super.onPause();
	}
	
	 @Override
	    protected void onResume() {
	    	super.onResume();
	    	
	    	// Reloads the current category so saves or deletions made on other screens appear;
	    	// before the first radio check the category is -1 and nothing loads.
	    	__showEntriesForCategory();
	    }
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Menu closes an open popup; Search expands the form prefilled with the current address;
		// Back closes the popup first, then the form, and only then falls through to the default
		// handling.
		boolean popupIsShown = false;
		
		if(m_pPopupWindow != null) {
			popupIsShown = m_pPopupWindow.isShowing();
		}
		
		if (keyCode == KeyEvent.KEYCODE_MENU && popupIsShown) {
			// The Menu key dismisses the popup.
			__dismissPopupWindow();
            return true;   
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH){
			// Expand the search form with the user's location.
			YPLocation location = YPM.manager.getYPLocation();
			m_pSearchBar.setSearchTerms(null, location.getAddress());
			if (m_pSearchBar != null && m_pSearchBar.expandSearchForm()) {
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popupIsShown) {
				__dismissPopupWindow();
				return true;
			}
			else if(m_pSearchBar.collapseSearchForm()) {
				// Collapse the search bar and return true so the event is consumed.
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 
		 // With no long-pressed item nothing is added, so no share menu appears.
		 if(m_currentContextData == null) {
			 return;
		 }
		 
		 // The short URL arrives later, so it is parsed into whatever item is current when the
		 // reply comes in.
		 SyndicationCallback shortUrlCallback = new SyndicationCallback() {
				@Override
				public void onHTTPresponse(SyndicationResponse response, int request_id) {
					m_currentContextData.parseShortUrlSyndResponse(response);
				}
		 };
		 
		 // A short URL is requested only when none is cached; the item's own website is preferred
		 // and the YP website is the fallback, and if both are empty no request is sent.
		 if(m_currentContextData.getShortWebsite().length() == 0) {
        	String longUrl = m_currentContextData.getWebsite();
        	if(longUrl.length() == 0) {
        		longUrl = m_currentContextData.getYPWebsite();
        	}
        	
        	if(longUrl.length() > 0) {
        		SyndicationRequest.getShortUrl(m_syndication, shortUrlCallback, 0, longUrl);
        	}
		}
		 
		 CommonMenuManager.createCommonShareMenu(menu, v, menuInfo);
	 }
	
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		 if(m_currentContextData == null) {
		        return super.onContextItemSelected(item);
		 }
		 
		 // The selected share option is carried out for the long-pressed item.
		 CommonMenuManager.onSharedMenuSelected(item, m_currentContextData, this);
		 
		 return super.onContextItemSelected(item);
	 }
	
	/**
	 * Maps a button code to a set of analytics key/value pairs sent through getOmniLogger. Codes
	 * 30, 31, 32 and 34 also submit a tap-stream entry, and any code not listed sends nothing.
	 * onCheckedChanged uses 30 and 34 for deals, 32 for businesses, 31 for events and 33 for
	 * history.
	 */
	public static void logging(int iLogButton)
	{
		HashMap<String, String> hashMap     = null;
		YPMHost                 ypmobile    = YPM.manager;
		
		switch (iLogButton) 
		{
		case 30:
			hashMap = new HashMap<String, String>();
			hashMap.put("pageName", "my_stuff");
			hashMap.put("eVar17", "my_stuff");
			break;
		case 31:
			hashMap = new HashMap<String, String>();
			hashMap.put("prop6", "1605");
			hashMap.put("prop8", "my_stuff");
			hashMap.put("eVar6", "1605");
			hashMap.put("eVar8", "my_stuff");
			break;
		case 32:
			hashMap = new HashMap<String, String>();
			hashMap.put("prop6", "1228");
			hashMap.put("prop8", "my_stuff");
			hashMap.put("eVar6", "1228");
			hashMap.put("eVar8", "my_stuff");
			break;
		case 33:
			hashMap = new HashMap<String, String>();
			hashMap.put("prop6", "1647");
			hashMap.put("prop8", "my_stuff");
			hashMap.put("eVar6", "1647");
			hashMap.put("eVar8", "my_stuff");
			break;
		case 34:
			hashMap = new HashMap<String, String>();
			hashMap.put("prop6", "1584");
			hashMap.put("prop8", "my_stuff");
			hashMap.put("eVar6", "1584");
			hashMap.put("eVar8", "my_stuff");
			break;
		case 14:
			hashMap = new HashMap<String, String>();
			hashMap.put("prop6", "7");
			hashMap.put("prop8", "my_stuff");
			hashMap.put("eVar6", "7");
			hashMap.put("eVar8", "my_stuff");
			hashMap.put("events", "event18");
			break;
		case 29:
			hashMap = new HashMap<String, String>();
			hashMap.put("prop6", "14");
			hashMap.put("prop8", "my_stuff");
			hashMap.put("eVar6", "14");
			hashMap.put("eVar8", "my_stuff");
			hashMap.put("events", "event20");
			break;
		case 21:
			hashMap = new HashMap<String, String>();
			hashMap.put("prop6", "82");
			hashMap.put("prop8", "my_stuff");
			hashMap.put("eVar6", "82");
			hashMap.put("eVar8", "my_stuff");
			hashMap.put("events", "event32");
			break;
		case 23:
			hashMap = new HashMap<String, String>();
			hashMap.put("prop6", "15");
			hashMap.put("prop8", "my_stuff");
			hashMap.put("eVar6", "15");
			hashMap.put("eVar8", "my_stuff");
			hashMap.put("events", "event13");
			break;
		}
		// Tracking happens only when the code matched a case and the host manager exists.
		if (hashMap != null && ypmobile != null) {
    		ypmobile.getOmniLogger().track(hashMap);
        }
		
		// Collect tap stream information.
		if (ypmobile != null) {
			switch (iLogButton) {
			case 34:
				ypmobile.getRequestLogger().submit("408",null,null,null, null,null,"TRUE");
				break;
			case 30:
				ypmobile.getRequestLogger().submit("526",null,null,null, null,null,"TRUE");
				break;
			case 31:
				ypmobile.getRequestLogger().submit("527",null,null,null, null,null,"TRUE");
				break;
			case 32:
				ypmobile.getRequestLogger().submit("525",null,null,null, null,null,"TRUE");
				break;	
				
			default:
				break;
			}
		}
	}
	
	private void __dismissPopupWindow() {
		if(m_pPopupWindow != null) {
    		m_pPopupWindow.dismiss();
    		m_pPopupWindow = null;
		}
	}

	/**
	 * Builds a fresh popup for one row and hides or wires up its actions from the item's data.
	 * Save is always hidden, since every listed item is already stored.
	 */
	private void __showPopupWindow(SyncDataDetails data, View v) {
    	__dismissPopupWindow();
    	UniversalClickListener listener = new UniversalClickListener(this, 4, 0);
    	m_pPopupWindow = CommonMenuManager.createCommonItemPopupMenu(this, data, listener);
    	View popupView = m_pPopupWindow.getContentView();
    	
    	View favoriteView = popupView.findViewById(R.id.swipe_item_save);
    	favoriteView.setVisibility(View.GONE);
    	
    	View shareView = popupView.findViewById(R.id.swipe_item_share);
    	shareView.setOnClickListener(this);
    	 
    	 // Coupons have no share action. Their call and map choices depend on the embedded
    	 // "business" object: call is hidden without a phone, and map is hidden if either city or
    	 // state is empty.
    	 if(data instanceof CouponDataDetails) {
    		 shareView.setVisibility(View.GONE);
    		 SyncDataDetails businessData = null;
    		 try {
    			JSONObject jsonObject = data.getJSONObject();
    			// If the "business" key is missing, getJSONObject throws, businessData stays null,
    			// and call and map remain as created.
    			jsonObject = jsonObject.getJSONObject("business");
				if(jsonObject != null) {
	    			businessData = new BusinessDetails(jsonObject);
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		if(businessData != null) {
        		if(businessData.getPhone().length() == 0) {
               	 	popupView.findViewById(R.id.swipe_item_call).setVisibility(View.GONE);
                }
    		 
        	 	String city = businessData.getCity();
    	 		String state = businessData.getState();
    	 		if(city.length() == 0 || state.length() == 0) {
    	 			popupView.findViewById(R.id.swipe_item_map).setVisibility(View.GONE);
    	 		}
    		}
    		 
    	 } else if((data instanceof BusinessDetails) || (data instanceof EventDetails)) {
    		 if(data.getPhone().length() == 0) {
            	 popupView.findViewById(R.id.swipe_item_call).setVisibility(View.GONE);
             }
    		 
    		String city = data.getCity();
    		String state = data.getState();
    		// For businesses and events the map is hidden only when both city and state are empty;
    		// businesses then get the stricter checks below.
    		if(city.length() == 0 && state.length() == 0) {
    			popupView.findViewById(R.id.swipe_item_map).setVisibility(View.GONE);
    		}
    		 if(data instanceof BusinessDetails) {
    			 if(data instanceof ATTiAdsDetails) {
        			 ATTiAdsDetails bData = (ATTiAdsDetails) data;
        			 // The map is also hidden when the location is assumed, the address is empty,
        			 // or either coordinate equals 361.0.
        			 if(bData.hasAssumedGeo() || bData.formatAddress().length() == 0 ||
        			 bData.getLatitude() == 361.0 || bData.getLongitude() == 361.0) {
    	            	popupView.findViewById(R.id.swipe_item_map).setVisibility(View.GONE);
        			 }
        		} else {
        			BusinessDetails bData = (BusinessDetails) data;
    	            if(bData.hasAssumedGeo() || bData.getAddress().length() == 0 ||
    	            	bData.getLatitude() == 361.0 || bData.getLongitude() == 361.0) {
    	            	popupView.findViewById(R.id.swipe_item_map).setVisibility(View.GONE);
    	            }
        		}
    		 }
    	 }
    	 
    	 View deleteView = popupView.findViewById(R.id.swipe_item_delete);
    	 deleteView.setVisibility(View.VISIBLE);
    	 deleteView.setOnClickListener(this);
    	 // The tag carries the item to onClick, which uses it to know which record to delete.
    	 deleteView.setTag(data);
    	 
    	 // Places the popup near the pressed row: with a row top of 120 and a list top of 80, the
    	 // y offset is 120 + 50 + 80 = 250.
    	 m_pPopupWindow.showAtLocation(v, Gravity.TOP, 0, v.getTop() + 50 + m_listView.getTop());
	}
	
    /**
     * Inflates one radio button per label, using its index as the view ID so checkedId in
     * onCheckedChanged equals the category number.
     */
    private void __setupCategoryRadioGroup() {
    	LayoutInflater layoutInflater = getLayoutInflater();
    	for (int i = 0; i < m_categoryArray.length; i++) {
    		String category = m_categoryArray[i];
    		View view = layoutInflater.inflate(R.layout.categoryitem, null);
    		view.setId(i);
            ((TextView)view).setText(category);
            
            m_categoryRadioGroup.addView(view);

    	}
    	
    	m_categoryRadioGroup.check(0);
    }
    
    /**
     * Categories 0 to 2 read favorites from RecordKeeper with the type arguments 2, 0 and 1 in
     * turn, and category 3 reads the history. Any other value, such as -1, leaves the adapter
     * untouched.
     */
    private void __showEntriesForCategory() {
    	JSONObject results = null;
    	boolean updateAdapterData = false;
    	switch (m_currentCategory) {
		case 0:
			results = RecordKeeper.getInstance().getFavorites(2);
			updateAdapterData = true;
			break;
		case 1:
			results = RecordKeeper.getInstance().getFavorites(0);
			updateAdapterData = true;
			break;
		case 2:
			results = RecordKeeper.getInstance().getFavorites(1);
			updateAdapterData = true;
			break;
		case 3:
			results = RecordKeeper.getInstance().getHistories();
			updateAdapterData = true;
			break;
		}
    	
    	if(updateAdapterData) {
    		m_adapter.clear();
    	}
    	
    	if(results != null) {
			try {
				m_noItemsButton.setVisibility(View.GONE);
	    		m_noItemsText.setVisibility(View.GONE);
				// Every item type is stored under the "businesses" key.
				JSONArray allData = results.optJSONArray("businesses");
				
				// Clear History appears only in the History category and only when it has at least
				// one entry.
				if(m_currentCategory == 3 
						&& allData.length() >= 1) {
					m_clearHistoryButton.setVisibility(View.VISIBLE);
				}else {
					m_clearHistoryButton.setVisibility(View.GONE);
				}
				
	    		// Walk through the saved items in reverse order and add them to the list adapter.
				int numItems = allData.length() - 1;
				for(int i = numItems; i >= 0; i--) {
	    			JSONObject data = allData.getJSONObject(i);
	    			SyncDataDetails details = null;
					// The stored "ypobjectType" chooses the class, and a business whose "mpl" is
					// "true" becomes an ATTiAdsDetails; objects of any other type are skipped.
					if ("deal".equals(data.optString("ypobjectType", null))) {
						details = new CouponDataDetails(data);
					}
					else if ("business".equals(data.optString("ypobjectType", null))) {
						if ("true".equals(data.optString("mpl", "false"))) {
							details = new ATTiAdsDetails(data);
						}
						else {
							details = new BusinessDetails(data);
						}
					}
					else if ("event".equals(data.optString("ypobjectType", null))) {
						details = new EventDetails(data);
					}
					
					if(details != null) {
						m_adapter.add(details);
					}
	    		}
			} catch (Exception e) {
			}
    	}
    	
		// If no data was loaded then show a no data view.  Otherwise show the list view.
		if (m_adapter.getCount() == 0) {
			__showEmptyView();
		}
		else {
			m_listView.setVisibility(View.VISIBLE);
		}
    	
		// The adapter is notified once, after all items have been added.
		if(updateAdapterData) {
			m_adapter.notifyDataSetChanged();
		}
    }
    
    /**
     * Hides the list and shows the message for the current category. Only the three favorite
     * categories get a button, because History has nothing to browse to.
     */
    private void __showEmptyView() {
    	if (m_adapter.getCount() == 0) {
			m_listView.setVisibility(View.GONE);
			
			switch (m_currentCategory) {
			case 0:
				m_noItemsButton.setText("View Local Deals");
				m_noItemsButton.setVisibility(View.VISIBLE);
				m_noItemsText.setText(NO_DATA_STR.replace("data", "deals"));
				m_noItemsText.setVisibility(View.VISIBLE);
				break;
			case 1:
				m_noItemsButton.setText("View Local Businesses");
    			m_noItemsButton.setVisibility(View.VISIBLE);
    			m_noItemsText.setText(NO_DATA_STR.replace("data", "businesses"));
				m_noItemsText.setVisibility(View.VISIBLE);
				break;
			case 2:
				m_noItemsButton.setText("View Local Events");
    			m_noItemsButton.setVisibility(View.VISIBLE);
    			m_noItemsText.setText(NO_DATA_STR.replace("data", "events"));
    			m_noItemsText.setVisibility(View.VISIBLE);
    			break;
			case 3:
				m_noItemsButton.setVisibility(View.GONE);
				m_noItemsText.setText(NO_HISTORY_STR);
				m_noItemsText.setVisibility(View.VISIBLE);
				break;
			}
		}
    }
    
    /**
     * Deals opens the multi-business coupons screen, Businesses expands the search form with an
     * empty "what" and the current address, and Events opens the event results for "All Events".
     */
    private void __handleClickForNoDataButton() {
    	switch (m_currentCategory) {
    	// My Stuff - Favorite - Coupons
    	case 0:
    		Intent intentCoupon = new Intent(this, MultipleBusinessCouponsActivity.class);
    		YPM.manager.startChildActivity(getResources().getString(R.string.YPM_COUPONS_MULTI_BIZ), intentCoupon, false);
    		break;
    	// My Stuff - Favorites - Businesses
    	case 1:
    		YPLocation location = YPM.manager.getYPLocation();
			m_pSearchBar.setSearchTerms("", location.getAddress());
			m_pSearchBar.expandSearchForm();
    		break;
    	// My Stuff - Favorites - Events
    	case 2:
    		Intent intentEvent = new Intent(this, EventSERPActivity.class);
    		intentEvent.putExtra("event_what", "All Events");
			YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_EVENT), intentEvent, false);
    		break;
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap on the footer has position equal to the item count, so this guard ignores it.
		if(m_adapter == null || m_adapter.getCount() == 0 ||
			m_adapter.getCount() <= position) {
			return;
		}
		
		// Coupon taps send analytics, a click log and two request logs (one for the business ID
		// and one for the coupon ID), then open the coupon screen.
		SyncDataDetails data = m_adapter.getItem(position);
		if(data instanceof CouponDataDetails) {
			try {
				JSONObject coupon = data.getJSONObject();
				JSONObject couponDetail = coupon.getJSONObject("business");
	    		String couponID = coupon.optString("id", null);	
	    		String businessID = couponDetail.optString("id", null);
	    		String impID = couponDetail.optString("impression_id", null);
	    		
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("prop6", "4");
				hashMap.put("prop8", "my_coupons");
				hashMap.put("eVar6", "4");
				hashMap.put("eVar8", "my_coupons");
				hashMap.put("events", "event3,event26");
				
				YPM.manager.getOmniLogger().track(hashMap);
				YPM.manager.getClickLogger().submit("4", couponID,null, impID, null, null);
				YPM.manager.getRequestLogger().submit(  "408", businessID,null, impID, null, null,null);
				YPM.manager.getRequestLogger().submit(  "408", couponID,null, impID, null, null,null);	
				
				// Start the activity.
				String activityName = getString(R.string.YPM_COUPONS_SINGLE_BIZ);
	    		Intent intent = new Intent(this, SingleBusinessCouponsActivity.class);
	    		
	    		// Finds the tapped coupon inside its business's coupon array. For ids [a, b, c],
	    		// tapping b gives index 1, and the index stays 0 if no id matches.
	    		int couponIndex = 0;
	    		JSONArray couponArray = couponDetail.getJSONArray("coupons");
				int size = couponArray.length();
				for (int i = 0; i < size; i++) {
					JSONObject couponObject = couponArray.getJSONObject(i);
					if(couponID.equals(couponObject.getString("id"))) {
						couponIndex = i;
						break;
					}
				}
	    		
				intent.putExtra("business", couponDetail.toString());
	    		intent.putExtra("couponIndex", couponIndex);
				
	    		YPM.manager.startChildActivity(activityName, intent, false);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} else if(data instanceof BusinessDetails) {
			// ATTiAdsDetails items also reach this branch; the detail screen gets both IDs and the
			// full JSON of the item.
			Intent intent = new Intent(this, MIPActivity.class);
    		intent.putExtra("businessID", ((BusinessDetails) data).getBusinessID());
    		intent.putExtra("id", data.getID());
    		intent.putExtra("json", data.getJSONObject().toString());
			String activityName = getResources().getString(R.string.YPM_MIP_BIZ);
			YPM.manager.startChildActivity(activityName, intent, false);
		} else if(data instanceof EventDetails) {
			Intent intent = new Intent(this, EventMIPActivity.class);
    		intent.putExtra("eventID", data.getID());
    		intent.putExtra("json", data.getJSONObject().toString());
			String activityName = getResources().getString(R.string.YPM_MIP_EVT);
			YPM.manager.startChildActivity(activityName, intent, false);
		}
	}

	/**
	 * Returning true consumes the long press, so onItemClick does not also fire for it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		if(m_adapter == null || m_adapter.getCount() == 0 ||
				m_adapter.getCount() <= position) {
				return false;
		}
		
		m_currentContextData = m_adapter.getItem(position);
		
		__showPopupWindow(m_currentContextData, view);
		   
		return true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reselecting the current category, or a repeated check from group.check below, returns
		// here; group.check also returns early for an ID that is already checked, so no loop
		// arises.
		if(m_currentCategory == checkedId) {
			// Ignore reselection of the current category.
			return;
		}

		// -1 means the group was cleared; the previous category stays in effect.
		if(checkedId != -1) {
			m_currentCategory = checkedId;
			group.check(checkedId);
		}

		// Every category reloads its list first and then logs; Deals sends two log codes.
		switch(checkedId) {
		case 1:
			__showEntriesForCategory();
			logging(32);
			break;
		case 0:
			__showEntriesForCategory();
			logging(30);
			logging(34);
			break;
		case 2:
			__showEntriesForCategory();
			logging(31);
			break;
		case 3:
			__showEntriesForCategory();
			logging(33);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		final int itemID = v.getId();
		
		switch(itemID) {
		// The context menu opens before the popup is dismissed, and it reads m_currentContextData,
		// which was set by the long press.
		case R.id.swipe_item_share:
				openContextMenu(m_contextView);
			__dismissPopupWindow();
			break;
		case R.id.mystuff_no_result:
			__handleClickForNoDataButton();
			break;
		case R.id.mystuff_clear_history:
			// The count comes from the adapter, so the footer is not included, and every listed
			// entry is removed from the stored history before the list is emptied.
			int length = m_adapter.getCount();
			for(int i = 0; i < length; i++) {
				RecordKeeper.getInstance().deleteHistory(m_adapter.getItem(i));
			}
			m_adapter.clear();
			m_adapter.notifyDataSetChanged();
			__showEmptyView();
			break;
		case R.id.swipe_item_delete:
			// The tag was set by __showPopupWindow. The three favorite categories delete a
			// favorite and History deletes a history entry, and the empty view is refreshed in
			// case that was the last item.
			SyncDataDetails data = (SyncDataDetails) v.getTag();
			if(data != null) {
				if(m_currentCategory == 0) {
					// Favorite is deleted locally and removed from the adapter.
					RecordKeeper.getInstance().deleteFavorite(data);
					m_adapter.remove(data);
				}else if(m_currentCategory == 1) {
					// Favorite is deleted locally and removed from the adapter.
					RecordKeeper.getInstance().deleteFavorite(data);
					m_adapter.remove(data);
				}else if(m_currentCategory == 2) {
					// Favorite is deleted locally and removed from the adapter.
					RecordKeeper.getInstance().deleteFavorite(data);
					m_adapter.remove(data);
				} else if(m_currentCategory == 3) {
					// History is deleted locally and removed from the adapter.
					RecordKeeper.getInstance().deleteHistory(data);
					m_adapter.remove(data);
				}
				
				m_adapter.notifyDataSetChanged();
				__showEmptyView();
			}
			// The popup is dismissed even when the tag held no item.
			__dismissPopupWindow();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Voice search result.
		if (requestCode == 1234 && resultCode== RESULT_OK) {
			// The recognizer orders its results by confidence, so the first match becomes the
			// search term, sent with the "voice" flag; an empty list starts nothing.
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if(matches.size() > 0) {
				String text = matches.get(0);
				
				Intent intent = new Intent(YPM.manager,BusinessSERPActivity.class);
				intent.putExtra("biz_serp_what", text);
				intent.putExtra("voice", true);
				intent.putExtra("biz_serp_page_number", 0);
				
				YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, false);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Holds the listed items and picks a row layout per item class. A recycled view is reused only
	 * when its tag is an instance of the same class; otherwise a fresh layout is inflated.
	 */
	private class MyStuffAdapter extends ArrayAdapter<SyncDataDetails> {
		
		/**
		 * Only the two-argument constructor creates this loader, and that is the one the activity
		 * uses.
		 */
		ImageLoader m_imageLoader = null;

		public MyStuffAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			m_imageLoader = new ImageLoader(context.getApplicationContext());
		}

		public MyStuffAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		public MyStuffAdapter(Context context, int resource,
				int textViewResourceId, List<SyncDataDetails> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public MyStuffAdapter(Context context, int resource,
				int textViewResourceId, SyncDataDetails[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public MyStuffAdapter(Context context, int textViewResourceId,
				List<SyncDataDetails> objects) {
			super(context, textViewResourceId, objects);
		}

		public MyStuffAdapter(Context context, int textViewResourceId,
				SyncDataDetails[] objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public int getItemViewType(int position) {
			SyncDataDetails data = getItem(position);
			return (data instanceof CouponDataDetails) ? COUPON_VIEW :
				    (data instanceof BusinessDetails) ? BUSINESS_VIEW :
				    (data instanceof EventDetails)    ? EVENT_VIEW    : -1; 
		}
		
		// Return the view type count to tell the adapter that we have multiple types of views.
		@Override
		public int getViewTypeCount() {
			return NUM_TYPES;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			SyncDataDetails data = getItem(position);
			if(data instanceof CouponDataDetails) {
				if(v == null || !(v.getTag() instanceof CouponDataDetails)) {
					// Coupon rows are made non-clickable and non-focusable so that taps reach the
					// list's item click and long-press listeners.
					v = m_inflater.inflate(R.layout.coupongroup, null);
					v.setClickable(false);
					v.setFocusable(false);
				}
				CouponItemViewFiller.fillCouponItemView(v, (CouponDataDetails) data);
			} else if(data instanceof BusinessDetails) {
				if(v == null || !(v.getTag() instanceof BusinessDetails)) {
					v = m_inflater.inflate(R.layout.list_result_business, null);
				}
				if(data instanceof ATTiAdsDetails) {
					BusinessItemViewFiller.fillAdsItemView(v, (ATTiAdsDetails) data);
	            }else {
	            	BusinessItemViewFiller.fillBusinessItemView(v, (BusinessDetails) data);
	            }
				
				// Hide distance.
				View distanceView = v.findViewById(R.id.list_result_business_distance);
				if(distanceView != null) {
					distanceView.setVisibility(View.GONE);
				}
			} else if(data instanceof EventDetails) {
				if(v == null || !(v.getTag() instanceof EventDetails)) {
					v = m_inflater.inflate(R.layout.list_result_event, null);
				}
				
				ImageView imageView = (ImageView) v.findViewById(R.id.eventIcon);
				// The tag records the URL this image view now expects. The placeholder is set
				// first, so a recycled row does not keep the previous event's image while the new
				// one loads.
				imageView.setTag(((EventDetails) data).getImage());
				imageView.setImageResource(R.drawable.events_placeholder);
				m_imageLoader.DisplayImage(((EventDetails) data).getImage(), 
						MyStuffActivity.this, imageView);
				
				
				EventItemViewFiller.fillEventItemView(v, (EventDetails) data);
			}
			
			return v;
		}
	}
}
