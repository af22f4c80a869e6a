/*
 * Lets the user pick a sort order and filters for search results and returns them to the caller.
 * The intent's "type" picks the restaurant filter view (0) or the business action filters (any
 * other value, default 3). Its extras decide which buttons show and which start checked.
 * Selections are kept as view ids in m_sortById, m_FilterById and m_BBBFilter. The toolbar's Apply
 * turns them into result extras, Clear resets them, and Cancel finishes without a result.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.view.RestaurantFilterView;

public class SRPFilterActivity extends YPMenuActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private RestaurantFilterView m_restaurantFilterView;
	private int m_FilterById;
	private int m_sortById;
	private int m_BBBFilter;

	private RestaurantFilter m_filter;

	private int filterType;

	/**
	 * Parallel to FILTER_LAYOUT_IDS, with index i pairing an intent extra with its button, so both
	 * arrays must keep the same length and order (R.id.order pairs with "orderOnline").
	 */
	private String[] FILTER_EXTRAS = new String[] { "showTime",
			"showTicketOnly", "appointment", "orderOnline", "reservation" };

	private int[] FILTER_LAYOUT_IDS = new int[] { R.id.showtime,
			R.id.ticketOnly, R.id.appointment, R.id.order, R.id.reservation };

	/**
	 * Tags for setActionFilterButton; any category other than CATEGORY_BBB records a checked
	 * button in m_FilterById.
	 */
	private int CATEGORY_ACTION = 1;
	private int CATEGORY_BBB = 2;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.srp_filter);
		final Intent intent = getIntent();
		// A missing type defaults to 3, which takes the business filter branch.
		filterType = intent.getIntExtra("type", 3);

		setLayoutVisibilityByType(filterType, intent);

		// Type 0 maps to logging type 1 and all others to 0; onResume repeats this so the page
		// name is restored when returning here.
		SRPLogging.setFilterPageName(getSRPLoggingType(filterType));

		initSortBy(intent);
	}

	private void initSortBy(final Intent intent) {
		// Relevance is the fallback for a missing or unrecognised sort extra, and matching is
		// case-insensitive. The preset is checked before the listener is attached, so it is not
		// logged as a click.
		m_sortById = R.id.sort_relevance;

		final String sort = intent.getStringExtra("sort");
		if (sort != null) {
			if (sort.compareToIgnoreCase("distance") == 0) {
				m_sortById = R.id.sort_distance;
			} else if (sort.compareToIgnoreCase("name") == 0) {
				m_sortById = R.id.sort_name;
			}
		}

		((RadioButton) findViewById(m_sortById)).setChecked(true);

		((RadioGroup) findViewById(R.id.sort))
				.setOnCheckedChangeListener(this);
	}

	private void setLayoutVisibilityByType(final int filterType,
			final Intent intent) {

		// The BBB button is set up for every type, the action buttons only for non-restaurant
		// types.
		initSharedFilters(intent);

		switch (filterType) {
		case 0:
			m_restaurantFilterView = (RestaurantFilterView) findViewById(R.id.restaurant_filter);
			m_restaurantFilterView.setVisibility(View.VISIBLE);

			initRestaurantFilter(intent);
			break;
		default:
			initBusinessFilter(intent);
			break;
		}
	}

	private int getSRPLoggingType(final int filterType) {
		int loggingType;
		switch (filterType) {
		case 0:
			loggingType = 1;
			break;
		default:
			loggingType = 0;
			break;
		}
		return loggingType;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SRPLogging.setFilterPageName(getSRPLoggingType(filterType));

		getActionBarToolbar();
		setDualToolBarItemsVisibility(true);
	}

	private void initBusinessFilter(final Intent intent) {
		final boolean m_dealsOnly = intent.getBooleanExtra("dealsOnly", false);

		// Deals-only is always shown and checked only when the extra is true; category 0 records
		// it like an action filter.
		setActionFilterButton(R.id.dealsonly, m_dealsOnly, 0);

		for (int i = 0; i < FILTER_EXTRAS.length; i++) {
			// A value of 0 or a missing extra hides the button, 2 shows it checked, and any other
			// positive value shows it unchecked. Example: showTime=2 checks R.id.showtime and
			// stores it in m_FilterById; if several are 2, the last in array order wins.
			if (intent.getIntExtra(FILTER_EXTRAS[i], 0) > 0) {
				final int checkState = intent.getIntExtra(FILTER_EXTRAS[i], 0);

				setActionFilterButton(FILTER_LAYOUT_IDS[i],
						checkState == 2 ? true : false, CATEGORY_ACTION);
			}
		}
	}

	private void initSharedFilters(final Intent intent) {
		// The BBB button follows the same scheme as the action filters.
		if (intent.getIntExtra("bbbRating", 0) > 0) {
			setActionFilterButton(R.id.bbb,
					intent.getIntExtra("bbbRating", 0) == 2 ? true : false,
					CATEGORY_BBB);
		}
	}

	private void setActionFilterButton(final int id, final boolean check,
			final int category) {
		final RadioButton btn = (RadioButton) findViewById(id);

		btn.setVisibility(View.VISIBLE);
		btn.setChecked(check);
		btn.setOnClickListener(this);
		// An unchecked button leaves the tracked id unchanged.
		if (check) {
			if (category == CATEGORY_BBB) {
				m_BBBFilter = id;
			} else {
				m_FilterById = id;
			}
		}
	}

	private void initRestaurantFilter(final Intent intent) {
		m_filter = intent.getParcelableExtra("restaurantFilter");
		// Without a passed filter, the view starts from a new RestaurantFilter.
		if (m_filter == null) {
			m_filter = new RestaurantFilter();
		}

		if (intent.getBooleanExtra("dealsOnly", false)) {
			// Deals-only is folded into the restaurant filter as feature bit 0x40.
			m_filter.features |= 0x40;
		}

		m_restaurantFilterView.initFilter(m_filter);
	}

    private void setDualToolBarItemsVisibility(final boolean isVisible) {

        // Passing false does nothing, so the toolbar items are never hidden here.
        if (isVisible) {
            showDualActionToolBarItem(R.id.main_toolbar_dual_item_cancel_filter, this.getString(android.R.string.cancel), this);
            showDualActionToolBarItem(R.id.main_toolbar_dual_item_clear, this.getString(R.string.filter_clear_btn_text), this);
            showDualActionToolBarItem(R.id.main_toolbar_dual_item_apply_filter, this.getString(R.string.apply), this);
            showToolbarDefaultItems(false);
        }
    }

	/**
	 * called when the checked state changed.
	 */
	@Override
	public void onCheckedChanged(final RadioGroup group, final int checkedId) {
		// Only the sort group has this listener; every change is logged, including the relevance
		// reset done by Clear.
		SRPLogging.loggingFilterClick(this, checkedId, false);

		switch (group.getId()) {
		case R.id.sort:
			if (((RadioButton) findViewById(checkedId)).isChecked()) {
				m_sortById = checkedId;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * called when button clicked.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.dealsonly:
		case R.id.showtime:
		case R.id.ticketOnly:
		case R.id.appointment:
		case R.id.reservation:
		case R.id.order:
			// Clicking the selected action filter clears the whole action group, toggling it off;
			// any other button becomes the single selection. The log flag says whether it is now
			// selected.
			if (m_FilterById == v.getId()) {
				((RadioGroup) findViewById(R.id.action_filter)).clearCheck();
				SRPLogging.loggingFilterClick(this, v.getId(), false);
				m_FilterById = 0;
			} else {
				m_FilterById = v.getId();
				SRPLogging.loggingFilterClick(this, v.getId(), true);
			}
			break;
		case R.id.bbb:
			// A click cannot uncheck a lone RadioButton, so the check state is set explicitly to
			// toggle BBB.
			if (m_BBBFilter == v.getId()) {
				((RadioButton) findViewById(v.getId())).setChecked(false);
				SRPLogging.loggingFilterClick(this, v.getId(), false);
				m_BBBFilter = 0;

			} else {
				((RadioButton) findViewById(v.getId())).setChecked(true);
				SRPLogging.loggingFilterClick(this, v.getId(), true);
				m_BBBFilter = v.getId();
			}
			break;
		case R.id.main_toolbar_dual_item_cancel_filter:
			// No result is set, so the caller sees RESULT_CANCELED.
			finish();
			break;
		case R.id.main_toolbar_dual_item_clear:
			((RadioGroup) findViewById(R.id.action_filter)).clearCheck();
			// Clear resets the action, BBB, sort and restaurant filters but keeps the screen open;
			// nothing is returned until Apply.
			m_FilterById = 0;
			((RadioButton) findViewById(R.id.bbb)).setChecked(false);
			m_BBBFilter = 0;
			((RadioButton) findViewById(R.id.sort_relevance)).setChecked(true);
			m_sortById = R.id.sort_relevance;
			if (m_restaurantFilterView != null) {
				m_restaurantFilterView.initFilter(new RestaurantFilter());
			}
			break;
		case R.id.main_toolbar_dual_item_apply_filter:
			final Intent intent = new Intent();
			String sortBy;
			// Any sort id other than distance or name maps to relevance.
			if (m_sortById == R.id.sort_distance) {
				sortBy = "distance";
			} else if (m_sortById == R.id.sort_name) {
				sortBy = "name";
			} else {
				sortBy = "relevance";
			}

			// bbbRating is sent as 2 only when BBB is selected; otherwise it is left out.
			if (m_BBBFilter != 0) {
				intent.putExtra("bbbRating", 2);
			}

			intent.putExtra("sort", sortBy);
			SRPLogging.loggingFilterClick(this,
					R.id.main_toolbar_dual_item_apply_filter, false);

			switch (filterType) {
			// Restaurant results carry only the restaurant filter; m_FilterById is not read for
			// type 0.
			case 0:
				collectRestaurantFilter(intent);
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				// At most one action extra is added: deals-only as a boolean, the others as 2
				// under the extra at the matching index. Example: R.id.order is index 3, giving
				// orderOnline=2; an id of 0 adds nothing.
				switch (m_FilterById) {
				case R.id.dealsonly:
					intent.putExtra("dealsOnly", true);
					break;
				case R.id.showtime:
				case R.id.ticketOnly:
				case R.id.appointment:
				case R.id.reservation:
				case R.id.order:
					for (int i = 0; i < FILTER_LAYOUT_IDS.length; i++) {
						if (m_FilterById == FILTER_LAYOUT_IDS[i]) {
							intent.putExtra(FILTER_EXTRAS[i], 2);
						}
					}
					break;
				default:
					break;
				}
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
			break;
		default:
			break;
		}
	}

	private void collectRestaurantFilter(final Intent intent) {
		final boolean changed = m_restaurantFilterView
				.isFilterChanged(m_filter);

		// Filter extras are added only when the view reports a change; otherwise the result holds
		// just sort and possibly bbbRating.
		if (changed) {
			intent.putExtra("filterChanged", changed);
			intent.putExtra("restaurantFilter", m_filter);
		}
	}

}
