package com.pelnonix.android.ypmobile.view.circularviewpager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Pages for a ViewPager that wraps round: with more than one item, a copy of the last item comes
 * before the first and a copy of the first after the last (pager position p shows item p - 1).
 * CircularViewPagerHandler jumps from a copy to its original.
 */
abstract class BaseCircularViewPagerAdapter(fm: FragmentManager, private val items: List<*>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    protected abstract fun getFragmentForItem(item: Any?): Fragment

    override fun getCount(): Int {
        return if (items.size > 1) items.size + 2 else items.size
    }

    override fun getItem(position: Int): Fragment {
        if (items.size <= 1) {
            return getFragmentForItem(items[position])
        }
        return getFragmentForItem(items[(position - 1 + items.size) % items.size])
    }
}
