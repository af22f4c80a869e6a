/*
 * Keeps a newest-first history of coupon strings and shows it as a list. The history is stored in
 * app settings as one string, with a newline after each entry. The constructor splits that stored
 * string into the history list and copies it into the displayed list. Each row's delete icon
 * removes its entry from both lists, rewrites the setting and notifies registered observers so the
 * list redraws. addCouponHistoryItem changes only the history and the setting, so the displayed
 * rows change only when a new adapter is built.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CouponListAdapter implements ListAdapter
{
	/**
	 * Rows shown by the list: filled once from the history at construction, and after that only
	 * shrunk by the delete icon.
	 */
	private List<String> m_couponList;
	/**
	 * Most recent entry first, capped at ten entries by addCouponHistoryItem; after each add or
	 * remove the stored setting is rewritten from this list.
	 */
	private LinkedList<String> m_historyList;
	private DataSetObservable m_observers;
	
	public CouponListAdapter(Context context)
	{
		super();
		m_couponList = new ArrayList<String>();
		m_historyList = new LinkedList<String>();
		m_observers = new DataSetObservable();
		// A null or empty setting leaves the history empty; a stored value such as "A\nB\n" splits
		// into [A, B], because String.split drops trailing empty strings.
		String couponHistory = Data.appSettings().couponHistory().get();
		if ((couponHistory != null) && !couponHistory.isEmpty())
			m_historyList.addAll(Arrays.asList(couponHistory.split("\n")));		
		m_couponList.addAll(m_historyList);
	}
	
	@Override
	public int getCount() { return m_couponList.size(); }
	/**
	 * Every row reports id 0, which fits hasStableIds returning false.
	 */
	@Override
	public long getItemId(int position) { return 0; }
	@Override
	public boolean hasStableIds() { return false; }
	@Override
	public Object getItem(int position) { return m_couponList.get(position); }

	@Override
	public int getItemViewType(int position) { return 1; }
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup)
	{
		return getCouponView(position, view, viewGroup);
	}

	@Override
	public int getViewTypeCount() { return 1; }

	@Override
	public boolean isEmpty() { return (getCount() == 0); }
	
	@Override
	public boolean areAllItemsEnabled() { return false; }

	@Override
	public boolean isEnabled(int position) { return true; }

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
	
	private View getCouponView (final int position, View convertView, final ViewGroup parent)
	{
    	View v;
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
        {
        	v = inflater.inflate(R.layout.couponlayout, parent, false);
        } 
        else 
        {
            v = convertView;
        }
        
        TextView tv = (TextView) v.findViewById(R.id.coupon_field);
        LayoutParams layoutParams = v.getLayoutParams();
        // Forces each row to 40 dp, converted to pixels for the parent's screen, whatever height
        // the layout gives it.
        layoutParams.height = ViewUtil.convertDp(40, parent.getContext());
        String text = (String)getItem(position);
        
        tv.setText(text);
        
        ImageView iv = (ImageView)v.findViewById(R.id.coupon_delete_button);
        
        // A new listener is attached on every bind, so a recycled row acts on the position it was
        // last bound to.
        iv.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Removes the entry from the history by text and then from the displayed list by
				// index, because the two lists are separate copies.
				String text = (String)getItem(position);
				removeCouponHistoryItem(text);
				m_couponList.remove(position);
                m_observers.notifyChanged();
			}
        });  

        if (position < m_couponList.size())
        {
        	tv.setTextColor(0xFF067AB4);
        	iv.setVisibility(View.VISIBLE);
        }
        	

        return v;
	}	
	
	public void addCouponHistoryItem(String text)
	{
		StringBuilder builder = new StringBuilder();
		// Removing any existing copy first keeps entries unique and moves a reused coupon to the
		// front; for example, adding B to [A, B, C] gives [B, A, C].
		m_historyList.remove(text);
		m_historyList.addFirst(text);
		// Each call adds at most one entry, so dropping the last one keeps the size at ten or
		// less.
		if (m_historyList.size() > 10)
			m_historyList.removeLast();
		// Each entry is followed by a newline, so the stored string ends in one, which the
		// constructor's split absorbs.
		for (int i = 0; i < m_historyList.size(); ++i)
		{
			builder.append(m_historyList.get(i)).append("\n");
		}
		Data.appSettings().couponHistory().set(builder.toString());
    }
	
	public void removeCouponHistoryItem(String text)
	{
		StringBuilder builder = new StringBuilder();
		// List.remove drops only the first equal entry; a text that is not in the history leaves
		// the list unchanged, but the setting is still rewritten.
		m_historyList.remove(text);
		for (int i = 0; i < m_historyList.size(); ++i)
		{
			builder.append(m_historyList.get(i)).append("\n");
		}
		Data.appSettings().couponHistory().set(builder.toString());
    }
	
}
