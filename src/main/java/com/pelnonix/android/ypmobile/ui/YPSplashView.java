/*
 * RelativeLayout that builds its own two children in code: a full-size ImageView that centers an
 * image without scaling it, and a black 13sp caption pinned to the bottom edge with a 10 pixel
 * bottom margin. Every constructor runs __init, so both children exist before setImageByResourceID
 * or setCaption use them.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Splash view showing an image with a caption at the bottom
 */
public class YPSplashView extends RelativeLayout {
	// main members
	private ImageView m_imageView;
	private TextView m_textView;
	/**
	 * Bitmap decoded by the last setImageByResourceID call; each call replaces it.
	 */
	private Bitmap m_bitmap;

	public YPSplashView(Context context) {
		super(context);
		__init();
	}

	public YPSplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		__init();
	}

	public YPSplashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		__init();
	}

	private void __init() {
		// create the ImageView
		m_imageView = new ImageView(getContext());
		// Fills the parent so that the unscaled image is centered in the whole view.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		m_imageView.setLayoutParams(lp1);
		m_imageView.setScaleType(ImageView.ScaleType.CENTER);

		// add it to the view
		super.addView(m_imageView);

		// create the TextView
		m_textView = new TextView(getContext());
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The caption is added after the image, so it is drawn on top of the image.
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp2.setMargins(0, 0, 0, 10);
		m_textView.setLayoutParams(lp2);
		m_textView.setGravity(Gravity.CENTER_HORIZONTAL);
		m_textView.setTextSize(13);
		m_textView.setTextColor(Color.BLACK);

		// add it to the view
		super.addView(m_textView);
	}

	public void setImageByResourceID(int resourceID) {
		// Decodes the whole resource on the calling thread at every call.
		m_bitmap = BitmapFactory.decodeResource(getContext().getResources(), resourceID);
		m_imageView.setImageBitmap(m_bitmap);
	}

	public void setCaption(String text) {
		m_textView.setText(text);
	}
}
