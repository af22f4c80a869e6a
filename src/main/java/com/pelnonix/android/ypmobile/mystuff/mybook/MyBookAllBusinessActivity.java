package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPContainerActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.intent.SearchIntent;
import com.pelnonix.android.ypmobile.mystuff.MyBookDownloadListener;
import com.pelnonix.android.ypmobile.mystuff.UserMyStuffRecyclerAdapter;
import com.pelnonix.android.ypmobile.me.UserMybookCategoriesFragment;
import com.pelnonix.android.ypmobile.task.mybook.MyBookBusinessesGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionGetTask;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsGetTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This screen shows list of all the businesses bookmarked by the user, and
 * gives the user the option to filter the list on the basis of the categories
 */

public class MyBookAllBusinessActivity extends YPContainerActivity implements View.OnClickListener, Session.Listener,
        MyBookDownloadListener, UserMybookCategoriesFragment.OnCategorySelectedListener {

    private RecyclerView myBookRecyclerView;
    private UserMyStuffRecyclerAdapter adapter;
    private LinearLayout mLoadingProgressBar;
    private ImageView bookProgressView;
    private boolean isSpinnerShown = false;
    private List<FavoriteCategory> mCategoriesList = new ArrayList<>();
    private int nextCategoryPage = 0;
    private int totalCategoryItems = 0;
    private boolean mIsCategoryType = false;
    private TextView mEmptyState;
    private FavoriteCategory mCurrentCategory;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mybook_myself);

        myBookRecyclerView = (RecyclerView) findViewById(R.id.user_mybook_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        myBookRecyclerView.setLayoutManager(layoutManager);
        mEmptyState = (TextView) findViewById(R.id.empty_mybook_state);
        adapter = new UserMyStuffRecyclerAdapter(this, this, myBookRecyclerView, mIsCategoryType, mEmptyState);
        myBookRecyclerView.setAdapter(adapter);
        mLoadingProgressBar = (LinearLayout) findViewById(R.id.progress_overlay);
        bookProgressView = (ImageView) findViewById(R.id.pin_progress);
        // The category list is fetched once per creation, in the background. The filter dialog
        // shows whatever has arrived by the time it opens.
        execBG(MTD_BUSINESSES_REQUEST_Category_List);
        TextView filterCategory = (TextView) findViewById(R.id.current_category);
        filterCategory.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Toolbar mToolbar = getActionBarToolbar();
        mToolbar.setTitle(getResources().getString(R.string.mybook_title));
        mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_ADD_ICON);
        // Every resume resets the filter to all bookmarks and reloads the list.
        mIsCategoryType = false;
        mCurrentCategory = null;
        adapter.setIsCategorySearch(false);
        enableToolbarBackButton();
        TextView filterCategory = (TextView) findViewById(R.id.current_category);
        filterCategory.setText(getString(R.string.my_book_bookmarks));
        downloadFreshData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean retVal = false;
        switch (itemId) {
            case R.id.menu_item_add:
                onClickAdd();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Open search screen for finding businesses and adding them to mybook
     */
    private void onClickAdd() {
        final SearchIntent searchIntent = new SearchIntent(this);
        searchIntent.putExtra("showNavBar", false);
        startActivity(searchIntent);
    }

    /**
     * Sets the text of the total bookmarks based upon the current category it shows or defaults to all of your bookmarks
     */
    private void setTotalBookMarks(int bookMarks) {
        TextView totalBookMarks = (TextView) findViewById(R.id.total_bookmarks);
        TextView filterCategory = (TextView) findViewById(R.id.current_category);

        // Zero or negative counts hide the total. The filter label stays visible in category mode
        // so the user can still tap back to all bookmarks.
        if (bookMarks < 1) {
            totalBookMarks.setVisibility(View.GONE);
            if (!mIsCategoryType) {
                filterCategory.setVisibility(View.GONE);
            }
        } else {
            totalBookMarks.setVisibility(View.VISIBLE);
            filterCategory.setVisibility(View.VISIBLE);
            // Exactly one bookmark uses the singular string.
            if (bookMarks == 1) {
                String bookmarkString = String.format(getResources().getString(R.string.total_bookmark_singular), 1);
                totalBookMarks.setText(bookmarkString);
            } else {
                String bookmarkString = String.format(getResources().getString(R.string.total_bookmarks), bookMarks);
                totalBookMarks.setText(bookmarkString);
            }
        }
    }

    @Override
    public void runTask(int taskId, Object... args) {
        switch (taskId) {
            case MTD_BUSINESSES_REQUEST_ALL:
                runTaskBusinessesRequestAll(args);
                break;
            case MTD_BUSINESSES_REQUEST_Category:
                runTaskBusinessRequestCategory(args);
                break;
            case MTD_BUSINESSES_REQUEST_Category_List:
                runTaskCategoriesListRequest(args);
                break;
            case MTD_SPINNER:
                runTaskMyBookSpinner(args);
                break;
            case MTD_BUSINESSES_UPDATE:
                runTaskBusinessesUpdate(args);
                break;
            case MTD_BUSINESSES_CATEGORY_UPDATE:
                runTaskCategoryUpdate(args);
                break;
        }
    }

    /**
     * Clears the recycler View and downloads fresh data
     */
    private void downloadFreshData() {
        adapter.clearList();
        execUI(MTD_SPINNER, true);
        execBG(MTD_BUSINESSES_REQUEST_ALL);
    }

    /**
     * Runs on the UI thread and hides the loading spinner once businesses have been loaded, then shows them
     * in the list if the current filter still matches the request that loaded them
     */
    private void runTaskBusinessesUpdate(Object... args) {
        execUI(MTD_SPINNER, false);
        Business[] data = (Business[]) args[0];
        // The second argument says which request produced the data (LOADED_ALL or
        // LOADED_CATEGORY). It is checked against the current filter label so results from a
        // request that no longer matches, for example after the user switched filters mid-load,
        // are dropped.
        int calledFromAllDownload = (int) args[1];
        TextView filterCategory = (TextView) findViewById(R.id.current_category);
        String stringFilter = filterCategory.getText().toString();
        boolean canLoad = false;

        // With an empty filter label, nothing is loaded.
        if (!TextUtils.isEmpty(stringFilter)) {
            if (stringFilter.equalsIgnoreCase(getString(R.string.my_book_bookmarks))
                    && calledFromAllDownload == LOADED_ALL) {
                // Data loaded from MyBook All
                canLoad = true;
            } else if (stringFilter.equalsIgnoreCase(getString(R.string.mbb_all_categories))
                    && calledFromAllDownload == LOADED_CATEGORY) {
                // Data loaded from MyBook Category
                canLoad = true;
            }
        }

        if (canLoad) {
            // A null result leaves the current list as it is, but the count label is still
            // refreshed.
            if (data != null) {
                adapter.setDataList(data);
            } else if (adapter.getItemCount() == 0) {
                mEmptyState.setVisibility(View.VISIBLE);
            }
            if (!mIsCategoryType) {
                int count = Data.myBookSession().getTotalBusinessesCount();
                setTotalBookMarks(count);
            } else {
                setTotalBookMarks(totalCategoryItems);
            }
        }
    }

    private void runTaskCategoryUpdate(Object... args) {
        FavoriteCategory[] cats = (FavoriteCategory[]) args[0];
        // The list is refilled in place rather than replaced, because showMyBookCategories
        // passes this same instance.
        mCategoriesList.clear();
        Collections.addAll(mCategoriesList, cats);
    }

    /**
     * Runs on UI thread and depending on the passed in parameter shows or hide a loading spinner overlay
     */
    private void runTaskMyBookSpinner(Object... args) {
        if (Boolean.TRUE.equals(args[0])) {
            mEmptyState.setVisibility(View.GONE);
        }
        // args[0] must be a Boolean: true shows the overlay and false hides it.
        final Boolean value = (Boolean) args[0];
        if (myBookRecyclerView != null) {
            // The view changes are posted with runOnUiThread in addition to the execUI dispatch.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (value) {
                        mLoadingProgressBar.setVisibility(View.VISIBLE);
                        Glide.with(MyBookAllBusinessActivity.this)
                                .asGif().load(R.drawable.pin_loop)
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                                .into(bookProgressView);
                    } else if (!value) {
                        Glide.with(MyBookAllBusinessActivity.this).clear(bookProgressView);
                        mLoadingProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Downloads all the businesses from my book
     * Retrieves the data from the API
     */
    public void runTaskBusinessesRequestAll(Object... args) {
        int currentPage = Data.myBookSession().getCurrentPage();
        Business[] result = null;
        int totalCount = 0;
        int nextPage = ++currentPage;

        // Every request starts at offset 0 and asks for all pages up to the next one, so the
        // result replaces the list rather than appending to it. For example, stored page 2 gives
        // nextPage 3 and a request for 30 businesses starting at 0.
        int limit = nextPage * 10;
        int offset = 0;

        try {
            // Query the businesses
            final MyBookBusinessesGetTask mbgt = new MyBookBusinessesGetTask(MyBookAllBusinessActivity.this);
            mbgt.setOffset(offset);
            mbgt.setLimit(limit);
            mbgt.setSort("name");
            mbgt.setOrder("asc");
            JSONObject res = mbgt.execute();
            // A missing total_count becomes -1. The hasNextPage check below then compares limit <
            // -1, which is false.
            totalCount = res.optInt("total_count", -1);

            JSONArray businessesJSON = res.optJSONArray("businesses");
            if (businessesJSON != null && businessesJSON.length() > 0) {
                result = Business.parseArray(businessesJSON);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Data.myBookSession().setCurrentPage(nextPage);
            Data.myBookSession().setTotalBusinessesCount(totalCount);
            // There are more pages only while the fetched limit is below the server total. For
            // example, limit 20 with total 35 is true, and limit 40 with total 35 is false.
            Data.myBookSession().setHasNextPage(limit < totalCount);
            Data.myBookSession().setBusinesses(result);
            execUI(MTD_BUSINESSES_UPDATE, result, LOADED_ALL);
        }
    }

    /**
     * Downloads the bookmarks of the specific category
     * Retrieves the data from the API
     */
    public void runTaskBusinessRequestCategory(Object... args) {
        Business[] result = null;
        // The page counter only moves forward while more items remain, so a call at the end
        // repeats the same limit. With 25 items: limit 10 moves to page 1, limit 20 moves to page
        // 2, and limit 30 stays on page 2.
        int nextPage = nextCategoryPage + 1;

        int limit = nextPage * 10;
        int offset = 0;

        try {
            // Query the businesses
            final MyBookCollectionGetTask mbgt = new MyBookCollectionGetTask(MyBookAllBusinessActivity.this);
            mbgt.setOffset(offset);
            mbgt.setLimit(limit);
            mbgt.setSort("name");
            mbgt.setOrder("asc");
            // mCurrentCategory must be set before this task runs. onCategorySelected sets it
            // before queuing the request.
            mbgt.setCollection(mCurrentCategory.code);

            JSONObject res = mbgt.execute();

            JSONArray businessesJSON = res.optJSONArray("businesses");
            if (businessesJSON != null && businessesJSON.length() > 0) {
                result = Business.parseArray(businessesJSON);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The paging total is the count taken from the selected category in
            // onCategorySelected. It does not come from this response.
            Data.myBookSession().setHasCategoryNextPage(limit < totalCategoryItems);

            if (limit < totalCategoryItems) {
                ++nextCategoryPage;
            }

            execUI(MyBookAllBusinessActivity.MTD_BUSINESSES_UPDATE, result, MyBookAllBusinessActivity.LOADED_CATEGORY);
        }
    }

    /**
     * Downloads A list of all the categories and there respective counts
     * Saves them to a list for present and future usage
     */
    private void runTaskCategoriesListRequest(Object... args) {
        FavoriteCategory[] cats = null;
        try {
            final MyBookCollectionsGetTask cgt = new MyBookCollectionsGetTask(MyBookAllBusinessActivity.this);
            cgt.setSort("activity");
            cgt.setOrder("desc");
            JSONObject res = cgt.execute();
            // A missing total_count reads as 0 here.
            final int totalCount = res.optInt("total_count");
            final JSONArray colls = res.optJSONArray("collections");

            // If collections are absent and the total is non-zero, cats stays null. The early
            // return still runs the finally block, but the existing category list is kept.
            if (colls != null) {
                cats = FavoriteCategory.parseArray(colls);
            } else if (totalCount == 0) {
                cats = new FavoriteCategory[0];
            }
            if (cats == null) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cats != null) {
                execUI(MTD_BUSINESSES_CATEGORY_UPDATE, (Object) cats);
            }
        }
    }

    /**
     * Checks if the tab is loading all businesses or just a categories and depending on that calls corresponding
     * method to download more data
     */
    @Override
    public void downloadMoreData() {
        // Chooses the request by the current filter mode: the selected category or all bookmarks.
        if (mIsCategoryType) {
            execBG(MTD_BUSINESSES_REQUEST_Category);
        } else {
            execBG(MTD_BUSINESSES_REQUEST_ALL);
        }
    }

    /**
     * Updates the bookmark count; when a category is selected, assumes one bookmark less than the category count
     */
    @Override
    public void updateBusinessCount() {
        int bookCount = Data.myBookSession().getTotalBusinessesCount();
        if (mCurrentCategory != null) {
            bookCount = (mCurrentCategory.count - 1);
        }
        setTotalBookMarks(bookCount);
    }

    /**
     * Takes in a business object and reads out its categories. It then finds the matching categories in the master
     * categories list and reduces their counts
     * @param business Business object for a Specific bookmark
     */
    @Override
    public void businessDeleted(Business business) {
        FavoriteCategory[] collections = business.collections;
        if (collections != null) {
            for (FavoriteCategory businessesCat : collections) {
                for (FavoriteCategory updateCat : mCategoriesList) {
                    // Categories are matched by name. Every list entry with an equal name loses
                    // one from its count.
                    if (businessesCat.name.equals(updateCat.name)) {
                        updateCat.count = updateCat.count - 1;
                    }
                }
            }
        }
    }

    /**
     * Checks if the user clicked on the filter text and if so and we are not in category mode then brings up the
     * category filters for the user to choose from else the text will revert to showing all bookmarks.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.current_category) {
            if (!mIsCategoryType) {
                showMyBookCategories();
            } else {
                final TextView filterCategory = (TextView) findViewById(R.id.current_category);
                filterCategory.setText(getString(R.string.my_book_bookmarks));
                mIsCategoryType = false;
                mCurrentCategory = null;
                adapter.setIsCategorySearch(false);
                adapter.clearList();
                Data.myBookSession().setHasCategoryNextPage(false);
                int count = Data.myBookSession().getTotalBusinessesCount();
                setTotalBookMarks(count);
                // Switching back to all bookmarks reuses the businesses cached in the session. A
                // download starts only when none are cached.
                Business[] data = Data.myBookSession().getBusinesses();
                if (data != null && data.length > 0) {
                    adapter.setDataList(data);
                } else {
                    downloadFreshData();
                }
            }
        }
    }


    /**
     * This method sets the current category as the one from the filter you clicked on
     * @param category this MyBook category object from the category you clicked on
     */
    @Override
    public void onCategorySelected(FavoriteCategory category) {
        mCurrentCategory = category;
        totalCategoryItems = category.count;
        setTotalBookMarks(totalCategoryItems);
        mIsCategoryType = true;
        adapter.setIsCategorySearch(true);
        TextView filterCategory = (TextView) findViewById(R.id.current_category);
        filterCategory.setText(getString(R.string.mbb_all_categories));
        adapter.clearList();
        isSpinnerShown = false;
        execUI(MTD_SPINNER, true);
        execBG(MTD_BUSINESSES_REQUEST_Category);
    }

    /**
     * Brings up the list of all your categories in a dialog for the user to choose from.
     */
    public void showMyBookCategories() {
        FragmentManager fm = getSupportFragmentManager();
        // The cast holds because mCategoriesList is only ever the ArrayList created at its
        // declaration.
        UserMybookCategoriesFragment.Companion.newInstance((ArrayList<FavoriteCategory>) mCategoriesList)
                .show(fm, "category_fragment");
    }

    // \==-----------------------------------------------------------
    //				Session.Listener

    @Override
    public void onSessionChanged(Session session, String propName) {
        if ((session instanceof MyBookSession) && ("businesses".equals(propName))) {
            // Nothing
        }
    }

    /**
     * Task ids handled by runTask, for use with execBG and execUI.
     */
    private static final int MTD_BUSINESSES_REQUEST_ALL = 0;
    private static final int MTD_BUSINESSES_REQUEST_Category = 1;
    private static final int MTD_BUSINESSES_REQUEST_Category_List = 2;
    private static final int MTD_SPINNER = 3;
    private static final int MTD_BUSINESSES_UPDATE = 4;
    private static final int MTD_BUSINESSES_CATEGORY_UPDATE = 5;

    /**
     * Passed as the second argument of MTD_BUSINESSES_UPDATE to identify the request that loaded
     * the data.
     */
    private static final int LOADED_ALL = 0;
    private static final int LOADED_CATEGORY = 1;
}
