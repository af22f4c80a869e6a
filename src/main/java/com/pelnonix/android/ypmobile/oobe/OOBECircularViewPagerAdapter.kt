/*
 * Supplies the tour's page fragments to the circular pager: the base adapter holds the items and
 * asks getFragmentForItem, which casts each item to OOBEItem and builds an
 * OOBEViewPagerItemFragment with the stored context.
 */
package com.pelnonix.android.ypmobile.oobe

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.pelnonix.android.ypmobile.view.circularviewpager.BaseCircularViewPagerAdapter

class OOBECircularViewPagerAdapter(private val mContext: Context, fm: FragmentManager, items: List<OOBEItem>) : BaseCircularViewPagerAdapter(fm, items) {

    override fun getFragmentForItem(item: Any?): Fragment {
        return getFragmentForItem(item as OOBEItem)
    }

    protected fun getFragmentForItem(item: OOBEItem): Fragment {
        return OOBEViewPagerItemFragment.instantiateWithArgs(mContext, item)
    }
}
