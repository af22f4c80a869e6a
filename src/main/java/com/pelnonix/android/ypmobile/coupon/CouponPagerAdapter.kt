/*
 * Supplies one new CouponFragment page per title for a view pager, passing each page its search
 * term, whether that term is a category, and the bizRequestId from the constructor bundle.
 * setManualSearch makes page 0 search the typed term instead of its title.
 */
package com.pelnonix.android.ypmobile.coupon

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.pelnonix.android.ypmobile.fragments.CouponFragment

class CouponPagerAdapter(
    fm: FragmentManager?,
    titles: Array<String>,
    b: Bundle
) : FragmentStatePagerAdapter(fm!!) {
    private var mManualSearch = false
    private var mManualSearchTerm: String? = null
    private val mTitles: ArrayList<String>
    private val mBundle: Bundle = b

    /**
     * The older screen's form: its fragments and tab count match the titles, and pages are built
     * from the titles as above.
     */
    constructor(fm: FragmentManager?, fragments: List<Fragment>, titles: Array<String>, numbOfTabs: Int, b: Bundle) : this(fm, titles, b)

    override fun getPageTitle(position: Int): CharSequence {
        // With more than 12 titles the first tab shows an empty title, while its page is still
        // built from that title or the manual term.
        return if (mTitles.size > 12 && position == 0) {
            ""
        } else {
            mTitles[position]
        }
    }

    override fun getCount(): Int {
        return mTitles.size
    }

    override fun getItem(position: Int): Fragment {
        // With a manual search the first tab holds the typed term instead of a category
        val b = Bundle()
        val isCategoryTerm: Boolean
        if (mManualSearch && position == 0) {
            b.putString("searchTerm", mManualSearchTerm)
            isCategoryTerm = false
        } else {
            b.putString("searchTerm", mTitles[position])
            isCategoryTerm = true
        }
        b.putBoolean("isCategoryTerm", isCategoryTerm)
        b.putString("bizRequestId", mBundle.getString("bizRequestId"))
        val mCurrentFragment: Fragment = CouponFragment()
        mCurrentFragment.arguments = b
        return mCurrentFragment
    }

    override fun getItemPosition(`object`: Any): Int {
        // Reporting every page as gone makes the pager rebuild all pages on notifyDataSetChanged,
        // so a setManualSearch change shows only after that notification.
        return POSITION_NONE
    }

    fun setManualSearch(mManualSearch: Boolean, mManualSearchTerm: String?) {
        this.mManualSearch = mManualSearch
        this.mManualSearchTerm = mManualSearchTerm
    }

    init {
        mTitles = ArrayList(
            listOf(*titles)
        )
    }
}
