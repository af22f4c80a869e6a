/*
 * Serves a fixed list of fragments to a pager by position, reports the list size as the page
 * count, and takes page titles from string resources.
 */
package com.pelnonix.android.ypmobile.me

import android.content.res.Resources

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.pelnonix.android.ypmobile.R

/**
 * The non-null assertion makes construction throw when manager is null.
 */
class UserProfileFragmentPagerAdapter(manager: FragmentManager?, private val mFragments: List<Fragment>, private val mResources: Resources) : FragmentStatePagerAdapter(manager!!) {

    override fun getItem(position: Int): Fragment {

        return mFragments[position]
    }

    override fun getCount(): Int {

        return this.mFragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {

        // Position 1 gets the photos title, while 0 and any other position, such as 2, get the
        // review title.
        return when (position) {
            0 -> mResources.getText(R.string.profile_review_title)
            1 -> mResources.getText(R.string.profile_photos_title)
            else -> mResources.getText(R.string.profile_review_title)
        }
    }
}
