/*
 * Drives a search-box dropdown that mixes the user's saved search history with suggestions fetched
 * by AutoSuggestMenuTask for the typed text. The constructor loads the history from app settings,
 * where it is stored as newline-separated text, newest first. When the input changes, MyFilter
 * fetches suggestions on Filter's worker thread. publishResults then rebuilds m_menuList with
 * matching history first and records that count in m_historyCount. getView uses the count to style
 * history rows and show their remove button, and adding or removing history writes the whole list
 * back to settings.
 */
package com.pelnonix.android.ypmobile.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AutoSuggestMenu;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.task.AutoSuggestMenuTask;
import com.pelnonix.android.ypmobile.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class AutoSuggestMenuAdapter implements Filterable, ListAdapter
{
	/**
	 * Rows currently shown: the first m_historyCount entries come from history and any fetched
	 * suggestions follow them.
	 */
	private List<String>         m_menuList;
	/**
	 * Saved history, most recent first, capped at ten by addMenuHistoryItem and mirrored to
	 * settings as newline-joined text.
	 */
	private LinkedList<String>         m_historyList;
    private int                  m_historyCount;
    /**
     * A text location; when non-null, performFiltering sends it in preference to the coordinates.
     */
    private String               m_geoLocation;
	private double               m_latitude;
	private double               m_longitude;
    /**
     * Observers registered by the list view; notifyChanged is called after every change to
     * m_menuList so the dropdown redraws.
     */
    private DataSetObservable    m_observers;
    private Context              m_context;
    
    public AutoSuggestMenuAdapter(Context context)
    {
        m_context = context;
        m_menuList = new ArrayList<String>();
        m_historyList = new LinkedList<>();
        m_observers = new DataSetObservable();
		String menuHistory = Data.appSettings().menuHistory().get();
        if ((menuHistory != null) && !menuHistory.isEmpty())
        {
            String[] array = menuHistory.split("\n");

            for(String item:array)
            {
            	// Blank or whitespace-only lines are skipped, so stored separators never become
            	// empty history rows.
            	if(item != null && item.trim().length() > 0)
            		m_historyList.add(item);
            }
        }
    }
    
    /**
     * The two location setters exclude each other: this one clears the coordinates, and 0.0 is
     * read as "unset" by performFiltering.
     */
    public void setGeoLocation(String geoLocation)
    {
    	m_geoLocation = geoLocation;
    	m_latitude = 0.0;
    	m_longitude = 0.0;
    }
    
    public void setLatLon(double lat, double lon)
    {
    	m_geoLocation = null;
    	m_latitude = lat;
    	m_longitude = lon;
    }
    
    @Override
    public int getCount()
    {
        return m_menuList.size();
    }

    @Override
    public Object getItem(int index)
    {
        return m_menuList.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        // Every id is 0 and hasStableIds is false, so rows are identified only by position.
        return 0;
    }

    /**
     * All rows share one layout and differ only in colour and icon visibility, so one type is
     * reported for every row.
     */
    @Override
    public int getItemViewType(int i) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return (getCount() == 0);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        m_observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        m_observers.unregisterObserver(observer);
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	View view = getMenuView(position, convertView, parent);

        return view;
    }
    
    /**
     * Reuses convertView when given and forces each row to 40dp. The close-button listener is
     * rebound on every call because a recycled view would otherwise keep the position of the row
     * it last showed.
     */
    private View getMenuView(final int position, View convertView, ViewGroup parent)
    {
    	LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.autosuggest_item, parent, false);
        }
        TextView tv = (TextView)convertView.findViewById(R.id.autosuggest_textview);
        convertView.getLayoutParams().height = ViewUtil.convertDp(40, parent.getContext());
        String menuItem = (String)getItem(position);
        
        tv.setText(menuItem);
        ImageView iv = (ImageView)convertView.findViewById(R.id.autosuggest_imageview_close);
        // Deletes the entry from persisted history and from the visible rows. Decrementing
        // m_historyCount keeps the following rows correctly classed after they shift up one
        // position.
        iv.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				String menuItem = (String)getItem(position);
				removeMenuHistoryItem(menuItem);
	    		m_menuList.remove(position);
	    		m_historyCount--;
	    		m_observers.notifyChanged();	//redraw
			}
		});
        
        // history entries come first in the list and can be removed
        if(position < m_historyCount)
        {
        	tv.setTextColor(0xff067AB4);
        	iv.setVisibility(View.VISIBLE);
        }
        else
        {
        	tv.setTextColor(Color.BLACK);
        	iv.setVisibility(View.GONE);
        }

        return convertView;
    }
        
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int pos)
    {
        return true;
    }
    
    private class MyFilter extends Filter
    {

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults filterResults = new FilterResults();
            
            // For null or empty input the results stay null; publishResults then shows the whole
            // history without any fetch.
            if (constraint != null && constraint.length() > 0)
            {
            	try
				{
					AutoSuggestMenuTask    asmt = new AutoSuggestMenuTask(m_context);

					// Coordinates are sent only when no text location is set and both values are
					// nonzero.
					if (m_geoLocation != null)
					{
						asmt.setLocation(m_geoLocation);
					}
					else if (m_latitude != 0.0 && m_longitude != 0.0)
					{
						asmt.setLatitude(m_latitude);
						asmt.setLongitude(m_longitude);
					}
					asmt.setConstraint((String)constraint);
					// The cache file is named after the encoded constraint, giving each distinct query
					// its own cached response. That cache is read before the network.
					asmt.setCacheFile(Utilities.cacheFile(m_context.getExternalCacheDir(), (String)constraint));
		            asmt.loadFromCachedDataFirst(true);
					// execute's result is cast to AutoSuggestMenu[] in publishResults. If an
					// exception is thrown, values stays null, which publishResults treats as no
					// suggestions.
					filterResults.values = asmt.execute();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
            }
            
            return filterResults;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            AutoSuggestMenu[] menuResults = (AutoSuggestMenu[])results.values;
            
            m_menuList.clear();
            // With no input every history entry is listed and all of them count as history rows.
            if(constraint == null || constraint.length() == 0)
            {
            	m_menuList.addAll(m_historyList);
            	m_historyCount = m_menuList.size();
            	m_observers.notifyChanged();
            	return;
            }
            
            // Quoting makes regex characters in the input literal. The pattern matches when the
            // input starts the entry or follows a non-word character, ignoring case. For example,
            // "piz" matches "Pizza" and "best pizza" but not "apizza".
            String constraintQuote	= Pattern.quote((String)constraint);
            Pattern pattern			= Pattern.compile("^" + constraintQuote + "|[\\W]" + constraintQuote, Pattern.CASE_INSENSITIVE);
            m_historyCount          = 0;
            
            for(int i = 0; i < m_historyList.size(); i++)
            {
            	String menuItem = m_historyList.get(i);
            	
            	if(pattern.matcher(menuItem).find())
            	{
            		m_menuList.add(menuItem);
            		m_historyCount++;
            	}
            }
            
            // A suggestion equal to any history entry is dropped, even if that entry did not
            // match, so a saved term never appears twice.
            if(menuResults != null)
            {
            	for(int i = 0; i < menuResults.length; i++)
            	{
            		String menuItem = menuResults[i].getMenuItem();
            		if(!m_historyList.contains(menuItem))
            			m_menuList.add(menuItem);
            	}
            }

            m_observers.notifyChanged();
        }
    }
    
    @Override
    public Filter getFilter()
    {        
        // Each call returns a new filter; all state it reads and writes lives in the adapter.
        return new MyFilter();
    }

    /**
     * Moves the item to the front, removing any earlier copy, then trims, drops blank entries and
     * saves. For example, history [a, b] after adding "b" becomes [b, a] and is stored as
     * "b\na\n".
     */
    public void addMenuHistoryItem(String menuHistoryItem)
    {
		StringBuilder menuHistory = new StringBuilder();

        m_historyList.remove(menuHistoryItem);
        m_historyList.addFirst(menuHistoryItem);
        
        // Drops the oldest entry once the list grows past ten.
        if(m_historyList.size() > 10)
        	m_historyList.removeLast();

        for(int i = 0; i < m_historyList.size(); i++)
        {
        	if(m_historyList.get(i) != null && m_historyList.get(i).trim().length() > 0)
        	{
        	    menuHistory.append(m_historyList.get(i));
        	    menuHistory.append("\n");
        	}
        	else
        	{
        		// Stepping i back re-checks the element that shifted into the removed slot.
        		m_historyList.remove(i--);
        	}
        }

        Data.appSettings().menuHistory().set(menuHistory.toString());
    }
    
    /**
     * Removes the first equal entry, then saves the remaining list; called from a history row's
     * close button.
     */
    public void removeMenuHistoryItem(String menuHistoryItem)
    {
		StringBuilder menuHistory = new StringBuilder();

        m_historyList.remove(menuHistoryItem);
        
        for(int i = 0; i < m_historyList.size(); i++)
        {
        	if(m_historyList.get(i) != null && m_historyList.get(i).trim().length() > 0)
        	{
        	    menuHistory.append(m_historyList.get(i));
        	    menuHistory.append("\n");
        	}
        	else
        	{
        		m_historyList.remove(i);
        	}
        }

        Data.appSettings().menuHistory().set(menuHistory.toString());
    }
}
