/*
 * List row for a business, built on SwipeOptionsView. init inflates a main view and an options
 * view, gives the main view a background that changes when pressed, and hands both views to the
 * superclass setters. setData fills the row from a Business. When the business has a photo, the
 * first one goes to a UrlImageView with a URL built by a PhotoCDNTask; otherwise the photo view is
 * hidden.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.task.PhotoCDNTask;
import com.pelnonix.android.ypmobile.util.BitmapCache;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class MyBookBusinessListItem extends SwipeOptionsView {
	public MyBookBusinessListItem(final Context context) {
		super(context);
		
		init(context);
	}
	
    private void init(Context context) {
    	// Inflated with a null root, so each call returns the layout's own root view without
    	// attaching it to this row.
    	View mainView = inflate(context, R.layout.listitem_mybook_business, null);
    	View optionsView = inflate(context, R.layout.listitem_mybook_business_options, null);
    	
    	// set the options background color
    	setBackgroundColor(0xFF373737);
    	
    	// apply the special background
    	mainView.setBackgroundDrawable(buildMyBookBackground(context));
    	
    	// add the padding at the bottom
    	mainView.setPadding(0, 0, 0, ViewUtil.convertDp(4, context));
    	
    	setSwipeView(mainView);
    	setOptionsView(optionsView);
    	
		ViewUtil.adjustTextViewMargins(this);
    }
    
    private Drawable buildMyBookBackground(final Context context) {
        Resources resources = context.getResources();
        
        StateListDrawable bgDrawable = new StateListDrawable();
        MyBookBgDrawable defaultDrawable = new MyBookBgDrawable(context);
        Drawable pressedDrawable = resources.getDrawable(R.drawable.bg_listitem);
        
        // The pressed layer list draws bg_listitem over the same MyBookBgDrawable instance used
        // for the default state.
        Drawable[] layers = new Drawable[] { defaultDrawable, pressedDrawable };
        LayerDrawable tapDrawable = new LayerDrawable(layers);
        
        bgDrawable.addState(new int[] { android.R.attr.state_pressed }, tapDrawable);
        // StateListDrawable uses the first state set that matches, and an empty set matches every
        // state. This default therefore has to be added after the pressed entry, or the pressed
        // entry would never be chosen.
        bgDrawable.addState(new int[0], defaultDrawable);
        
        return bgDrawable;
    }
	
	/**
	 * When a photo exists, the photo view is cast unconditionally, so the layout's
	 * mybook_business_photo must be a UrlImageView.
	 */
	public void setData(Business data, BitmapCache cache) {
		View imageView = findViewById(R.id.mybook_business_photo);
		if (data.photos != null && data.photos.length > 0) {
			// Square target side of 72 dp in pixels, used for both width and height, with cropping
			// on.
			int targetSize = ViewUtil.convertDp(72, getContext());
			
			// The task is only used to build the request URL and is never executed here; the
			// resulting URL goes to the UrlImageView along with the cache.
			PhotoCDNTask task = new PhotoCDNTask(getContext());
			task.setPath(data.photos[0].imagePath);
			task.setWidth(targetSize);
			task.setHeight(targetSize);
			task.setCrop(true);

			((UrlImageView) imageView).initBitmapCache(cache);
			((UrlImageView) imageView).setImageUrl(task.buildRequestUrl());
    		// Restores visibility in case an earlier setData call on this same row set the view to
    		// GONE.
    		imageView.setVisibility(View.VISIBLE);
		} else {
			// else, there isn't a photo available, so hide the view
			imageView.setVisibility(View.GONE);
		}
		
        String name = data.name;
        ((TextView) findViewById(R.id.mybook_business_name)).setText(name);
        
		// The address comes from the two-argument formatBusinessAddress overload with true, unlike
		// the grid cells, which call the one-argument form.
		String address = UIUtil.formatBusinessAddress(data, true);
		((TextView) findViewById(R.id.mybook_business_address)).setText(address);
		
        String phoneNumber = UIUtil.formatPhoneNumber(data.phone);
        ((TextView) findViewById(R.id.mybook_business_phone)).setText(phoneNumber);
		
        String category = UIUtil.formatDisplayCategories(data);
        ((TextView) findViewById(R.id.mybook_business_category)).setText(category);
	}
}
