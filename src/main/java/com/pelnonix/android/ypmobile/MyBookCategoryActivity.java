/*
 * Shows the user's saved-item categories as a grid inside a ListView, with one final "All
 * Listings" row, and opens a business or coupon list when a cell is tapped. The activity is its
 * own list adapter: getCount, getItemViewType and getView turn the flat category list into rows of
 * GRID_COLUMNS cells. Categories are fetched by TASK_CATEGORIES_REQUEST and stored in the my-book
 * session. The session's "categories" change then runs TASK_CATEGORIES_UPDATE, which copies them
 * into m_list and notifies the single registered observer. The session is cleared only when the
 * activity finishes.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FavoriteCategory;
import com.pelnonix.android.ypmobile.data.Session;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.data.session.MyBookSession;
import com.pelnonix.android.ypmobile.intent.HomeIntent;
import com.pelnonix.android.ypmobile.intent.MyBookBusinessesIntent;
import com.pelnonix.android.ypmobile.intent.MyBookCouponsIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.mybook.MyBookCollectionsGetTask;
import com.pelnonix.android.ypmobile.adapters.ActivityListAdapter;
import com.pelnonix.android.ypmobile.util.UIUtil;
import com.pelnonix.android.ypmobile.view.MyBookCategoryGridItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBookCategoryActivity extends YPMenuActivity
    implements View.OnClickListener, ActivityListAdapter.Source, Session.Listener
{
    /**
     * Local copy of the session's categories that backs the adapter; it is refilled only by
     * runTaskCategoriesUpdate, so the list view never reads the session array directly.
     */
    private List<FavoriteCategory> m_list = new ArrayList<FavoriteCategory>();
    /**
     * Only one observer is kept; a second registration replaces the first.
     */
    private DataSetObserver m_observer;
    /**
     * Computed once in onCreate before any adapter call; every row-count and cell-index
     * calculation divides or multiplies by it.
     */
    private int GRID_COLUMNS;
    private int VERTICAL_PADDING;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        calculateGridColumnsAndVerticalPadding();

        // Listeners are added on every create and removed on every destroy, so a recreated
        // activity does not leave the old instance registered.
        Data.appSession().addListener(this);
        Data.myBookSession().addListener(this);

        setContentView(R.layout.activity_mybook_category);
        setMenuButton(R.id.mybook_category_menu);

        View layout = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(layout, LogClickListener.get(this));
        ViewUtil.adjustTextViewMargins(layout);

        // immediately show categories if they're cached
        if (Data.myBookSession().getCategories() != null)
        {
            // With cached data the spinner is hidden and the list is filled right away; the fresh
            // request further down still runs on a first launch.
            findViewById(R.id.mybook_category_spinner).setVisibility(View.GONE);
            execUI(TASK_CATEGORIES_UPDATE);
        }

        setupHeaderIcons();

        ListView listView = (ListView)findViewById(R.id.mybook_category_list);
        // Width 0 is fine for a spacer; only the height matters. It gives the first and last grid
        // rows the same gap as the inner cell padding.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(0, 0);
        lp.height = VERTICAL_PADDING;
        // need to create a separate View object for Header & Footer instead of sharing the same one
        View headerPadding = new View(this);
        headerPadding.setLayoutParams(lp);
        View footerPadding = new View(this);
        footerPadding.setLayoutParams(lp);
        listView.addHeaderView(headerPadding);
        listView.addFooterView(footerPadding);
        listView.setAdapter(new ActivityListAdapter(this));

        View infoNote = findViewById(R.id.mybook_category_note);
        // A note dismissed earlier stays hidden on every later visit.
        if (Data.appSettings().myBookNoteDismissed().get())
        {
            infoNote.setVisibility(View.GONE);
        }

        // Counting and requesting only on a fresh start keeps rotation from bumping the counter or
        // refetching; after recreation the cached session data is shown instead.
        if (savedInstanceState == null)
        {
            if (infoNote.getVisibility() == View.VISIBLE)
            {
                int infoNoteCounter = Data.appSettings().myBookNoteCounter().get();
                // The counter is bumped each fresh visit while the note shows; once the
                // incremented value exceeds 3 the note is hidden and marked dismissed for good.
                Data.appSettings().myBookNoteCounter().set(++infoNoteCounter);
                if (infoNoteCounter > 3) {
                    infoNote.setVisibility(View.GONE);
                    Data.appSettings().myBookNoteDismissed().set(true);
                }
            }

            // A true "delayForUser" extra means sign-in is still in progress, so the request must
            // wait for a user rather than go out at once.
            boolean isSignedInNow = getIntent().getBooleanExtra("delayForUser", false);
            if (!isSignedInNow)
            {
                execBG(TASK_CATEGORIES_REQUEST);
            }
            else
            {
                // wait on a non-UI thread for the signed-in user before requesting categories
                execBG(TASK_DELAY_FOR_USER);
            }
        }
    }

    @Override
    protected void onStart()
    {
        // logADMSPageView runs after onCreate has set the note's visibility, so the tutorial flag
        // it reports matches what is on screen.
        super.onStart();

        // only do analytics when entering from another activity
        if (!isRecreating())
        {
            logADMSPageView();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Data.appSession().removeListener(this);
        Data.myBookSession().removeListener(this);

        // Recreation for rotation also passes through here, but isFinishing is false then, so the
        // session data survives for the next instance.
        if (isFinishing())
        {
            // free memory when organizer is closed
            // preserve data during orientation change or when backgrounded
            Data.myBookSession().clear();
        }
    }

    private void calculateGridColumnsAndVerticalPadding()
    {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // as many columns of the minimum width as fit in the screen
        int marginWidth = ViewUtil.convertDp(16, this);
        int columnMinWidth = ViewUtil.convertDp(152, this);
        // Example at 1080 px wide and density 3: margin 48 px, column 456 px, so (1080 - 48) / 456
        // = 2 columns.
        GRID_COLUMNS = ((screenWidth - marginWidth) / columnMinWidth);

        // spread the leftover width into the vertical padding
        int remainingWidth = (screenWidth - marginWidth) % columnMinWidth;
        // Continuing the example: remainder 1032 % 456 = 120, split over 2 columns times 2 sides
        // gives 30 px.
        remainingWidth = remainingWidth / (GRID_COLUMNS * 2);

        // Example result: 30 + 24 px (8 dp) = 54 px, used for the header and footer spacers.
        VERTICAL_PADDING = remainingWidth + ViewUtil.convertDp(8, this);
    }

    private void setupHeaderIcons()
    {
        Intent intent = getIntent();
        boolean isBackEnabled = intent.getBooleanExtra("isBackEnabled", false);

        View ypLogo = findViewById(R.id.mybook_category_yp);
        // Exactly one of the logo and the back arrow is shown, chosen by the "isBackEnabled"
        // extra.
        ypLogo.setVisibility(isBackEnabled ? View.GONE : View.VISIBLE);

        View backArrow = findViewById(R.id.mybook_category_back);
        backArrow.setVisibility(!isBackEnabled ? View.GONE : View.VISIBLE);
    }

    @Override
    public void runTask(int taskId, Object... params)
    {
        // Task ids come from execBG and execUI calls in this class; an unknown id is ignored.
        switch (taskId)
        {
        case TASK_CATEGORIES_REQUEST:
            runTaskCategoriesRequest(params);
            break;

        case TASK_CATEGORIES_UPDATE:
            runTaskCategoriesUpdate(params);
            break;
            
        case TASK_DELAY_FOR_USER:
            runTaskDelayForUser(params);
            break;

        default:
            // unknown taskId
            break;
        }
    }

    private static final int TASK_CATEGORIES_REQUEST = 0;

    private void runTaskCategoriesRequest(Object... params)
    {
        // Left null if anything throws, so the finally block stores null and a count of 0, which
        // the update task shows as the error view.
        FavoriteCategory[] categories = null;
        int allCategoriesCount = 0;

        try
        {
            MyBookCollectionsGetTask task = new MyBookCollectionsGetTask(this);
            JSONObject data = task.execute();
            JSONArray arr = data.getJSONArray("collections");
            categories = FavoriteCategory.parseArray(arr);
            allCategoriesCount = data.optInt("total_count");

            // The interacted flag is only ever set here, never cleared; it turns true as soon as
            // any category has a positive count.
            if (!Data.appSettings().myBookInteracted().get())
            {
                for (int i = 0; i < categories.length; ++i)
                {
                    FavoriteCategory category = categories[i];
                    if (category.count > 0)
                    {
                        Data.appSettings().myBookInteracted().set(true);
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The count is stored before the categories so that the "All Listings" row, redrawn
            // after the categories change, reads the new total.
            Data.myBookSession().setAllCategoriesCount(allCategoriesCount);
            Data.myBookSession().setCategories(categories);
        }
    }

    private static final int TASK_CATEGORIES_UPDATE = 1;

    private void runTaskCategoriesUpdate(Object... params)
    {
        // The spinner is hidden whether or not data arrived; the error view below takes its place
        // on failure.
        findViewById(R.id.mybook_category_spinner).setVisibility(View.GONE);

        // load the local array with the versions from session
        m_list.clear();
        FavoriteCategory[] categories = Data.myBookSession().getCategories();
        if (categories != null)
        {
            Collections.addAll(m_list, categories);
        }
            
        View errorView = findViewById(R.id.mybook_category_error);
        // A null array means the request failed; an empty array just yields an empty list with no
        // error view.
        int visibility = categories == null ? View.VISIBLE : View.GONE;
        errorView.setVisibility(visibility);

        // notify listeners of data set change
        if (m_observer != null)
        {
            // With no observer registered yet, the list view picks up m_list when the adapter is
            // attached.
            m_observer.onChanged();
        }
    }

    private static final int TASK_DELAY_FOR_USER = 2;

    private void runTaskDelayForUser(Object...params)
    {
        try
        {
            long fiveSeconds = 5000;
            // Deadline five seconds from now; the loop checks it once per second.
            long postThiSecond = System.currentTimeMillis() + fiveSeconds;
            // the user may already be signed in, in which case no session change will arrive
            if (Data.appSession().getUser() != null)
            {
                // A user already present means no USER change will come, so the request is sent
                // here directly.
                execBG(TASK_CATEGORIES_REQUEST);
                return;
            }
            // once the user shows up, onSessionChanged triggers the request
            do
            {
                if (System.currentTimeMillis() >= postThiSecond)
                {
                    // After the deadline the request is sent anyway, without a signed-in user.
                    execBG(TASK_CATEGORIES_REQUEST);
                    return;
                }
                Thread.sleep(1000L);
            }
            while (Data.appSession().getUser() == null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onSessionChanged(Session session, String property)
    {
        if (session instanceof AppSession)
        {
            // we get this when the user has successfully signed in.
            if (AppSession.USER.equals(property))
            {
                // we've been waiting for separate user authentication, do it now.
                execBG(TASK_CATEGORIES_REQUEST);
            }
        }
        else if (session instanceof MyBookSession)
        {
            // update the data in the list adapter
            if ("categories".equals(property))
            {
                // Redraw work goes through execUI because the session may change from the request
                // task.
                execUI(TASK_CATEGORIES_UPDATE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // All grid cells share one id and are told apart by their tag; clicks reach here through
        // LogClickListener.
        switch (view.getId())
        {
        case R.id.mybook_category_griditem:
            onClickCategory(view);
            break;
        case R.id.mybook_category_listitem:
            onClickAllListings(view);
            break;
        case R.id.mybook_category_yp:
            onClickYP(view);
            break;
        case R.id.mybook_category_back:
            onClickBack(view);
            break;
        case R.id.mybook_category_note_close:
            onClickNoteClose(view);
            break;
        }
    }

    private void onClickYP(View view)
    {
        Intent intent = new HomeIntent(this);
        startActivity(intent);
    }

    private void onClickBack(View view)
    {
        finish();
    }

    private void onClickNoteClose(View view)
    {
        View mybookNote = findViewById(R.id.mybook_category_note);
        mybookNote.setVisibility(View.GONE);
        Data.appSettings().myBookNoteDismissed().set(true);
    }

    private void onClickCategory(View v)
    {
        FavoriteCategory category = (FavoriteCategory)v.getTag();
        // The category whose code is "coupons" opens the coupon screen; every other category opens
        // the business list filtered by that category.
        if ("coupons".equals(category.code))
        {
            Intent intent = new MyBookCouponsIntent(this);
            startActivityForResult(intent, REQUEST_ID_COUPON);
        }
        else
        {
            MyBookBusinessesIntent intent = new MyBookBusinessesIntent(this);
            intent.setCategory(category);
            startActivityForResult(intent, REQUEST_ID_BUSINESS);
        }
    }

    private void onClickAllListings(View v)
    {
        Intent intent = new MyBookBusinessesIntent(this);
        // No category is set, so the business list shows all saved businesses.
        startActivityForResult(intent, REQUEST_ID_BUSINESS);
    }

    private static final int REQUEST_ID_BUSINESS = 0;
    private static final int REQUEST_ID_COUPON = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_ID_BUSINESS:
            onActivityResultBusiness(resultCode, data);
            break;

        case REQUEST_ID_COUPON:
            onActivityResultCoupon(resultCode, data);
            break;
        }
    }

    private void onActivityResultBusiness(int resultCode, Intent data)
    {
        // A result code of 1 closes this screen too; any other result, including a cancel,
        // refetches the categories since the counts may have changed.
        if (resultCode == 1)
        {
            finish();
        }
        else
        {
            // update the categories
            execBG(TASK_CATEGORIES_REQUEST);
        }
    }

    private void onActivityResultCoupon(int resultCode, Intent data)
    {
        // update the categories
        execBG(TASK_CATEGORIES_REQUEST);
    }

    @Override
    protected void onMenuItemClickedSignOut(View v)
    {
        super.onMenuItemClickedSignOut(v);
        // The category data belongs to the signed-in user, so the screen closes after sign-out.
        finish();
    }

    @Override
    public int getCount()
    {
        int numCategories = m_list.size();

        // Rounded-up division; example: 5 categories in 2 columns give 2 full rows plus 1 partial,
        // then 1 for "All Listings", so 4 rows.
        int numRows = numCategories / GRID_COLUMNS;
        if (numCategories % GRID_COLUMNS > 0) {
            numRows++;
        }
        // add one for the "All Listings" row
        if (!m_list.isEmpty()) {
            numRows++;
        }
        return numRows;
    }

    @Override
    public Object getItem(int position)
    {
        // Rows hold several categories, so there is no single item; clicked cells carry their
        // category in the view tag instead.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only the last row is type 1, the "All Listings" row; in the 4-row example rows 0 to 2
        // are grid rows.
        return position < (getCount() - 1) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        switch (getItemViewType(position))
        {
        case 0:
            view = getViewGridRow(position, convertView, parent);
            break;

        case 1:
            view = getViewAllRow(position, convertView, parent);
            break;
        }
        return view;
    }

    private ViewGroup createGridRow()
    {
        int margin = ViewUtil.convertDp(8, this);

        LinearLayout layout = new LinearLayout(this);
        layout.setBaselineAligned(false);
        layout.setPadding(margin, 0, margin, 0);
        for (int i = 0; i < GRID_COLUMNS; ++i) {
            MyBookCategoryGridItem view = new MyBookCategoryGridItem(this);
            view.setImageResource(R.drawable.ic_mybook_category_other);
            view.setOnClickListener(LogClickListener.get(this));
            view.setId(R.id.mybook_category_griditem);
            layout.addView(view);

            // The params are read after addView because that call gives the child LinearLayout
            // params; equal weights split the row width evenly between cells.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            ((LinearLayout.LayoutParams) lp).weight = 1;
        }
        return layout;
    }

    private View getViewGridRow(int position, View convertView, ViewGroup parent)
    {
        // Example: row 2 with 2 columns and 5 categories gives start 4 and stop 5, so one cell is
        // filled.
        int start = position * GRID_COLUMNS;
        int stop = Math.min(start + GRID_COLUMNS, m_list.size());

        ViewGroup layout = (ViewGroup) convertView;
        // A recycled row is safe to reuse because only grid rows have view type 0, and each has
        // GRID_COLUMNS cells.
        if (layout == null) {
            layout = createGridRow();
        }

        int i;
        // assign values to the views that are displaying real data
        for (i = start; i < stop; ++i) {
            FavoriteCategory category = m_list.get(i);
            int imageid = UIUtil.getMyBookCategoryImage(this, category.code);

            MyBookCategoryGridItem view = (MyBookCategoryGridItem) layout.getChildAt(i - start);
            view.setVisibility(View.VISIBLE);
            view.setImageResource(imageid);
            view.setText(category.name, category.count);
            view.setTag(category);
        }

        // hide the views that are not displaying any data
        for (i = stop - start; i < GRID_COLUMNS; ++i) {
            MyBookCategoryGridItem view = (MyBookCategoryGridItem) layout.getChildAt(i);
            view.setVisibility(View.INVISIBLE);
        }
        return layout;
    }

    private View getViewAllRow(int position, View convertView, ViewGroup parent)
    {
        MyBookCategoryGridItem view;

        ViewGroup layout = (ViewGroup) convertView;
        if (layout == null) {
            layout = new FrameLayout(this);
            view = new MyBookCategoryGridItem(this);
            view.setImageResource(R.drawable.ic_mybook_category_all);
            view.setOnClickListener(LogClickListener.get(this));
            view.setId(R.id.mybook_category_listitem);
            layout.addView(view);
        }
        else {
            view = (MyBookCategoryGridItem) layout.getChildAt(0);
        }

        int total = Data.myBookSession().getAllCategoriesCount();
        // The text is set on every bind because the total can change between requests while the
        // row view is reused.
        view.setText("All Listings", total);

        return layout;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must match the two values returned by getItemViewType so the list view recycles grid
        // rows and the "All Listings" row apart.
        return 2;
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
        m_observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        // The argument is ignored; whatever observer is held is dropped.
        m_observer = null;
    }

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

    private void logADMSPageView()
    {
        Bundle info = new Bundle();
        info.putString("pageName", "mybook_collection");

        View note = findViewById(R.id.mybook_category_note);
        if (note.getVisibility() == View.VISIBLE)
            info.putString("prop19", "mybook_tutorial");
        Log.admsPageView(this, info);
    }
}
