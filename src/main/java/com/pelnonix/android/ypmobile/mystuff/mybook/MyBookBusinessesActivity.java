/*
 * Hosts a single MyBookBusinessesFragment in a container layout and keeps the toolbar in step with
 * it. On first creation, the intent's category, parent flag and temporary sort are copied into the
 * fragment's arguments before the fragment is added, and its header is always switched on. Each
 * resume resets the toolbar to a three-dot menu with a text item showing the all-businesses label.
 * The fragment then replaces that text and tags the current screen name through the listener
 * callbacks.
 */
package com.pelnonix.android.ypmobile.mystuff.mybook;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPContainerActivity;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;

/**
 * This Screen handles the displaying of the MyBook Business screen
 * This screen is the business accessed from All bookmarks and the collections. This screen shows the bookmarked and
 * other businesses with respect to the parent.
 * Hosts the MyBookBusinessesFragment
 */
public class MyBookBusinessesActivity extends YPContainerActivity implements MyBookBusinessesFragment.OnToolbarTitleChangeListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // Only add the fragment on first creation; afterwards it is restored.
        if (savedInstanceState == null) {
            mbbFragment = new MyBookBusinessesFragment();
            Intent intent = getIntent();
            // A missing extra gives null for the category and the sort and false for the parent
            // flag, and these values are passed on as they are.
            FavoriteCategory category = intent.getParcelableExtra("category");
            boolean myBookParent = intent.getBooleanExtra("hasMyBookParent", false);
            String sort = intent.getStringExtra("temporarySort");
            // Writes into the arguments bundle the fragment already holds instead of setting a new
            // one.
            Bundle bundle = mbbFragment.getArguments();
            bundle.putParcelable("category",category);
            bundle.putBoolean("hasMyBookParent", myBookParent);
            bundle.putString("temporarySort", sort);
            bundle.putBoolean("showHeader",true);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container_layout, mbbFragment);
            ft.commit();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        mToolbar = getActionBarToolbar();
        mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_3DOT_ICON);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        enableToolbarBackButton();
        String category = getString(R.string.mbb_all_businesses);
        showDualActionToolBarItem(R.id.toolbar_actionbar_item_textview_in_toolbar,category,null);
        setDualActionToolBarItemAllCaps(R.id.toolbar_actionbar_item_textview_in_toolbar, false);
        setActionBarTitleSize(category);
}

    @Override
    public void onToolbarTitleChanged(String title) {
            showDualActionToolBarItem(R.id.toolbar_actionbar_item_textview_in_toolbar,title,null);
            setActionBarTitleSize(title);
    }

    @Override
    public void onSetScreenName(String screenName) {
        // Uses the toolbar stored by onResume, so it relies on onResume having run first.
        mToolbar.setTag(R.id.mtag_key_current_screen, screenName);
    }

    /**
     * Titles longer than 40 characters get text size 16 and all others 18; for example, a
     * 41-character title gets 16 and a 40-character one gets 18.
     */
    private void setActionBarTitleSize(String category) {
        if (category.length() > 40) {
            setDualActionToolBarItemTextSize(R.id.toolbar_actionbar_item_textview_in_toolbar, 16);
        } else {
            setDualActionToolBarItemTextSize(R.id.toolbar_actionbar_item_textview_in_toolbar, 18);
        }
    }
   MyBookBusinessesFragment mbbFragment;
    private Toolbar mToolbar;
}
