package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;

/**
 * One row layout shared by book-a-table, menu and showtimes. Call exactly one setAs method to
 * choose the icon and title. Both constructors inflate the same layout, so the row works from code
 * or XML.
 */
public class MIPVerticalListItem extends LinearLayout {
	public MIPVerticalListItem(final Context context) {
		super(context);
		
		init(context);
	}

	public MIPVerticalListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	private void init(Context context) {
		inflate(context, R.layout.listitem_mip_vertical, this);
		
		ViewUtil.adjustTextViewMargins(this);
	}
	
	public void setAsBookTable() {
		// book a table: set up the icon and title
		((ImageView) findViewById(R.id.mip_vertical_icon)).setImageResource(R.drawable.ic_mip_booktable);
		((TextView) findViewById(R.id.mip_vertical_title)).setText("Book A Table");
	}
	
	public void setAsViewMenu(Business business) {
		// view menu: determine the correct icon
		ImageView imageView = ((ImageView) findViewById(R.id.mip_vertical_icon));
		// A null category, or "Menu" in any letter case, gets the default icon. Any other
		// category, such as "Price List", gets the alternate icon.
		if (business.menuCategory == null || "Menu".compareToIgnoreCase(business.menuCategory) == 0) {
			// default menu icon
			imageView.setImageResource(R.drawable.ic_mip_menu);
		} else {
			// icon for other menu categories
			imageView.setImageResource(R.drawable.ic_mip_menu_ps);
		}
		
		// view menu: build the title
		String menuTitle;
		// The title keeps the category's own casing, so "MENU" gives "View MENU". A null category
		// falls back to "View Menu".
		if (business.menuCategory != null) {
			// build view menu title based on menu category
			menuTitle = "View " + business.menuCategory;
		} else {
			// default to View Menu if no menu category is set
			menuTitle = "View Menu";
		}
		((TextView) findViewById(R.id.mip_vertical_title)).setText(menuTitle);
	}
	
	public void setAsShowtimes() {
		// showtimes: set up showtimes
		((ImageView) findViewById(R.id.mip_vertical_icon)).setImageResource(R.drawable.ic_mip_showtimes);
		((TextView) findViewById(R.id.mip_vertical_title)).setText("Showtimes");
	}
}
