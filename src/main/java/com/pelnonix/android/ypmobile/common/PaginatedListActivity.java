package com.pelnonix.android.ypmobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.pelnonix.android.ypmobile.MyStuffActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.searchbar.SearchBar;

/**
 * Base for screens that show a result set one page of NUM_ITEMS_PER_PAGE rows at a time,
 * optionally below ad rows at the top. Subclasses supply the data and react to page changes. This
 * class keeps the row-to-index mapping and the footer controls.
 */
public abstract class PaginatedListActivity extends Activity
										   implements View.OnClickListener, AdapterView.OnItemClickListener
{
	protected ListView m_listView;
	protected BaseAdapter m_listAdapter;
	protected SearchBar m_searchBar;
	protected PaginatedListActivity currentAct;
	
	/**
	 * Zero-based page index. onClick changes it before calling onPageUp or onPageDown, so those
	 * see the new page.
	 */
	protected int m_pageNumber;
	public static final int NUM_ITEMS_PER_PAGE = 10;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		currentAct = this;
		
		this.setContentView(R.layout.list_results);
		// Must run before setAdapter below, which would otherwise receive a null adapter.
		this.__initListAdapter();

		this.m_listView = (ListView) this.findViewById(R.id.list_results_listview);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
	    LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.list_results_footer, null);
		// Adding a footer makes the list wrap m_listAdapter in a WrapperListAdapter, which is why
		// getCurrentAdapter unwraps it.
		m_listView.addFooterView(footer);
		
		m_listView.setAdapter(m_listAdapter);
		m_listView.setOnItemClickListener(this);

		m_searchBar = new SearchBar(this);
		


		// assign click listeners to our "next page" and "previous page" buttons
		this.findViewById(R.id.list_results_next).setOnClickListener(this);
		this.findViewById(R.id.list_results_prev).setOnClickListener(this);
		this.findViewById(R.id.list_results_view_more).setOnClickListener(this);
		
		this.findViewById(R.id.thin_launcherbar_searchterm).setOnClickListener(this);
		this.findViewById(R.id.thin_launcherbar_searchterm)
				.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean int_consume=false;
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// Returning true on ACTION_UP stops the framework from passing the event on.
					// It is handed to the view's own onTouchEvent here to keep its normal release
					// handling.
					int_consume=true;
					v.onTouchEvent(event);
					
					InputMethodManager mgr = (InputMethodManager)currentAct.getSystemService(Context.INPUT_METHOD_SERVICE);
					// toggleSoftInput flips the keyboard's state, so it is only called while the
					// input method is active for this view.
					if (mgr.isActive(v))
					{
						mgr.toggleSoftInput(0, 0);
					}
					
					YPM.manager.getClickLogger().submit("101");
					PaginatedListActivity.this.m_searchBar.expandSearchForm();
				}
				return int_consume;
			}
		});
		
		this.findViewById(R.id.thin_launcherbar_mystuff).setOnClickListener(this);
	}



	/*
	 * Template methods that child classes must implement
	 */
	
	// Get the number of total items for our dataset
	protected abstract int getItemCount();
	
	// Get the object that's to be displayed at a given item position
	protected abstract Object getItemObject( int i_itemPosition );
	
	// Get the unique ID of the object
	protected abstract long getItemObjectId( int i_itemPosition );
	
	// Get the view appearance for a given item position
	protected abstract View getItemView( int i_itemPosition,
										 View i_convertView,
										 ViewGroup i_parent );
	
	// A given item has been selected. Provide what should be
	// carried out.
	protected abstract void onObjectItemClicked(View v, int objPosition, long id);
	
	// The user clicks "next page". Implement whatever is necessary to
	// bring up more items.
	protected abstract void onPageUp();
	
	// The user clicks "previous page"
	protected abstract void onPageDown();
	
	// Return number of ad rows at the top of the list, 0 by default
	protected int getNumAdsRow()
	{
		return 0;
	}
	
	
	// Place holder for the ad item at position 0. By default
	// it is null.
	protected Object getAdsItemObject()
	{
		return null;
	}
	
	// Place holder for ad view, by default it is empty. 
	protected View getAdsView()
	{
		return null;
	}
	
	// Place holder for ad click handling
	protected void AdsClicked()
	{
		
	}
	
	/*
	 * Functional methods
	 */
	
	protected void refreshListView()
	{
		if(m_listView.getAdapter() != m_listAdapter){
			m_listView.setAdapter(m_listAdapter);
		}
		
		m_listAdapter.notifyDataSetChanged();
		m_listView.setVisibility(View.VISIBLE);
		
		int numItems = this.getItemCount();
		
		TextView results = (TextView)this.findViewById(R.id.list_results_text);
		Button more = (Button)this.findViewById(R.id.list_results_view_more);
		View btns = (View)this.findViewById(R.id.list_results_button_container);
		
		// we kind of need this later
		Button next, prev;
		
		if(numItems == 0) {
			// no results. display "no results"
			results.setText(getResources().getString(R.string.no_results));
			more.setVisibility(View.GONE);
			btns.setVisibility(View.GONE);
		}
		else {
			// create start/end number for display.
			// example: displays "1-10 of 32" along with current pagination controls
			int leftIndex = (m_pageNumber * NUM_ITEMS_PER_PAGE) + 1;
			int rightIndex = (m_pageNumber * NUM_ITEMS_PER_PAGE) + NUM_ITEMS_PER_PAGE;
			
			// Example: page 2 of 32 items gives 21-30. Page 3 gives 31-40, clamped here to 31-32.
			if(rightIndex > numItems) {
				rightIndex = numItems;
			}
			
			// display the current range the user is viewing and how many total results we have.
			results.setText("Results " + leftIndex + " - " + rightIndex + " of " + numItems);
			results.setVisibility(View.VISIBLE);
			
			// The literal 10 here, in the next-button labels and in getCount matches
			// NUM_ITEMS_PER_PAGE, and they must change together.
			if(numItems <= 10) {
				// Results are <= 10, need to hide both the 'browse results' area
				// and also the 'view more' button.
				btns.setVisibility(View.GONE);
				more.setVisibility(View.GONE);
			}
			else if(numItems > 10 && m_pageNumber == 0) {
				// Results > 10, this is the first page: only need to show the 'view more'
				// button and not the 'prev/next buttons.
				btns.setVisibility(View.GONE);
				more.setVisibility(View.VISIBLE);
			}
			else {
				// Results > 10, and we're on the 2nd+ page: only need to show the 'prev/next'
				// buttons and not the 'view more' button.
				
				prev = (Button)this.findViewById(R.id.list_results_prev);
				next = (Button)this.findViewById(R.id.list_results_next);
				
				// restore button states, to clean up any special cases
				more.setVisibility(View.GONE);
				
				btns.setVisibility(View.VISIBLE);
				prev.setVisibility(View.VISIBLE);
				prev.setText("Prev 10");
				next.setVisibility(View.VISIBLE);
				
				// With 32 items: after 11-20, twelve remain, so the label is "Next 10". After
				// 21-30 it is "Next 2". At 32 the button is made INVISIBLE, which keeps its space
				// in the layout.
				if(numItems - rightIndex > 10) {
					// more pages left after current
					next.setText("Next 10");
				}
				else if(numItems != rightIndex) {
					// we have a partial 10 results left
					next.setText("Next " + (numItems - rightIndex));
				}
				else {
					// we've reached the end of the line
					next.setVisibility(View.INVISIBLE);
				}
			}
			// Each refresh returns the list to its first row.
			m_listView.setSelection(0);
		}
	}
	
	/**
	 * Returns the adapter without the footer wrapper, so it can be compared with m_listAdapter.
	 */
	protected Adapter getCurrentAdapter()
	{
		Adapter adapt = m_listView.getAdapter();
		if(adapt instanceof WrapperListAdapter) {
			adapt = ((WrapperListAdapter)adapt).getWrappedAdapter();
		}
		return adapt;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// verify we're not looking at a footer, which will be handled elsewhere
		Adapter adapter = this.getCurrentAdapter();
		if(adapter == m_listAdapter && position < m_listAdapter.getCount()) {
			// Ads are always the first item when present
			
			if (position == 0 && this.getNumAdsRow() > 0)
			{
				this.AdsClicked();
				return;
			}
			
			// getItemId maps the visible row to a dataset index, not a row position. Example: page
			// 1 with one ad row, row 3 gives 10 + 3 - 1 = 12.
			int objPosition = (int) m_listAdapter.getItemId(position);
			
			this.onObjectItemClicked(view, objPosition, id);
		}
	}

	
	public void onClick(View v)
	{
		boolean int_dt = false;
		switch(v.getId())
		{
			case R.id.list_results_prev:
				// The page number changes first, so the callbacks see the new value. No bounds are
				// checked here; only the button visibility set in refreshListView limits how far
				// it moves.
				m_pageNumber--;
				this.onPageDown();
				break;
			// Next and view-more both advance one page.
			case R.id.list_results_next:
				// fall through
			case R.id.list_results_view_more:
				m_pageNumber++;
				this.onPageUp();
				break;
			
			case R.id.thin_launcherbar_searchterm:
				m_searchBar.expandSearchForm();
				break;
				
			case R.id.thin_launcherbar_mystuff:
				Intent mystuffAct = new Intent(YPM.manager, MyStuffActivity.class);
				YPM.manager.startChildActivity(this.getResources()
						.getString(R.string.YPM_MYSTUFF), mystuffAct, int_dt);
				break;
		}
	}
	
	private void __initListAdapter()
	{
		m_listAdapter = new BaseAdapter()
		{
			// The row count is the ad rows plus the items on the current page. Example: 32 items
			// with one ad row gives 11 rows on pages 0-2 and 3 rows on page 3. With no items only
			// the ad rows remain.
			public int getCount()
			{
				int numItems = PaginatedListActivity.this.getItemCount();
				int nAdsRow = PaginatedListActivity.this.getNumAdsRow();
				
				if (numItems != 0) {
					int m_j = m_pageNumber * PaginatedListActivity.NUM_ITEMS_PER_PAGE;
					if (m_j + 10 > numItems) {
						nAdsRow = numItems - m_j + nAdsRow;
					} else {
						nAdsRow += 10;
					}
				}
				return nAdsRow;
			}

			public Object getItem(int p)
			{
				// Maps row p to dataset index m_j + p minus the ad rows. The ad object is only
				// asked for at row 0, and a null from getAdsItemObject falls through to the data
				// mapping.
				int m_j = m_pageNumber * PaginatedListActivity.NUM_ITEMS_PER_PAGE;
				
				// Ads always are the first item when present
				Object topAdsItem = null;
				if(p == 0)
				{
					topAdsItem = PaginatedListActivity.this.getAdsItemObject();
				}
				
				// if we have ads, it takes place 0 position. So need to adjust 
				// array index
				return (topAdsItem != null)?
						topAdsItem
					  : PaginatedListActivity.this.getItemObject((m_j + p) - PaginatedListActivity.this.getNumAdsRow() );
			}

			public long getItemId(int p)
			{
				int m_j = m_pageNumber * PaginatedListActivity.NUM_ITEMS_PER_PAGE;
				return PaginatedListActivity.this.getItemObjectId((m_j + p) - PaginatedListActivity.this.getNumAdsRow());
			}

			// Ids are recomputed from m_pageNumber on each call, so they do not stay tied to one
			// item across pages.
			public boolean hasStableIds()
			{
				return false;
			}

			public View getView(int p, View i_convertView, ViewGroup p_parent)
			{
				int obj_p = p;
				View view = null;
				
				if(p == 0 && PaginatedListActivity.this.getNumAdsRow() > 0)
				{
					return PaginatedListActivity.this.getAdsView();
				}

				// The result of getItemObjectId is passed to getItemView as a position, so
				// subclasses must return the dataset index as the id. onItemClick relies on the
				// same.
				obj_p = (int)getItemId(p);
				view =  PaginatedListActivity.this.getItemView(obj_p, i_convertView, p_parent);
				
				return view;
			}
		};
	}

}
