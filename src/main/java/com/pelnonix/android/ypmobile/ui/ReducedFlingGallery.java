/*
 * Gallery whose horizontal fling velocity is clamped to plus or minus m_maxFlingVelocity before
 * the base Gallery handles the fling.
 */
package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class ReducedFlingGallery extends Gallery {
  /** Tunable parameter */
  private float m_maxFlingVelocity = 3*300;
  
  public ReducedFlingGallery(Context context) {
    super(context);
  }
  
  public ReducedFlingGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public ReducedFlingGallery(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public void setMaxFlingVelocity(float maxFlingVelocity) {
    m_maxFlingVelocity = maxFlingVelocity;
  }
  
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // With a limit of 900, -1500 becomes -900 and 400 passes unchanged; velocityY is never
    // altered.
    float maxFling = velocityX;
    if(velocityX <= -m_maxFlingVelocity)
      maxFling = -m_maxFlingVelocity;
    else if(m_maxFlingVelocity <= velocityX)
      maxFling = m_maxFlingVelocity;
    return super.onFling(e1, e2, maxFling, velocityY);
  }
}
