/*
 * Callback through which a SwipeViewAnimator reports left and right swipes to a listener.
 */
package com.pelnonix.android.ypmobile.ui;

public interface ISwipeViewCallback {
	public abstract void onSwipeLeft(SwipeViewAnimator view);
	public abstract void onSwipeRight(SwipeViewAnimator view);
}
