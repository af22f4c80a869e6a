/*
 * Grid cell for one business. init inflates griditem_home_ymal into the view, and setData fills
 * the name, address, star rating, rating count and distance from a Business, with each value
 * formatted by UIUtil. setPhoto decodes image bytes into the photo view.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class HomeYmalGridItem extends RelativeLayout {
	public HomeYmalGridItem(final Context context) {
		super(context);
		
		init(context);
	}
	
	private void init(Context context) {
		inflate(context, R.layout.griditem_home_ymal, this);
		
		ViewUtil.adjustTextViewMargins(this);
	}
	
	/**
	 * data must be non-null because its fields are read directly. Each child view is looked up by
	 * id on every call.
	 */
	public void setData(final Business data) {
		// set up the name, address, rating, and distance
		String name = data.name;
		((TextView) findViewById(R.id.home_ymal_name)).setText(name);
		
		String address = UIUtil.formatBusinessAddress(data);
		((TextView) findViewById(R.id.home_ymal_address)).setText(address);
		
		((RatingBar) findViewById(R.id.home_ymal_rating)).setRating((float) data.averageRating);
		((RatingBar) findViewById(R.id.home_ymal_rating)).setSecondaryProgress(0); // clear the secondary progress
		
		// The count is formatted separately from the stars, so the RatingBar shows only
		// averageRating narrowed to float.
		String ratingCount = UIUtil.formatRatingCount(data.ratingCount);
		((TextView) findViewById(R.id.home_ymal_rating_count)).setText(ratingCount);		
		
		String distance = UIUtil.formatDistance(data.distance);
		((TextView) findViewById(R.id.home_ymal_distance)).setText(distance);
	}
	
	public void setPhoto(byte[] photoBytes) {
		// Undecodable bytes give a null bitmap, which clears the image; a null array throws a
		// NullPointerException.
		Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
		ImageView imageView = ((ImageView) findViewById(R.id.home_ymal_photo));
		imageView.setImageBitmap(bitmap);
		// The tag is set whether or not decoding produced a bitmap.
		imageView.setTag(R.id.tag_recycle_bitmap, true);
	}
}
