/*
 * A ScrollView whose solid color is black, so the framework draws its fading edges toward black.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class BlackFadingEdgeScrollView extends ScrollView {

	public BlackFadingEdgeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getSolidColor() {
		return Color.BLACK;
	}
}
