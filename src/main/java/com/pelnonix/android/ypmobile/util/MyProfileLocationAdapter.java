/*
 * Supplies location suggestions for a text field as the user types, and shows each suggestion's
 * address with the typed text bolded. Android runs the Filter's performFiltering off the UI
 * thread. There it queries the suggestion task with the typed text, plus the session location's
 * coordinates and "city state" when a session location exists. publishResults then replaces the
 * list, saves the typed text for bolding and notifies observers. Rows reuse the coupon row layout
 * and its text field.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.task.AutoSuggestLocationsTask;

import java.util.ArrayList;
import java.util.List;

public class MyProfileLocationAdapter implements Filterable, ListAdapter {

	private List<AutoSuggestLocation> m_locationsList;
	private Context m_context;
	private DataSetObservable m_observers;
	/**
	 * Last constraint that was published; getViewLocation bolds it inside each address, and it
	 * stays null until the first publish.
	 */
	private String m_currentText;
	/**
	 * Session location re-read on each non-empty filter pass; written on the filter's worker
	 * thread.
	 */
	private Location m_autoLocation;

	public MyProfileLocationAdapter(Context context) {
		super();
		m_context = context;
		m_locationsList = new ArrayList<AutoSuggestLocation>();
		m_observers = new DataSetObservable();

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		m_observers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		m_observers.unregisterObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public int getCount() {
		return m_locationsList.size();
	}

	@Override
	public Object getItem(int i) {
		return m_locationsList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		return getViewLocation(i, view, viewGroup);
	}

	@Override
	public int getItemViewType(int i) {
		return 1;
	}

	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	private View getViewLocation(final int position, View convertView,
			final ViewGroup parent) {
		View v;
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			v = inflater.inflate(R.layout.couponlayout, parent, false);
		} else {
			v = convertView;
		}

		TextView tv = (TextView) v.findViewById(R.id.coupon_field);
		LayoutParams layoutParams = v.getLayoutParams();
		layoutParams.height = ViewUtil.convertDp(40, parent.getContext());

		AutoSuggestLocation suggestLocation = (AutoSuggestLocation) getItem(position);
		// Padding, color and typeface are set on every bind, so a recycled row gets the same look
		// each time.
		tv.setPadding(ViewUtil.convertDp(10, m_context), 0, 0, 0);
		tv.setText(suggestLocation.address);
		tv.setTextColor(Color.BLACK);
		tv.setTypeface(null, Typeface.NORMAL);
		if (m_currentText != null) {
			tv.setText(UIUtil.bold(suggestLocation.address, m_currentText));
		} else 
			tv.setText(suggestLocation.address);

		return v;
	}

	@Override
	public Filter getFilter() {
		// Each call returns a new filter, and every one of them writes to this adapter's shared
		// fields.
		Filter filter = new MyFilter();
		return filter;
	}

	private class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			FilterResults filterResults = new FilterResults();
			// A null or empty constraint returns results with null values, which publishResults
			// ignores, so the previous suggestions stay on screen.
			if (charSequence != null && charSequence.length() > 0) {
				m_autoLocation = Data.appSession().getLocation();
				
				String ws = null;
				if (m_autoLocation != null) {
					String city = m_autoLocation.city;
					String state = m_autoLocation.state;
					// City and state are joined with one space; for example, "Springfield" and
					// "IL" give "Springfield IL".
					ws = city + " " + state;
				}
				try {
					AutoSuggestLocationsTask aslt = new AutoSuggestLocationsTask(m_context);
					if (m_autoLocation != null) {
						aslt.setLatitude(m_autoLocation.latitude);
						aslt.setLongitude(m_autoLocation.longitude);
					}
					aslt.setConstraint(charSequence.toString());
					if (ws != null)
						aslt.setLocation(ws);
					// The task runs synchronously on this worker thread and its result is cast to
					// an AutoSuggestLocation array; any exception is printed and empty results are
					// returned.
					filterResults.values = aslt.execute();
					filterResults.count = ((AutoSuggestLocation[]) filterResults.values).length;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence charSequence,
				FilterResults filterResults) {

			// The typed text is saved even when no results arrive, so the bolding follows the
			// latest query.
			if (charSequence != null) m_currentText = charSequence.toString();

			AutoSuggestLocation[] results = (AutoSuggestLocation[]) filterResults.values;
			// Only non-null results replace the list and trigger a redraw.
			if (results != null) {
				m_locationsList.clear();
				for (int i = 0; i < results.length; ++i) {
					m_locationsList.add(results[i]);
				}
				m_observers.notifyChanged();
			}
		}

	}

}
