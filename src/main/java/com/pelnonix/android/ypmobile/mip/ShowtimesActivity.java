/*
 * Shows a theater's movie showtimes for several days: a scrollable strip of date cells sits above
 * a ViewPager with one page per day, and each page is a ListView of that day's movies. The
 * business and a ticketing flag come from the launching intent, and the showtimes come from the
 * shared MIP session, which a download task refills for this theater. The activity listens to that
 * session and, when its showtimes property changes, reloads m_result and rebuilds the pages, the
 * lists and the date strip together. m_selectedDatePos ties the date strip to the pager and
 * survives recreation through saved state. With ticketing on, times become rows of buttons whose
 * purchase URLs open in a web view; otherwise they are one line of text.
 */
package com.pelnonix.android.ypmobile.mip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Movie;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.Showtime;
import com.pelnonix.android.ypmobile.data.ShowtimesResult;
import com.pelnonix.android.ypmobile.data.TheaterDay;
import com.pelnonix.android.ypmobile.data.session.MIPSession;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.intent.ShowtimesIntent;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.YPCST;
import com.pelnonix.android.ypmobile.task.ShowtimesTask;
import com.pelnonix.android.ypmobile.util.LogUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.ShowTimeDateGridItem;
import com.pelnonix.android.ypmobile.view.ShowTimeTimeGridItem;

import java.util.HashSet;
import java.util.Iterator;

public class ShowtimesActivity extends YPMenuActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, Session.Listener
{
    /**
     * Shared by every ShowtimesListAdapter: each page's ListView registers its observer here, so
     * one notify call reaches the lists on all pages at once.
     */
    private HashSet<DataSetObserver> m_listObservers;
    /**
     * The date strip container and its scroll view are looked up in setupShowtimeDateView, so both
     * are null until the first UI update; updateHeaderBar checks for that.
     */
    private ViewGroup m_viewGroup;
    private HorizontalScrollView mHScrollView;
    /**
     * Index of both the activated date cell and the current page. It starts at 0 and is kept
     * across recreation through the saved instance state.
     */
    private int m_selectedDatePos;

    private Context m_context;
    private ViewPager m_viewPager;
    private Business m_business;
    /**
     * Read by both adapters. It is replaced only in onCreate, from the session cache, and in the
     * TASK_UPDATE_UI branch of runTask.
     */
    private ShowtimesResult m_result;
    private boolean m_ticketingEnabled;

    /**
     * Task ids passed to execBG and execUI and switched on in runTask, which gets the Boolean flag
     * as its first argument.
     */
    private final int TASK_DOWNLOAD_SHOWTIMES = 0;
    private final int TASK_UPDATE_UI          = 1;

    /**
     * Minimum width, in dp, of one showtime button. createShowTimes divides the available width by
     * it to get the number of buttons per row.
     */
    private final int MIN_SIZE     = 76;
    /**
     * Horizontal padding, in dp, on both ends of each row of showtime buttons.
     */
    private final int EDGE_PADDING = 4;
    private final int LIST_PADDING = 16;

    // ============================================================================================
    // Activity lifecycle
    // ============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept so the inner adapters can inflate layouts and build views.
        m_context = this;
        m_listObservers = new HashSet<DataSetObserver>();

        Intent intent = getIntent();
        // The business is required: its theaterId keys the cache check and the download, and its
        // name is used for the toolbar title and the logs.
        m_business = intent.getParcelableExtra(ShowtimesIntent.KEY_BUSINESS);
        m_ticketingEnabled = intent.getBooleanExtra(ShowtimesIntent.KEY_TICKETING_ENABLED, false);

        setContentView(R.layout.act_showtimes);
        // Registered before any download starts, so a showtimes change from the task reaches
        // onSessionChanged. It is removed again in onDestroy.
        Data.mipSession().addListener(this);

        //
        // restore instance state
        //

        if(savedInstanceState != null)
        {
            // Restored before the first UI update, so updateHeaderBar compares new positions
            // against the cell that was active before recreation.
            m_selectedDatePos = savedInstanceState.getInt("selectedDatePos");
        }

        //
        // setup view
        //

        m_viewPager = (ViewPager) findViewById(R.id.viewpager_showtimes);
        // Page selections, whether from swipes or from setCurrentItem, go through onPageSelected
        // to updateHeaderBar.
        m_viewPager.setOnPageChangeListener(this);
        // m_result is still null here, so the adapter reports zero pages until a result is loaded.
        m_viewPager.setAdapter(new ShowtimesPageAdapter());

        //
        // get showtimes data
        //

        ShowtimesResult result = Data.mipSession().getShowtimesResult();
        // The cached result is reused only when it belongs to this theater. For example, a cache
        // left from theater A when opening theater B goes straight to a download with a loading
        // dialog, and the pager stays empty until it finishes.
        if (result == null || !result.theaterId.equals(m_business.theaterId))
        {
            execBG(TASK_DOWNLOAD_SHOWTIMES, true);
        }
        else
        {
            m_result = result;
            // False leaves the pager where it is, because the cached pages are built here for the
            // first time.
            runTaskUpdateUI(false);

            // show the cached result and refresh it in the background
            // without a loading dialog
            if (savedInstanceState == null)
            {
                // Only on a fresh launch. After recreation, the cached result is shown without
                // downloading again.
                execBG(TASK_DOWNLOAD_SHOWTIMES, false);
            }
        }

        //
        // log
        //

        logPageView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        //
        // toolbar
        //

        Toolbar toolbar = getActionBarToolbar();
        toolbar.setTag(R.id.tag_log_screen, ToolbarLogScreen.MIP_SHOWTIMES);
        enableToolbarBackButton();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The title is the business name followed by " Showtimes", e.g. "Grand 12 Showtimes".
        showDualActionToolBarItem(
                R.id.toolbar_actionbar_item_textview_in_toolbar,
                m_business.name + " Showtimes",
                null);
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered before super, so no session change is delivered to an activity that is
        // being destroyed.
        Data.mipSession().removeListener(this);
        super.onDestroy();
    }

    // ============================================================================================
    // onSaveInstanceState
    // ============================================================================================

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the date position is saved; the showtimes come back from the session cache.
        outState.putInt("selectedDatePos", m_selectedDatePos);
    }

    // ============================================================================================
    // onClick
    // ============================================================================================

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.showtime_date:
                // The tag is the Integer day index set on each date cell in setupShowtimeDateView.
                onClickShowtimeDate((Integer) v.getTag());
                break;

            case R.id.showtime_time:
                onClickShowTimeTime(v);
                break;
        }
    }

    private void onClickShowTimeTime(View v)
    {
        // Holds the purchase URL set in createTimeRow. Past showtimes and those without a URL get
        // no click listener, so only upcoming ones with a URL reach here.
        String purchaseUri = (String)v.getTag();

        // The purchase page opens in an in-app web view titled "Buy Movie Tickets".
        WebViewIntent intent = new WebViewIntent(this);
        intent.setTitle("Buy Movie Tickets");
        intent.setUrl(purchaseUri);
        startActivity(intent);

        logShowTimeTimeClick();
    }

    private void onClickShowtimeDate(int position)
    {
        // Tapping the date that is already active does nothing. Otherwise setCurrentItem fires
        // onPageSelected, and updateHeaderBar moves the highlight.
        if (position != m_selectedDatePos)
        {
            m_viewPager.setCurrentItem(position);
            logShowTimeDateClick();
        }
    }

    @Override
    public void onSessionChanged(Session session, String property)
    {
        // The listener can be told about any session, so only the MIP session's showtimes property
        // triggers a rebuild.
        if (session instanceof MIPSession)
        {
            if (MIPSession.BUSINESS_SHOWTIMES.equals(property))
            {
                // Passing true makes runTaskUpdateUI move the pager back to m_selectedDatePos
                // after the pages are rebuilt. The result is taken on the UI thread, so the pager
                // never sees it change between layouts.
                execUI(TASK_UPDATE_UI, true);
            }
        }
    }

    // ============================================================================================
    // run task
    // ============================================================================================

    @Override
    public void runTask(int id, Object ... object)
    {
        // object[0] is the Boolean passed to execBG or execUI. For a download it means "show the
        // loading dialog"; for a UI update it means "move the pager back to m_selectedDatePos".
        switch (id)
        {

            case TASK_DOWNLOAD_SHOWTIMES:

                runTaskDownloadShowtimes((Boolean)object[0]);
                break;

            case TASK_UPDATE_UI:

                // m_result is taken from the session only in this branch, so the download path
                // never swaps it under the adapters.
                m_result = Data.mipSession().getShowtimesResult();
                runTaskUpdateUI((Boolean)object[0]);
                break;
        }
    }

    // ============================================================================================
    // runTaskDownloadShowtimes()
    // ============================================================================================

    private void runTaskDownloadShowtimes(boolean showProgressDialog)
    {
        ShowtimesTask task = new ShowtimesTask(this);
        task.setTheaterId(m_business.theaterId);
        // Seven days are requested, but the page count follows the length of theaterDays in the
        // result, not this number.
        task.setDays(7);

        try
        {
            // The dialog is shown only for a first load; a refresh behind cached data runs without
            // it.
            if (showProgressDialog) showLoadingDialog();
            ShowtimesResult showtimesResult = task.execute();

            // A null result leaves the cache and the screen unchanged and shows no message.
            if (showtimesResult != null)
            {
                // The screen is not touched here. It is refreshed through onSessionChanged when
                // the session reports a showtimes change.
                Data.mipSession().setShowtimesResult(showtimesResult);
            }
        }
        catch(Exception e)
        {
            // Any exception from the task shows this message. Whatever was displayed before stays
            // on screen.
            showMessageDialog("Showtimes not available!",
                    "The movie showtimes for this theater are not currently available. Sorry about that.");
            e.printStackTrace();
        }
        finally
        {
            // The same flag guards both the show and the hide, so the dialog is closed even when
            // the task throws.
            if (showProgressDialog) hideLoadingDialog();
        }
    }

    // ============================================================================================
    // run ui task with view
    // ============================================================================================

    @SuppressLint("NewApi")
    private void runTaskUpdateUI(boolean notify)
    {
        // The count comes from m_result. A null result, or one with no theaterDays, gives zero
        // pages and shows the "not available" message, but the rebuild below still runs.
        if (m_viewPager.getAdapter().getCount() == 0)
        {
            showMessageDialog("Showtimes not available!",
                    "The movie showtimes for this theater are not currently available. Sorry about that.");
        }

        // Because getItemPosition returns POSITION_NONE, every existing page is dropped and
        // re-created with a new list adapter over the new days.
        m_viewPager.getAdapter().notifyDataSetChanged();
        if (notify)
        {
            m_viewPager.setCurrentItem(m_selectedDatePos);
        }
        // Tells the lists still registered in the shared set to redraw against the new data, after
        // the pages have been rebuilt.
        notifyListChanged();
        notifyListInvalidated();

        // The strip is rebuilt from scratch with every cell inactive. The next call then activates
        // the cell of the current page.
        setupShowtimeDateView();
        // Example: with page 2 current and m_selectedDatePos also 2, cell 2 is activated, and
        // since the positions match there is no scroll.
        updateHeaderBar(m_viewPager.getCurrentItem());
    }

    /**
     * Highlights the cell for the given page, scrolls the strip by that cell's width toward it,
     * clears the old cell and records the new position. Example: moving from 1 to 2 activates cell
     * 2, scrolls right by its width, deactivates cell 1 and sets m_selectedDatePos to 2.
     */
    private void updateHeaderBar(int position)
    {
        // date header not built yet, or no date for this position
        if (m_viewGroup == null || position >= m_viewGroup.getChildCount())
        {
            return;
        }

        // update selected View less scrolling
        if (!m_viewGroup.getChildAt(position).isActivated())
        {
            m_viewGroup.getChildAt(position).setActivated(true);

            //update scrolling
            if (m_selectedDatePos != position)
            {
                if (m_selectedDatePos > position) // swipe right
                {
                    mHScrollView.smoothScrollBy(-m_viewGroup.getChildAt(position).getWidth(), 0);
                }
                else // swipe left
                {
                    mHScrollView.smoothScrollBy(m_viewGroup.getChildAt(position).getWidth(), 0);
                }

                // update selected and nonselected View
                if (m_selectedDatePos < m_viewGroup.getChildCount()) m_viewGroup.getChildAt(m_selectedDatePos).setActivated(false);
                // Set only after the old cell has been cleared, because the lines above still need
                // the previous index.
                m_selectedDatePos = position;
            }
        }
    }

    // ============================================================================================
    // setupShowtimeDateView()
    // ============================================================================================

    private void setupShowtimeDateView()
    {
        // Looked up again on each call. removeAllViews keeps repeated updates from adding
        // duplicate cells.
        m_viewGroup = (ViewGroup)findViewById(R.id.linlay_showtime_date);
        mHScrollView = (HorizontalScrollView)findViewById(R.id.hscroll_showtime_date);
        m_viewGroup.removeAllViews();

        // With no days the strip stays empty, and updateHeaderBar returns early because there are
        // no cells.
        if (m_result == null || m_result.theaterDays == null)
        {
            return;
        }

        for(int i = 0; i < m_result.theaterDays.length; i++)
        {
            ShowTimeDateGridItem view = new ShowTimeDateGridItem(this);

            // The first day is labelled TODAY instead of with its weekday. The other days use the
            // "EEE" pattern upper-cased, e.g. "FRI" in an English locale.
            if (i == 0)
            {
                view.setDay("TODAY");
            }
            else
            {
                view.setDay(UIUtil.formatDate(m_result.theaterDays[i].day, "EEE").toUpperCase());
            }

            // The month is "MMM" upper-cased, e.g. "JAN", and the date is "d", with no leading
            // zero, e.g. "5".
            view.setMonth(UIUtil.formatDate(m_result.theaterDays[i].day, "MMM").toUpperCase());
            view.setDate(UIUtil.formatDate(m_result.theaterDays[i].day, "d"));
            // All cells share one id so onClick can route them, and the tag holds the index that
            // tells them apart.
            view.setTag(i);
            view.setId(R.id.showtime_date);
            view.setOnClickListener(this);

            m_viewGroup.addView(view);
        }
    }

    // ============================================================================================
    // OnPageChangeListener
    // ============================================================================================

    @Override
    public void onPageScrollStateChanged(int state)
    {
        if (state == ViewPager.SCROLL_STATE_DRAGGING)
        {
            // keep parent views from intercepting the drag
            m_viewPager.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position)
    {
        // Reached both from swipes and from setCurrentItem calls made after date taps and
        // refreshes.
        updateHeaderBar(position);
    }

    // ============================================================================================
    // ShowtimesListAdapter
    // ============================================================================================

    private class ShowtimesListAdapter implements ListAdapter
    {
        /**
         * May be null, and every method below checks it before reading the movies.
         */
        TheaterDay m_theaterDay;

        ShowtimesListAdapter(TheaterDay theaterDay)
        {
            m_theaterDay = theaterDay;
        }

        //
        // implement ListAdapter
        //

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        //
        // implement Adapter
        //

        @Override
        public int getCount()
        {
            // Zero when the day or its movie array is missing, so the list shows nothing.
            return m_theaterDay != null && m_theaterDay.movies != null
                    ? m_theaterDay.movies.length
                    : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // An out-of-range position returns null instead of throwing.
            return  m_theaterDay != null
                    && m_theaterDay.movies != null
                    && position < m_theaterDay.movies.length
                    ? m_theaterDay.movies[position]
                    : null;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row has id 0, which is consistent with hasStableIds returning false.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // A recycled row is reused only if it is a LinearLayout; anything else is replaced by
            // a new inflated row.
            if (view == null || !(view instanceof LinearLayout))
            {
                LayoutInflater inflater = LayoutInflater.from(m_context);
                view = inflater.inflate(R.layout.item_showtimes_list, null);
            }

            if (  m_theaterDay == null
                    || m_theaterDay.movies == null
                    || position >= m_theaterDay.movies.length)
            {
                // An invalid position still returns a row, hidden, because getView must return a
                // view.
                view.setVisibility(View.GONE);
                return view;
            }

            Movie movie = m_theaterDay.movies[position];

            //
            // title
            //

            if (movie.title != null)
            {
                TextView textView = (TextView)view.findViewById(R.id.text_info_title);
                textView.setText(movie.title);
                // Made visible again because a recycled row may have been hidden by an earlier
                // movie without a title.
                view.setVisibility(View.VISIBLE);
            }
            else
            {
                // no title, no viewable info, so hide it.
                view.setVisibility(View.GONE);
                return view;
            }

            //
            // info: ratings(MPAA), runtime
            //

            if (movie.ratings != null)
            {
                // Builds the info line from the first MPAA rating code and then the runtime. For
                // example, "PG-13" with runtime 118 gives "PG-13, 118 min", and no MPAA entry with
                // runtime 95 gives "95 min". The runtime is shown only when a ratings array
                // exists.
                StringBuilder ratings = new StringBuilder();

                for (int i = 0; i < movie.ratings.length; i++)
                {
                    if (movie.ratings[i].ratingsBody != null)
                    {
                        if (movie.ratings[i].ratingsBody.equals("MPAA"))
                        {
                            ratings.append(movie.ratings[i].code);
                            // Only the first MPAA entry is used, even if the array holds more.
                            break;
                        }
                    }
                }

                if (movie.runtime > 0)
                {
                    if (ratings.length() > 0) ratings.append(", ");
                    ratings.append(movie.runtime).append(" min");
                }

                if (ratings.length() > 0)
                {
                    TextView textView = (TextView)view.findViewById(R.id.text_info_info);
                    textView.setText(ratings.toString());
                    view.findViewById(R.id.text_info_info).setVisibility(View.VISIBLE);
                }
                else
                {
                    // Hidden when there is neither an MPAA code nor a positive runtime.
                    view.findViewById(R.id.text_info_info).setVisibility(View.GONE);
                }
            }
            else
            {
                view.findViewById(R.id.text_info_info).setVisibility(View.GONE);
            }

            //
            // show time
            //
            view.findViewById(R.id.text_info_showtimes).setVisibility(View.GONE);
            // Both showtime views start hidden, so a recycled row keeps nothing from the previous
            // movie. Only one of them is shown below.
            view.findViewById(R.id.linlay_showtimes).setVisibility(View.GONE);
            if (movie.showtimes != null && movie.showtimes.length > 0)
            {
                // With ticketing, each time becomes a button in rows; without it, all times go on
                // one text line.
                if (m_ticketingEnabled)
                {
                    createShowTimes(view, movie);
                }
                else
                {
                    // Pipe separated show times.
                    StringBuilder sb = new StringBuilder();
                    String formatDate = "";
                    for (int i = 0; i < movie.showtimes.length; i++)
                    {
                        // A 12-hour time with a leading zero and an AM/PM marker, e.g. "07:30PM".
                        formatDate = UIUtil.formatDate(movie.showtimes[i].dateTime, "hh:mmaa");
                        if (sb.length() == 0)
                        {
                            sb.append(formatDate);
                        }
                        else
                        {
                            // e.g. three times give "01:15PM   |   04:00PM   |   07:30PM".
                            sb.append("   |   ").append(formatDate);
                        }
                    }

                    if (sb.length() > 0)
                    {
                        TextView textView = (TextView)view.findViewById(R.id.text_info_showtimes);
                        textView.setText(sb.toString());
                        view.findViewById(R.id.text_info_showtimes).setVisibility(View.VISIBLE);
                    }
                }
            }

            return view;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            // A single view type, so any recycled row may be passed back to getView.
            return 1;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isEmpty()
        {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            // The observer goes into the activity-wide set rather than into this adapter, so
            // notifyListChanged reaches the lists of all pages.
            m_listObservers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            m_listObservers.remove(observer);
        }
    }

    // ============================================================================================
    // ShowtimesPageAdapter
    // ============================================================================================

    private class ShowtimesPageAdapter extends PagerAdapter
    {
        // ========================================================================================
        // PagerAdapter
        // ========================================================================================

        @Override
        public int getCount()
        {
            // One page per theater day in the current result.
            return m_result != null && m_result.theaterDays != null
                    ? m_result.theaterDays.length
                    : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            LayoutInflater inflater = LayoutInflater.from(m_context);
            // A new page layout is inflated for each page. Its list is set only when the position
            // has a matching day, so an invalid page stays empty.
            LinearLayout layoutView = (LinearLayout) inflater.inflate(R.layout.item_showtimes_pager, null);

            if (m_result != null
                    && m_result.theaterDays != null
                    && position < m_result.theaterDays.length)
            {
                TheaterDay theaterDay = m_result.theaterDays[position];
                ListAdapter listAdapter = new ShowtimesListAdapter(theaterDay);

                ListView listView = (ListView)layoutView.findViewById(R.id.listview_showtimes);
                listView.setAdapter(listAdapter);
            }

            // PagerAdapter leaves adding the page to the adapter. The returned view is the key
            // that isViewFromObject compares.
            container.addView(layoutView);
            return layoutView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Marks every page as changed, so notifyDataSetChanged destroys and re-creates all of
            // them with the current m_result.
            return POSITION_NONE;
        }
    }

    private void notifyListChanged()
    {
        // Observers are notified in HashSet order, which has no defined sequence.
        Iterator<DataSetObserver> iter = m_listObservers.iterator();
        while(iter.hasNext())
        {
            iter.next().onChanged();
        }
    }

    private void notifyListInvalidated()
    {
        Iterator<DataSetObserver> iter = m_listObservers.iterator();
        while(iter.hasNext())
        {
            iter.next().onInvalidated();
        }
    }

    /**
     * Lays out the movie's showtimes as rows of buttons that fit the screen width. Example: if
     * convertDp gives 120 for the margin and 228 for MIN_SIZE on a 1080-pixel portrait screen,
     * availWidth is 960 and numButtons is 4, so ten times become rows for indexes 0–4, 4–8 and
     * 8–10.
     */
    private void createShowTimes(View convertView, Movie movie)
    {
        Showtime [] showTimeArray = movie.showtimes;

        DisplayMetrics displayMetrics = m_context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        int navidationBarHight = 0;

        // In landscape, the height of the system "navigation_bar_height" dimen is also taken off
        // the width. It stays 0 in portrait or when that resource is not found.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Resources resources = m_context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0)
            {
               navidationBarHight = resources.getDimensionPixelSize(resourceId);
            }
        }

        int leftMargin = ViewUtil.convertDp(40, m_context);
        int availWidth = screenWidth - leftMargin - navidationBarHight;

        int numButtons = availWidth / ViewUtil.convertDp(MIN_SIZE, m_context);

        ViewGroup llLayout = (ViewGroup) convertView.findViewById(R.id.linlay_showtimes);
        // Cleared because convertView may be a recycled row that still holds another movie's
        // buttons.
        llLayout.removeAllViews();

        for (int i = 0; i < showTimeArray.length; i+=numButtons)
        {
            // The end index of the last row is clamped to the array length, so a short final row
            // has no empty slots.
            llLayout.addView(createTimeRow(movie, i, (i+numButtons) > showTimeArray.length ? showTimeArray.length : (i+numButtons)));
        }

        llLayout.setVisibility(View.VISIBLE);
    }

    private ViewGroup createTimeRow(Movie movie, int start, int end)
    {
        Showtime[] showTimeArray = movie.showtimes;

        int padding = ViewUtil.convertDp(EDGE_PADDING, m_context);

        LinearLayout liner = new LinearLayout(m_context);
        liner.setBaselineAligned(false);
        liner.setPadding(padding, 0, padding, 0);

        // Read once per row, so every button in the row is compared against the same instant.
        long systemTime = System.currentTimeMillis();

        for (int i = start; i < end; i++)
        {
            ShowTimeTimeGridItem showTime = new ShowTimeTimeGridItem(m_context);
            Button showTimeBtn = showTime.getTime();

            String formattedTime = UIUtil.formatDate(showTimeArray[i].dateTime, "hh:mmaa");
            showTime.setTime(formattedTime);

            // Only the first ticket affiliate is used. The tag becomes purchaseUri + "+" + the
            // 24-hour "kk:mm" time + "&a=" + the app id, e.g. a 7:30 PM show appends "+19:30&a="
            // and the id.
            if(movie.ticketAffiliates != null && movie.ticketAffiliates.length > 0 && movie.ticketAffiliates[0] != null)
            {
                String applicationId = getString(R.string.app_id);
                formattedTime = UIUtil.formatDate(showTimeArray[i].dateTime, "kk:mm");

                showTimeBtn.setTag(movie.ticketAffiliates[0].purchaseUri + "+" + formattedTime + "&a=" + applicationId);
            }

            // Past showtimes are greyed and activated, and get no click listener, so they cannot
            // be tapped to buy; nor can a showtime without a purchase URL.
            if (showTimeArray[i].dateTime.getTime() < systemTime)
            {
                showTimeBtn.setActivated(true);
                // Past times get a light grey text colour given as an ARGB string.
                showTime.setTextColor("#FFCCCCCC");
            }
            else if (showTimeBtn.getTag() != null)
            {
                showTimeBtn.setOnClickListener(this);
            }

            liner.addView(showTime);
        }

        return liner;
    }

    /**
     * Logs a date-cell tap as a YPCST click with link type "132".
     */
    private void logShowTimeDateClick()
    {
        Bundle mBundle = new Bundle();
        mBundle.putString("linkType", "132");
        Log.ypcstClick(this, mBundle);
    }

    /**
     * Logs a ticket button tap twice: as an ADMS click with the MIP_showtimes props and the
     * business's click events, and as a YPCST ad click for the business.
     */
    private void logShowTimeTimeClick()
    {
        //
        // adms log
        //

        Bundle admsBundle = new Bundle();
        admsBundle.putString("prop6", "1279");
        admsBundle.putString("eVar6", "1279");
        admsBundle.putString("prop8", "MIP_showtimes");
        admsBundle.putString("eVar8", "MIP_showtimes");

        if (m_business != null)
        {
            admsBundle.putString("events", LogUtil.getClickEvents(m_business));
        }

        Log.admsClick(this, admsBundle);

        //
        // YPCST log
        //

        YPCST m_ypcst = new YPCST(this);
        m_ypcst.adClick("1279", m_business);
    }

    /**
     * Logs the page view on every onCreate, including after recreation, to ADMS and to YPCST. Both
     * carry a feature label that depends on whether ticketing is enabled.
     */
    private void logPageView()
    {
        String admsPageName      = "MIP_showtimes";
        Bundle admsBundle        = new Bundle();

        admsBundle.putString("pageName", admsPageName);

        if(m_business.impression.headingCode != null)
        {
            admsBundle.putString("prop62", m_business.impression.headingCode);
        }
        if (m_business.listingType != null)
        {
            // The match ignores case, so "FREE" also logs "free". Any other non-null type logs
            // "advertiser", and a null type leaves prop61 out.
            if(m_business.listingType.equalsIgnoreCase("free"))
            {
                admsBundle.putString("prop61", "free");
            }
            else
            {
                admsBundle.putString("prop61", "advertiser");
            }
        }

        StringBuilder admsFeatureSB = new StringBuilder();
        StringBuilder ypcstFeatureSB = new StringBuilder();

        if (m_ticketingEnabled)
        {
            admsFeatureSB.append("showtimes-tickets");
            ypcstFeatureSB.append("Showtimes & Tickets");
        }
        else
        {
            admsFeatureSB.append("showtimes");
            ypcstFeatureSB.append("Showtimes");
        }

        admsBundle.putString("prop60", admsFeatureSB.toString());

        Log.admsPageView(this, admsBundle);

        Bundle ypcstBundle = new Bundle();
        // The YPCST impression gets the same feature label as prop60, in its display form, such as
        // "Showtimes & Tickets".
        ypcstBundle.putString("moi", "8");
        ypcstBundle.putString("pf", ypcstFeatureSB.toString());

        if (m_business != null)
        {
            ypcstBundle.putParcelable("business", m_business);
        }

        Log.ypcstImpression(this, ypcstBundle);
    }
}
