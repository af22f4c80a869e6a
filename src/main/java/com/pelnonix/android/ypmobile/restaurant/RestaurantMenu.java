/*
 * Parses one menu JSON document into a small tree. The top-level object supplies title,
 * description, footnote, state, id and name, and its "entries" array is split into items that come
 * before any section and section headers, each owning the items that follow it. MenuHeader,
 * MenuItem and MenuItemPrice are inner classes, so each instance is tied to its enclosing
 * RestaurantMenu, and each one fills its fields from a single JSON object. A string that cannot be
 * parsed as a JSON object makes the constructor throw JSONException. Read errors inside the
 * entries array or an item's lists are swallowed, and whatever was parsed up to that point is
 * kept.
 */
package com.pelnonix.android.ypmobile.restaurant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restaurant Menu parsed from JSON
 */
public class RestaurantMenu {
	public String m_title;
	public String m_desc;
	public String m_footnote;
	public String m_state;
	public String m_id;
	public String m_name;
	
	public ArrayList<MenuItem> m_topMenuItems;
	public ArrayList<MenuHeader> m_menuHeaders;
	/**
	 * Keeps the whole parsed object, including keys this class does not map, for callers to read.
	 */
	public JSONObject m_rawJSON;
	
	public RestaurantMenu(String menuJSONStr) throws JSONException {
		m_rawJSON = new JSONObject(menuJSONStr);
		// isNull is true for a missing key as well as for JSON null, so these fields become null
		// rather than the empty string optString would give.
		m_title = m_rawJSON.isNull("title") ? null : m_rawJSON.optString("title");
		m_desc = m_rawJSON.isNull("desc") ? null : m_rawJSON.optString("desc");
		m_footnote = m_rawJSON.isNull("footnote") ? null : m_rawJSON.optString("footnote");
		m_state = m_rawJSON.isNull("state") ? null : m_rawJSON.optString("state");
		m_topMenuItems = new ArrayList<MenuItem>();
		m_menuHeaders = new ArrayList<RestaurantMenu.MenuHeader>();
		
		JSONArray jsEntries = null;
		try {
			// If "entries" is missing or not an array, or an element is not an object, the empty
			// catch ends the loop. Entries read so far are kept and the rest are dropped: for
			// [item, 5, item], only the first item is stored.
			jsEntries = m_rawJSON.getJSONArray("entries");
			for (int i = 0; i < jsEntries.length(); ++i) {
				JSONObject jsEntry = jsEntries.getJSONObject(i);
				// Entries form a flat list. A "section" entry opens a header, and later items go
				// to the most recent header. Items before any section go to m_topMenuItems. For
				// example, [item A, section S, item B] gives top=[A] and S=[B]. An entry without a
				// type counts as an item.
				if (jsEntry.optString("type").compareToIgnoreCase("section") == 0) {
					MenuHeader header = new MenuHeader(jsEntry);
					m_menuHeaders.add(header);
				}
				else {
					MenuItem item = new MenuItem(jsEntry);
					if (m_menuHeaders.size() > 0) {
						m_menuHeaders.get(m_menuHeaders.size() - 1).m_menuItems.add(item);
					}
					else {
						m_topMenuItems.add(item);
					}
				}
			}
		}
		catch (JSONException jsExp) { }
		
		// These fields do not depend on the entries loop, so they are set even when that loop
		// stopped early.
		m_id = m_rawJSON.isNull("id") ? null : m_rawJSON.optString("id");
		m_name = m_rawJSON.isNull("name") ? null : m_rawJSON.optString("name");
	}
	
	public class MenuHeader {
		public String m_title;
		public String m_name;
		public String m_type;
		public int m_orderNum;
		public String m_desc;
		public String m_id;
		
		public ArrayList<MenuItem> m_menuItems;
		
		public MenuHeader(JSONObject jsObj) throws JSONException {
			m_menuItems = new ArrayList<RestaurantMenu.MenuItem>();
			m_title = jsObj.isNull("title") ? null : jsObj.optString("title");
			m_name = jsObj.isNull("name") ? null : jsObj.optString("name");
			m_type = jsObj.isNull("type") ? null : jsObj.optString("type");
			// Like the text fields, a missing orderNum does not fail the entry; it becomes 0.
			m_orderNum = jsObj.optInt("orderNum");
			m_desc = jsObj.isNull("desc") ? null : jsObj.optString("desc");
			m_id = jsObj.isNull("id") ? null : jsObj.optString("id");
		}
	}
	
	public class MenuItem {
		String m_title;
		String m_name;
		String m_type;
		int m_orderNum;
		String m_desc;
		ArrayList<String> m_allergens;
		ArrayList<String> m_allergenFree;
		ArrayList<String> m_restirctions;
		String m_spicy;
		
		ArrayList<MenuItemPrice> m_prices;
		
		String m_id;
		
		public MenuItem(JSONObject jsObj) throws JSONException {
			m_title = jsObj.isNull("title") ? null : jsObj.optString("title");
			m_name = jsObj.isNull("name") ? null : jsObj.optString("name");
			m_type = jsObj.isNull("type") ? null : jsObj.optString("type");
			m_orderNum = jsObj.optInt("orderNum");
			m_desc = jsObj.isNull("desc") ? null : jsObj.optString("desc");
			
			m_allergens = new ArrayList<String>();
			// Each list is read in its own try block, so a bad "allergens" array leaves the lists
			// after it unaffected. An element that cannot be read cuts that list short at the
			// elements already added.
			try {
				JSONArray jsAllergens =  jsObj.getJSONArray("allergens");
				for (int i = 0; i < jsAllergens.length(); ++i) {
					m_allergens.add(jsAllergens.getString(i));
				}
			}
			catch (JSONException js) { }
			
			m_allergenFree = new ArrayList<String>();
			try {
				JSONArray jsAllergenFree = jsObj.getJSONArray("allergenFree");
				for (int i = 0; i < jsAllergenFree.length(); ++i) {
					m_allergenFree.add(jsAllergenFree.getString(i));
				}
			}
			catch (JSONException js) { }
			
			m_restirctions = new ArrayList<String>();
			try {
				JSONArray jsRestrictions = jsObj.getJSONArray("restrictions");
				for (int i = 0; i < jsRestrictions.length(); ++i) {
					m_restirctions.add(jsRestrictions.getString(i));
				}
			}
			catch (JSONException js) { }
			
			// Unlike the text fields above, spicy and id use optString directly, so a missing or
			// null key gives "" rather than null.
			m_spicy = jsObj.optString("spicy");
			
			m_prices = new ArrayList<RestaurantMenu.MenuItemPrice>();
			try {
				JSONArray jsPrices = jsObj.getJSONArray("prices");
				for (int i = 0; i < jsPrices.length(); ++i) {
					// A price element that is not an object ends the price list there. Earlier
					// prices are kept.
					m_prices.add(new MenuItemPrice(jsPrices.getJSONObject(i)));
				}
			}
			catch (JSONException js) { }
			
			m_id = jsObj.optString("id");
		}
	}
	
	public class MenuItemPrice {
		String m_title;
		int m_orderNum;
		String m_priceStr;
		double m_price;
		String m_unit;
		int m_calories;
		
		public MenuItemPrice(JSONObject jsObj) throws JSONException {
			m_title = jsObj.isNull("title") ? null : jsObj.optString("title");
			m_orderNum = jsObj.optInt("orderNum");
			// The raw price text gets a "$" prefix with no number formatting: a price of 12.5
			// gives "$12.5", not "$12.50".
			m_priceStr = jsObj.isNull("price") ? null : "$" + jsObj.optString("price");
			// optDouble returns NaN when the price is missing or not numeric, so m_price can be
			// NaN even when m_priceStr is null.
			m_price = jsObj.optDouble("price");
			// m_unit is filled from the "desc" key; no "unit" key is read.
			m_unit = jsObj.isNull("desc") ? null : jsObj.optString("desc");
			// Missing or non-numeric calories become 0, which cannot be told apart from a real
			// value of 0.
			m_calories = jsObj.optInt("calories");
		}
	}
}
