/*
 * Specialises MyBookCategoryFragment for the user's owned collections. It supplies the cache file
 * name, request role "O", page name and label, and routes sort and category storage to the
 * collections entries in Data.userSettings and Data.myBookSession.
 */
package com.pelnonix.android.ypmobile.mybook;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.Map;

public class MyBookCollectionsFragment extends MyBookCategoryFragment {
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getCacheFilename() {
        return "mybook_collections";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSortSetting() {
        // Reads the same setting that setSortSetting writes, so a chosen sort is what the next
        // load uses.
        return Data.userSettings().mybookCollectionsSort().get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getRequestRole() {
        return "O";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean showAddCategoryButton() {
        return true;
    }

    /**
     * @see com.pelnonix.android.ypmobile.mybook.MyBookCategoryFragment#getADMSPageName()
     */
    @Override
    protected String getADMSPageName() {
        return "mybook_collection";
    }


    @Override protected void setCategories(FavoriteCategory[] categories)
    {
      // Writes to the same session slot that getCategories reads, so data stored here is what the
      // base class gets back.
      Data.myBookSession().setCollections(categories);
    }


    @Override protected FavoriteCategory[] getCategories()
    {
      return Data.myBookSession().getCollections();
    }

    @Override protected String getLable()
    {
        return "Collections ";
    }


    @Override
    protected String getCountLable() {
        String lable = "";
        Map<String, Integer> tabInfo = Data.myBookSession().getTabInfo();
        // The count stays 0 when the session has no tab info. Otherwise it is taken from the
        // "owned_collections" entry.
        int collections = 0;
        if(tabInfo!= null) {
            collections = tabInfo.get("owned_collections").intValue();
        }

        lable = UIUtil.formatItemCount(collections);
        return lable;
    }


    @Override
    protected void setSortSetting(String sortSetting) {
        Data.userSettings().mybookCollectionsSort().set(sortSetting);
    }
}
