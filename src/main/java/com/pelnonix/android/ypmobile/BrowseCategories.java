/*
 * Lists business or event categories read from two bundled JSON assets and lets the user go one
 * level down into subcategories. onCreate parses both files into label lists, keyed by
 * "categories" for the top level or by the parent's label for children. It also builds a shared
 * map from label to term and a map from each event child code to its parent code. The EVENTS extra
 * picks which set MyAdapter shows. A click on a label that has its own list goes down a level. Any
 * other click logs tracking data and opens business results, the map, or event results through
 * YPM.manager; Back at the subcategory level returns to the top list.
 */
package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;
import com.pelnonix.android.ypmobile.tracking.OmniLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseCategories extends Activity implements OnItemClickListener
{
	/**
	 * Set to true by either parser only after it finishes. A new activity starts false, so
	 * onCreate parses both files.
	 */
	private boolean m_bInitialized = false;
	/**
	 * onItemClick compares this by reference, so it must only ever hold the CATEGORIES or
	 * SUBCATEGORY constants. The initial literal is interned, so it is the same object as
	 * CATEGORIES.
	 */
	private String m_sCurrentLevel = "categories";
	/**
	 * Label of the top-level category last opened; for events, it is used to look up the parent's
	 * code.
	 */
	private String m_sCurrentName = null;
	/**
	 * Holds the top-level labels under CATEGORIES, plus the child labels of each category that has
	 * more than one child, keyed by that category's label.
	 */
	private Hashtable<String, String[]>	m_pBusinessLists = new Hashtable<String,String[]>();
	/**
	 * Same layout as the business lists, but a category's children are kept if there is at least
	 * one.
	 */
	private Hashtable<String, String[]>	m_pEventLists = new Hashtable<String,String[]>();
	/**
	 * Both files write into this map. Event child labels are stored as "label,parentCode". If the
	 * same key appears in both files, the value put last wins, which is the event one, because
	 * events are parsed second.
	 */
	private Hashtable<String, String>	m_pLabelToTerm = new Hashtable<String,String>(); 
	/**
	 * Maps an event child's cat_code to its parent's cat_code.
	 */
	private Hashtable<String, String>	m_pEventCatChildParent = new Hashtable<String,String>();
	private MyAdapter 					m_pAdapter;
	private ListView 					m_pListView;
	
	private SearchBar					m_pSearchBar;
	private YPLocation					m_location;	
	private static final String CATEGORIES	= "categories";
	private static final String CHILDREN		= "children";
	private static final String LABEL			= "label";
	private static final String TERM			= "term";
	private static final String SUBCATEGORY	= "subcategory";
	private static final String ICON			= "icon";
	private static final String CAT_CODE		= "cat_code";
	
	private boolean m_bBusinesses = true;
	public static final String EVENTS = "events";
	
	/**
	 * Comes from the "return to map" extra; when set, a business choice opens the map instead of
	 * the results list.
	 */
	private boolean m_bReturnToMap = false;
	/**
	 * Icon paths indexed the same way as the top-level list rows; MyAdapter reads them by row
	 * position.
	 */
	private String[] m_pBusinessIconArr = null;
	private String[] m_pEventIconArr = null;
	
	/**
	 * Shared by all instances and appended to the map's child-activity id, so successive launches
	 * get ids ending in 0, 1, 2 and so on.
	 */
	private static int map_launch_randomizer = 0;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.browse_categories);
		
		m_pSearchBar = new SearchBar(this);
		m_pSearchBar.setBarForTwoLineHeader();
		
		// The location is read once here; the header and the first tracking call use this copy's
		// address.
		m_location = YPM.manager.getYPLocation();
		m_pSearchBar.setTwoLineText("Near", m_location.getAddress());
		
		m_pAdapter = new MyAdapter(this);

		m_pListView = (ListView)findViewById(R.id.category_list);
		m_pListView.setClickable(true);
		m_pListView.setOnItemClickListener(this);

		// Both sets are parsed whichever one is shown, so m_pLabelToTerm holds entries from both
		// files.
		if (!m_bInitialized)
		{
			parseBusinessDataFile();		
			parseEventsDataFile();
		}
		
		// The EVENTS extra set to true shows events; if it is absent or false, businesses are
		// shown.
		m_bBusinesses = !getIntent().getBooleanExtra(EVENTS, false);

		loadList();
		
		m_bReturnToMap = getIntent().getBooleanExtra("return to map", false);
		
		String[][] logs = new String[][]{{"pageName", "browse_categories"},
		{"eVar17", "browse_categories"}};
		YPM.manager.getOmniLogger().track(logs);
	}

	public void onDestroy()
	{
		m_pAdapter.cleanup();
		super.onDestroy();
	}
	/**
	 * Reads the asset in 4080-byte chunks into one string, then registers the top-level categories
	 * with an empty parent code and cat_code as their term. Each category with a non-empty
	 * children array gets its child list keyed by its label. Any exception is printed, leaving
	 * whatever was stored so far.
	 */
	private void parseEventsDataFile()
	{
		InputStream inputStream = null;
		try
		{
			AssetManager am = getAssets();
			inputStream = am.open("ypmobile_event_categories.json");
			String file_text = "";
			byte buff[] = new byte[4080];
			int len = 0;
			while ((len = inputStream.read(buff)) != -1)
			{
				file_text += new String(buff, 0, len);
			}
			JSONObject jo = new JSONObject(file_text);
			String[] list;
			JSONArray subcategories;

			JSONArray categories = jo.getJSONArray(CATEGORIES);
			list = jsonArrayToStringArray("", categories, false);
			m_pEventLists.put(CATEGORIES,list);
			// len now holds the number of top-level categories, so the icon array matches the
			// top-level list.
			len = categories.length();
			m_pEventIconArr = new String[len];
			for (int x=0; x<len; x++)
			{
				JSONObject category = categories.getJSONObject(x);
				if (category != null)
				{
					m_pEventIconArr[x] = category.optString(ICON, "");
					String parentCatCode = category.optString(CAT_CODE, "");
					if (category.has(CHILDREN))
					{
						subcategories = category.getJSONArray(CHILDREN);
						if (subcategories.length() > 0)
						{
							String label = 	category.optString(LABEL, "");
							// Passing the parent code adds a suffix to the child keys and records
							// the parent. For example, child "Jazz" with code 12 under parent code
							// 3 stores "Jazz,3" mapped to 12, and 12 mapped to 3.
							list = jsonArrayToStringArray(parentCatCode, subcategories, false);						
							m_pEventLists.put(label, list);
						}
					}
				}
			}
			m_bInitialized = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ioe) {}
			}
		}	
	}
	/**
	 * Works like the events parser, but terms come from "term" and no parent codes are recorded. A
	 * category with a single child gets no sub list, so clicking it searches its own label.
	 */
	private void parseBusinessDataFile()
	{
		InputStream inputStream = null;
		try
		{
			// Get text file, read it all into a string
			AssetManager am = getAssets();
			inputStream = am.open("categoriesData.json");
			String file_text = "";
			byte buff[] = new byte[4080];
			int len = 0;
			while ((len = inputStream.read(buff)) != -1)
			{
				file_text += new String(buff, 0, len);
			}
			JSONObject jo = new JSONObject(file_text);
			String[] list;
			JSONArray subcategories;

			JSONArray categories = jo.getJSONArray(CATEGORIES);
			list = jsonArrayToStringArray("", categories, true);
			m_pBusinessLists.put(CATEGORIES,list);
			len = categories.length();
			m_pBusinessIconArr = new String[len];
			for (int x=0; x<len; x++)
			{
				JSONObject category = categories.getJSONObject(x);
				if (category != null)
				{
					m_pBusinessIconArr[x] = category.optString(ICON, "");
					// org.json's getJSONArray throws if "children" is missing. That ends the loop,
					// and the exception is printed before m_bInitialized is set.
					subcategories = category.getJSONArray(CHILDREN);
					if (subcategories.length() > 1)
					{
						String label = 	category.optString(LABEL, "");
						list = jsonArrayToStringArray("", subcategories, true);						
						m_pBusinessLists.put(label, list);
					}
				}
			}
			m_bInitialized = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ioe) {}
			}
		}
	}
	/**
	 * Returns the labels in array order and, as a side effect, maps each label with a non-empty
	 * term into m_pLabelToTerm. bLabels chooses "term" (businesses) or "cat_code" (events, which
	 * also record child-to-parent). On any exception it returns null, which MyAdapter shows as an
	 * empty list, while the map entries already added stay.
	 */
	private String[] jsonArrayToStringArray(String parentCode, JSONArray array, boolean bLabels)
	{
		String[] list = null;
		
		try
		{
			int len = array.length();
			list = new String[len];
			for (int x=0; x<len; x++)
			{
				JSONObject obj = array.getJSONObject(x);
				
				String label = obj.optString(LABEL, "");
				String term = "";
				if (bLabels)
				{
					term = obj.optString(TERM, "");
				}
				else
				{
					term = obj.optString(CAT_CODE, "");
					if (!"".equals(parentCode))
					{
						m_pEventCatChildParent.put(term, parentCode);
					}
				}
				 
				list[x] = label;
				if (!"".equals(term))
				{
					if (!"".equals(parentCode))
					{
						// The suffix keeps a child label unique per parent. onItemClick rebuilds
						// the key the same way, as name + "," + parent code.
						label += "," + parentCode;
					}
					m_pLabelToTerm.put(label, term);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			list = null;
		}

		return list;
	}
	/**
	 * Always returns to the top level of whichever set is active; used for the first load and for
	 * Back.
	 */
	private void loadList()
	{
		m_sCurrentLevel = CATEGORIES;
		String[] items;
		if (m_bBusinesses)
		{
			items = m_pBusinessLists.get(m_sCurrentLevel);			
		}
		else
		{
			items = m_pEventLists.get(m_sCurrentLevel);
		}
		m_pAdapter.setData(items, m_bBusinesses);
		m_pListView.setAdapter(m_pAdapter);
	}
	
	/**
	 * Back at the subcategory level redraws the top list instead of leaving the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && m_sCurrentLevel.equals(SUBCATEGORY))
		{
			loadList();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The label is read from the clicked row's text rather than from the position, because
		// getItem returns only the position.
		TextView name_view = (TextView) v.findViewById(R.id.listing_name);
		String name = name_view.getText().toString();
		Hashtable<String, String[]> usedLists;
		if (m_bBusinesses)
		{
			usedLists = m_pBusinessLists;
		}
		else
		{
			usedLists = m_pEventLists;
		}
		// It goes down only from the top level and only when a list is stored under that label;
		// otherwise the label is treated as the final choice.
		if (m_sCurrentLevel == CATEGORIES && usedLists.containsKey(name))
		{
			m_sCurrentLevel = SUBCATEGORY;
			m_sCurrentName = name;
			m_pAdapter.setData(usedLists.get(name), m_bBusinesses);
			m_pListView.setAdapter(m_pAdapter);
			m_pSearchBar.setTwoLineText(name + " near", m_location.getAddress());
		}
		else
		{
			// Businesses are tracked twice: once with the label and address, then with the mapped
			// term, the formatted location if there is one, and "direct_input".
			if (m_bBusinesses)
			{
				HashMap<String,String> hashmap = new HashMap<String,String>();
				hashmap.put("prop1", name);
				hashmap.put("prop2", m_location.getAddress());
				hashmap.put("eVar1", name);
				hashmap.put("eVar2", m_location.getAddress());
				YPM.manager.getOmniLogger().track(hashmap);
				
				// Labels without a term in the map are searched as shown.
				if (m_pLabelToTerm.containsKey(name))
				{
					name = m_pLabelToTerm.get(name);
				}
				hashmap = new HashMap<String,String>();
				hashmap.put("prop1", name);
				hashmap.put("eVar1", name);
				String locationString = OmniLogger.getFormattedLocation(YPM.manager.getYPLocation(), false);
				if (locationString != null)
				{
					hashmap.put("prop2", locationString);
					hashmap.put("eVar2", locationString);
				}
				hashmap.put("prop3", "direct_input");
				hashmap.put("eVar3", "direct_input");
				YPM.manager.getOmniLogger().track(hashmap);
				
				if (m_bReturnToMap)
				{
					Intent intent = new Intent(this, YPMMapActivity.class);
					intent.putExtra("type", "serp");
					intent.putExtra("what", name);
					intent.putExtra("business_list", true);
					intent.putExtra("return to map", true);
					String id2 = getResources().getString(R.string.YPM_MAP_BROWSE_CATEGORIES) + map_launch_randomizer++;
					YPM.manager.startChildActivity(id2, intent, true);
				}
				else
				{
					Intent intent = new Intent(YPM.manager, BusinessSERPActivity.class);
					intent.putExtra("biz_serp_what", name);
					intent.putExtra("biz_serp_page_number", 0);
					YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, true); 
				}
			}
			else
			{
				HashMap<String,String> hashmap = new HashMap<String,String>();
				hashmap.put("prop2", m_location.getAddress());
				hashmap.put("prop3", name);
				hashmap.put("eVar2", m_location.getAddress());
				hashmap.put("eVar3", name);
				YPM.manager.getOmniLogger().track(hashmap);
				
				Intent intent = new Intent(YPM.manager,EventSERPActivity.class);
				hashmap = new HashMap<String,String>();
		        String locationString  = OmniLogger.getFormattedLocation(YPM.manager.getYPLocation(), false);
		        if(locationString != null){
		        	hashmap.put("prop2", locationString);
		        	hashmap.put("eVar2", locationString);
		        }
		        hashmap.put("prop3", "direct_input");
		        hashmap.put("eVar3", "direct_input");
				// "all" in any letter case is sent as "All Events" with category "0".
				if (name.equalsIgnoreCase("all"))
				{
					hashmap.put("prop4", "All Events");
					hashmap.put("eVar4", "All Events");
					intent.putExtra("event_what", "All Events");
					intent.putExtra("category", "0");
					intent.putExtra("from", "BrowseCategories");
				}
				else
				{
					hashmap.put("prop4", name);
					hashmap.put("eVar4", name);
					intent.putExtra("event_what", name);
					// Top-level event labels are stored without a suffix, so they are found
					// directly.
					if (m_pLabelToTerm.containsKey(name))
					{
			            String tmpCatCode = m_pLabelToTerm.get(name);
			            intent.putExtra("category", tmpCatCode );
			            intent.putExtra("from", "BrowseCategories");
					}
					else
					{
						// For a child, the parent label gives the parent code, and then
						// "label,parentCode" gives the child code. For example, "Music" maps to 3
						// and "Jazz,3" maps to 12, so category 12 is sent with parent_code 3.
						String tmpParentCode = m_pLabelToTerm.get(m_sCurrentName);
						String tmpCatCode = m_pLabelToTerm.get(name + "," + tmpParentCode);
						if (m_pEventCatChildParent.containsKey(tmpCatCode))
						{
				            intent.putExtra("parent_code", m_pEventCatChildParent.get(tmpCatCode) );
				            intent.putExtra("category", tmpCatCode );
				            intent.putExtra("from", "BrowseCategories");
						}
					}
				}
				// This is logged after the extras are chosen, so prop4 matches what is sent.
				YPM.manager.getOmniLogger().track(hashmap);
				YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_EVENT), intent,false); 
			}
		
		}
	}

	/**
	 * Reads the outer m_sCurrentLevel and icon arrays. At the top level, row positions must line
	 * up with the icon array indexes filled by the parsers.
	 */
	private class MyAdapter extends BaseAdapter
	{
		private LayoutInflater 	mInflater; 
		private Bitmap[]		m_pCategoryImages = null;
		private boolean			m_bBusinesses = true;
		
		/**
		 * The package name is needed to look up category icons as drawable resources.
		 */
		String packageName = YPM.manager.getPackageName();
		private Hashtable<String, String[]> m_pUsedLists;
		
		private String[] m_pItems;

		public MyAdapter(BrowseCategories activity) 
		{
			mInflater = LayoutInflater.from(BrowseCategories.this);
		}
		
		public void cleanup()
		{
			if (m_pCategoryImages != null)
			{
				for (int x=0; x<m_pCategoryImages.length; x++)
				{
					m_pCategoryImages[x] = null;
				}
			}
		}
		
		/**
		 * This swaps in new items and picks which list map drives the more icon; callers then set
		 * the adapter on the list again to redraw it.
		 */
		public void setData(String[] items, boolean bBusinesses)
		{
			m_pItems = items;
			m_bBusinesses = bBusinesses;
			m_pUsedLists = m_bBusinesses ? m_pBusinessLists : m_pEventLists;
		}

		public int getCount() 
		{
			// A null list, left by a failed parse, shows as no rows.
			return m_pItems == null ? 0 : m_pItems.length;
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null) 
			{
				// Rows are reused when possible; each field below is set every time so reused rows
				// do not keep old state.
				convertView = mInflater.inflate(R.layout.category_list_item, null);
			}

			TextView name = (TextView)convertView.findViewById(R.id.listing_name);
			name.setText(m_pItems[position]);
			
			ImageView icon = (ImageView)convertView.findViewById(R.id.listing_icon);
			if (m_sCurrentLevel.equals(CATEGORIES))
			{
				icon.setVisibility(View.VISIBLE);
				int imageId;
				if (m_bBusinesses)
				{
					// Turns an icon path into a drawable name. For example,
					// "img/categories/icon_food.png" becomes "launcher_food". getIdentifier
					// returns 0 when no drawable has that name.
					imageId = getResources().getIdentifier(m_pBusinessIconArr[position].replace("img/categories/icon_", "launcher_").replace(".png", ""), "drawable", packageName);

				}
				else
				{
					imageId = getResources().getIdentifier(m_pEventIconArr[position].replace("img/categories/icon_", "launcher_").replace( ".png", ""), "drawable", packageName);
				}
				icon.setImageResource( imageId);
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
			//More Results icon
			ImageView more_icon = (ImageView)convertView.findViewById(R.id.listing_more_icon);
			// The arrow shows only when this label has its own stored list, the same check
			// onItemClick uses to go down a level.
			if (m_pUsedLists.containsKey(m_pItems[position]))
			{
				more_icon.setVisibility(View.VISIBLE);
			}
			else
			{
				more_icon.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Opens the gas prices list near the current location, as the search does for a gas term. A
	 * grade of -1 keeps the one the user last chose; a null sort keeps the list's own order.
	 */
	public static void startGasResultsActivity(android.content.Context context, int gasGrade, String what, String sort) {
		// The intent is built on and started from the given context, not through YPM.manager.
		com.pelnonix.android.ypmobile.intent.SRPIntent intent = new com.pelnonix.android.ypmobile.intent.SRPIntent(context);
		intent.setSrpTypeGas();
		if (gasGrade >= 0) {
			intent.setGasGrade(String.valueOf(gasGrade));
		}
		if (sort != null) {
			intent.setSearchSort(sort);
		}
		context.startActivity(intent);
	}

	/**
	 * Whether the gas term asks for diesel prices ("diesel", "cheap diesel", ...).
	 */
	public static boolean isDieselSearch(String what) {
		// A substring check on the lower-cased term, so "Diesel" and "biodiesel" both match.
		return what.toLowerCase().contains("diesel");
	}
}
