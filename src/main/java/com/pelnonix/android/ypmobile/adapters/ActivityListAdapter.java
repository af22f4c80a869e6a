package com.pelnonix.android.ypmobile.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Lists for the older screens that act as their own ListAdapter. Since SDK 26 a Java Activity
 * cannot implement Adapter (its getAutofillOptions clashes with Context's), so such a screen
 * implements Source, which holds the ListAdapter methods, and hands its list
 * new ActivityListAdapter(this) (a spinner or gallery gets the rows of getDropDownView).
 */
public class ActivityListAdapter implements ListAdapter, SpinnerAdapter
{
	public interface Source
	{
		default boolean areAllItemsEnabled() { return true; }
		default boolean isEnabled(int position) { return true; }
		void registerDataSetObserver(DataSetObserver observer);
		void unregisterDataSetObserver(DataSetObserver observer);
		int getCount();
		Object getItem(int position);
		long getItemId(int position);
		boolean hasStableIds();
		View getView(int position, View convertView, ViewGroup parent);
		int getItemViewType(int position);
		int getViewTypeCount();
		boolean isEmpty();
		default View getDropDownView(int position, View convertView, ViewGroup parent) { return getView(position, convertView, parent); }
	}

	private final Source m_source;

	public ActivityListAdapter(Source source)
	{
		m_source = source;
	}

	@Override public boolean areAllItemsEnabled() { return m_source.areAllItemsEnabled(); }
	@Override public boolean isEnabled(int position) { return m_source.isEnabled(position); }
	@Override public void registerDataSetObserver(DataSetObserver observer) { m_source.registerDataSetObserver(observer); }
	@Override public void unregisterDataSetObserver(DataSetObserver observer) { m_source.unregisterDataSetObserver(observer); }
	@Override public int getCount() { return m_source.getCount(); }
	@Override public Object getItem(int position) { return m_source.getItem(position); }
	@Override public long getItemId(int position) { return m_source.getItemId(position); }
	@Override public boolean hasStableIds() { return m_source.hasStableIds(); }
	@Override public View getView(int position, View convertView, ViewGroup parent) { return m_source.getView(position, convertView, parent); }
	@Override public int getItemViewType(int position) { return m_source.getItemViewType(position); }
	@Override public int getViewTypeCount() { return m_source.getViewTypeCount(); }
	@Override public boolean isEmpty() { return m_source.isEmpty(); }
	@Override public View getDropDownView(int position, View convertView, ViewGroup parent) { return m_source.getDropDownView(position, convertView, parent); }
}
