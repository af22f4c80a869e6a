/*
 * Shows the top-rated categories from the app session as an expandable list and hands the user's
 * pick back to the screen that started it. onCreate builds a TopRatedAdapter around the current
 * category from the intent, then scans the same session list to scroll to and open the matching
 * entry. A tap on a leaf group or on a child goes through doCategorySearch, which logs the click,
 * puts the search term in an SRPIntent returned with RESULT_OK, and finishes. Taps on groups with
 * children only update the adapter's collapse flag and animate the indicator, while the list
 * itself expands or collapses them.
 */
package com.pelnonix.android.ypmobile;

import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.pelnonix.android.ypmobile.adapters.TopRatedAdapter;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.TopRatedCategory;
import com.pelnonix.android.ypmobile.data.TopRatedSubCategory;
import com.pelnonix.android.ypmobile.intent.SRPIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.util.AnimationUtils;

import java.util.List;

public class TopRatedActivity extends YPMenuActivity implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener {

    private ExpandableListView mCategoriesListView;
    private TopRatedAdapter mAdapter;

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.activity_top_rated);
        logPageView("search_results_toprated_filter", "1061");

        // Compared with the search terms below and in the adapter to mark the current selection.
        String lCurrentCategory = getIntent().getStringExtra("current_category");
        mCategoriesListView = (ExpandableListView) findViewById(R.id.categories_list_view);
        mAdapter = new TopRatedAdapter(TopRatedActivity.this, lCurrentCategory);
        mCategoriesListView.setAdapter(mAdapter);
        mCategoriesListView.setOnGroupClickListener(this);
        mCategoriesListView.setOnChildClickListener(this);

        // This is the same session list the adapter reads, so loop index i is the group position
        // passed to setSelection and expandGroup.
        List<TopRatedCategory> categoryList = Data.appSession().getTopRatedCategories();
        for (int i = 0; i < categoryList.size(); i++) {
            TopRatedCategory category = categoryList.get(i);
            // A group with children is matched through its children's search terms and opened on
            // that child, so a match at child 2 of group 3 expands group 3 and selects child (3,
            // 2). A group without children is matched on its own term and is only scrolled to.
            if (category.childCategories != null && category.childCategories.size() > 0) {
                for (int j = 0; j < category.childCategories.size(); j++) {
                    if (lCurrentCategory.equals(category.childCategories.get(j).subCategorySearchTerm)) {
                        mCategoriesListView.setSelection(i);
                        mCategoriesListView.expandGroup(i);
                        mCategoriesListView.setSelectedChild(i, j, true);
                        break;
                    }
                }
            } else if (lCurrentCategory.equals(categoryList.get(i).categorySearchTerm)) {
                mCategoriesListView.setSelection(i);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Toolbar yellowToolbar = getActionBarToolbar();
        String toolBarTitle = getResources().getString(R.string.title_activity_top_rated);
        yellowToolbar.setTitle(toolBarTitle);
        // Read on every resume with a default of false, so the back arrow appears only when the
        // caller asks for it.
        boolean isBackEnabled = getIntent().getBooleanExtra("isBackEnabled", false);
        if (isBackEnabled) {
            enableToolbarBackButton();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        TopRatedSubCategory subCategory = mAdapter.getChild(groupPosition, childPosition);
        doCategorySearch(subCategory.subCategorySearchTerm);
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        TopRatedCategory clickedCategory = mAdapter.getGroup(groupPosition);
        // A group with null or empty children is a leaf, so tapping it searches directly, just
        // like a child tap.
        if (clickedCategory.childCategories == null || clickedCategory.childCategories.size() < 1) {
            doCategorySearch(clickedCategory.categorySearchTerm);
        } else {
            ImageView indicator = (ImageView) view.findViewById(R.id.child_indicator);
            // The indicator is visible only on groups with children. If the group is open, this
            // tap collapses it, so the adapter stops drawing the collapse icon for the default
            // group and the arrow rotates back.
            if (indicator != null && indicator.getVisibility() == View.VISIBLE) {
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    mAdapter.collapseDefaultGroup(true);
                    indicator.startAnimation(AnimationUtils.rotateAnimation(false));
                }
            }
        }
        // Returning false lets ExpandableListView carry out its normal expand or collapse of the
        // group.
        return false;
    }

    private void doCategorySearch(String aCategoryString) {
        logCategoryClick(aCategoryString);

        SRPIntent setBackEnabledIntent = new SRPIntent(TopRatedActivity.this);
        setBackEnabledIntent.setSearchTerm(aCategoryString);
        setBackEnabledIntent.setBackEnabled(true);
        setBackEnabledIntent.setTopRatedSrpData(aCategoryString, true);
        // The search term travels back in the result intent, and finish returns control to the
        // screen that started this one for a result.
        setResult(RESULT_OK, setBackEnabledIntent);
        finish();
    }

    /**
     * ADMS - page_2275 | ADMS - search results top rated filter screen | ADMS - pagename = "search_results_toprated_filter" |
     * ADMS - prop65 = "category name"
     * YPCST - 2275
     */
    private void logCategoryClick(String aCategoryString) {
        // The page ID and name are written under both the prop and eVar keys plus pagename, and
        // prop65 carries the chosen search term.
        Bundle admsBundle = getADMSBundle("2275", "search_results_toprated_filter");
        admsBundle.putString("prop65", aCategoryString);
        Log.admsClick(this, admsBundle);

        Bundle ypcstBundle = getYPCSTBundle("2275");
        Log.ypcstClick(this, ypcstBundle);
    }

    private Bundle getADMSBundle(String aPageID, String aPageName) {
        Bundle bundle = new Bundle();
        bundle.putString("prop6", aPageID);
        bundle.putString("eVar6", aPageID);
        bundle.putString("prop8", aPageName);
        bundle.putString("eVar8", aPageName);
        bundle.putString("pagename", aPageName);
        return bundle;
    }

    private Bundle getYPCSTBundle(String aPageID) {
        Bundle ypcstBundle = new Bundle();
        ypcstBundle.putString("linkType", aPageID);
        return ypcstBundle;
    }


    private void logPageView(String aPageName, String aPageID) {
        Bundle pageViewBundle = new Bundle();
        pageViewBundle.putString("pageName", aPageName);
        Log.admsPageView(this, pageViewBundle);
        Bundle ypcstBundle = new Bundle();
        ypcstBundle.putString("pageId", aPageID);
        Log.ypcstPageView(this, ypcstBundle);
    }
}
