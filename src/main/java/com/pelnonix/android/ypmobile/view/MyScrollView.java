/*
 * A ScrollView that ties a splash image, a header and a squeezable field to the scroll offset.
 * onMeasure stores half the available height as the content margin. onLayout records the image's
 * starting top once. Both onLayout and onScrollChanged then call updateScrollPosition. That method
 * shows the header once the normal field scrolls under it, squeezes the field, and shifts the
 * image by part of the scroll. setSplashImage must be called before the first layout, because
 * onLayout reads the image's top without a null check.
 */
package com.pelnonix.android.ypmobile.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.pelnonix.android.ypmobile.R;

public class MyScrollView extends ScrollView
{
    private Activity m_activity;
    private View m_normalField;
    private View m_headerField;
    private View m_image;
    private View m_menuButton;
    private Drawable m_menuDrawable;
    private int m_margin;
    private int m_baseImageTop;
    private boolean m_baseImageTopRecorded;
    private Matrix m_matrix;
    /**
     * Upper bound on the value passed to squeeze(), reached once the scroll has moved a full
     * header height past the start point; the default is 64.
     */
    private int m_maxSqueezeAmount = 64;
    private float[] m_matrixValues;

    public MyScrollView(Context context)
    {
        super(context);
        init(context);
    }

    public MyScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        // The context must be an Activity, since the status bar color is set through its window;
        // any other context throws ClassCastException here.
        m_activity = (Activity)context;
        m_matrix = new Matrix();
        m_matrixValues = new float[9];
    }

    public void setSplashImage(View image)
    {
        m_image = image;
    }

    public void setSqueezeAmount(int value)
    {
        m_maxSqueezeAmount = value;
    }

    public int getContentMargin()
    {
        return m_margin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The content child is measured with the same specs before super, and a child with id
        // scrollContentView must exist. The margin is half the height spec size, for example 1200
        // gives 600.
        View view = findViewById(R.id.scrollContentView);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        m_margin = MeasureSpec.getSize(heightMeasureSpec)/2;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Only the first layout records the image's top, so later shifts made by this class do not
        // change the baseline.
        if (!m_baseImageTopRecorded) {
            m_baseImageTop = m_image.getTop();
            m_baseImageTopRecorded = true;
        }
        // Layout passes reapply the current scroll position with fromScroll false, so the header
        // changes at once, with no fade and no menu or status bar change.
        updateScrollPosition(getScrollY(), /*fromScroll*/false);
    }

    @Override
    protected void onScrollChanged (int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        updateScrollPosition(t, /*fromScroll*/true);
    }

    private void updateScrollPosition(int t, boolean fromScroll)
    {
        // Update header visibility
        if ((m_headerField != null) && (m_normalField != null)) {
            int normalFieldTop = ((View)m_normalField.getParent()).getTop() + m_normalField.getBottom();
            int headerBottom = m_headerField.getBottom();
            // Example: with the normal field's bottom at 500 and the header's bottom at 120, the
            // header becomes visible once the scroll exceeds 380.
            boolean applyChange = (normalFieldTop - headerBottom < t);
            int visibility = (applyChange) ? View.VISIBLE : View.INVISIBLE;
            float alpha = (visibility == View.VISIBLE) ? 1 : 0;
            // Acting only when the visibility actually flips keeps the fade from restarting on
            // every scroll event.
            if (m_headerField.getVisibility() != visibility) {
                m_headerField.setVisibility(visibility);
                if (fromScroll) {
                    Animation a = new AlphaAnimation(1-alpha, alpha);
                    a.setDuration(300);
                    m_headerField.startAnimation(a);
                    // Update the menu button
                    if (m_menuButton != null) {
                        if (applyChange) {
                            ((ImageView)m_menuButton).setImageResource(R.drawable.menu_icon_dark_bg);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                m_activity.getWindow().setStatusBarColor(getResources().getColor(R.color.ypui_dark_blue));
                            }
                        } else {
                            ((ImageView)m_menuButton).setImageDrawable(m_menuDrawable);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                m_activity.getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
                            }
                        }
                    }
                }
            }
            // Adjust our field's squeeze factor
            if (m_normalField instanceof MySqueezeRelativeLayout) {
                // The squeeze uses the field's top rather than its bottom, so squeezing starts as
                // soon as the field's top reaches the header's bottom.
                normalFieldTop = ((View)m_normalField.getParent()).getTop() + m_normalField.getTop();
                int headerHeight = m_headerField.getHeight();
                int deltaY = t - (normalFieldTop - headerBottom);
                // deltaY is clamped to 0..headerHeight and then divided by it. Example:
                // headerHeight 100 and deltaY 50 give factor 0.5, which is a squeeze of 32 with
                // the default maximum of 64.
                float factor = (float)(Math.min(Math.max(deltaY, 0), headerHeight))/headerHeight;
                int squeezeAmount = (int)(factor * m_maxSqueezeAmount);
                ((MySqueezeRelativeLayout)m_normalField).squeeze(squeezeAmount);
            }
        }
        // Adjust bitmap top margin
        if (m_image != null) {
            // The shift is capped at the content margin. Example: margin 600 and scroll 200 give
            // offset -100 while scrolled; at zero or negative scroll the full -t is used.
            t = Math.min(t, m_margin);
            int offset = (getScrollY() > 0) ? (int)(-0.5f * t) : -t;
            // An ImageView is moved through its image matrix without a relayout. Any other view
            // gets a new top margin, and requestLayout is called only when the margin changes,
            // because onLayout calls this method again.
            if (m_image instanceof ImageView) {
                setMatrixTransY((ImageView)m_image, offset);
                m_image.invalidate();
            } else {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)m_image.getLayoutParams();
                if (lp.topMargin != offset) {
                    lp.topMargin = offset;
                    m_image.requestLayout();
                }
            }
        }
    }

    private void setMatrixTransY(ImageView imageView, int transY)
    {
        // The current image matrix is copied and only its Y translation is replaced, so scale and
        // X translation are kept.
        m_matrix.set(imageView.getImageMatrix());
        m_matrix.getValues(m_matrixValues);
        m_matrixValues[Matrix.MTRANS_Y] = transY;
        m_matrix.setValues(m_matrixValues);
        ((ImageView)m_image).setImageMatrix(m_matrix);
    }
}
