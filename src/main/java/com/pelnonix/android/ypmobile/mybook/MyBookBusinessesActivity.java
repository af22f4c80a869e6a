/*
 * Hosts MyBookBusinessesFragment inside a toolbar container layout. On first creation it copies
 * the launching intent's category, parent flag and temporary sort into the fragment's arguments.
 * The toolbar gets a back button and a title item on every resume. Afterwards the fragment pushes
 * new titles and screen names through OnToolbarTitleChangeListener, and the title text shrinks
 * from 18 to 16 when it is longer than 40 characters.
 */
package com.pelnonix.android.ypmobile.mybook;

import android.content.Intent;
import com.pelnonix.android.ypmobile.mystuff.mybook.MyBookBusinessesFragment;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;

public class MyBookBusinessesActivity extends YPMenuActivity implements
    MyBookBusinessesFragment.OnToolbarTitleChangeListener
{

  private Toolbar mToolbar;

  /**
   * Assigned only on a fresh start. After re-creation from saved state it stays null and the
   * FragmentManager restores the fragment itself.
   */
  MyBookBusinessesFragment mbbFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_toolbar_containeractivity_layout);

        // On re-creation the fragment comes back together with its arguments, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            mbbFragment = new MyBookBusinessesFragment();

            Intent intent = getIntent();
            FavoriteCategory category = intent.getParcelableExtra("category");
            boolean hasParent = intent.getBooleanExtra("hasMyBookParent", false);

            String temporarySort = intent.getStringExtra("temporarySort");
            // The fragment must already own an arguments bundle at this point, because the code
            // writes into it instead of calling setArguments.
            Bundle arguments = mbbFragment.getArguments();
            arguments.putParcelable("category", category);
            arguments.putBoolean("hasMyBookParent", hasParent);
            arguments.putString("temporarySort", temporarySort);
            // This activity always asks the fragment to show its header.
            arguments.putBoolean("showHeader", true);


            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.final_parent_fragment, mbbFragment);
            ft.commit();
        }


    }


    @Override
    protected void onResume() {
        super.onResume();

        // mToolbar is first assigned here, so onSetScreenName relies on the activity having
        // resumed at least once.
        mToolbar = getActionBarToolbar();
        mToolbar.setTag(ToolbarMenuItem.MENU_ITEM_SHARE_ICON);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Setting Back image on MyBook enabled.
        enableToolbarBackButton();

        // Each resume resets the title to the mybook string, replacing any title pushed earlier
        // through onToolbarTitleChanged.
        String title = getString(R.string.mybook);
        showDualActionToolBarItem(R.id.title, title, null);
        setDualActionToolBarItemAllCaps(R.id.title, false);
        setActionBarTitleSize(title);
    }


  @Override public void onToolbarTitleChanged(String title)
  {
    showDualActionToolBarItem(R.id.title, title, null);
    setActionBarTitleSize(title);
  }

  @Override public void onSetScreenName(String screenName)
  {
    // The screen name is stored under a separate keyed tag, so it sits alongside the menu-item tag
    // set in onResume without replacing it.
    mToolbar.setTag(2131689531, screenName);
  }

    /**
     * Set text size as per length of title.
     * @param title action bar title.
     */
    private void setActionBarTitleSize(String title) {
        // A 41-character title gets size 16; a title of exactly 40 characters keeps 18.
        if (title.length() > 40) {
            setDualActionToolBarItemTextSize(R.id.title, 16);
        } else {
            setDualActionToolBarItemTextSize(R.id.title, 18);
        }
    }
}
