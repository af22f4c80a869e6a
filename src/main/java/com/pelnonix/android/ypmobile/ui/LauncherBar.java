/*
 * Builds a bar with a fixed search button on the left, then a horizontally scrolling row of
 * category buttons ending in an Edit button. The scrolling row holds five fixed buttons, three
 * removable ones shown by default, and extra buttons read from a JSON asset that start hidden.
 * Each button's view id is its drawable id, and onClick switches on that id to log analytics and
 * start a child activity through YPM.manager, or to call the callback for search. The edit dialog
 * reads and writes three parallel lists by index, buffers toggles until Save, then stores them as
 * a 0/1 string under LAUNCHERBAR_KEY, which is read back when the view is built.
 */
package com.pelnonix.android.ypmobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pelnonix.android.ypmobile.About;
import com.pelnonix.android.ypmobile.BrowseCategories;
import com.pelnonix.android.ypmobile.BusinessSERPActivity;
import com.pelnonix.android.ypmobile.EventSERPActivity;
import com.pelnonix.android.ypmobile.MultipleBusinessCouponsActivity;
import com.pelnonix.android.ypmobile.MyStuffActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for button views and for the edit dialog; the three onClick overloads
 * are told apart only by their parameter types.
 */
public class LauncherBar extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener,
															DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener
{
	/**
	 * Used only for search presses; when null, a search tap is still logged but nothing else
	 * happens.
	 */
	private ILauncherBarCallback m_callback;
	/**
	 * Built lazily on the first edit and reused; items and the Save listener are set again on
	 * every open, so they reflect the current state.
	 */
	private AlertDialog.Builder m_builder;
	/**
	 * Entries are appended in the order the user toggles, so toggling one row twice leaves two
	 * entries and the later one wins on Save.
	 */
	private Vector<int []> m_tempButtonState = new Vector<int []>();	// intermediate temp buffer for the edit dialog selections, int[0] = index, int[1] = 0 (unchecked) or 1 (checked)

	/**
	 * Given in dp here and overwritten with pixels in __init, so the conversion must happen
	 * exactly once per instance.
	 */
	private int m_btnWidth = 52;
	private int m_btnHeight = 49;
	// Arrays to define icons' ids, labels, and categories.
	// Sort defaultIcons in the order that they should appear from left to right with the rightmost value being the last item in the sort order.
	int[] idsDefault = { R.drawable.launcher_search };
	String[] labelsDefault = { "Search" };
	/**
	 * Each id is a view id and also a case label in onClick; an id without its own case falls into
	 * the default branch and runs a business search on its tag.
	 */
	int[] idsStatic = { R.drawable.launcher_browse, R.drawable.launcher_deals, R.drawable.launcher_events,
						R.drawable.launcher_mystuff, R.drawable.launcher_about };
	String[] labelsStatic = { "Businesses", "Deals", "Events", "My Stuff", "About" };
	String[] catsStatic = { "Businesses", "Deals", "Events", "My Stuff", "About" };
	/**
	 * These have no case in onClick, so a tap searches on the matching catsRemovable entry as its
	 * tag, e.g. the Gas button searches "Gas Stations".
	 */
	int[] idsRemovable = { R.drawable.launcher_taxi, R.drawable.launcher_gas, R.drawable.launcher_drug };
	String[] labelsRemovable = { "Taxis", "Gas", "Drug Stores" };
	String[] catsRemovable = { "Taxis", "Gas Stations", "Pharmacies"};
	int idEdit = R.drawable.launcher_edit;
	String labelEdit = "Edit";
	String catEdit = "Edit";
	
	//used for editing
	private ArrayList<String> m_labels = new ArrayList<String>();
	/**
	 * Kept index-aligned with m_labels and m_buttonViews: index i in all three names the same
	 * editable button, and the dialog's row positions rely on that alignment.
	 */
	private ArrayList<Boolean> m_buttonShown = new ArrayList<Boolean>();
	private ArrayList<RelativeLayout> m_buttonViews = new ArrayList<RelativeLayout>();

	/**
	 * Stored value is positional, one 0/1 per editable button in m_buttonShown order.
	 */
	public final static String LAUNCHERBAR_KEY = "LAUNCHERBAR_ICONS";

	public LauncherBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		__init();
	}

	public LauncherBar(Context context) {
		super(context);
		__init();
	}
	
	public void setCallback(ILauncherBarCallback callback) {
		m_callback = callback;
	}
	
	public ILauncherBarCallback getCallback() {
		return m_callback;
	}

	/**
	 * The anchor is the search button, because __createSearchButton gave it idsDefault[0] as its
	 * view id.
	 */
	private void __attachInitView(HorizontalScrollView view) {
		// Place the scroller to the right of the search button
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, m_btnHeight);
		rlParams.addRule(RelativeLayout.RIGHT_OF, idsDefault[idsDefault.length - 1]);
		rlParams.addRule(RelativeLayout.ALIGN_BOTTOM, idsDefault[idsDefault.length - 1]);
		this.addView(view, rlParams);
	}

	private void __init() {
		// Converts the dp fields to pixels before any layout params are built from them.
		m_btnWidth = Utilities.convertDensityPixel(m_btnWidth, getContext());
		m_btnHeight = Utilities.convertDensityPixel(m_btnHeight, getContext());

		// Add first non-removable items to screen first so the removable ones can default to the first item in this array
		__createSearchButton(idsDefault[0], idsDefault[0], labelsDefault[0]);
		RelativeLayout buttonContainer = __createButtonContainer();
		HorizontalScrollView scroller = new HorizontalScrollView(getContext());
		scroller.setHorizontalScrollBarEnabled(false);
		RelativeLayout.LayoutParams scrollerParams = new RelativeLayout.LayoutParams(		
				ViewGroup.LayoutParams.FILL_PARENT, m_btnHeight);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.setLayoutParams(scrollerParams);
		scroller.addView(buttonContainer);

		// Chains each fixed button RIGHT_OF the one before it, using the drawable ids that
		// __createButton set as view ids.
		for (int i = 0; i < idsStatic.length; i++) {
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(m_btnWidth, m_btnHeight);
			if (i > 0) {
				rlParams.addRule(RelativeLayout.RIGHT_OF, idsStatic[i - 1]);
			} else {
				rlParams.addRule(RelativeLayout.RIGHT_OF, idsDefault[idsDefault.length - 1]);
			}
			RelativeLayout buttonView = __createButton(idsStatic[i], idsStatic[i], labelsStatic[i], catsStatic[i]);
			buttonContainer.addView(buttonView, rlParams);
		}

		// add the removable buttons, this is necessary first to set up the m_buttonViews array
		int nLastId = setupRemovableIcons(buttonContainer);
		
		// get user preferences for the removable icons
		getPreferenceIcons();
		
		// edit button comes last so it is always at the very right
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(m_btnWidth, m_btnHeight);
		// nLastId is the rightmost editable button's id, so Edit always follows every removable
		// and asset-loaded button.
		rlParams.addRule(RelativeLayout.RIGHT_OF, (nLastId));
		buttonContainer.addView(__createButton(idEdit, idEdit, labelEdit, catEdit), rlParams);

		__attachInitView(scroller);
	}

	/**
	 * Adds the editable buttons and fills the parallel lists, returning the view id of the last
	 * one. The three removable defaults come first, so their indexes are 0 to 2 and asset entries
	 * start at 3. If the asset can't be read or parsed, only the defaults exist and the last
	 * removable id is returned.
	 */
	private int setupRemovableIcons(RelativeLayout buttonContainer)
	{
		// Starts at the last removable id so the first asset button is placed right of it.
		int nPrevImageId = idsRemovable[idsRemovable.length-1];
		for (int i = 0; i < idsRemovable.length; i++) {
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(m_btnWidth, m_btnHeight);
			if (i > 0) {
				rlParams.addRule(RelativeLayout.RIGHT_OF, idsRemovable[i - 1]);
			} else {
				rlParams.addRule(RelativeLayout.RIGHT_OF, idsStatic[idsStatic.length - 1]);
			}
			RelativeLayout buttonView = __createButton(idsRemovable[i], idsRemovable[i], labelsRemovable[i], catsRemovable[i]);
			buttonContainer.addView(buttonView, rlParams);
			// add labels/button keys that can be edited
			m_labels.add(labelsRemovable[i]);
			m_buttonShown.add(true);
			m_buttonViews.add(buttonView);
		}

		// read from Asset
		InputStream stream = null;
		try
		{
			AssetManager assets = getContext().getAssets();
			stream = assets.open("launcher_categories_data.json");
			int total_len = 0;
			String file_text = "";
			// Reads the whole asset into a string chunk by chunk; a read of -1 ends the input and
			// the parse below runs once.
			byte[] buf = new byte[4080];
			while (true) {
				int len = stream.read(buf);
				if (len != -1) {
					file_text += new String(buf, 0, len);
					total_len += len;
					continue;
				}
				// Expects a top-level object whose "categories" array holds objects with "label",
				// "icon" and "category".
				JSONObject json = new JSONObject(file_text);
				JSONArray categories = json.getJSONArray("categories");

				String packageName = YPM.manager.getPackageName();
				Resources resources = getContext().getResources();

				// add additional removable icons, once again this is used to set up the m_buttonViews array
				for (int i = 0; i < categories.length(); i++) {
					JSONObject category = categories.getJSONObject(i);
					String label = category.optString("label");
					String icon = category.optString("icon");
					String categoryString = category.optString("category");

					// skip missing labels
					if (label.length() > 0) {
						// don't add duplicate icons
						if (!isIconAdded(label)) {
							// Maps an icon path to a drawable name, e.g.
							// "/images/categories/icon_pizza.png" becomes "launcher_pizza";
							// getIdentifier returns 0 when no such drawable exists and that entry
							// is skipped.
							int imageId = resources
									.getIdentifier(icon.replace(
											"/images/categories/icon_",
											"launcher_").replace(
											".png",
											""), "drawable", packageName);
							if (imageId == 0) {
								continue;
							}
							RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(m_btnWidth, m_btnHeight);
							// Chains to the previous added button, so a skipped entry leaves no
							// gap.
							rlParams.addRule(RelativeLayout.RIGHT_OF, nPrevImageId);
							RelativeLayout buttonView = __createButton(imageId, imageId, label, categoryString);
							// by default, hide extra buttons
							buttonView.setVisibility(GONE);
							buttonContainer.addView(buttonView, rlParams);
							// add labels/button keys that can be edited
							m_labels.add(label);
							m_buttonShown.add(false);
							m_buttonViews.add(buttonView);
							nPrevImageId = imageId;
						}
					}
				}
				// Leaves the read loop once the parsed categories are handled.
				break;
			}
		} catch (Exception e) {
			// a missing or malformed asset only leaves out the extra icons
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}

		return nPrevImageId;
	}

	// get the user preferences in order to determine what icons the users has removed
	private void getPreferenceIcons()
	{
		// An empty value means no saved choice, so the defaults stay: removable buttons shown,
		// asset buttons hidden.
		String strUserIcons = RecordKeeper.getInstance().getString(LAUNCHERBAR_KEY, "");
		// nothing to change here, all icons are loaded by default
		if (strUserIcons.equals(""))
		{
			return;
		}
		// each comma-separated entry is the 0/1 corresponding to the view
		String[] strIconArray = strUserIcons.split(",");
		// String.split drops trailing empty strings, so "1,0,1," gives three entries. The loop
		// stops at the shorter length: if the asset adds buttons, the new ones keep their
		// defaults, and extra stored entries are ignored. Any other value than "1" hides the
		// button.
		for (int i = 0; i < strIconArray.length && i < m_buttonShown.size(); i++)
		{
			if (strIconArray[i].equals("1"))
			{
				m_buttonShown.set(i, true);
				(m_buttonViews.get(i)).setVisibility(VISIBLE);
			}
			else
			{
				m_buttonShown.set(i, false);
				(m_buttonViews.get(i)).setVisibility(GONE);
			}
		}
	}
	
	/**
	 * Encodes every entry of m_buttonShown in order with a trailing comma, e.g. [true, false,
	 * true] is stored as "1,0,1,".
	 */
	private void setPreferenceIcons()
	{
		String strUserIcons = "";
		Iterator<Boolean> iter = m_buttonShown.iterator();
		while (iter.hasNext())
		{
			strUserIcons += (iter.next()) ? "1," : "0,";
		}
		RecordKeeper.getInstance().store(LAUNCHERBAR_KEY, strUserIcons);		
	}

	/**
	 * Compares without case against labels already in m_labels, so "gas" in the asset duplicates
	 * "Gas"; the fixed labels aren't in this list and aren't checked.
	 */
	private boolean isIconAdded(String label) {
		Iterator<String> it = m_labels.iterator();
		while (it.hasNext()) {
			if (label.equalsIgnoreCase(it.next())) {
				return true;
			}
		}
		return false;
	}

	// Search button has a different layout than the other buttons
	private RelativeLayout __createSearchButton(final int buttonId, final int imageId, 
			final String text) {
		// Added straight to this view rather than to the scroll container, so the search button
		// stays put while the row scrolls.
		RelativeLayout rl = (RelativeLayout)((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.launchbar_search, null);
		ImageButton btn = (ImageButton) rl.findViewById(R.id.launchbar_button_item);
		btn.setImageResource(imageId);
		// The drawable id becomes the view id so onClick and onLongClick can switch on it.
		rl.setId(buttonId);
		rl.setTag(text);
		rl.setOnClickListener(this);
		rl.setOnLongClickListener(this);
		// 63dp square, larger than the scrolling buttons.
		int searchButtonSize = Utilities.convertDensityPixel(63, getContext());
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(searchButtonSize, searchButtonSize);
		addView(rl, rlParams);
		return rl;
	}

	// Create the scrollable container to put scrollable buttons in
	private RelativeLayout __createButtonContainer() {
		RelativeLayout rl = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, m_btnHeight);
		rl.setLayoutParams(rlParams);
		return rl;
	}

	private RelativeLayout __createButton(final int buttonId, final int imageId, 
			final String text, final String category) {
		// Each call inflates a new layout instance, so the same inner item id can appear in every
		// button.
		RelativeLayout rl = (RelativeLayout)((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.launchbar_button, null);
		Button btn = (Button) rl.findViewById(R.id.launchbar_button_item);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, imageId, 0, 0);
		rl.setBackgroundResource(R.drawable.launcherbar_selector);
		// A non-breaking space keeps multi-word labels such as "My Stuff" on one line under the
		// icon.
		btn.setText(text.replace(" ", "\u00A0"));
		rl.setId(buttonId);
		// onClick's default branch reads this tag as the search term.
		rl.setTag(category);
		rl.setOnClickListener(this);
		rl.setOnLongClickListener(this);
		return rl;
	}

	/**
	 * Dispatches a button tap by view id; a null view does nothing.
	 */
	@Override
	public void onClick(View v) 
	{
		Intent intent;
		if (v != null) 
		{
			String what = null;
			switch (v.getId()) 
			{
				case R.drawable.launcher_about:
				{
					Map <String, String> omnitureMap= new HashMap <String, String>();
					omnitureMap.put("prop6", "1586");
					omnitureMap.put("eVar6", "1586");
					YPM.manager.getOmniLogger().track(omnitureMap);
						
					intent = new Intent(YPM.manager, About.class);
					YPM.manager.startChildActivity(getContext().getResources().getString(R.string.YPM_ABOUT), intent, false);
					break;
				}
				
				case R.drawable.launcher_browse:
				{
					YPM.manager.getClickLogger().submit("1228");
					Map <String, String> omnitureMap= new HashMap <String, String>();
					omnitureMap.put("prop6", "1228");
					omnitureMap.put("eVar6", "1228");
					YPM.manager.getOmniLogger().track(omnitureMap);
					// With a previous business search term saved, Businesses reopens results for
					// that term instead of the category list.
					String last_what = RecordKeeper.getInstance().getString("biz_last_search_what", null);
					if (last_what == null) 
					{
						intent = new Intent(getContext(), BrowseCategories.class);
						YPM.manager.startChildActivity(getResources().getString(R.string.YPM_BROWSE), intent, false);
					} 
					else
					{
						intent = new Intent(getContext(), BusinessSERPActivity.class);
						intent.putExtra("biz_serp_what", last_what);
						YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, false);
					}
					break;
				}
				
				case R.drawable.launcher_deals:
				{
					Map <String, String> omnitureMap;
					
					// Location fields stay empty when no location is known; provider "YP" is
					// logged as direct input and any other provider as current location.
					YPLocation search_location = YPM.manager.getYPLocation();
					String analyticsSearchTerm = "";
					String analyticsLocation = "";
					String analyticsLocationMethod = "";
					String analyticsCategoryName = "";
					String analyticsBusinessSearch = "yes";

					if (search_location != null) {
						analyticsLocation = search_location.getAddress();

						if ("YP".equals(search_location.getProvider())) {
							analyticsLocationMethod = "direct_input";
						} else {
							analyticsLocationMethod = "current_location";
						}
					}
					
					omnitureMap = new HashMap <String, String>();
					omnitureMap.put("prop6", "1584");
					omnitureMap.put("eVar6", "1584");
					YPM.manager.getOmniLogger().track(omnitureMap);
					
					// A second, fuller tracking call follows the short one, with the search term
					// and category left empty.
					omnitureMap = new HashMap <String, String>();
					omnitureMap.put("pageName", "search_results_coupon");

					omnitureMap.put("prop1", analyticsSearchTerm);
					omnitureMap.put("prop2", analyticsLocation);
					omnitureMap.put("prop3", analyticsLocationMethod);
					omnitureMap.put("prop6", "1584");
					omnitureMap.put("prop7", "search_results_coupon");
					omnitureMap.put("prop8", "my_stuff");
					omnitureMap.put("prop16", analyticsBusinessSearch);

					omnitureMap.put("eVar1", analyticsSearchTerm);
					omnitureMap.put("eVar2", analyticsLocation);
					omnitureMap.put("eVar3", analyticsLocationMethod);
					omnitureMap.put("eVar6", "1584");
					omnitureMap.put("eVar7", "search_results_coupon");
					omnitureMap.put("eVar8", "my_stuff");
					omnitureMap.put("eVar16", analyticsBusinessSearch);
					omnitureMap.put("eVar17", "search_results_coupon");
					omnitureMap.put("eVar20", analyticsCategoryName);
					omnitureMap.put("events", "event1");
					YPM.manager.getOmniLogger().track(omnitureMap);

					YPM.manager.getClickLogger().submit("1531");
					intent = new Intent(getContext(), MultipleBusinessCouponsActivity.class);
					YPM.manager.startChildActivity(getResources().getString(R.string.YPM_COUPONS_MULTI_BIZ), intent, false);
					break;
				}
				
				case R.drawable.launcher_edit:
				{
					onEditClick();
					break;
				}
				
				case R.drawable.launcher_events:
				{
					YPM.manager.getClickLogger().submit("1605");
					Map <String, String> omnitureMap= new HashMap <String, String>();
					omnitureMap.put("prop6", "1605");
					omnitureMap.put("eVar6", "1605");
					YPM.manager.getOmniLogger().track(omnitureMap);
					
					intent = new Intent(getContext(), EventSERPActivity.class);
					intent.putExtra("from", "LaunchBar");
					YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_EVENT), intent, false);
					break;
				}
				
				case R.drawable.launcher_mystuff:
				{
					YPM.manager.getClickLogger().submit("1585");
					Map <String, String> omnitureMap= new HashMap <String, String>();
					omnitureMap.put("prop6", "1585");
					omnitureMap.put("eVar6", "1585");
					YPM.manager.getOmniLogger().track(omnitureMap);
					
					intent = new Intent(getContext(), MyStuffActivity.class);
					YPM.manager.startChildActivity(getResources().getString(R.string.YPM_MYSTUFF), intent, false);
					break;
				}
				
				case R.drawable.launcher_search: 
				{
					YPM.manager.getClickLogger().submit("101");
					Map <String, String> omnitureMap= new HashMap <String, String>();
					omnitureMap.put("prop6", "1616");
					omnitureMap.put("eVar6", "1616");
					YPM.manager.getOmniLogger().track(omnitureMap);
					
					if (m_callback != null) 
					{
						m_callback.onSearchButtonPress();
					}
					break;
				}
				
				// Handles every removable and asset-loaded button, searching businesses by the tag
				// set in __createButton and marking the search as a category from the launcher
				// bar.
				default: 
				{
					Map <String, String> omnitureMap= new HashMap <String, String>();
					omnitureMap.put("prop6", "1583");
					omnitureMap.put("eVar6", "1583");
					YPM.manager.getOmniLogger().track(omnitureMap);
					
					what = (String) v.getTag();
					YPM.manager.getClickLogger().submit("1583");
					intent = new Intent(getContext(), BusinessSERPActivity.class);
					intent.putExtra("biz_serp_what", what);
					intent.putExtra("biz_serp_is_cat", true);
					intent.putExtra("biz_serp_launcherbar", true);
					YPM.manager.startChildActivity(getResources().getString(R.string.YPM_SERP_BIZ), intent, true);
					break;
				}
			}
		}
	}

	/**
	 * Long-pressing search behaves like a tap without the logging; any other button opens the edit
	 * dialog. Returning true marks the long press as handled.
	 */
	@Override
	public boolean onLongClick(View v) 
	{
		boolean didLongClick;
		if (v.getId() == R.drawable.launcher_search)
		{
			if (m_callback != null) 
			{
				m_callback.onSearchButtonPress();
			}
			didLongClick = true;
		}
		else
		{
			 didLongClick = onEditClick();
		}
		return didLongClick;
	}

	/**
	 * Opens the edit dialog with the current shown/hidden state. Row toggles go to the
	 * three-argument onClick and Save goes to the two-argument one. Closing without Save discards
	 * the buffer, which is also cleared on each open. Always returns true.
	 */
	public boolean onEditClick()
	{		
		if (m_builder == null)
		{
			m_builder = new AlertDialog.Builder(getContext());
			m_builder.setTitle("Edit Menu");
		}

		// Row order equals list order, so a row's position is the index used in m_buttonShown and
		// m_buttonViews.
		final CharSequence[] labels = m_labels.toArray(new CharSequence[m_labels.size()]);
		boolean[] enables = new boolean[m_buttonShown.size()];

		int i = 0;
		Iterator<Boolean> iter = m_buttonShown.iterator();
		while (iter.hasNext()) {
			enables[i] = iter.next();
			i++;
		}

		// clear intermediate list
		m_tempButtonState.clear(); 
		m_builder.setMultiChoiceItems(labels, enables, this);
		m_builder.setPositiveButton("Save", this);
		m_builder.show();
		return true;
	}
	
	/**
	 * Only records the toggle; which is the row position, i.e. the index into the parallel lists.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) 
	{
		int[] save = new int[2];
		save[0] = which;
		save[1] = isChecked ? 1 : 0;
		// store the changes in the list, don't apply until the "Save" button is hit
		m_tempButtonState.add(save);
	}

	/**
	 * Only Save applies anything. Buffered toggles are replayed in order, e.g. checking row 4 then
	 * unchecking it buffers [4,1] then [4,0] and leaves that button hidden. The full list is then
	 * saved, not just the changed rows.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		if (which == DialogInterface.BUTTON_POSITIVE) 
		{
			// take changes and apply them to the actual m_buttonShown list
			int[] save;
			View buttonView;
			
			int len = m_tempButtonState.size();
			for (int i = 0; i < len; i++)
			{
				save = m_tempButtonState.get(i);
				boolean bIsChecked;
				if (save[1] == 1)
				{
					bIsChecked = true;
				}
				else
				{
					bIsChecked = false;
				}

				// Updates the flag and the view together so the stored state matches what is on
				// screen.
				m_buttonShown.set(save[0], bIsChecked);
				buttonView = m_buttonViews.get(save[0]);
				if (bIsChecked)
				{
					buttonView.setVisibility(VISIBLE);
				} 
				else 
				{
					buttonView.setVisibility(GONE);
				}
			}
			// save shown buttons to recordkeeper
			setPreferenceIcons();
		}
	}
}
