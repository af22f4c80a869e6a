/*
 * Supplies the two history tabs. Position 0 is the businesses page and position 1 the searches
 * page, and each is a new HistoryFragment built through newInstance. Titles come from matching
 * string resources. Building position 0 also resets the shared tracking-pixel flag inside
 * newInstance.
 */
package com.pelnonix.android.ypmobile.history;

import android.content.res.Resources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelnonix.android.ypmobile.R;

public class HistoryPagerAdapter extends FragmentPagerAdapter {

    private Resources mResources;
    private static int TOTAL_TABS = 2;

    public HistoryPagerAdapter(FragmentManager pFragmentManager, Resources pResources) {
        super(pFragmentManager);
        mResources = pResources;
    }

    @Override
    public Fragment getItem(int pPosition) {
        switch (pPosition) {
            case 0:
                return HistoryFragment.newInstance(0);
            case 1:
                return HistoryFragment.newInstance(1);
            default:
                // Not reached while getCount returns 2.
                return null;
        }
    }

    @Override
    public int getCount() {
        return TOTAL_TABS;
    }

    @Override
    public CharSequence getPageTitle(int pPosition) {
        switch (pPosition) {
            case 0:
                return mResources.getText(R.string.history_businesses_tab_title);
            case 1:
                return mResources.getText(R.string.history_searches_tab_title);
            default:
                // Any other position falls back to the businesses title.
                return mResources.getText(R.string.history_businesses_tab_title);
        }
    }
}
