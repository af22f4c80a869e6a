/*
 * Builds a filter screen for search results from a two-dimensional FilterInfo array passed in the
 * launch intent. It lays out plain filter rows, grouped rows that open FilterGroupOptionsActivity
 * and a sort radio group, plus a cuisine grid and a distance slider when the type extra is 0. Taps
 * flip selected flags inside that array in place, and a group result replaces a whole row.
 * mFilterModified is set by filter taps, group results, sort changes and slider drags. With no
 * stored distance, the search radius is fetched through a two-step SelfTask chain that routes back
 * into runTask and then fills the slider. The apply toolbar item packs sort, filters, distance and
 * cuisine changes into the result intent, while cancel finishes without setting one.
 */
package com.pelnonix.android.ypmobile.filters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.task.SelfTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPContainerActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.FilterInfo;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.RestaurantRadius;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.srp.FilterGroupOptionsActivity;
import com.pelnonix.android.ypmobile.task.RestaurantRadiusTask;
import com.pelnonix.android.ypmobile.view.FilterGroupItemView;
import com.pelnonix.android.ypmobile.view.FilterItemView;
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows filter options, sort options and (for restaurant searches) cuisine and distance filters for search results.
 * The chosen sort, filters and restaurant filter are returned to the caller as the activity result.
 */
public class SRPFilterActivity extends YPContainerActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
        SelfTask.Callback {
    /** store the filter options for this type of search */
    private FilterInfo[][] filters;
    /**
     * Resource id of the checked sort radio button, mapped back to "relevance", "distance" or
     * "name" when the user applies.
     */
    private int m_sortById;
    /**
     * Index in the cuisine grid preselected from the incoming search term, or -1 when none
     * matched; isCuisinesChanged compares the final selection against it.
     */
    private int m_InitialCuisineId = -1;
    /**
     * Screen type from the "type" extra, 3 when absent; only 0 builds the cuisine grid and
     * distance slider, and it also picks the logging page type.
     */
    private int filterType;

    /**
     * Task ids passed to SelfTask and dispatched in runTask: the first fetches the radius, the
     * second refreshes the slider once the radius is stored.
     */
    private final int DOWNLOAD_DISTANCE_RADIUS = 100;
    private final int DISTANCE_RADIUS_DOWNLOADED = 101;
    /**
     * Restaurant distance filter, read from the intent for type 0, created or filled by the radius
     * download, and returned on apply.
     */
    private RestaurantFilter m_filter;

    /**
     * Request code for FilterGroupOptionsActivity, matched in onActivityResult.
     */
    private final int FILTER_GROUP_OPTIONS_RESULT = 1;
    /** keep group index to corresponding groupItemView map */
    private HashMap<Integer, FilterGroupItemView> mGroupItemView = new HashMap<Integer, FilterGroupItemView>();
    /** record if the filter is modified or not */
    private boolean mFilterModified = false;
    /**
     * True only while initSortBy checks the starting sort button, so that programmatic check is
     * not counted as a user change in onCheckedChanged.
     */
    private boolean mInitSortBy = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.srpfilter_activity);

        // The intent must carry a "filters" extra, because setFilters reads it without a check;
        // marginTop sizes the transparent top strip, so 0 leaves it with no height.
        Intent intent = getIntent();
        filterType = intent.getIntExtra("type", 3);
        filters = (FilterInfo[][]) intent.getExtras().getSerializable("filters");
        int marginTop = intent.getIntExtra("marginTop", 0);
        View transparentView = findViewById(R.id.transarent_view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) transparentView.getLayoutParams();
        params.height = marginTop;
        transparentView.setLayoutParams(params);
        // Cuisines are built before the distance slider, and both before setFilters; the margin
        // view is shown only for the other types.
        if (filterType == 0) {
            setupFindByCuisinesView();

            // Add Distance filter for restaurants
            m_filter = (RestaurantFilter) intent.getParcelableExtra("restaurantFilter");
            setupDistanceSlider();
        }
        else {
            View view = findViewById(R.id.margin_view_for_non_restaurant_filter);
            view.setVisibility(View.VISIBLE);
        }

        // create view for each group to contain filter items
        setFilters();

        SRPLogging.setFilterPageName(getSRPLoggingType(filterType));

        // Runs last so the radio group listener is attached before the starting button is checked,
        // which makes that button bold through onCheckedChanged.
        initSortBy(intent);
    }

    /**
     * Called from runTask for DOWNLOAD_DISTANCE_RADIUS after setupDistanceSlider handed it to
     * Tasks.execBG. With no session location nothing is fetched and the download state text stays
     * visible.
     */
    private void downloadDistanceRadius() {
        final double defaultDistance = 5.3;

        Location l = Data.appSession().getLocation();
        if (l == null) {
            // TODO: What should we do here??  If we show this screen, we need to show the distance slider
            Log.i("TODO", "no location available");
        }
        else {
            RestaurantRadiusTask rat = new RestaurantRadiusTask(this);
            rat.setLatitude(l.latitude);
            rat.setLongitude(l.longitude);

            // execute returns the radius directly here; any exception is printed and the slider is
            // never shown.
            try {
                RestaurantRadius  rr = rat.execute();

                // Example: a radius of 10.0 gives 10.0 × 0.45689… ≈ 4.57, below 5.3, so the slider
                // starts at about 4.57; a radius of 20.0 gives about 9.14, so 5.3 is used.
                final double radiusRatio = 0.45689655172413796;
                // start the slider at a fraction of the radius, capped at the default distance
                double distance = Math.min(defaultDistance, rr.getRadius() * radiusRatio);

                if (m_filter == null) {
                    m_filter = new RestaurantFilter();
                }
                m_filter.radius = rr;
                m_filter.distance = distance;
                // The filter is stored in the search session before the UI step is queued, because
                // the DISTANCE_RADIUS_DOWNLOADED branch of runTask reads it from there rather than
                // from m_filter.
                Data.srpSession().setRestaurantFilter(m_filter);
                Tasks.execUI(new SelfTask(this, DISTANCE_RADIUS_DOWNLOADED));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void runTask(int id, Object ... args) {
        switch (id) {
        case DOWNLOAD_DISTANCE_RADIUS:
            downloadDistanceRadius();
            break;

        case DISTANCE_RADIUS_DOWNLOADED:
            // A null session filter leaves the download text showing and the slider hidden.
            RestaurantFilter rf = Data.srpSession().getRestaurantFilter();
            if (rf != null) {
                findViewById(R.id.download_state_text).setVisibility(View.GONE);
                setDistanceSlider(rf.radius, rf.distance);
            }
            break;
        }
    }

    /**
     * Shows and fills the slider only for point-type radii; a null radius or another type hides
     * the text and slider with GONE, which also removes their space.
     */
    private void setDistanceSlider(RestaurantRadius rr, double distance) {
        // Only allow distance filters on POI = point
        if ((rr != null) && (rr.isTypePoint())) {
            findViewById(R.id.distance_filter_text).setVisibility(View.VISIBLE);
            findViewById(R.id.distance_filter_slider).setVisibility(View.VISIBLE);

            final double minV = 0.1;
            // Clamped so the text never shows zero: 0.04 becomes 0.1, which is progress 10.
            if (distance < minV) {
                distance = minV;
            }

            setDistanceDisplay(distance);
            SeekBar sb = (SeekBar) findViewById(R.id.distance_filter_slider);
            // slider works in hundredths of a mile
            sb.setMax((int) (rr.getRadius() * 100));
            sb.setProgress((int) (distance * 100));
        }
        else {
            findViewById(R.id.distance_filter_text).setVisibility(View.GONE);
            findViewById(R.id.distance_filter_slider).setVisibility(View.GONE);
        }
    }

    private void setDistanceDisplay(double distance) {
        // One decimal place, so 4.57 shows as "within 4.6 miles".
        String span = String.format("within %.1f miles", distance);

        TextView tv = (TextView) findViewById(R.id.distance_filter_text);
        tv.setText(span);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user update the text and mark the filter modified; setProgress called
        // from code reports fromUser as false and is ignored here.
        if (fromUser) {
            final double min = 10.0d;
            // Progress below 10 is raised to 10, matching the 0.1 floor in setDistanceSlider:
            // progress 5 shows "within 0.1 miles", progress 240 shows "within 2.4 miles".
            int distance = progress < (int)min ? (int)min : progress;
            double d = ((double) distance) / 100.0;

            setDistanceDisplay(d);
            mFilterModified = true;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Ignored
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ignored
    }

    /**
     * A stored filter with a positive distance is shown at once; otherwise the text and slider are
     * hidden with INVISIBLE, keeping their space, while the radius is fetched.
     */
    private void setupDistanceSlider() {
        SeekBar sb = (SeekBar) findViewById(R.id.distance_filter_slider);

        if ((m_filter != null) && (m_filter.distance > 0.0)) {
            setDistanceSlider(m_filter.radius, m_filter.distance);
        }
        else {
            findViewById(R.id.distance_filter_text).setVisibility(View.INVISIBLE);
            sb.setVisibility(View.INVISIBLE);

            View v = findViewById(R.id.download_state_text);
            v.setVisibility(View.VISIBLE);

            Tasks.execBG(new SelfTask(this, DOWNLOAD_DISTANCE_RADIUS));
        }

        // The listener is attached in both branches, so drags after the download also update the
        // text.
        sb.setOnSeekBarChangeListener(this);
    }

    /**
     * The six items are added in a fixed order; selectCusineBasedOnRestaurantType and
     * isCuisinesChanged rely on their child indices 0 to 5.
     */
    private void setupFindByCuisinesView() {
        findViewById(R.id.find_by_cuisine_scroll_view).setVisibility(View.VISIBLE);
        
        ViewGroup v = (ViewGroup) findViewById(R.id.find_by_cuisine_container);
        v.addView(new QuickSearchGridItem.QuickGridItemBuilder(this,
                getString(R.string.pizza), R.drawable.category_pizza, 4)
                .savedItem(false).listener(LogClickListener.get(this)).build());
        v.addView(new QuickSearchGridItem.QuickGridItemBuilder(this,
                getString(R.string.chinese_restaurants), R.drawable.category_chinese, 4)
                .savedItem(false).listener(LogClickListener.get(this)).build());
        v.addView(new QuickSearchGridItem.QuickGridItemBuilder(this,
                getString(R.string.mexican_restaurants), R.drawable.category_mexican, 4)
                .savedItem(false).listener(LogClickListener.get(this)).build());
        v.addView(new QuickSearchGridItem.QuickGridItemBuilder(this,
                getString(R.string.coffee_shops), R.drawable.category_coffee, 4)
                .savedItem(false).listener(LogClickListener.get(this)).build());
        v.addView(new QuickSearchGridItem.QuickGridItemBuilder(this,
                getString(R.string.fastfood_restaurants), R.drawable.category_bucket, 4)
                .savedItem(false).listener(LogClickListener.get(this)).build());
        v.addView(new QuickSearchGridItem.QuickGridItemBuilder(this,
                getString(R.string.all_restaurants), R.drawable.category_all_restaurants, 4)
                .savedItem(false).listener(LogClickListener.get(this)).build());

        // Every grid item gets the same width from calculateWidthOfEachItem.
        int width = calculateWidthOfEachItem();
        int l = v.getChildCount();
        View view;
        for (int i = 0; i < l; i++) {
            view = v.getChildAt(i);
            if (view instanceof QuickSearchGridItem) {
                ViewGroup.LayoutParams vParams = view.getLayoutParams();
                vParams.width = width;
            }
        }
        
        selectCusineBasedOnRestaurantType(v);
    }

    /**
     * Preselects the item whose index matches the restaurantType extra, falling back to the
     * session's last search term. Matching is exact and case-sensitive: "Coffee Shops" selects
     * child 3 and sets m_InitialCuisineId to 3, while "coffee shops" selects nothing and leaves it
     * at -1.
     */
    private void selectCusineBasedOnRestaurantType(ViewGroup v) {
        Intent intent = getIntent();
        String searchTerm = intent.getStringExtra("restaurantType"); 
        if (searchTerm == null){
            searchTerm = Data.srpSession().getLastSearchTerm();
        }
        if (searchTerm != null){
            if (searchTerm.equals("Pizza")) {
                v.getChildAt(0).setSelected(true);
                m_InitialCuisineId = 0;
            }else if (searchTerm.equals("Chinese Restaurants")) {
                v.getChildAt(1).setSelected(true);
                m_InitialCuisineId = 1;
            }else if (searchTerm.equals("Mexican Restaurants")) {
                v.getChildAt(2).setSelected(true);
                m_InitialCuisineId = 2;
            }else if (searchTerm.equals("Coffee Shops")) {
                v.getChildAt(3).setSelected(true);
                m_InitialCuisineId = 3;
            }else if (searchTerm.equals("Fast Food Restaurants")) {
                v.getChildAt(4).setSelected(true);
                m_InitialCuisineId = 4;
            }else if (searchTerm.equals("Breakfast, Brunch & Lunch Restaurants")) {
                v.getChildAt(5).setSelected(true);
                m_InitialCuisineId = 5;
            }            
        }
    }

    /**
     * Clears the first selected grid item and stops; selections here come only from the one-item
     * preselect and onClickCuisineFilter, so at most one is selected and one pass is enough.
     */
    private void deselectPreviousSelection(){
       ViewGroup v = (ViewGroup) findViewById(R.id.find_by_cuisine_container);
       int l = v.getChildCount();
       View view;
       for (int i = 0; i < l; i++) {
           view = v.getChildAt(i);
           if (view instanceof QuickSearchGridItem){
               if (view.isSelected()){
                   view.setSelected(false);
                   return;
               }
           }
       }
    }
    
    /**
     * Divides the padded screen width by the number of 28-unit cells that fit, capped at 6.
     * Example: if convertDp gives 30 for 10 and 84 for 28 on a 1080-wide screen, viewWidth is
     * 1020, 12 cells fit, and each item is 1020 / 6 = 170; if only 4 fit, each is a quarter of
     * viewWidth.
     */
    private int calculateWidthOfEachItem() {
        int width = 0;
        int winHorizontalPadding = 10;
        int viewWidth = ViewUtil.getScreenWidth() - ViewUtil.convertDp(winHorizontalPadding, this) * 2;
        int itemNumPerRow = viewWidth / ViewUtil.convertDp(28, this);
        width = itemNumPerRow < 6 ? viewWidth / itemNumPerRow : viewWidth / 6;
        return width;
    }

    /**
     * Toggles the tapped item: tapping the selected one clears it, and tapping another moves the
     * selection. wasSelected is read first because deselectPreviousSelection may clear this very
     * view.
     */
    private void onClickCuisineFilter(View v) {
        boolean wasSelected = v.isSelected();
        deselectPreviousSelection();
        if (!wasSelected) {
            v.setSelected(true);
        }
    }
    
    /**
     * Get the id of the resource with the resource name.
     */
    private int getResId(String resIdCommonText, int position) {
        // Example: the format with the package name and position 2 becomes
        // "<package>:id/filter_line_2"; getIdentifier returns 0 when no such id exists.
        return getResources().getIdentifier(String.format(resIdCommonText, position), null, null);
    }

    /**
     * Setup UI for filters.
     */
    private void setFilters() {
        // filter on line, group on bottom
        ArrayList<Integer> groupIndex = new ArrayList<Integer>();

        String packageName = getPackageName();
        int resId;
        // Each row must hold at least one entry, since its first element decides placement. A row
        // goes to the group list when its group is non-empty and not "Price", or when its index is
        // 4 or more, because && binds before ||. Example: a "Price" row at index 1 fills
        // filter_line_2.
        for (int i = 0; i < filters.length; i++) {
            FilterInfo[] filterLine = filters[i];

            if (!TextUtils.isEmpty(filterLine[0].group) && !"Price".equals(filterLine[0].group)
                    || i >= 4) {
                groupIndex.add(Integer.valueOf(i));
                continue;
            }

            resId = getResId(packageName + ":id/filter_line_%d", (i + 1));
            LinearLayout ll = (LinearLayout) findViewById(resId);
            // The weight sum equals the item count and each item gets weight 1, so the items share
            // the row equally.
            ll.setWeightSum(filterLine.length);

            for (int j = 0; j < filterLine.length; j++) {
                FilterItemView filterView = new FilterItemView(this);
                // Row i and column j identify this entry in filters.
                filterView.setData(filterLine[j].label, getImageResourceId(filterLine[j].label), i, j,
                        filterLine[j].selected, this);
                filterView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                ll.addView(filterView);
            }

            ll.setVisibility(View.VISIBLE);
        }

        int index = 0;
        // Only the first three grouped rows are shown, in filter_group_line_1 to 3, and later ones
        // are skipped. Example: grouped rows 2, 4, 5 and 6 show 2, 4 and 5.
        for (Integer gIndex : groupIndex) {
            if (index > 2) {
                break;
            }

            resId = getResId(packageName + ":id/filter_group_line_%d", (index + 1));
            LinearLayout ll = (LinearLayout) findViewById(resId);

            // The map below is keyed by the row index in filters, not by the display slot, which
            // is the key onActivityResult looks up.
            FilterInfo[] filterGroupLine = filters[gIndex.intValue()];
            FilterGroupItemView groupItemView = new FilterGroupItemView(this);
            // group item view is used to handle the filter changes happened in filter group options window
            mGroupItemView.put(gIndex, groupItemView);
            groupItemView.setData(filterGroupLine, gIndex, this);

            ll.addView(groupItemView);
            ll.setVisibility(View.VISIBLE);

            index++;
        }
    }

    /**
     * Get image resource ID to show on FilterItem view for the given label, or <code>0</code> if it has no image.
     *
     * @param label
     * @return
     */
    private int getImageResourceId(String label) {
        if (label.equals("Coupons") || label.equals("Coupons and Deals")) {
            return R.drawable.category_coupon;
        }
        else if (label.equals("Book a Table")) {
            return R.drawable.category_booktable;
        }
        else if (label.equals("Order Online")) {
            return R.drawable.category_order_online;
        }
        else if (label.equals("Make an Appointment") ||
                label.equals("Book an Appointment")) {
            return R.drawable.category_appointment;
        }

        return 0;
    }

    /**
     * Any sort extra other than "distance" or "name" (case-insensitive), or none at all, leaves
     * best match checked.
     */
    private void initSortBy(Intent intent) {
        m_sortById = R.id.filter_sortby_best_match;

        String temp = intent.getStringExtra("sort");
        if (temp != null) {
            if (temp.compareToIgnoreCase("distance") == 0) {
                m_sortById = R.id.filter_sortby_distance;
            }
            else if (temp.compareToIgnoreCase("name") == 0) {
                m_sortById = R.id.filter_sortby_name;
            }
        }

        // Set before setChecked fires onCheckedChanged, so that first call is not counted as a
        // change.
        mInitSortBy = true;
        RadioGroup radioGroup_sortState = (RadioGroup) findViewById(R.id.radio_sortby_list);
        radioGroup_sortState.setOnCheckedChangeListener(this);
        RadioButton radioSort = (RadioButton) findViewById(m_sortById);
        radioSort.setChecked(true);
    }

    /**
     * Type 0 maps to logging type 1, and every other type maps to 0.
     */
    private int getSRPLoggingType(int filterType) {
        switch (filterType) {
        case 0:
            return 1;
        }
        return 0;

    }

    @Override
    protected void onResume() {
        super.onResume();
        SRPLogging.setFilterPageName(getSRPLoggingType(filterType));
        LocalyticsLogging.getInstance().eventPageView(getString(R.string.localytics_filters));
        getActionBarToolbar();
        // Replaces the default toolbar items with cancel, reset and apply, whose clicks come back
        // into onClick under toolbar_item_one_id to toolbar_item_three_id.
        final boolean setDualToolBarItemsVisibility = true;
        setDualToolBarItemsVisibility(setDualToolBarItemsVisibility);
    }

    private void setDualToolBarItemsVisibility(boolean setDualToolBarItemsVisibility){
        if (setDualToolBarItemsVisibility){
            final boolean REMOVE_PADDING = true;
            showDualActionToolBarItem(R.id.toolbar_item_one_id, this.getString(android.R.string.cancel) , this, REMOVE_PADDING);
            showDualActionToolBarItem(R.id.toolbar_item_two_id, this.getString(R.string.reset) , this, REMOVE_PADDING);
            showDualActionToolBarItem(R.id.toolbar_item_three_id, this.getString(R.string.apply) , this, REMOVE_PADDING);
            showToolbarDefaultItems(false);
        } 
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (group.getId()) {
        case R.id.radio_sortby_list:
            RadioButton b = (RadioButton)findViewById(checkedId);
            if (b.isChecked()){
                m_sortById = checkedId;
                updatePressedState((RadioButton) findViewById(m_sortById), true);
            }

            b = (RadioButton) findViewById(R.id.filter_sortby_best_match);
            RadioButton d = (RadioButton) findViewById(R.id.filter_sortby_distance);
            RadioButton n = (RadioButton) findViewById(R.id.filter_sortby_name);
            updatePressedState(b, b.isChecked());
            updatePressedState(d, d.isChecked());
            updatePressedState(n, n.isChecked());

            if (!mInitSortBy) {
                mFilterModified = true;
            }
            mInitSortBy = false;
            break;
        }
    }

    /**
     * Helper method to update the pressed state of a filter button. Changes the filter text color, and sets text style
     * to bold if filter if active, plain if not.
     * 
     * @param button
     * @param active
     */
    private void updatePressedState(RadioButton button, boolean active) {
        if (active) {
            button.setTextColor(Color.parseColor("#222222"));
            button.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else {
            button.setTextColor(Color.parseColor("#555555"));
            button.setTypeface(Typeface.DEFAULT);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any view registered with this listener must be a RadioButton, or the cast fails.
        updatePressedState((RadioButton) buttonView, isChecked);
    }

    /**
     * Reads the slider back into m_filter.distance, raising progress below 10 to 10 as
     * onProgressChanged does. Without a filter, a new one is created that carries only the
     * distance. An existing distance is kept when it truncates to the same hundredths: a
     * downloaded 4.5689… gives 456, so progress 456 keeps the exact value and progress 500
     * replaces it with 5.0.
     */
    private void collectDistanceFilterData(){
        SeekBar sb = (SeekBar) findViewById(R.id.distance_filter_slider);
        int distance = sb.getProgress();

        final int min = 10;
        distance = distance < min ? min : distance;

        if (m_filter == null) {
            m_filter = new RestaurantFilter();
            m_filter.distance = ((double) distance) / 100.0;
        }
        else {
            if (distance != (int)(m_filter.distance * 100.0)) {
                m_filter.distance= ((double) distance) / 100.0;
            }
        }

    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id; the group, filter item and cuisine cases come from views built in
        // this activity, and the rest come from the toolbar.
        int id = v.getId();
        switch (id) {
       
            case R.id.filter_group_btn:
            case R.id.filter_group_txt1:
            case R.id.filter_group_txt2: {
                // The view's Integer tag is the filters row index; the whole row and its index go
                // to FilterGroupOptionsActivity, whose result comes back in onActivityResult.
                Intent intent = new Intent(this, FilterGroupOptionsActivity.class);
                intent.putExtra("filterGroup", filters[((Integer) v.getTag()).intValue()]);
                intent.putExtra("filterGroupIndex", ((Integer) v.getTag()).intValue());
                this.startActivityForResult(intent, FILTER_GROUP_OPTIONS_RESULT);
                break;
            }

            case R.id.filter_item_view: {
                String tag = (String) v.getTag(R.id.srp_filter_item_x_y);
                // The tag has the form "row,column", so "2,1" gives x = 2 and y = 1.
                int x = Integer.parseInt(tag.substring(0, tag.indexOf(",")));
                int y = Integer.parseInt(tag.substring(tag.indexOf(",") + 1));

                TextView tv = (TextView) v.getTag(R.id.srp_filter_item_text_view);
                // Toggles the view and the matching filters[x][y].selected flag together, using
                // the same colours and weights as updatePressedState.
                if (v.isSelected()) {
                    v.setSelected(false);
                    filters[x][y].selected = false;

                    tv.setTextColor(Color.parseColor("#555555"));
                    tv.setTypeface(Typeface.DEFAULT);
                }
                else {
                    v.setSelected(true);
                    filters[x][y].selected = true;

                    tv.setTextColor(Color.parseColor("#222222"));
                    tv.setTypeface(Typeface.DEFAULT_BOLD);
                }

                mFilterModified = true;
                break;
            }
            // Find by cuisines
            case R.id.filters_cuisines_griditem:
                onClickCuisineFilter(v);
                break;
            // CLICKED ON CANCEL
            case R.id.toolbar_item_one_id:
                SRPLogging.INSTANCE.loggingFilterClick(this, "371");
                // Finishes without setResult, so the caller gets the default cancelled result and
                // none of the changes.
                finish();
                break;

            // CLICKED ON DONE
            case R.id.toolbar_item_three_id:
                Intent intent = new Intent();

                // Sort
                String temp = "relevance";
                if (m_sortById == R.id.filter_sortby_distance) {
                    temp = "distance";
                }
                else if (m_sortById == R.id.filter_sortby_name) {
                    temp = "name";
                }

                intent.putExtra("sort", temp);

                // Distance and cuisine extras are added only for type 0.
                if (filterType == 0){               
                    // Distance
                    collectDistanceFilterData();
                    intent.putExtra("restaurantFilter", m_filter);
                    isCuisinesChanged(intent);
                }

                // Filters
                Bundle bundle = new Bundle();
                // The filters array carries every in-place toggle and group replacement made on
                // this screen.
                bundle.putSerializable("filters", filters);
                intent.putExtras(bundle);

                // Cuisine changes are reported through cuisineChanged and do not set this flag.
                intent.putExtra("filtersChanged", mFilterModified);
                setResult(Activity.RESULT_OK, intent);

                // Log done click
                SRPLogging.INSTANCE.loggingFilterClick(this, "2469");
                finish();
                break;
        }
    }

    /**
     * Set activity result after select filter options.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case FILTER_GROUP_OPTIONS_RESULT:
            if (resultCode == Activity.RESULT_OK) {
                // The updated group arrives as a Parcelable array and is copied into a FilterInfo
                // array element by element; a missing extra leaves gInfos null.
                Parcelable[] filterGroups = data.getParcelableArrayExtra("filterUpdatedGroup");

                FilterInfo[] gInfos = null;
                if (filterGroups != null) {
                    gInfos = new FilterInfo[filterGroups.length];
                    for (int i = 0; i < filterGroups.length; i++) {
                        gInfos[i] = (FilterInfo) filterGroups[i];
                    }
                }

                // The index defaults to 0, and the replaced row is pushed to the group view mapped
                // under that row in setFilters.
                int index = data.getIntExtra("filterResultGroupIndex", 0);
                filters[index] = gInfos;
                // update local stored filter groups to notify that filter items are changed in group options 
                mGroupItemView.get(index).setSelectedFilters(filters[index]);
                mFilterModified = true;
            }
            break;
        }
    }

    /**
     * Maps the label of a cuisine item to the restaurant type passed back to the search results page.
     */
    private String getBackEndRestaurantTypeFromTag(String tag) {
        // Compares the tag against the same label strings used to build the grid; an unmatched tag
        // returns null.
        String result = null;

        if (tag.equals(getString(R.string.pizza))) {
            result = "Pizza";
        }
        else if (tag.equals(getString(R.string.chinese_restaurants))) {
            result = "Chinese Restaurants";
        }
        else if (tag.equals(getString(R.string.mexican_restaurants))) {
            result = "Mexican Restaurants";
        }
        else if (tag.equals(getString(R.string.coffee_shops))) {
            result = "Coffee Shops";
        }
        else if (tag.equals(getString(R.string.fastfood_restaurants))) {
            result = "Fast Food Restaurants";
        }
        else if (tag.equals(getString(R.string.all_restaurants))) {
            result = "Breakfast, Brunch & Lunch Restaurants";
        }

        return result;
    }

    /**
     * Writes false defaults for cuisineChanged and cuisineSelected, then walks the grid. A
     * selected item other than the initial one reports that cuisine and stops. An initial item
     * left unselected reports all restaurants with type "1". Example with initial 2: selecting 0
     * sends "Pizza"; clearing 2 with nothing else selected sends "1" and "Restaurants"; keeping 2
     * sends cuisineChanged false and cuisineSelected true.
     */
    private void isCuisinesChanged(Intent intent) {
        ViewGroup v = (ViewGroup) findViewById(R.id.find_by_cuisine_container);
        boolean selected = false;

        intent.putExtra("cuisineChanged", false);
        intent.putExtra("cuisineSelected", false);

        int l = v.getChildCount();
        View view;
        for (int i = 0; i < l; i++) {
            view = v.getChildAt(i);
            boolean status = view.isSelected();
            if (status) {
                selected = true;
            }
            if (view instanceof QuickSearchGridItem) {
                // An item after the initial index can still overwrite the all-restaurants values
                // written for an earlier cleared initial item.
                if (status && i != m_InitialCuisineId) {
                    intent.putExtra("cuisineChanged", true);
                    String restaurantType = getBackEndRestaurantTypeFromTag((String) view.getTag());

                    intent.putExtra("restaurantType", restaurantType);
                    intent.putExtra("searchTerm", restaurantType);

                    selected = false;
                    break;
                }
            }

            if (i == m_InitialCuisineId){
                if (!status){
                    // set for 'All Restaurants'
                    intent.putExtra("cuisineChanged", true);
                    intent.putExtra("restaurantType", "1");
                    intent.putExtra("searchTerm", "Restaurants");
                    selected = false;
                }
            }
        }
        // True only when the initial item is still selected and no other selected item ended the
        // loop first.
        if (selected) {
            intent.putExtra("cuisineSelected", true);
        }
    }
}
