/*
 * Pager adapter that serves a caller-supplied list of fragments. For tab positions 0 to 4 it also
 * gives the tab title, analytics page name, ADMS click bundle and YPCST link type. Every lookup is
 * keyed only by position, so the list must be ordered following, updates, categories, recommend,
 * saved for titles and logging to match their pages. Positions outside 0 to 4 fall back to a
 * generic title and page name and to null bundles.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelnonix.android.ypmobile.R;

import java.util.List;

public class MyBookFragmentPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Held as given; getCount and getItem read it directly, so its size sets the number of pages.
	 */
	final private List<Fragment> mFragments;
	final private Resources mResources;

	public MyBookFragmentPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, Resources resources) {
        super(fragmentManager);
        mFragments = fragments;
        mResources = resources;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

	@Override
	public int getCount() {
		return mFragments.size();
	}

    @Override
    public CharSequence getPageTitle(int position) {
    	CharSequence pageTitle;
    	switch (position) {
    	case 0:
    		pageTitle = mResources.getText(R.string.mybook_tab_following);
    		break;
    	case 1:
    		pageTitle = mResources.getText(R.string.mybook_tab_updates);
    		break;
    	case 2:
    		pageTitle = mResources.getText(R.string.mybook_tab_categories);
    		break;
    	case 3:
    		pageTitle = mResources.getText(R.string.mybook_tab_recommend);
    		break;
    	case 4:
    		pageTitle = mResources.getText(R.string.mybook_tab_saved);
    		break;
    	default:
    		// The fallback title is one-based; for example, position 5 gives "Page6".
    		pageTitle = "Page" + (position + 1);
    		break;
    	}
    	return pageTitle;
    }
    
    public String getADMSPageName(int position) {
    	String pageName = null;
    	switch (position) {
    	case 0:
    		pageName = mResources.getString(R.string.adms_page_mybook_following);
    		break;
    	case 1:
    		pageName = mResources.getString(R.string.adms_page_mybook_updates);
    		break;
    	case 2:
    		pageName = mResources.getString(R.string.adms_page_mybook_categories);
    		break;
    	case 3:
    		pageName = mResources.getString(R.string.adms_page_mybook_recommend);
    		break;
    	case 4:
    		pageName = mResources.getString(R.string.adms_page_mybook_saved);
    		break;
    	default:
    		// For unknown positions, the fallback page name is a string resource looked up by
    		// numeric id.
    		pageName = mResources.getString(2131231136);
    		break;
    	}
    	return pageName;
    }
    
    /**
     * Each tab puts the same id in prop6 and eVar6 and its page name in prop8 and eVar8. Returns
     * null outside 0 to 4, so callers must check before logging.
     */
    public Bundle getADMSData(int position) {
    	String pageName = getADMSPageName(position);
    	Bundle adms = null;
    	switch (position) {
    	case 0:
			adms = new Bundle();
			adms.putString("prop6", "490");
			adms.putString("eVar6", "490");
			adms.putString("prop8", pageName);
			adms.putString("eVar8",  pageName);
			break;
    	case 1:
			adms = new Bundle();
			adms.putString("prop6", "2160");
			adms.putString("eVar6", "2160");
			adms.putString("prop8", pageName);
			adms.putString("eVar8",  pageName);
			break;
    	case 2:
			adms = new Bundle();
			adms.putString("prop6", "2090");
			adms.putString("eVar6", "2090");
			adms.putString("prop8", pageName);
			adms.putString("eVar8",  pageName);
			break;
    	case 3:
			adms = new Bundle();
			adms.putString("prop6", "512");
			adms.putString("eVar6", "512");
			adms.putString("prop8", pageName);
			adms.putString("eVar8",  pageName);
			break;
    	case 4:
			adms = new Bundle();
			adms.putString("prop6", "473");
			adms.putString("eVar6", "473");
			adms.putString("prop8", pageName);
			adms.putString("eVar8",  pageName);
			break;
		default:
			break;
    	}
    	return adms;
    }
    
    /**
     * The linkType for each position matches the ADMS id for the same tab; for example, position 1
     * gives 2160 in both. Returns null outside 0 to 4.
     */
    public Bundle getYpcstData(int position) {
    	Bundle ypcst = null;
    	switch (position) {
    	case 0:
			ypcst = new Bundle();
			ypcst.putString("linkType", "490");
			break;
    	case 1:
			ypcst = new Bundle();
			ypcst.putString("linkType", "2160");
			break;
    	case 2:
			ypcst = new Bundle();
			ypcst.putString("linkType", "2090");
			break;
    	case 3:
			ypcst = new Bundle();
			ypcst.putString("linkType", "512");
			break;
    	case 4:
			ypcst = new Bundle();
			ypcst.putString("linkType", "473");
			break;
		default:
			break;
    	}
    	return ypcst;
    }
}
