/*
 * Holds a list of page views. The pager adds a view to its container when it needs that page and
 * removes it afterwards. The view itself serves as the page key.
 */
package com.pelnonix.android.ypmobile.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pages that are plain views, shown in the order they were added.
 */
public class MyViewPagerAdapter extends PagerAdapter {
    private final ArrayList<View> m_pages = new ArrayList<View>();

    public void addPage(View view) {
        m_pages.add(view);
        // Tells the pager that getCount has changed.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = m_pages.get(position);
        // The view must have no parent at this point, or addView throws.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so identity is enough to match them.
        return view == object;
    }
}
