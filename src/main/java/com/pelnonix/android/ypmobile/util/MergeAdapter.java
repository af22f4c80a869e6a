package com.pelnonix.android.ypmobile.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several adapters as one list, in the order they were added. A position maps to a piece by
 * subtracting each earlier piece's count.
 */
public class MergeAdapter implements ListAdapter {
	private ArrayList<ListAdapter> pieces = new ArrayList<ListAdapter>();
	/**
	 * Parallel to pieces: index i holds the flag for pieces.get(i).
	 */
	private ArrayList<Boolean> isFilterables = new ArrayList<Boolean>();
	private DataSetObserver observer;

	/**
	 * Adds a new adapter to the roster of things to appear in the aggregate
	 * list.
	 * 
	 * @param adapter
	 * 			Source for row views for this section
	 */
	public void addAdapter(ListAdapter adapter, boolean isFilterable) {
		pieces.add(adapter);
		isFilterables.add(new Boolean(isFilterable));
		// Each piece forwards its changes to the single observer registered on this adapter.
		adapter.registerDataSetObserver(new CascadeDataSetObserver());
	}

	@Override
	public int getCount() {
		int total = 0;

		for (ListAdapter piece : pieces) {
			total += piece.getCount();
		}

		return (total);
	}

	@Override
	public Object getItem(int position) {
		// Example with counts 3 and 5: position 4 is item 1 of the second piece. Positions past
		// the total give null.
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return (piece.getItem(position));
			}
			position -= size;
		}

		return (null);
	}

	@Override
	public long getItemId(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return (piece.getItemId(position));
			}
			position -= size;
		}

		return (-1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return (piece.getView(position, convertView, parent));
			}
			position -= size;
		}

		return (null);
	}

	/**
	 * MergeAdapter supports Filtering on top of the Filters provided by each 
	 * internal Adapter.  By default each Filterable internal adapter
	 * will be filtered when a Filter is used unless 'isFilterable' was set 
	 * to false when the adapter was added. This implementation returns
	 * Filters of all internal Filterable adapters. This method can be
	 * overridden to filter the result of the adapters or perform any
	 * additional operation.
	 * 
	 * This method itself returns all filters as an ArrayList because this 
	 * implementation could return more than one Filter. 
	 * 
	 */
	public ArrayList<Filter> getFilter() {

		int size = pieces.size();
		ArrayList<Filter> filters = new ArrayList<Filter>();

		if (size > 0) {
			
			for(ListAdapter piece : pieces) {
				
				if (piece instanceof Filterable) {
					// Employ the isFilterable flag to allow the developer to exclude
					// this adapter from the filtering.
					if(isFilterables.get(pieces.indexOf(piece)).booleanValue())
						filters.add(((Filterable) piece).getFilter());
				}
				
			}
		}

		return filters; // returns all filters provided to MergeAdapter
	}

	/**
	 * Get the adapter associated with the specified position in the list.
	 * 
	 * @param position
	 * 			Position of the item whose data we want
	 */
	public ListAdapter getAdapter(int position) {

		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return (piece);
			}
			position -= size;
		}

		return (null);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the ListView ask isEnabled for every row.
		return (false);
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return (piece.isEnabled(position));
			}
			position -= size;
		}

		return (false);
	}

	/**
	 * Types are offset by the type counts of earlier pieces. Example: with 2 types in A and 3 in
	 * B, B's type 1 becomes 3. This is -1 for a position past the end.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = -1;
		int typeOffset = 0;
		int typeCount = 0;

		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				type = typeOffset + piece.getItemViewType(position);
				break;
			} else {
				position -= size;
				typeCount = piece.getViewTypeCount();
				typeOffset += typeCount;
			}
		}

		return (type);
	}

	@Override
	public int getViewTypeCount() {
		int total = 0;

		for (ListAdapter piece : pieces) {
			total += piece.getViewTypeCount();
		}

		// ListView requires at least one view type even while there are no pieces.
		return (Math.max(total, 1)); // needed for setListAdapter() before
										// content is added
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from separate adapters and can repeat.
		return (false);
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Only one observer is held. A new one replaces the old, and unregister clears it whatever
		// the argument.
		this.observer = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.observer = null;
	}

	private class CascadeDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			if (observer != null) {
				observer.onChanged();
			}
		}

		@Override
		public void onInvalidated() {
			if (observer != null) {
				observer.onInvalidated();
			}
		}
	}

}
