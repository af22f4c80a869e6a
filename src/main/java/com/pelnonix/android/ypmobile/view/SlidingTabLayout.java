/*
 * setViewPager builds one tab view per adapter page inside TabStrip, the scroll view's only child.
 * It also registers one internal listener on the pager. As the pager moves, that listener hands
 * the position and offset to the strip, which redraws the indicator. It scrolls this view to keep
 * the tab in sight and then forwards the event to the caller's listener. The tab layout, text id,
 * configure callback and even distribution are read only while tabs are built, so set them before
 * setViewPager. A tab tap finds its index by comparing view identity.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnonix.android.util.ViewUtil;

/**
 * A row of tabs, one per page of a ViewPager, with an indicator under the selected one that
 * follows the pager as it scrolls. A tap on a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The indicator colour is asked for by the selected position, and a divider colour by the
     * position of the tab to its left. Without a colorizer, fixed colours are used.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    public interface CustomTabConfigure {
        void configureTabData(View tabView, int position);
    }

    private final TabStrip m_tabStrip;
    private ViewPager m_viewPager;
    private ViewPager.OnPageChangeListener m_pageChangeListener;
    /**
     * A single instance, so it can be taken off the old pager in setViewPager.
     */
    private final InternalViewPagerListener m_internalListener = new InternalViewPagerListener();
    private final OnClickListener m_tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is matched against the tabs by identity. A view that is not a tab
            // changes nothing.
            for (int i = 0; i < m_tabStrip.getChildCount(); i++) {
                if (v == m_tabStrip.getChildAt(i)) {
                    // The pager then reports its scroll and selection back through the internal
                    // listener, which moves the indicator.
                    m_viewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    };
    private int m_tabViewLayoutId;
    private int m_tabViewTextViewId;
    private CustomTabConfigure m_customTabConfigure;
    private boolean m_distributeEvenly;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The strip becomes at least as wide as this view, so weighted tabs have width to share.
        setFillViewport(true);
        m_tabStrip = new TabStrip(context);
        addView(m_tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        m_tabStrip.m_colorizer = tabColorizer;
        // onDraw reads the colorizer, so redrawing applies it at once.
        m_tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        m_distributeEvenly = distributeEvenly;
    }

    /**
     * Tabs are inflated from layoutResId; the page title goes into its textViewId (none for 0),
     * then configure gets each tab view in position order.
     */
    public void setCustomTabView(int layoutResId, int textViewId, CustomTabConfigure configure) {
        setCustomTabView(layoutResId, textViewId, false, configure);
    }

    /**
     * hideIndicator: the tab views show the selected state themselves, so no indicator is drawn.
     */
    public void setCustomTabView(int layoutResId, int textViewId, boolean hideIndicator, CustomTabConfigure configure) {
        m_tabViewLayoutId = layoutResId;
        m_tabViewTextViewId = textViewId;
        // The indicator setting is read at the next draw. The layout, text id and callback apply
        // only to tabs built by the next setViewPager.
        m_tabStrip.m_hideIndicator = hideIndicator;
        m_customTabConfigure = configure;
    }

    /**
     * The listener gets the pager's page changes through this layout.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Not registered on the pager. The internal listener forwards each event after updating
        // the tabs.
        m_pageChangeListener = listener;
    }

    /**
     * Gives a tab view back its page selecting tap, after other code set its own listener.
     */
    public void addTabClickListener(View tabView) {
        // Replaces any click listener the view already has.
        tabView.setOnClickListener(m_tabClickListener);
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are dropped even when the new pager is null.
        m_tabStrip.removeAllViews();
        if (m_viewPager != null) {
            // Detaches from the previous pager so its events stop moving this strip.
            m_viewPager.removeOnPageChangeListener(m_internalListener);
        }
        m_viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(m_internalListener);
            // Tabs reflect the adapter and page count at this moment. After either changes, call
            // setViewPager again.
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = m_viewPager.getAdapter();
        if (adapter == null) {
            // Without an adapter the strip stays empty.
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView = null;
            if (m_tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(m_tabViewLayoutId, m_tabStrip, false);
                // With a custom layout but text id 0, no title is set on the tab.
                if (m_tabViewTextViewId != 0) {
                    // The id must name a TextView, or this cast throws.
                    tabTitleView = (TextView) tabView.findViewById(m_tabViewTextViewId);
                }
            } else {
                tabTitleView = createDefaultTabView(getContext());
                tabView = tabTitleView;
            }
            if (tabTitleView != null) {
                tabTitleView.setText(adapter.getPageTitle(i));
            }
            if (m_distributeEvenly) {
                // Zero width with weight 1 gives every tab an equal share of the strip.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                tabView.setLayoutParams(lp);
            }
            tabView.setOnClickListener(m_tabClickListener);
            tabView.setSelected(i == m_viewPager.getCurrentItem());
            m_tabStrip.addView(tabView);
            if (m_customTabConfigure != null) {
                // Runs after addView, so the callback sees the tab already in the strip, in
                // position order.
                m_customTabConfigure.configureTabData(tabView, i);
            }
        }
        // Puts the indicator under the current page with no slide offset.
        m_tabStrip.onViewPagerPageChanged(m_viewPager.getCurrentItem(), 0f);
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // 16 dp padding on all sides around 12 sp bold text.
        int padding = ViewUtil.convertDp(16, context);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (m_viewPager != null) {
            scrollToTab(m_viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * positionOffset is in pixels here, unlike the fraction that TabStrip takes.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = m_tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // For example, tab 2 at left 300 px with offset 50 and 24 dp = 48 px scrolls to 302.
            // The first tab at rest scrolls to its own left edge.
            if (tabIndex > 0 || positionOffset > 0) {
                // keeps the previous tab partly in view
                targetScrollX -= ViewUtil.convertDp(24, getContext());
            }
            // HorizontalScrollView clamps the target to its scroll range, so a negative value
            // stops at 0.
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Kept so onPageSelected can tell whether a scroll is already moving the indicator.
         */
        private int m_scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Skips positions that have no tab, such as pages added after the tabs were built.
            if (position < 0 || position >= m_tabStrip.getChildCount()) {
                return;
            }
            m_tabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = m_tabStrip.getChildAt(position);
            // The fraction becomes pixels. An offset of 0.5 on a 200 px tab gives 100.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
            if (m_pageChangeListener != null) {
                m_pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            m_scrollState = state;
            if (m_pageChangeListener != null) {
                m_pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // a jump with no scrolling moves the indicator here
            if (m_scrollState == ViewPager.SCROLL_STATE_IDLE) {
                // During a drag or settle, onPageScrolled has already placed the indicator.
                m_tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < m_tabStrip.getChildCount(); i++) {
                // Every tab's selected state is set, so exactly one tab stays selected.
                m_tabStrip.getChildAt(i).setSelected(position == i);
            }
            if (m_pageChangeListener != null) {
                m_pageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Holds the tab views and draws the indicator under the selected one, sliding between two
     * tabs by the pager's scroll offset, and dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint m_indicatorPaint = new Paint();
        private final Paint m_dividerPaint = new Paint();
        private final int m_indicatorThickness;
        private TabColorizer m_colorizer;
        private boolean m_hideIndicator;
        private int m_selectedPosition;
        private float m_selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default. Without this line neither the indicator nor
            // the dividers would appear.
            setWillNotDraw(false);
            m_indicatorThickness = ViewUtil.convertDp(3, context);
            m_dividerPaint.setStrokeWidth(ViewUtil.convertDp(1, context));
        }

        /**
         * position is the left page of the pair on screen. The offset runs from 0 to 1 toward the
         * next page.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            m_selectedPosition = position;
            m_selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();
            if (childCount > 0 && !m_hideIndicator) {
                View selectedTitle = getChildAt(m_selectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                // The last tab has no next tab, so the indicator stays fully under it.
                if (m_selectionOffset > 0f && m_selectedPosition < childCount - 1) {
                    View nextTitle = getChildAt(m_selectedPosition + 1);
                    // Linear blend of the two tabs' edges. At offset 0.25, a left edge of 0 and a
                    // next left edge of 200 give 50.
                    left = (int) (m_selectionOffset * nextTitle.getLeft() + (1f - m_selectionOffset) * left);
                    right = (int) (m_selectionOffset * nextTitle.getRight() + (1f - m_selectionOffset) * right);
                }
                m_indicatorPaint.setColor(m_colorizer != null ? m_colorizer.getIndicatorColor(m_selectedPosition) : 0xFF33B5E5);
                canvas.drawRect(left, height - m_indicatorThickness, right, height, m_indicatorPaint);
            }
            // Each divider is half the strip's height and centred. A height of 48 draws it from 12
            // to 36.
            int dividerHeight = height / 2;
            // Dividers sit at the right edge of every tab except the last, and they are drawn even
            // when the indicator is hidden.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                m_dividerPaint.setColor(m_colorizer != null ? m_colorizer.getDividerColor(i) : 0x20000000);
                canvas.drawLine(child.getRight(), (height - dividerHeight) / 2f, child.getRight(), (height + dividerHeight) / 2f, m_dividerPaint);
            }
        }
    }
}
