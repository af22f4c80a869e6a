/*
 * Hosts the two history pages in a view pager with sliding tabs. It keeps the selected page's name
 * for logging and the toolbar, and it is the OnHistoryActionsListener that the pages call back
 * into. Clearing history runs as two tasks. The background task shows a confirm dialog and, on the
 * positive answer, runs the clear. The UI task then sends the clear-all broadcast through
 * YPBroadcast.
 */
package com.pelnonix.android.ypmobile.history;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPBroadcast;
import com.pelnonix.android.ypmobile.YPContainerActivity;
import com.pelnonix.android.ypmobile.dialog.ClearMyHistoryDialog;
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem;
import com.pelnonix.android.ypmobile.task.ClearMyHistoryTask;
import com.pelnonix.android.ypmobile.view.SlidingTabLayout;
import com.pelnonix.android.ypmobile.view.YPViewPager;

public class HistoryFragmentActivity extends YPContainerActivity implements OnHistoryActionsListener {

    private static final int DIALOG_CLEAR_MYHISTORY = 11;
    private static final int RUNTASK_CLEAR_MYHISTORY = 12;

    private HistoryPagerAdapter mHistoryPagerAdapter;
    private YPViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * The activity itself, held as a Context for logging and for the broadcast.
     */
    private final Context mContext = this;
    /**
     * Log name of the current tab. It starts as page 0's name and is kept up to date by
     * onPageSelected.
     */
    private String mCurrentSelectedPageName;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        this.setContentView(R.layout.activity_history);

        mViewPager = (YPViewPager)findViewById(R.id.pager);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        // Black indicator under the selected tab. A divider colour of 0 is a fully transparent
        // ARGB value.
        SlidingTabLayout.TabColorizer colorizer = new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int pPosition) {
                return Color.BLACK;
            }

            @Override
            public int getDividerColor(int pPosition) {
                return 0;
            }
        };
        mSlidingTabLayout.setCustomTabColorizer(colorizer);

        FragmentManager lFragmentManager = getSupportFragmentManager();
        mHistoryPagerAdapter = new HistoryPagerAdapter(lFragmentManager,getResources());
        mViewPager.setAdapter(mHistoryPagerAdapter);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(getViewPagerPageChangeListener());

        // The page name is set directly here to match the first page, instead of waiting for a
        // page-change callback.
        mViewPager.setCurrentItem(0);
        mCurrentSelectedPageName = HistoryUtils.getPageName(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Toolbar lToolbar = getActionBarToolbar();

        lToolbar.setTitle(getString(R.string.menubar_myhistory));
        // The toolbar is tagged with the clear item and the current page name. This happens only
        // on resume, so the page-name tag keeps whatever tab was selected at that moment.
        lToolbar.setTag(ToolbarMenuItem.MENU_ITEM_CLEAR);
        lToolbar.setTag(R.id.ypstring1, mCurrentSelectedPageName);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        switch(pItem.getItemId()) {
        // Both the primary menu item and the clear item start the same confirm-and-clear flow.
        case R.id.menu_item_primary:
        case R.id.menuitem_clear:
            HistoryLogging.logClearButtonClick(mContext, mCurrentSelectedPageName);
            clearHistory();
            return true;
        default:
            return super.onOptionsItemSelected(pItem);
        }
    }

    private ViewPager.OnPageChangeListener getViewPagerPageChangeListener() {
        ViewPager.OnPageChangeListener lListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int pPosition, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pPosition) {
                // Tab clicks are logged with the adapter's tab count, which HistoryPagerAdapter
                // returns as 2.
                mCurrentSelectedPageName = HistoryUtils.getPageName(pPosition);
                if (pPosition == 0) {
                    HistoryLogging.logBusinessTabClick(mHistoryPagerAdapter.getCount(), mContext, mCurrentSelectedPageName);
                }else if (pPosition == 1) {
                    HistoryLogging.logSearchesTabClick(mHistoryPagerAdapter.getCount(), mContext, mCurrentSelectedPageName);
                }
            }
        };
        return lListener;
    }

    @Override
    public void runTask(int pTask, Object... pParams) {
        // Id 11 shows the dialog and clears in the background, and id 12 then runs the broadcast
        // as the UI step.
        switch (pTask) {
            case DIALOG_CLEAR_MYHISTORY:
                try {
                    runTaskClearHistory();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case RUNTASK_CLEAR_MYHISTORY:
                try {
                    updateClearHistoryUI();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void showErrorAlert(String pErrorMessage) {
        showMessageDialog(pErrorMessage);
    }

    @Override
    public void finishActivity(){
        finish();
    }

    private void clearHistory() {
        execBG(DIALOG_CLEAR_MYHISTORY);
    }

    private void runTaskClearHistory() {
        // The dialog answer is returned by execute(). Only BUTTON_POSITIVE runs
        // ClearMyHistoryTask, and the UI step is queued only if that call returns without
        // throwing.
        final ClearMyHistoryTask task = new ClearMyHistoryTask(this);
        try {
            DialogTask dt = new DialogTask(this);
            dt.setDialog(ClearMyHistoryDialog.class);
                if (dt.execute().intValue() == DialogInterface.BUTTON_POSITIVE) {
                    task.execute();
                    execUI(RUNTASK_CLEAR_MYHISTORY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void updateClearHistoryUI() {
            // Sends the clear-all broadcast through YPBroadcast using this activity as the
            // context.
            YPBroadcast.myHistoryClearAll(mContext);
        }

}
