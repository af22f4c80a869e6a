/*
 * Shows a paged list of nearby events, with a category radio bar, a date picker and a long-press
 * popup for sharing or saving an item. onCreate reads the arguments, or the last stored search
 * when there are none, and onCreateView builds the list and the category bar; onActivityCreated
 * then asks for a location. onLocationObtained and refreshData start a plain or category search
 * through Tasks.execute(4), and onTaskFinished hands the reply to __processResults, which fills
 * the adapter and m_events and then calls __updateListView to render and store the search.
 * m_pageNumber, m_category, m_what, m_date and m_isDirty are shared by every search path, and no
 * search runs until m_location is set.
 */
package com.pelnonix.android.ypmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.common.CommonShareSupport;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.common.EventItemViewFiller;
import com.pelnonix.android.ypmobile.common.UniversalClickListener;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.geolocation.YPLocationListener;
import com.pelnonix.android.ypmobile.mip.MIPActivity;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.ui.CustomizedDatePicker;
import com.pelnonix.android.ypmobile.ui.ErrorDialogs;
import com.pelnonix.android.ypmobile.ui.UrlImageView;
import com.pelnonix.android.ypmobile.ui.YPKeyDownListener;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.TaskListener;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for list clicks, header buttons, category changes, key presses,
 * location arrival and background task completion, so all routing happens in the methods below.
 */
public class FragmentEvent extends YPFragment implements AdapterView.OnItemClickListener, YPKeyDownListener, AdapterView.OnItemLongClickListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener, YPLocationListener, TaskListener
{
	private YPApplication m_app;
	private Context m_context;
	private View m_view;

	/**
	 * Keys read from the arguments Bundle by processArguments.
	 */
	public static final String WHAT = "event_what";
	public static final String DATE = "offset";
	public static final String SEARCH_TYPE = "search_type";
	public static final String CATEGORY = "category";
	public static final String FROM = "from";
	public static final String PARENT = "parent_code";
	/**
	 * RecordKeeper keys written by __updateListView after each render; processArguments reads the
	 * term, category and index back when the fragment gets no arguments.
	 */
	public static final String LAST_SEARCH_TERM = "event_last_search_term";
	public static final String LAST_SEARCH_DATE = "event_last_search_date";
	public static final String LAST_SEARCH_CAT = "event_last_search_cat";
	public static final String LAST_SEARCH_INDEX = "event_last_search_index";

	/**
	 * Date in M/d/yyyy form as built by the picker listener; null or empty makes getDateString
	 * start the range at today.
	 */
	private String m_date = null;
	private String m_what = null;
	/**
	 * Sent as the sort value on every search request; nothing shown here changes it.
	 */
	private String m_sort = "date";
	/**
	 * Category code; null sends searches down __doEventSearch with m_what as the term, and
	 * non-null sends them down __doEventCatSearch.
	 */
	private String m_category = null;
	private String m_from = null;
	/**
	 * Value of total_available from the last parsed reply, used to show the count and decide
	 * whether "view more" appears.
	 */
	private int m_totalResults;
	/**
	 * Zero-based page; each request asks for offset m_pageNumber * NUM_ITEMS_PER_PAGE.
	 */
	private int m_pageNumber = 0;

  private PopupWindow m_pPopupWindow;
  /**
   * Forces refreshData to search even when the current page is already held in m_events.
   */
  private boolean m_isDirty;

	private ListView m_listView;
	private EventListAdapter m_listAdapter;
	/**
	 * Maps the absolute result index to its item across all pages loaded so far;
	 * __shouldFetchItems checks it for gaps, and date or category changes clear it.
	 */
	private HashMap<Integer, EventDetails> m_events;
	private View m_listFooter;
	private View m_eventPoweredIcon;

	private static final int NUM_ITEMS_PER_PAGE = 10;
	private CustomizedDatePicker m_picker;
	private ProgressDialog m_progressDialog = null;
	private EventDetails m_currentContextData;
	private Vector<View> m_pCategoryItems = new Vector<View>();;
	private RadioGroup m_categoryRadioGroup;
	/**
	 * Parallel data from the categories asset: index i in both arrays is the same category and is
	 * also the id of its radio button.
	 */
	private Map<String, String> m_eventCatMap = null;
	private String[] m_eventCatArr = null;
	private String[] m_eventCatCodeArr = null;
	private boolean m_isLoadingDatePicker = false;
	private AlertDialog m_alertDialog = null;
	/**
	 * Index of the selected category, equal to its radio button id, or -1 when none is selected.
	 */
	private int m_currentCategory = -1;
	/**
	 * Extra search type from the arguments, sent with the next request only and then cleared.
	 */
	private String m_specialSearchType = null;
	private YPCST ypcst;
	/**
	 * Null until onLocationObtained delivers one; both search methods and the no-results text
	 * dereference it.
	 */
	private YPLocation m_location;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_context = getActivity();
		m_app = (YPApplication) getActivity().getApplication();
		m_events = new HashMap<Integer, EventDetails>(10);

		m_listAdapter = new EventListAdapter(m_context, 0);
		m_picker = new CustomizedDatePicker(m_context, m_dateSetListener);

		// Must run before onCreateView, because __createCategoriesView matches m_category against
		// the category codes to set m_currentCategory and m_what.
		processArguments(getArguments());
		// Ensures the first refreshData after a location arrives performs a search.
		m_isDirty = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
     m_view = inflater.inflate(R.layout.fragment_event, container,false);
     m_view.findViewById(R.id.serp_headerbar_search).setOnClickListener(this);
     m_view.findViewById(R.id.serp_hearbar_calendar).setOnClickListener(this);
     // The host activity must be a YPListingActivity, or this cast throws.
     m_view.findViewById(R.id.id_headerbar_ypicon).setOnClickListener((YPListingActivity)getActivity());     
     
     m_listView = (ListView) m_view.findViewById(R.id.list_results_listview);

     m_listView.setOnItemClickListener(this);
     m_listView.setOnItemLongClickListener(this);
     m_listView.setItemsCanFocus(false);

 		// The footer is added before setAdapter because older Android versions reject
 		// addFooterView once an adapter is set.
 		m_listFooter = (LinearLayout)inflater.inflate(R.layout.list_results_footer, null);
 		m_listView.addFooterView(m_listFooter);
 		m_eventPoweredIcon = m_view.findViewById(R.id.event_powered_icon_row);
 		m_eventPoweredIcon.setVisibility(View.VISIBLE);

 		m_listView.setAdapter(m_listAdapter);
 		// add and clear in __processResults then do not redraw the list item by item;
 		// __updateListView calls notifyDataSetChanged once after all changes.
 		m_listAdapter.setNotifyOnChange(false);

 		m_view.findViewById(R.id.list_results_view_more).setOnClickListener(this);
 		m_view.findViewById(R.id.list_results_try_again).setOnClickListener(this);

 		// Runs after m_view is assigned, since it looks up the RadioGroup inside m_view.
 		__createCategoriesView(inflater, m_category);
 		m_view.findViewById(R.id.event_categories_bar).setVisibility(View.VISIBLE);

 		  		
     return m_view;		
	}

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The answer arrives in onLocationObtained, which starts the first search.
    m_app.requestYPLocation(this,getActivity());
  }
  
  public void onDestroyView() {
    super.onDestroyView();  
  }
  
  public void onDestroy() {
    // Closes any open dialog or popup while the activity still owns its window, so none is left
    // attached after it is gone.
    __dismissAlertDialog();
    __dismissPopupWindow();
    __dismissProgressDialog();
    super.onDestroy();      
  }

  public void onLowMemory() {
    super.onLowMemory();    
  }


	@Override
  public void onPause() {
    __dismissAlertDialog();
    __dismissPopupWindow();
    __dismissProgressDialog();
    super.onPause();
  }

  public void onResume() {
    super.onResume();
    //start analytics session
    ypcst = new YPCST();
    ypcst.sendRequest("278"); 
    YPCST.put("main", ypcst);    
  }  
  
  
	/**
	 * Returns true only when the key is consumed. MENU dismisses an open popup but still returns
	 * false, BACK is consumed only while the popup shows, and SEARCH always opens the search
	 * screen in event mode.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean popup_showing = false;
		if(m_pPopupWindow != null)
		  popup_showing = m_pPopupWindow.isShowing();
		
		if (keyCode == KeyEvent.KEYCODE_MENU && popup_showing)
		{			
			m_pPopupWindow.dismiss();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (popup_showing)
			{
				m_pPopupWindow.dismiss();
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			Intent search_intent;
			search_intent = new Intent(m_context, SearchActivity.class);
			search_intent.putExtra("event_search", true);
			startActivity(search_intent);
			return true;
		}
		return false;
	}

  /**
   * Sets m_what, m_category, m_date, m_from and the search type from the arguments, or restores
   * the last term, category and index from RecordKeeper when args is null. For example, with no
   * arguments and nothing stored, m_what stays null and the fallback below chooses category "0",
   * term "All" and index 0. Arguments lacking WHAT reach the same fallback and overwrite any
   * category they carried.
   */
  private void processArguments(Bundle args) {
    if(args == null) {
      //get them from the last search. 
      String tmpCategory = RecordKeeper.getInstance().getString(LAST_SEARCH_CAT, null);
      String tmpWhat = RecordKeeper.getInstance().getString(LAST_SEARCH_TERM, null);
      m_currentCategory = RecordKeeper.getInstance().getInt(LAST_SEARCH_INDEX, -1);

      if(tmpCategory != null || tmpWhat != null) {
        m_what = tmpWhat;
        m_category = tmpCategory;
      } else {
        m_what = null;
      }              
    }
    else
    {
      m_what = args.getString(WHAT);
      m_date = args.getString(DATE);
      m_category = args.getString(CATEGORY);
      m_from = args.getString(FROM);

      m_specialSearchType = args.getString(SEARCH_TYPE);      
    }
    
    //fall back to all categories when nothing usable was given
    if(m_what == null) {
      m_category = "0";   
      m_what = "All";  
      m_currentCategory = 0;
    }      
  }
  
  
  /**
   * Acts only on a non-null bundle: it processes the new arguments stored by the superclass, marks
   * the data dirty and returns to page 0. With bDelayReload the search waits, and m_isDirty keeps
   * it pending for the next refreshData.
   */
  public void reLoad(Bundle newArg,boolean bDelayReload)
  {    
    if(newArg != null) {
      super.reLoad(newArg,bDelayReload);
      processArguments(m_newArgument);      
      m_isDirty = true;
      m_pageNumber = 0;
      
      if(!bDelayReload) {
        refreshData();        
      }
    }
  }  
	
	/**
	 * Asks task 12 for a short URL when the selected item has none, using its website or else its
	 * YP website, and shows the share menu at once without waiting. The reply comes back through
	 * onTaskFinished, which calls parseShortUrl on m_currentContextData.
	 */
	private void openShareMenu()
	{
  	if (m_currentContextData != null)
  	{      
      if (m_currentContextData.getShortWebsite().length() == 0)
      {
        String longUrl = m_currentContextData.getWebsite().trim();
        if (longUrl.length() == 0)
          longUrl = m_currentContextData.getYPWebsite().trim();            
      
        if (longUrl.length() > 0)
        {
          Bundle bundle = new Bundle();
          bundle.putString("long_url",longUrl);                
          Tasks.execute(12, bundle,FragmentEvent.this); //async call for url short.                          
        }
      }
      
			CommonShareSupport.showCommonShareMenu(m_context, new View.OnClickListener()
			{
				public void onClick(View v)
				{
          int id = ((Integer) v.getTag()).intValue();
          // For share option 1 with no short URL yet, the click thread sleeps a fixed 2000 ms
          // before sharing, giving the shortening task time to finish.
          if(id == 1) {              
            if(m_currentContextData.getShortWebsite() == null) {
              try {
                Thread.sleep(2000);
              } catch(Exception e){}
            }                
          }          
          CommonShareSupport.onSharedMenuSelected(id, m_currentContextData, getActivity(), ypcst); 
				}
			});
  	}
	}

	/**
	 * Renders the current adapter contents, stores the search as the last one, reflects the
	 * selected category in the bar, and sets the header text and the visibility of the "view more"
	 * button.
	 */
	protected void __updateListView()
	{
		__dismissProgressDialog();

		m_listAdapter.notifyDataSetChanged();
		m_listView.setVisibility(View.VISIBLE);
		
		if(m_category != null) {
		  RecordKeeper.getInstance().store(LAST_SEARCH_CAT,m_category);
		} else {
		  RecordKeeper.getInstance().delete(LAST_SEARCH_CAT);
		}

    if(m_currentCategory != -1) {
      RecordKeeper.getInstance().store(LAST_SEARCH_INDEX,m_currentCategory);
    } else {
      RecordKeeper.getInstance().delete(LAST_SEARCH_INDEX);
    }
		    
		RecordKeeper.getInstance().store(LAST_SEARCH_TERM,m_what);
		RecordKeeper.getInstance().store(LAST_SEARCH_DATE,m_date);
		
		// check() fires onCheckedChanged, but m_currentCategory already equals the id there, so no
		// new search starts. The scroll is posted so it runs after layout, when hit rectangles are
		// valid; it relies on a child's position equalling its category index.
		if(m_currentCategory != -1) {
		  m_categoryRadioGroup.check(m_currentCategory);
		  m_categoryRadioGroup.post(new Runnable() {
        public void run() {
          Rect rect = new Rect();
          m_categoryRadioGroup.getChildAt(m_currentCategory).getHitRect(rect);
          m_categoryRadioGroup.requestRectangleOnScreen(rect);
        }
		  });
		}
		
		TextView results = (TextView) m_view.findViewById(R.id.list_results_text);
		Button more = (Button) m_view.findViewById(R.id.list_results_view_more);
    View btns = m_view.findViewById(R.id.list_results_button_container);
    View tryAgain = m_view.findViewById(R.id.list_results_try_again);
    tryAgain.setVisibility(View.GONE);
    
		// The empty-result message is shown only on the first page; an empty later page keeps the
		// existing list.
		if (m_totalResults == 0 && m_pageNumber == 0)
		{
		  String htmlString = null;
      if(m_what != null) {
        htmlString = String.format(getString(R.string.no_results_event_format),m_what,m_location.getAddress());                  
      } else {
        if(m_currentCategory != -1) {
          htmlString = String.format(getString(R.string.no_results_event_format),m_eventCatArr[m_currentCategory],m_location.getAddress());          
        }        
      }
      
      results.setText(Html.fromHtml("<h2>No Search Results</h2><br/>" + htmlString));
			more.setVisibility(View.GONE);
			btns.setVisibility(View.GONE);
			m_eventPoweredIcon.setVisibility(View.GONE);
			// An empty search also stores a false rate_me_positive_flag.
			RecordKeeper.getInstance().store("rate_me_positive_flag", false);			
		}
		else
		{
			if (m_pageNumber == 0)
				m_listView.setSelection(0);

  			results.setText(new StringBuilder().append(m_totalResults).append(m_totalResults == 1 ? " Event " : " Events ").append("Total").toString());
  			results.setVisibility(View.VISIBLE);
      // Shows "view more" while more than a page remains after the current one. With 25 results,
      // page 0 gives 25 > 10 and page 1 gives 15 > 10, so the button shows, while page 2 gives 5
      // and hides it.
      if (m_totalResults - m_pageNumber * NUM_ITEMS_PER_PAGE > NUM_ITEMS_PER_PAGE)
      {
        more.setVisibility(View.VISIBLE);        
      }
      else
      {
        more.setVisibility(View.GONE);        
      }       
      m_eventPoweredIcon.setVisibility(View.VISIBLE);

		}
	}
	


  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // The footer row has position equal to the item count, so this guard makes footer clicks do
    // nothing.
    if(m_listAdapter == null || m_listAdapter.getCount()==0 ||  m_listAdapter.getCount() <= position)
      return;
    EventDetails event = (EventDetails) m_listAdapter.getItem(position);
    
    String[][] logs = {
        { "prop6", "317" },
        { "prop8", "event_search_results" },
        { "prop25", event.getEventID() },
        { "eVar6", "317" },
        { "eVar8", "event_search_results" },
        { "eVar25", event.getEventID() },
        { "events","event21" },
    };
    m_app.getOmniLogger().track(logs);

    ypcst.sendLinkClick("317");
  
    // Every loaded item, not just the clicked one, is serialized so the detail screen can move
    // between results starting at position.
    JSONArray allItems = new JSONArray();
    int size = m_listAdapter.getCount();
    for(int i = 0; i < size; i++) {
      allItems.put(m_listAdapter.getItem(i).getJSONObject());
    }

    Intent intent = new Intent(m_context, MIPActivity.class);
    intent.putExtra("type", 2); //events
    intent.putExtra("data", allItems.toString());
    intent.putExtra("index", position);
    startActivity(intent);
  }

  /**
   * Uses the same bounds guard as onItemClick, remembers the item for openShareMenu, and returns
   * true so no normal click follows.
   */
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  {
    if(m_listAdapter == null || m_listAdapter.getCount()==0 || m_listAdapter.getCount() <= position) 
      return false;
    EventDetails event = (EventDetails) m_listAdapter.getItem(position);

    ypcst.sendLinkClick("1632");
    String[][] logs = {
        { "prop6", "1632" },
        { "eVar6", "1632" },
        { "prop8", "event_search_results" },
        { "eVar8", "event_search_results" },
    };
    m_app.getOmniLogger().track(logs);
    
    m_currentContextData = event;   // set up current selection
    __showPopupWindow(event, view);    
    return true;  // consume the long click
  }
	


	public void onClick(View v)
	{
		EventDetails tag = (EventDetails)v.getTag();
		int id = v.getId();
    switch(id) {
      case R.id.serp_headerbar_search: {
          
  				ypcst.sendLinkClick("1694");
          Hashtable<String, String> map = new Hashtable<String, String>();
          map.put("eVar6", "1694");
          map.put("prop6", "1694");
          map.put("eVar8", "event_search_results");
          map.put("prop8", "event_search_results");
          m_app.getOmniLogger().track(map);
  
          String[][] logs = {
              { "pageName", "search" }, 
              { "eVar17", "search" }, 
          };
          m_app.getOmniLogger().track(logs);

  				Intent intent = new Intent(m_context, SearchActivity.class);
  				intent.putExtra("event_search", true);
  				startActivity(intent);
        }
        break;
      case R.id.serp_hearbar_calendar: {
          HashMap<String,String> hashmap = new HashMap<String,String>();
          hashmap.put("prop6", "1603");
          hashmap.put("prop8", "event_search_results");
          hashmap.put("eVar6", "1603");
          hashmap.put("eVar8", "event_search_results");
          m_app.getOmniLogger().track(hashmap);
  				__showDatePicker();        
        }
        break;
			// The page is incremented before the search, so __processResults appends instead of
			// clearing; page 1 requests offset 10.
			case R.id.list_results_view_more:
  				m_pageNumber++;        

  				HashMap<String,String> hashmap = new HashMap<String,String>();
  				hashmap.put("prop6", "132");
          hashmap.put("prop8", "event_search_results");
          hashmap.put("eVar6", "132");
          hashmap.put("eVar8", "event_search_results");
  				m_app.getOmniLogger().track(hashmap);
  				ypcst.sendLinkClick("132");
  				if(m_category == null) {
  				 __doEventSearch(m_what, m_date, m_pageNumber, m_sort);
  				} else {
  				  __doEventCatSearch(m_category,m_what, m_date, m_pageNumber, m_sort);
  				}        
  				break;
      // Repeats the request for the same page after a failed reply, without changing m_pageNumber.
      case R.id.list_results_try_again:
        if(m_category == null) {
          __doEventSearch(m_what, m_date, m_pageNumber, m_sort);
         } else {
           __doEventCatSearch(m_category,m_what, m_date, m_pageNumber, m_sort);
         }        
        break;
      // The popup's share button is wired here by __showPopupWindow; the popup is closed once the
      // share menu is open.
      case R.id.swipe_item_share:
        hashmap = new HashMap<String,String>();
        hashmap.put("prop6", "1624");
        hashmap.put("prop8", "event_search_results");
        hashmap.put("eVar6", "1624");
        hashmap.put("eVar8", "event_search_results");
        hashmap.put("events", "event18");
        m_app.getOmniLogger().track(hashmap);
              
        ypcst.sendLinkClick("1624");                  
        openShareMenu();
        __dismissPopupWindow();
        break;
		}
	}

	/**
	 * Opens BrowseCategories with the events flag set.
	 */
	private void browseButtonClick()
	{
		Intent intent = new Intent(m_context, BrowseCategories.class);
		intent.putExtra("events", true);
		startActivity(intent);
	}
	
  /**
   * monthOfYear is zero-based, so monthOfYear 2 and dayOfMonth 7 give "3/7/" followed by the year,
   * the M/d/yyyy form that getDateString parses. The cache and page are reset so the new date
   * range loads from its first page.
   */
  private CustomizedDatePicker.OnDateChangedListener m_dateSetListener = new CustomizedDatePicker.OnDateChangedListener()
  {
    public void onDateChanged(CustomizedDatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
      String date = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
      m_events.clear();
      m_date = date;
      m_pageNumber = 0;
      ypcst.sendLinkClick("1748"); 
      if(m_category == null) {
        __doEventSearch(m_what, m_date, m_pageNumber, m_sort);
      } else {
        __doEventCatSearch(m_category,m_what, m_date, m_pageNumber, m_sort);
      }        

    }
  };
  
  
	private void __showDatePicker()
	{
		// The flag blocks a second show while this call is in progress.
		if (!m_isLoadingDatePicker)
		{
			ypcst.sendLinkClick("1603"); 
			m_isLoadingDatePicker = true;
      m_picker.show();

      m_isLoadingDatePicker = false;
		}
	}
	
	
  /**
   * Reports whether any index of the current page is missing from m_events. On page 1 with 25
   * results it checks indices 10 to 19, and with 15 results only 10 to 14. With no results on page
   * 0 the range is empty and it returns false. The literal 10 matches NUM_ITEMS_PER_PAGE.
   */
  private boolean __shouldFetchItems() {
    int beginIndex = m_pageNumber * 10;
    int endIndex = (m_pageNumber + 1) * 10;
    if(endIndex > m_totalResults) endIndex = m_totalResults;
    boolean missingItem = false;
    
    for(int i = beginIndex; i < endIndex; i++) {
      if(!m_events.containsKey(i)) {
        missingItem = true;
        break;      
      }
    }    
    return missingItem;
  }  	

	/**
	 * Closes any alert, popup or older progress dialog first, so only one of these windows is open
	 * at a time.
	 */
	private void __showProgressDialog()
	{
	  __dismissAlertDialog();
	  __dismissPopupWindow();
	  __dismissProgressDialog();
		m_progressDialog = new ProgressDialog(m_context);
	    m_progressDialog.setIndeterminate(true);
      m_progressDialog.setMessage(getString(R.string.throbber_msg));
      m_progressDialog.show();
	}

	private Bundle getLocationBundle() {
	  Bundle bundle = new Bundle();
	  // When source and accuracy both equal 1, the request carries the address text; otherwise it
	  // carries latitude and longitude.
	  if((m_location.getSource() == 1) && (m_location.getYPAccuracy() == 1)) {
	    bundle.putString("location", m_location.getAddress());
	  } else {
	    bundle.putDouble("latitude",m_location.getLatitude());  
	    bundle.putDouble("longitude",m_location.getLongitude());
	  }	  
	  
	  return bundle;
	}
	
	/**
	 * Logs the search with a location method picked in order (GPS, user input, map), defaulting to
	 * "current_location" when none matches, then starts task 4. The list is hidden only when
	 * nothing is cached, so the progress dialog sits over an empty screen.
	 */
	private void __doEventSearch(String what, String date, int offset, String sort)
	{
	  String locationMethod = "current_location";    
    if(m_location.isCurrentAndGPS()) {
      locationMethod = "current_location";
    } else if(m_location.isUserInput()) {
      locationMethod = "direct_input";
    } else if(m_location.isMap()) {
      locationMethod = "viewable_map";
    }

    HashMap<String,String> logs = new HashMap<String,String>();
    logs.put("pageName", "event_search_results");
    logs.put("eVar17", "event_search_results");
    logs.put("prop3", locationMethod);
    logs.put("eVar3", locationMethod);
    logs.put("prop4", what);
    logs.put("eVar4", what);
    logs.put("prop5", m_location.getAddress());
    logs.put("eVar5", m_location.getAddress());      
    logs.put("events", "event4");
    m_app.getOmniLogger().track(logs);
    
    String dateString = getDateString(date);
		if (m_events.size() == 0)
		  m_listView.setVisibility(View.GONE);

		__showProgressDialog();
		Bundle bundle = getLocationBundle();
		bundle.putString("search_term",what);
		bundle.putString("date",dateString);
		bundle.putInt("offset",offset * NUM_ITEMS_PER_PAGE);
		bundle.putString("sort",sort);
    if (m_specialSearchType != null)
    {
      bundle.putString("search_type_id",m_specialSearchType);
      m_specialSearchType = null;
    }
		
		Tasks.execute(4,bundle,FragmentEvent.this);
	}
	
	
  /**
   * Same request as __doEventSearch but keyed by category_id in place of a search term, and with
   * no analytics call.
   */
  private void __doEventCatSearch(String category, String what, String date, int offset, String sort)
  {
    String dateString = getDateString(date);
    
    if (m_events.size() == 0)
      m_listView.setVisibility(View.GONE);
    
    __showProgressDialog();

    Bundle bundle = getLocationBundle();
    bundle.putString("category_id",category);
    bundle.putString("date",dateString);
    bundle.putInt("offset",offset * NUM_ITEMS_PER_PAGE);
    bundle.putString("sort",sort);
    if (m_specialSearchType != null)
    {
      bundle.putString("search_type_id",m_specialSearchType);
      m_specialSearchType = null;
    }

    Tasks.execute(4,bundle,FragmentEvent.this);
  }
	
	
	/**
	 * Parses the task 4 reply: page 0 replaces the adapter contents and later pages append, then
	 * __updateListView renders. Events whose name has at most one character are dropped without
	 * leaving gaps in m_events; for example, on page 1 with ten events of which one is dropped,
	 * the rest get keys 10 to 18. A JSON or null-pointer failure instead clears the list, shows
	 * the try-again button and opens an error alert.
	 */
	private void __processResults(String response)
	{
    boolean isNetworkError = false;
    boolean is500Error = false;
    boolean updateListView = true;
    
	  try {
	    
	    JSONObject resultSet = new JSONObject(response);
	    JSONArray allItems = resultSet.optJSONArray("events");
	    if(m_pageNumber == 0) {
	      m_listAdapter.clear();	      
	    }
	    
	    if(allItems != null)	    
	    {   
        int offset = m_pageNumber * NUM_ITEMS_PER_PAGE;
	      int length = allItems.length();                
        int validNumber = 0;
	      for(int i = 0; i < length; i++) {
	        JSONObject event = allItems.getJSONObject(i);
          EventDetails details = new EventDetails(event);
          if(details.getName().length() > 1) {
            m_listAdapter.add(details);
            m_events.put(offset + validNumber, details);
            validNumber++;
          }	        	                  
	      }	    
	      // A missing total_available reads as 0, which __updateListView shows as no results when
	      // on page 0.
	      m_totalResults = resultSet.optInt("total_available",0);
	    }
	    else 
	    {
	      m_totalResults = 0;
	    }
	  } catch(JSONException jse) {
      is500Error = true;
      updateListView = false;
	  } catch(NullPointerException npe) {
      is500Error = true;    
      updateListView = false;
	  }

	  // Passed to ErrorDialogs.createDialog as the status code of the alert.
	  int ERROR_EVENT_FOR_RATEME = 1000;
    if (is500Error)
    {
      // dismiss progress dialog
      __dismissProgressDialog();

      m_listAdapter.clear();
      View btns = m_view.findViewById(R.id.list_results_button_container);
      View more = m_view.findViewById(R.id.list_results_view_more);
      View tryAgain = m_view.findViewById(R.id.list_results_try_again);
      
      btns.setVisibility(View.GONE);
      more.setVisibility(View.GONE);
      tryAgain.setVisibility(View.VISIBLE);

      if (isNetworkError)
      {
        String htmlString = getString(R.string.serp_no_network);
        __showSearchErrorAlert(ERROR_EVENT_FOR_RATEME, "Network Error: " + htmlString);
      }
      else if (is500Error)
      {
        String error = "No search results for " + m_what + " near " + m_location.getAddress() + ". Please try another search.";
        __showSearchErrorAlert(ERROR_EVENT_FOR_RATEME, error);
        RecordKeeper.getInstance().store("rate_me_positive_flag", false);
      }

      // display "No Results"
      m_listView.setVisibility(View.VISIBLE);
      m_listAdapter.notifyDataSetChanged();
    }


    
		if (updateListView)	      	    
		{
			__updateListView();
			String title;
			if (m_totalResults!=0){
        title = m_totalResults + ("All".equals(m_what) ? "" : (" " + m_what)) + (m_totalResults == 1 ? " Event near" : " Events near");
			}
			else{
			  	title = ("All".equals(m_what) ? "" : m_what) + " Events near";
			}
		}
		else{
			if (!"All".equals(m_what)) {
			}
		}
	}
	
	/**
	 * Closes the other windows first, then shows the alert; its negative button clears
	 * m_alertDialog through __dismissAlertDialog.
	 */
	private void __showSearchErrorAlert(int statusCode, String responseText)
	{
    __dismissAlertDialog();
    __dismissPopupWindow();
    __dismissProgressDialog();
	  
		m_alertDialog = ErrorDialogs.createDialog(m_context, statusCode, responseText);
		m_alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.error_dialog_button_text), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				__dismissAlertDialog();
			}
		});
		m_alertDialog.show();
	}
	
	/**
	 * Copies the whole stream in 4096-byte chunks until read returns -1.
	 */
	private static final byte[] __readInputStream(InputStream is) throws IOException
	{
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bytesRead;
		while ((bytesRead = is.read(buffer)) != -1)
		{
			baos.write(buffer, 0, bytesRead);
		}
		return baos.toByteArray();
	}
	
	/**
	 * Loads label and cat_code for each entry of the categories asset into the parallel arrays and
	 * the label-to-code map. Any failure is only printed, so the arrays can stay null, and then no
	 * category buttons are built.
	 */
	private void __parseCategoriesFile()
	{
		try
		{
			InputStream is = m_context.getAssets().open("ypmobile_event_categories.json");
			String data;
			try
			{
				// Bytes are decoded with the platform default charset; the finally block closes
				// the stream even when reading fails.
				data = new String(__readInputStream(is));
			}
			finally
			{
				is.close();
			}
			JSONObject obj = new JSONObject(data);
			JSONArray categories = obj.getJSONArray("categories");
			int catLen = categories.length();
			m_eventCatMap = new HashMap<String, String>(catLen);
			m_eventCatArr = new String[catLen];
      m_eventCatCodeArr = new String[catLen];      
			for (int i = 0; i < catLen; i++)
			{
			  JSONObject category = categories.getJSONObject(i);
			  if (category != null)
        {
			    String catName = category.optString("label", "");
		      String catCode = category.optString("cat_code", ""); 
		      m_eventCatArr[i] = catName;
          m_eventCatCodeArr[i] = catCode;
          
		      m_eventCatMap.put(catName, catCode);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one radio button per non-empty label, with view id equal to the category index. A
	 * button whose code equals initialCat becomes the current category and sets m_what to its
	 * label. The change listener is attached only after every button is added.
	 */
	private View __createCategoriesView(LayoutInflater inflater, String initialCat)
	{
	  View view =null; 
     
		if (m_eventCatArr == null)
		  __parseCategoriesFile();
		   
   
    RadioGroup radioGroup = (RadioGroup)m_view.findViewById(R.id.categoryitem_list);
		if (m_eventCatArr != null)
		{
			m_pCategoryItems.clear();
      int catLen = m_eventCatArr.length;
    	for (int i = 0; i < catLen; i++)
    	{
    		String catStr = m_eventCatArr[i];
    		String catCode =m_eventCatCodeArr[i];
    		if (catStr.length() > 0)
    		{    		  
          View item = inflater.inflate(R.layout.categoryitem, null);
          item.setId(i); // category index          
      		((TextView)item).setText(catStr);
      		
      		m_pCategoryItems.add(item);   		  
          radioGroup.addView(item);

          if(catCode.equals(initialCat)) {
            m_currentCategory = i;
            m_what = catStr;
          }          
        }
    	}

		}
		
    radioGroup.setOnCheckedChangeListener(this);
    m_categoryRadioGroup = radioGroup;

		return view;
	}
	

	/**
	 * Returns the index whose code equals initialCat, or 0 when none matches or the categories
	 * failed to load.
	 */
	private int __getCategoryIndex(String initialCat) {
	  int checkedIndex = 0;
    if(m_eventCatArr != null) {
      int catLen = m_eventCatArr.length;
      for(int i = 0; i < catLen; i++) {
        String s = m_eventCatArr[i];
        if(m_eventCatCodeArr[i].equals(initialCat)) {
          checkedIndex = i;
          break;
        }
      }
      
    }
    return checkedIndex;      
	}
	
	/**
	 * clearCheck makes onCheckedChanged run with -1, which it ignores. Any exception, such as
	 * before the radio group exists, is swallowed.
	 */
	private void __clearCategorySelection()
	{
	  try {
	    m_categoryRadioGroup.clearCheck();
	    m_currentCategory = -1;
	    
	  } catch(Exception e) {
	    // ignore.
	  }
	}

  /**
   * Ignores a cleared selection and re-checks of the current category. A new category resets the
   * cache and page, takes its label as m_what and its code as m_category, and searches only if a
   * location is known; m_currentCategory is updated either way.
   */
  public void onCheckedChanged(RadioGroup radioGroup, int checkedId) { 
    if(checkedId != -1) {
      if(m_currentCategory != checkedId) {       
        m_events.clear();
        m_what = m_eventCatArr[checkedId];
        m_pageNumber = 0 ;
        m_category = m_eventCatCodeArr[checkedId];        
        
        if(m_location != null) {
          String locationMethod = "current_location";    
          if(m_location.isCurrentAndGPS()) {
            locationMethod = "current_location";
          } else if(m_location.isUserInput()) {
            locationMethod = "direct_input";
          } else if(m_location.isMap()) {
            locationMethod = "viewable_map";
          }     
            
              
          String[][] logs = {
              { "prop4", m_what },
              { "prop6", "1748" },
              { "eVar6", "1748" },  
              { "prop5", m_location.getAddress() },  
              { "prop7", "event_results_category_carousel" },
              { "prop8", "event_search_results" },
              { "prop15", String.valueOf(m_pageNumber) },            
              { "eVar3", locationMethod },
              { "eVar4", m_what },
              { "eVar5", m_location.getAddress() },
              { "eVar7", "event_results_category_carousel" },
              { "eVar8", "event_search_results" }
          };                    
          m_app.getOmniLogger().track(logs);    
    
                       
          __doEventCatSearch(m_category, m_what, m_date, m_pageNumber, m_sort);
        }
        m_currentCategory = checkedId;
      }        
    }
  }
	
	/**
	 * Each dismiss helper nulls its field after closing, so repeated calls are harmless no-ops.
	 */
	private void __dismissAlertDialog()
	{
		if (m_alertDialog != null)
		{
			m_alertDialog.dismiss();
			m_alertDialog = null;
		}
	}

	private void __dismissPopupWindow()
	{
		if (m_pPopupWindow != null)
		{
			m_pPopupWindow.dismiss();
			m_pPopupWindow = null;
		}
	}
	
	private void __dismissProgressDialog()
	{
		if (m_progressDialog != null)
		{
			  m_progressDialog.dismiss();
			m_progressDialog = null;
		}
	}

	/**
	 * UniversalClickListener handles the popup's other buttons, while share is routed to this
	 * fragment's onClick. The save button is disabled and relabeled when the event is already a
	 * favorite.
	 */
	private void __showPopupWindow(EventDetails event, View v)
	{
		UniversalClickListener listener = new UniversalClickListener(getActivity(), 3, m_pageNumber);
		m_pPopupWindow = CommonShareSupport.createCommonItemPopupMenu(getActivity(), event, listener);
		View popupView = m_pPopupWindow.getContentView();
		View share = popupView.findViewById(R.id.swipe_item_share);
		share.setOnClickListener(this);
		Button saveButton = (Button) popupView.findViewById(R.id.swipe_item_save);
		if (RecordKeeper.getInstance().isFavorite(event))
		{
			saveButton.setEnabled(false);
			saveButton.setText("Saved");
		}
		// place the popup over the pressed row, at least 40px from the top
		int y = v.getTop() + 20 + m_listView.getTop();
		if (y < 40)
			y = 40;
		m_pPopupWindow.showAtLocation(v, Gravity.TOP, 0, y);
	}
	
	/**
	 * Renders each event row with its image and text; every row uses the same layout, so there is
	 * one view type.
	 */
	private class EventListAdapter extends ArrayAdapter<EventDetails>
	{
		public EventListAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
		}

		@Override
		public int getItemViewType(int position)
		{
			return 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.list_result_event, null);
			}
			
			EventDetails event = getItem(position);
			EventDetails prevEvent = null;
			
			if (position>0)
			  prevEvent = getItem(position-1);
			  
			UrlImageView imageView = (UrlImageView) v.findViewById(R.id.eventIcon);
			// The placeholder is set before the URL so a recycled row does not keep showing the
			// previous row's image while the new one loads.
			imageView.setTag(event.getImage());
      Drawable d = getResources().getDrawable(R.drawable.events_placeholder);
      imageView.setImageDrawable(d);
					
			String url = event.getImage();
			if (url!=null && url.length()>0)
			{
				imageView.setImageURL(url);
			}
			else
			{
				imageView.setImageURL(null);
			}
				
			// The filler receives the preceding item as well, or null for the first row.
			EventItemViewFiller.fillEventItemView(getContext(), v, event,prevEvent);
			return v;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}
	}
  /**
   * Builds the "from+to+to" range used as the request date, ending ten days after the start. For
   * input "3/7/" plus a year, it returns "3/7/" plus the year, then "+to+03/17/" plus the year. An
   * empty or null input starts at today, written zero-padded. A parse failure is printed and null
   * is returned.
   */
  private String getDateString(String fromDate) {
    SimpleDateFormat fromFormat = new SimpleDateFormat("M/d/yyyy");
    String fromToStr = null;
    try {
      Date date;
  
      // the range runs from the selected date (or today) to ten days later
      Time fromTime = new Time(); //from date
      if(fromDate != null && !"".equals(fromDate)) {
        date = fromFormat.parse(fromDate);
        fromTime.set(date.getTime()); 
      } else {
        fromTime.setToNow();
        //force the fromDate to conform to what a picker selected date is.
        fromDate = fromTime.format("%m/%d/%Y");
      }
      
      // Ten days is 864,000,000 ms, which still fits in an int before it is added to the long.
      long toMillis = fromTime.toMillis(true)+ 10*(24*60*60*1000);
      Time toTime = new Time();
      toTime.set(toMillis);      
      String toDate = toTime.format("%m/%d/%Y");
      fromToStr = fromDate + "+to+" + toDate;

    } catch (ParseException e) {
      e.printStackTrace();
    }
    return fromToStr;
  }

  @Override
  public void onLocationObtained(YPLocation location) {
    if(location != null) {
      // Resets to page 0 and marks dirty when no location was held, or when both latitude and
      // longitude differ from the held one.
      if((m_location == null) || (m_location.getLatitude() != location.getLatitude() && m_location.getLongitude() != location.getLongitude())) {
        m_isDirty = true;
        m_pageNumber = 0;    
      }      
      m_location = location;                  
    }
    
    // Runs even when location is null, so an earlier location or the cached results can still be
    // shown.
    refreshData();        
  }
 
  /**
   * Searches when the data is dirty or the current page has gaps, but only once a location is
   * known; without one, m_isDirty stays set so a later call retries. Otherwise it logs the page
   * view and re-renders the cached results.
   */
  private void refreshData() {
    if(m_isDirty || __shouldFetchItems()) {
      //make sure we have a location before we fill
      if(m_location != null) {
        m_isDirty = false;
        if (m_events.size() == 0) m_listView.setVisibility(View.GONE);
        if(m_category == null) {
          __doEventSearch(m_what, m_date, m_pageNumber, m_sort);
         } else {
           __doEventCatSearch(m_category,m_what, m_date, m_pageNumber, m_sort);
         }
      }
    } else {
      HashMap<String,String> logs = new HashMap<String,String>();
      logs.put("pageName", "event_search_results");
      logs.put("eVar17", "event_search_results");
      m_app.getOmniLogger().track(logs);
      __updateListView();
    }    
  }

  @Override
  public void onTaskFinished(int id, Bundle bundle)
  {
    // Replies that arrive after the fragment has left its activity are dropped, so no detached
    // views are touched.
    if (getActivity() == null || isRemoving())
      return;

    String response = bundle.getString("response");
    switch (id)
    {      
      case 4:
        __processResults(response);
        break;
      case 12:   
        String header = bundle.getString("location_header");
        // Stores the shortened URL from the reply header on the item being shared; this case then
        // falls through to default, which only breaks.
        m_currentContextData.parseShortUrl(header);
      default:
        break;
    }    
  }
  
  /**
   * Every failing task, including URL shortening, shows the same network error alert.
   */
  @Override
  public void onTaskError(int id, Bundle bundle)
  {
    int CUSTOM_ERROR = 1000; 
    __showSearchErrorAlert(CUSTOM_ERROR, "Network Error: " + getString(R.string.serp_no_network));
  }	
}
