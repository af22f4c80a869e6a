/*
 * A list row that shows one past search: business name, address, and a "Searched - " line with the
 * search date, all taken from a MyHistorySearchesResult.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.MyHistorySearchesResult;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class MyHistorySearchesItem extends RelativeLayout {
	
	public MyHistorySearchesItem(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
        inflate(context, R.layout.my_history_searches_item, this);
        // The selector background gives the row press feedback, and its height never falls below
        // 86dp.
        setBackgroundResource(R.drawable.yplist_selector);
        setMinimumHeight(ViewUtil.convertDp(86, context));
        ViewUtil.adjustTextViewMargins(this);
	}
	
	public void setData(MyHistorySearchesResult searches) {
		View nameView = (View) findViewById(R.id.mybook_item_name);
		((TextView) nameView).setText(searches.businessName);
		View addressView = (View) findViewById(R.id.mybook_item_address);
		((TextView) addressView).setText(searches.address);
		// The timestamp is formatted with the MM/dd/yyyy pattern through UIUtil. The result goes
		// into the view whose id is the category text.
		String date = UIUtil.formatMyHistoryUpdated(searches.timeStamp, "MM/dd/yyyy");
		View dateView = (View) findViewById(R.id.mybook_item_category_text);
		((TextView) dateView).setText("Searched - " + date);
    }
}
