/*
 * Grid cell with an image and a label. Its setBackgroundResource is redirected to the image, so
 * callers set the image's background while the cell keeps its own list-item background.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;

public class HomeSearchGridItem extends RelativeLayout {
	public HomeSearchGridItem(final Context context) {
		super(context);
		
		init(context);
	}
	
	private void init(Context context) {
		inflate(context, R.layout.griditem_home_search, this);
		
		// Calls the superclass directly because the override below would put this background on
		// the image instead of on the cell.
		super.setBackgroundResource(R.drawable.bg_listitem);
		
		ViewUtil.adjustTextViewMargins(this);
	}
	
	protected ImageView getImage() {
		return (ImageView) findViewById(R.id.home_search_photo);
	}
	
	/**
	 * Like getImage, this looks the child up by id on each call rather than caching it.
	 */
	protected TextView getText() {
		return (TextView) findViewById(R.id.home_search_text);
	}
	
	public void setImageResource(int resId) {
		// set the image resource 
		getImage().setImageResource(resId);
	}
	
	@Override
	public void setBackgroundResource(int resId) {
		getImage().setBackgroundResource(resId);
	}
	
	public void setText(CharSequence data) {
		// set up the text
		getText().setText(data);
	}
}
