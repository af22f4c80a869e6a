/*
 * Shows a restaurant filter screen with the same sort radio handling as the business filter, plus
 * a RestaurantFilterView that edits a RestaurantFilter received as a parcelable extra. The
 * intent's dealsOnly flag is folded into the filter's features bits instead of a separate
 * checkbox. On save the sort string is always returned, and the filter only when the view reports
 * a change. Cancel returns RESULT_CANCELED with no data.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.view.RestaurantFilterView;

public class RestaurantFilterActivity extends YPActivity
                                   implements View.OnClickListener,
                                              RadioGroup.OnCheckedChangeListener {

	private RestaurantFilterView m_restaurantFilterView;
	private int m_sortById;
	/**
	 * The filter given to the view in initRestaurantFilter and returned on save; it must be set
	 * before collectRestaurantFilter runs.
	 */
	private RestaurantFilter m_filter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SRPLogging.setFilterPageName(1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurant_filter);

		Intent intent = getIntent();
		// Relevance is the default; only "distance" or "name", compared case-insensitively, change
		// it.
		m_sortById = R.id.filter_sortby_relevance;
		
		String sort = intent.getStringExtra("sort");
		if (sort != null) {
			if (sort.compareToIgnoreCase("distance") == 0) {
				m_sortById = R.id.filter_sortby_distance;
			} else if (sort.compareToIgnoreCase("name") == 0) {
				m_sortById = R.id.filter_sortby_name;
			}
		}
		((RadioButton)findViewById(m_sortById)).setChecked(true);
		((RadioGroup)findViewById(R.id.filter_sortby_checkgroup)).setOnCheckedChangeListener(this);
		
		m_restaurantFilterView = (RestaurantFilterView)findViewById(R.id.restaurant_filter_view);
		// Must follow the view lookup, because initRestaurantFilter passes the filter to
		// m_restaurantFilterView.
		initRestaurantFilter(intent);

		findViewById(R.id.filter_cancel_button).setOnClickListener(this);
		findViewById(R.id.filter_save_button).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SRPLogging.setFilterPageName(1);
	}

	private void initRestaurantFilter(Intent intent) {
		// A missing "restaurantFilter" extra gives a fresh default filter, so the view always
		// receives a non-null filter.
		m_filter = (RestaurantFilter)intent.getParcelableExtra("restaurantFilter");
		if (m_filter == null) {
			m_filter = new RestaurantFilter();
		}
		
		boolean dealsOnly = intent.getBooleanExtra("dealsOnly", false);
		// The bit is only ever set here, never cleared, so a passed-in filter that already has it
		// keeps it even when dealsOnly is false.
		if (dealsOnly) {
			// feature flag for deals-only results
			m_filter.features |= 0x40;
		}
		
		m_restaurantFilterView.initFilter(m_filter);
	}

	private void collectRestaurantFilter(Intent intent) {
		// When nothing changed, neither extra is added, so the caller sees "filterChanged" absent
		// rather than false and gets no filter back.
		boolean changed = m_restaurantFilterView.isFilterChanged(m_filter);
		if (changed) {
			intent.putExtra("filterChanged", changed);
			intent.putExtra("restaurantFilter", m_filter);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (((RadioButton)findViewById(checkedId)).isChecked()) {	
			m_sortById = checkedId;
		}
		
		SRPLogging.loggingFilterClick(this, checkedId, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.filter_cancel_button: {
				setResult(RESULT_CANCELED);
				finish();
				}
				break;
			case R.id.filter_save_button: {
				Intent intent = new Intent();
				
				String sort;
				if (m_sortById == R.id.filter_sortby_distance) {
					sort = "distance";
				} else if (m_sortById == R.id.filter_sortby_name) {
					sort = "name";
				} else {
					sort = "relevance";
				}
				intent.putExtra("sort", sort);
				
				// Runs after the sort extra is set, so the result always carries "sort" whether or
				// not the filter changed.
				collectRestaurantFilter(intent);

				setResult(RESULT_OK, intent);
				finish();
				SRPLogging.loggingFilterClick(this, R.id.filter_save_button, false);
				}
				break;
		}		
	}
}
