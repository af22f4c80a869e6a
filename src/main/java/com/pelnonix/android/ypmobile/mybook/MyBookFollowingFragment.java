/*
 * Configures the shared MyBook category list for followed collections. It names the cache file,
 * requests with role "F", hides the add-category button, and keeps its sort order in user
 * settings. It reads and stores its categories through the session's following list.
 */
package com.pelnonix.android.ypmobile.mybook;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.Map;

public class MyBookFollowingFragment extends MyBookCategoryFragment {

    @Override
    protected String getCacheFilename() {
        return "mybook_following";
    }
    
    @Override
    protected String getSortSetting() {
        return Data.userSettings().mybookFollowingSort().get();
    }
    
    @Override
    protected String getRequestRole() {
        return "F";
    }
    
    @Override
    protected boolean showAddCategoryButton() {
        return false;
    }
    
    @Override
	protected String getADMSPageName() {
    	return "mybook_following_collection";
    }

	@Override
    protected FavoriteCategory[] getCategories() {
	    return Data.myBookSession().getFollowing();
    }

	@Override
    protected void setCategories(FavoriteCategory[] categories) {
		Data.myBookSession().setFollowing(categories);
    }
	
	@Override
	protected String getLable(){
		return "Following ";
	}
	@Override
	protected String getCountLable(){
		// The count comes from the session's tab info under "followed_collections"; a missing map
		// or key shows 0, formatted by UIUtil.
		Map<String, Integer> tabCountMap = Data.myBookSession().getTabInfo();
		Integer followed = (tabCountMap != null)?tabCountMap.get("followed_collections"): null;
		int count = (followed != null)?followed: 0;
		return UIUtil.formatItemCount(count);
	}
	@Override
	protected void setSortSetting(String sort) {
		Data.userSettings().mybookFollowingSort().set(sort);
		
	}
	
}
