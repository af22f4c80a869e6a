/*
 * Shows a menu section whose JSON arrives as the "data" string extra. onCreate parses it, keeps
 * its "items" array, and builds a layout with a title header, an optional description list header
 * and a footer. The activity is the Source of the list's ActivityListAdapter, and its adapter
 * methods further down supply the count, items and rows from the parsed array. Each resume logs a
 * page-view event, and the header back button returns to the listing activity on its first tab.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.mip.ui.ListItemFactory;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIPActivityMenuItems extends YPActivity implements ActivityListAdapter.Source
{
	/**
	 * Horizontal inset in dp for each wrapped row, header and footer, converted by
	 * UIUtil.convertDensityPixel before use.
	 */
	private static final int LIST_HORIZONTAL_INSET = 8;
	
	/**
	 * Set once in onCreate and read by every adapter method below, so those methods rely on
	 * parsing having succeeded.
	 */
	private JSONArray m_items;
	
	// ============================================================================================
	// Overridden methods
	// ============================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    String data = getIntent().getStringExtra("data");
	    
	    // Any failure, such as a missing extra or a missing "items" key, is only printed, and no
	    // content view is set then.
	    try
	    {
	    	JSONObject section = new JSONObject(data);
	    	// Assigned before the view is built, so the adapter created in setupList already sees
	    	// the items.
	    	m_items = section.getJSONArray("items");
		    View contentView = createContentView(section);
		    
		    setContentView(contentView);
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
	}
	
	private View createContentView(JSONObject section)
	{
		LayoutInflater inflater = getLayoutInflater();
	    View view = inflater.inflate(R.layout.mip_menu_items, null);
	    View header = view.findViewById(R.id.mip_header);
	    View list = view.findViewById(R.id.mip_menu_items_list);
	    View listHeader = null;
	    
	    // The description header is built only when "desc" is present and non-null; otherwise
	    // setupList receives null and adds no header.
	    if (!section.isNull("desc"))
	    {
	    	listHeader = inflater.inflate(R.layout.mip_menu_header, null);
	    	setupListHeader(listHeader, section);
	    }
	    
	    View listFooter = inflater.inflate(R.layout.mip_menu_footer, null);

	    setupHeader(header, section);
	    setupList(list, listHeader, listFooter);
	    
	    return view;
	}

	private void setupHeader(View header, JSONObject section)
	{
		String title = UIUtil.jsonOptString(section, "title");
		String name = UIUtil.jsonOptString(section, "name");
		TextView text = (TextView) header.findViewById(R.id.mip_header_title);
		
		// Title takes precedence over name; when both are absent the layout's own text is left
		// unchanged.
		if (title != null)
		{
			text.setText(title);
		}
		else if (name != null)
		{
			text.setText(name);
		}
	}
	
	private void setupListHeader(View header, JSONObject section)
	{
		String desc = UIUtil.jsonOptString(section, "desc");
		
		if (desc != null)
		{
			TextView text = (TextView) header.findViewById(R.id.menuheader_desc);
			text.setText(desc);
		}
	}
	
	private void setupList(View list, View header, View footer)
	{
		ListView listView = (ListView) list;
		
		// Headers and footers are added before setAdapter, which older ListView versions require.
		if (header != null)
		{
			listView.addHeaderView(createWrapperView(header));
		}
		
		if (footer != null)
		{
			listView.addFooterView(createWrapperView(footer));
		}
		
		listView.setAdapter(new ActivityListAdapter(this));
	}
	
	/**
	 * Wraps a view in a FrameLayout padded left and right by the inset, so headers, footer and
	 * rows share the same side margins.
	 */
	private View createWrapperView(View view)
	{
		int padding = UIUtil.convertDensityPixel(LIST_HORIZONTAL_INSET, this);
		FrameLayout layout = new FrameLayout(this);

		layout.setPadding(padding, 0, padding, 0);
		layout.addView(view);
		
		return layout;
	}
	
	@Override
	protected void onResume()
	{
		// Runs on every return to the foreground, so each visit is logged as a separate page view.
		super.onResume();
		
		// Track menu page view
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("pageName", "menu_selection");
		map.put("eVar17", "menu_selection");
		
		YPApplication.getApplication().getOmniLogger().track(map);
	}

	// ============================================================================================
	// @interface - ListAdapter
	// ============================================================================================
	@Override
	public int getCount()
	{
		// The count reflects the array as parsed; it does not change because no data set observers
		// are kept.
		return m_items.length();
	}

	@Override
	public Object getItem(int position)
	{
		return m_items.opt(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public int getItemViewType(int position)
	{
		// With a single view type (see getViewTypeCount), any recycled row can be reused for any
		// position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		JSONObject item = (JSONObject) getItem(position);
		
		// A new row is built and wrapped in the inset frame; a recycled one goes to resetMenuItem
		// to be rebound to this item.
		return (convertView == null)
				? createWrapperView(ListItemFactory.createMenuItem(this, item))
				: ListItemFactory.resetMenuItem(convertView, item);
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isEmpty()
	{
		return (m_items.length() == 0);
	}

	/**
	 * Observers are ignored because the items are fixed once onCreate has run.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {}

	@Override
	public boolean areAllItemsEnabled()
	{
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	// ============================================================================================
	// Button event handlers
	// ============================================================================================
	public void onHeaderBackClicked(View view)
	{
		// Opens tab 0 with no extra arguments.
		startYPListingActivity(0, null);
	}
	
	// ============================================================================================
	// Private util methods
	// ============================================================================================
	private void startYPListingActivity(int tab, Bundle bundle)
	{
		try
		{
			Intent intent = new Intent(this, YPListingActivity.class);
			
			intent.putExtra("nav_tab", tab);
			intent.putExtra("args", bundle);
			// CLEAR_TOP finishes the activities above an existing listing instance in the task
			// instead of stacking a new one; launch errors are only printed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
