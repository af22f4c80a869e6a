/*
 * Grid cell showing one business with its first coupon. init inflates griditem_home_coupon into
 * the view itself. setData fills the name, coupon title and formatted distance, and setPhoto
 * decodes image bytes into the photo view. Each setter looks its child views up again by id on
 * every call.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class HomeCouponGridItem extends RelativeLayout {
	public HomeCouponGridItem(final Context context) {
		super(context);
		
		init(context);
	}
	
	private void init(Context context) {
		inflate(context, R.layout.griditem_home_coupon, this);
		
		ViewUtil.adjustTextViewMargins(this);
	}
	
	public void setData(final Business data) {
		// set up the name, coupon description, and distance
		String name = data.name;
		((TextView) findViewById(R.id.home_coupon_name)).setText(name);
		
		String coupon = null;
		// With a null or empty coupons array, coupon stays null and the TextView is cleared to
		// empty text.
		if (data.coupons != null && data.coupons.length > 0) {
			// use the first coupon title from the result
			coupon = data.coupons[0].title;
		}
		((TextView) findViewById(R.id.home_coupon_text)).setText(coupon);
		
		String distance = UIUtil.formatDistance(data.distance);
		((TextView) findViewById(R.id.home_coupon_distance)).setText(distance);
	}
	
	public void setPhoto(byte[] photoBytes) {
		// decodeByteArray returns null for bytes it cannot decode, which leaves the ImageView
		// without a bitmap; a null photoBytes throws a NullPointerException.
		Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
		ImageView imageView = ((ImageView) findViewById(R.id.home_coupon_photo));
		imageView.setImageBitmap(bitmap);
		// The tag is set even when decoding returned null.
		imageView.setTag(R.id.tag_recycle_bitmap, true);
	}
}
