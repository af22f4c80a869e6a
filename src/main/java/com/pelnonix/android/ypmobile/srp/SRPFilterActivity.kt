/*
 * Shows a filter screen for search results and returns the user's choices to the caller as an
 * Intent result. onCreate reads the sort order, an optional restaurant distance filter and a
 * serialized two-level FilterInfo array from the launching Intent. It then builds the sort radio
 * group, the cuisine grid and distance slider (only for type 0), rows of toggle items and up to
 * three filter-group entries. Clicks edit the filters array in place and set mFilterModified;
 * applying packs sort, distance, cuisine and filters into the result and finishes. The distance
 * radius is fetched through SelfTask ids that runTask dispatches: the download runs in the
 * background, then posts a downloaded or failed id back to the UI. Filter groups are edited in
 * FilterGroupOptionsActivity, and onActivityResult puts the edited group back by its index.
 */
package com.pelnonix.android.ypmobile.srp

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.view.WindowCompat

import com.google.android.flexbox.FlexboxLayout
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FilterInfo
import com.pelnonix.android.ypmobile.data.RestaurantFilter
import com.pelnonix.android.ypmobile.data.RestaurantRadius
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.SRPLogging
import com.pelnonix.android.ypmobile.task.RestaurantRadiusTask
import com.pelnonix.android.ypmobile.view.FilterGroupItemView
import com.pelnonix.android.ypmobile.view.FilterItemView
import com.pelnonix.android.ypmobile.view.QuickSearchGridItem

import java.util.Arrays
import java.util.HashMap
import java.util.Locale
import java.util.function.Predicate

/**
 * Implements every listener interface itself, so each view can be given `this`; SelfTask.Callback
 * routes task ids to runTask.
 */
class SRPFilterActivity : YPContainerActivity(), View.OnClickListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, SelfTask.Callback {
    
    // Constants
    private val DOWNLOAD_DISTANCE_RADIUS = 100
    /**
     * Task ids handled in runTask: DOWNLOAD_DISTANCE_RADIUS is scheduled on the background
     * executor, and this id and DISTANCE_RADIUS_FAILED are posted back to the UI thread.
     */
    private val DISTANCE_RADIUS_DOWNLOADED = 101
    private val DISTANCE_RADIUS_FAILED = 102
    /**
     * Request code for FilterGroupOptionsActivity, matched in onActivityResult.
     */
    private val FILTER_GROUP_OPTIONS_RESULT = 1

    // Data members
    private var filterType = 0
    /**
     * The outer index is a filter group and the inner array its entries. Groups are drawn as rows
     * of items or as group views depending on the first entry's group name. Entries are mutated in
     * place and sent back serialized on apply.
     */
    private var filters: Array<Array<FilterInfo>?>? = null
    /**
     * Returned as "filtersChanged" on apply.
     */
    private var mFilterModified = false
    /**
     * True while initSortBy checks the starting radio button, so the resulting onCheckedChanged is
     * not counted as a user edit; only the next sort-group callback clears it.
     */
    private var mInitSortBy = false
    /**
     * Distance filter taken from the Intent, from the radius download, or created lazily in
     * collectDistanceFilterData.
     */
    private var m_filter: RestaurantFilter? = null
    /**
     * View id of the checked sort button, mapped to "relevance", "distance" or "name" on apply.
     */
    private var m_sortById = 0
    /**
     * Keyed by the group's index in filters, not by its slot on screen, so onActivityResult can
     * find the view for a returned group index.
     */
    private var mGroupItemView: HashMap<Int, FilterGroupItemView> = HashMap()
    /**
     * Child index in the cuisine grid that was preselected from the incoming restaurant type; -1
     * when none matched.
     */
    private var m_InitialCuisineId = -1
    
    /**
     * Width left after a 10dp margin on each side, divided by how many 28dp columns fit, with the
     * column count capped at 6. Example: 1000px available and 28dp = 84px gives 11 columns, capped
     * to 6, so each item is 166px; if only 4 fit, each is 250px.
     */
    private fun calculateWidthOfEachItem(): Int {
        // math: available_width / no_of_columns = single_item_width
        // at most 6 items are shown per row
        val screenWidth = ViewUtil.getScreenWidth() - 2 * ViewUtil.convertDp(10, this)
        var noOfColumns = screenWidth / ViewUtil.convertDp(28, this)

        if (noOfColumns >= 6)
            return screenWidth / 6
        else
            return screenWidth / noOfColumns
    }
    
    /**
     * Slider progress is in hundredths of a mile, clamped to at least 10 (0.1 mile); e.g. progress
     * 250 stores a distance of 2.5. The filter is only written when the value differs and the
     * slider is visible.
     */
    private fun collectDistanceFilterData() {
        val seekBar = findViewById<SeekBar>(R.id.filter_distance_slider)
        var sliderDistance = seekBar.progress
        if (sliderDistance < 10) {
            sliderDistance = 10
        }

        if (m_filter == null) {
            m_filter = RestaurantFilter()
        } else if (sliderDistance == (m_filter!!.distance * 100).toInt()) {
            return
        }

        // A hidden slider (no point radius, or download failed) keeps the filter's existing
        // distance; a filter created just above stays at its defaults.
        if (seekBar.visibility != View.VISIBLE) {
            return
        }
        m_filter!!.distance = sliderDistance / 100.0
    }
    
    /**
     * Clears the first selected QuickSearchGridItem; onClickCuisineFilter keeps at most one
     * selected, so stopping at the first is enough.
     */
    private fun deselectPreviousSelection() {
        val cuisineContainer = findViewById<ViewGroup>(R.id.restaurant_cuisines)

        val items = cuisineContainer.childCount
        var previouslySelectedItem: View

        for (i in 0 until items) {            
            previouslySelectedItem = cuisineContainer.getChildAt(i)
            if (previouslySelectedItem is QuickSearchGridItem &&
                    previouslySelectedItem.isSelected()) {
                previouslySelectedItem.setSelected(false)
                break
            }
        }
        // Requests a new layout pass after the selection change.
        cuisineContainer.requestLayout()
    }
    
    /**
     * Runs on the background thread and calls task.execute() directly. With no location,
     * DISTANCE_RADIUS_DOWNLOADED is never posted, so the throbber stays visible. If the task
     * throws, DISTANCE_RADIUS_FAILED is posted instead.
     */
    private fun downloadDistanceRadius() {
        var locationInfo = Data.appSession().location
        if (locationInfo == null) {
            Log.i("TODO", "no location available")
            return
        }
        
        // execute() runs synchronously on the calling thread, so the result is available on the
        // next line.
        var task = RestaurantRadiusTask(this)
        task.setLatitude(locationInfo.latitude)
        task.setLongitude(locationInfo.longitude)
        
        try {
            var result = task.execute()
            if (m_filter == null) {
                m_filter = RestaurantFilter()
            }
            
            // The downloaded radius also becomes the starting distance. The session copy is what
            // runTask reads for DISTANCE_RADIUS_DOWNLOADED, so it must be stored before that id is
            // posted.
            m_filter!!.radius = result
            m_filter!!.distance = result.radius
            
            Data.srpSession().restaurantFilter = m_filter
            Tasks.execUI(SelfTask(this, DISTANCE_RADIUS_DOWNLOADED))            
        } catch (e: Exception) {
            e.printStackTrace()
            // runTask handles this id by hiding the throbber and the slider.
            Tasks.execUI(SelfTask(this, DISTANCE_RADIUS_FAILED))
        }
    }

    /**
     * Maps a cuisine grid item's String tag, compared against the same string resources used to
     * build the grid, to the backend restaurant type; returns null when nothing matches. It is the
     * reverse of the mapping in selectCusineBasedOnRestaurantType, so both must change together.
     */
    private fun getBackEndRestaurantTypeFromTag(tagName: String): String? {
        var result: String? = null
        if (tagName == getString(R.string.pizza))
            result = "Pizza"
        else if (tagName == getString(R.string.chinese))
            result = "Chinese Restaurants"
        else if (tagName == getString(R.string.mexican))
            result = "Mexican Restaurants"
        else if (tagName == getString(R.string.coffee))
            result = "Coffee Shops"
        else if (tagName == getString(R.string.fast_food))
            result = "Fast Food Restaurants"
        else if (tagName == getString(R.string.breakfast))
            result = "Breakfast, Brunch & Lunch Restaurants"

        return result
    }
    
    /**
     * Icon for a filter label, or 0 when the label has none; the value is passed straight to
     * FilterItemView.setData.
     */
    private fun getImageResourceId(resourceName: String): Int {
        when (resourceName) {
            "Coupons" -> return R.drawable.ic_srp_filter_coupons_updated
            "Coupons and Deals" -> return R.drawable.ic_srp_filter_coupons_updated

            "Make an Appointment" -> return R.drawable.ic_bpp_make_appointment
            "Order Online" -> return R.drawable.ic_bpp_order_online
            "Book an Appointment" -> return R.drawable.ic_bpp_make_appointment
            "Book a Table" -> return R.drawable.ic_bpp_book_a_table
            else -> return 0
        }
    }
    
    /**
     * Formats a fully qualified "package:id/name" pattern and resolves it by name, returning 0
     * when no such id exists; e.g. "pkg:id/filter_group_line_%d" with 2 resolves
     * filter_group_line_2.
     */
    private fun getResId(resourceName: String, filterName: Int ): Int {
        return resources.getIdentifier(java.lang.String.format(resourceName, filterName), null, null)        
    }
    /**
     * String variant; e.g. "pkg:id/filter_line_%s" with "price" resolves filter_line_price.
     */
    private fun getResId(resourceName: String, filterName: String): Int {
        return resources.getIdentifier(java.lang.String.format(resourceName, filterName), null, null)
    }
    
    /**
     * Logging page type: 1 for filter type 0, 0 for any other type.
     */
    private fun getSRPLoggingType(filterType: Int): Int {
        var index = 0
        if (filterType == 0) {
            index = 1
        }
        return index
    }

    /**
     * Maps the "sort" extra, case-insensitively, to a radio id and defaults to relevance for a
     * missing or unknown value. The listener is attached before the button is checked, so the
     * check passes through onCheckedChanged with mInitSortBy set.
     */
    private fun initSortBy(intentObj: Intent) {
        m_sortById = R.id.filter_sortby_relevance
        val sortByValue = intentObj.getStringExtra("sort")
        if (sortByValue != null) {
            if (sortByValue.equals("distance", ignoreCase = true))
                m_sortById = R.id.filter_sortby_distance
            else if (sortByValue.equals("name", ignoreCase = true))
                m_sortById = R.id.filter_sortby_name
        }
        this.mInitSortBy = true
        val rGroup = findViewById<RadioGroup>(R.id.filter_sortby_radio_grp)
        rGroup.setOnCheckedChangeListener(this)
        val rButton = findViewById<RadioButton>(m_sortById)
        rButton.setChecked(true)
    }

    /**
     * Writes cuisineChanged, cuisineSelected, restaurantType and searchTerm into the result. A
     * selected child at a new index wins and returns at once. A "Reset" tag or a deselected
     * initial child reverts to "Restaurants" with type "1". Example: initial Pizza (0), user picks
     * Mexican (2): i=0 writes the revert values, then i=2 overwrites them with "Mexican
     * Restaurants".
     */
    private fun isCuisinesChanged(intent: Intent) {
        val cuisinesView = findViewById<ViewGroup>(R.id.restaurant_cuisines)
        intent.putExtra("cuisineChanged", false)
        intent.putExtra("cuisineSelected", false)

        var isAnyCuisineSelected = false

        val items = cuisinesView.childCount
        var selectedItem: View

        for (i in 0 until items) {
            selectedItem = cuisinesView.getChildAt(i)

            // Counts any selected child, whether or not it is a QuickSearchGridItem.
            isAnyCuisineSelected = isAnyCuisineSelected or selectedItem.isSelected()

            if (selectedItem is QuickSearchGridItem && selectedItem.isSelected()
                && i != m_InitialCuisineId) {

                intent.putExtra("cuisineChanged", true)

                val cuisineTag = selectedItem.getTag() as String
                val restaurantType = getBackEndRestaurantTypeFromTag(cuisineTag)
                intent.putExtra("restaurantType", restaurantType)
                intent.putExtra("searchTerm", restaurantType)
                intent.putExtra("cuisineSelected", true)
                return
            } else if ((cuisinesView.getTag() != null && cuisinesView.getTag().equals("Reset"))
                || (i == m_InitialCuisineId && !selectedItem.isSelected())) {

                intent.putExtra("cuisineChanged", true)
                intent.putExtra("restaurantType", "1")
                intent.putExtra("searchTerm", "Restaurants")
                // Reverting clears the flag, though a later selected child sets it again through
                // the or.
                isAnyCuisineSelected = false
            }
        }

        // record that at least one cuisine is selected
        if (isAnyCuisineSelected) {
            intent.putExtra("cuisineSelected", true)
        }
    }

    /**
     * Reads the state before deselectPreviousSelection clears it. Clicking the selected item
     * therefore only deselects it, while clicking another moves the selection.
     */
    private fun onClickCuisineFilter(view: View) {
        val isSelected = view.isSelected()
        deselectPreviousSelection()

        if (!isSelected) {
            view.setSelected(true)
        }
    }

    /**
     * Takes the cuisine from the "restaurantType" extra, or else from the session's last search
     * term. Indices follow the child order set in setupFindByCuisinesView; an unknown term leaves
     * -1 and nothing selected.
     */
    private fun selectCusineBasedOnRestaurantType(cuisines: ViewGroup) {
        // Now select the current one!
        var previousCuisine: String? = intent.getStringExtra("restaurantType")
        if (previousCuisine == null) {
            previousCuisine = Data.srpSession().lastSearchTerm
        }

        m_InitialCuisineId = -1

        if (previousCuisine != null) {
            when (previousCuisine) {
                "Pizza" -> m_InitialCuisineId = 0
                "Chinese Restaurants" -> m_InitialCuisineId = 1
                "Mexican Restaurants" -> m_InitialCuisineId = 2
                "Coffee Shops" -> m_InitialCuisineId = 3
                "Fast Food Restaurants" -> m_InitialCuisineId = 4
                "Breakfast, Brunch & Lunch Restaurants" -> m_InitialCuisineId = 5
                else -> {
                }
            }
            if (m_InitialCuisineId > -1) {
                val selectedView = cuisines.getChildAt(m_InitialCuisineId)
                selectedView.setSelected(true)
            }
        }
    }

    /**
     * Formats to one decimal with the default locale; e.g. 2.46 shows "within 2.5 miles".
     */
    private fun setDistanceDisplay(sliderDistance: Double) {
        val theText = String.format("within %.1f miles", sliderDistance)
        val textView = findViewById<TextView>(R.id.filter_distance_text)
        textView.setText(theText)
    }
    
    /**
     * Hides both views unless the radius exists and is a point type. Otherwise the distance is
     * clamped to 0.1–10.7 miles and shown on a slider in hundredths. Example: 3.0 with a
     * "restaurantFilter" extra sets max min(6.0, 10.7)*100 = 600 and progress 300; without the
     * extra, max is 1070.
     */
    private fun setDistanceSlider(restaurantRadius : RestaurantRadius?, sliderDistance : Double) {
        if (restaurantRadius == null || !restaurantRadius.isTypePoint()) {
            findViewById<View>(R.id.filter_distance_text).visibility = View.GONE
            findViewById<View>(R.id.filter_distance_slider).visibility = View.GONE
            return
        }
        findViewById<View>(R.id.filter_distance_text).visibility = View.VISIBLE
        findViewById<View>(R.id.filter_distance_slider).visibility = View.VISIBLE
        var actualDistance = sliderDistance
        if (sliderDistance < 0.1) {
            actualDistance = 0.1
        } else if (sliderDistance > 10.7) {
            actualDistance = 10.7
        }
        setDistanceDisplay(actualDistance)
        val seekBar = findViewById<SeekBar>(R.id.filter_distance_slider)
        val hasFilter = this.intent.getParcelableExtra<Parcelable>("restaurantFilter")
        if (hasFilter != null) {
            seekBar.setMax((Math.min(2 * actualDistance, 10.7) * 100).toInt())
        } else {
            seekBar.setMax(1070)
        }
        seekBar.setProgress((actualDistance * 100).toInt())
    }
    
    /**
     * Only acts for true: sets close, title and reset items, hides the default toolbar items and
     * paints the bar white.
     */
    private fun setDualToolBarItemsVisibility (visibility : Boolean) {
        if (visibility) {
            showDualActionToolBarItem(R.id.toolbar_left_menu_item, getString(R.string.close), this, true)
            showDualActionToolBarItem(R.id.toolbar_center_title_item, getString(R.string.filters), this, true)
            showDualActionToolBarItem(R.id.toolbar_right_menu_item, getString(R.string.reset), this, true)
            showToolbarDefaultItems(false)
            findViewById<View>(R.id.toolbar_actionbar).setBackgroundColor(Color.parseColor("#FFFFFF"))
        }
    }
    
    /**
     * Clears the features and price rows. Among the first four groups, those whose first entry has
     * a blank or "Price" group become rows of FilterItemView. Every other group, including any at
     * index 4 or above, is queued, and the first three queued are drawn as FilterGroupItemView in
     * filter_group_line_1..3.
     */
    private fun setFilters() {
        var indexList = ArrayList<Int>()
        val packageName = packageName
        
        var lineView: FlexboxLayout? = findViewById(R.id.filter_line_features)
        if (lineView != null) lineView.removeAllViews()
        lineView = findViewById(R.id.filter_line_price)
        if (lineView != null) lineView.removeAllViews()
        
        for (i in filters!!.indices) {
            var breakOut = false
            // Classification looks only at the first entry's group name.
            if (!TextUtils.isEmpty(filters!![i]!![0].group) && !"Price".equals(filters!![i]!![0].group)) {
                breakOut = true
            }
            if (i < 4 && !breakOut) {
                for (j in filters!![i]!!.indices) {
                    // The row id comes from the lowercased group; e.g. "Price" targets
                    // filter_line_price, and a blank group targets filter_line_features.
                    lineView = findViewById(getResId("${packageName}:id/filter_line_%s", if (filters!![i]!![j].group != null && !filters!![i]!![j].group!!.isBlank()) filters!![i]!![j].group!!.lowercase(Locale.getDefault()) else "features"))
                    
                    var containerView = findViewById<LinearLayout>(getResId("${packageName}:id/filter_line_%s_container", if(filters!![i]!![j].group != null && !filters!![i]!![j].group!!.isBlank()) filters!![i]!![j].group!!.lowercase(Locale.getDefault()) else "features"))
                    
                    var itemView = FilterItemView(this)
                    val name = filters!![i]!![j].label
                    val res = getImageResourceId(filters!![i]!![j].label)
                    // Passes the entry's position i,j; onClick later finds the entry by two
                    // indices parsed from an "x,y" tag on the clicked view.
                    itemView.setData(name, res, i, j, filters!![i]!![j].selected, this)
                    if (lineView != null) lineView!!.addView(itemView)
                    if (containerView != null) containerView!!.visibility = View.VISIBLE
                }
            } else {
                indexList.add(i)
            }
        }
        
        // Only three group slots exist; e.g. with queued indices [4,5,6,7], group 7 is not shown.
        for (i in indexList.indices) {
            if (i > 2) {
                break
            }
            
            val layoutView = findViewById<LinearLayout>(getResId("${packageName}:id/filter_group_line_%d", i + 1))
            if (layoutView != null) layoutView.removeAllViews()
            
            val index = indexList[i]
            val filterGroup = filters!![index]
            
            val groupItemView = FilterGroupItemView(this)
            // Keyed by index in filters, which is the index FilterGroupOptionsActivity gets and
            // returns.
            mGroupItemView.put(index, groupItemView)
            // A group with nothing selected is treated as fully selected. The change is written
            // into filters and goes back to the caller on apply.
            if (Arrays.asList(*filterGroup!!).stream().allMatch(Predicate { obj: FilterInfo? -> obj!!.selected == false })) {
                // Set Complete Filter Group to be selected, when no item is selected
                for (filter in filterGroup) {
                    if (filter != null) filter.selected = true
                }
            }
            groupItemView.setData(filterGroup, index, this)
            
            layoutView.addView(groupItemView)
            layoutView.visibility = View.VISIBLE
        }
    }
    
    /**
     * With no filter, or a distance of zero or less, the slider and text go INVISIBLE (keeping
     * their space), the throbber shows and the radius download is queued in the background.
     * Otherwise the slider is set from the filter. The change listener is attached in both cases.
     */
    private fun setupDistanceSlider() {
        val seekBarView = findViewById<SeekBar>(R.id.filter_distance_slider)
        val filter: RestaurantFilter? = m_filter
        
        if (filter == null || filter!!.distance <= 0.0) {
            findViewById<View>(R.id.filter_distance_text).visibility = View.INVISIBLE
            seekBarView.visibility = View.INVISIBLE
            findViewById<View>(R.id.filter_throbber).visibility = View.VISIBLE
            Tasks.execBG(SelfTask(this, DOWNLOAD_DISTANCE_RADIUS))
        } else {
            var restaurantRadius = filter!!.radius
            setDistanceSlider(restaurantRadius, filter!!.distance)
        }
        seekBarView.setOnSeekBarChangeListener(this)
    }
    
    /**
     * Rebuilds the cuisine grid from scratch, so it can run again on reset. Child order is the
     * index that selectCusineBasedOnRestaurantType and m_InitialCuisineId rely on.
     */
    private fun setupFindByCuisinesView() {
        val layoutView = findViewById<View>(R.id.restaurant_cuisines_layout)
        layoutView.visibility = View.VISIBLE
        val cuisines = findViewById<ViewGroup>(R.id.restaurant_cuisines)
        cuisines.removeAllViews()
        // add children...
        var itemText = getString(R.string.pizza)
        var qgMenuItem = QuickSearchGridItem.QuickGridItemBuilder(this, itemText, R.drawable.ic_srp_filter_pizza, 4).savedItem(false).listener(LogClickListener.get(this)).build()
        cuisines.addView(qgMenuItem)
        itemText = getString(R.string.chinese)
        qgMenuItem = QuickSearchGridItem.QuickGridItemBuilder(this, itemText, R.drawable.ic_srp_filter_chinese, 4).savedItem(false).listener(LogClickListener.get(this)).build()
        cuisines.addView(qgMenuItem)
        itemText = getString(R.string.mexican)
        qgMenuItem = QuickSearchGridItem.QuickGridItemBuilder(this, itemText, R.drawable.ic_srp_filter_mexican, 4).savedItem(false).listener(LogClickListener.get(this)).build()
        cuisines.addView(qgMenuItem)
        itemText = getString(R.string.coffee)
        qgMenuItem = QuickSearchGridItem.QuickGridItemBuilder(this, itemText, R.drawable.ic_srp_filter_coffee, 4).savedItem(false).listener(LogClickListener.get(this)).build()
        cuisines.addView(qgMenuItem)
        itemText = getString(R.string.fast_food)
        qgMenuItem = QuickSearchGridItem.QuickGridItemBuilder(this, itemText, R.drawable.ic_srp_filter_fastfood, 4).savedItem(false).listener(LogClickListener.get(this)).build()
        cuisines.addView(qgMenuItem)
        itemText = getString(R.string.breakfast)
        qgMenuItem = QuickSearchGridItem.QuickGridItemBuilder(this, itemText, R.drawable.ic_srp_filter_breakfast, 4).savedItem(false).listener(LogClickListener.get(this)).build()
        cuisines.addView(qgMenuItem)
        
        val updatedWidth = calculateWidthOfEachItem()
        val childs = cuisines.childCount
        for (i in 0 until childs) {
            val view = cuisines.getChildAt(i)
            if (view is QuickSearchGridItem) {
                val params = view.layoutParams
                // Changes the existing layout params object in place rather than setting new
                // params.
                params.width = updatedWidth
            }
        }
        // Runs after the children exist, since it selects one by index.
        selectCusineBasedOnRestaurantType(cuisines)
    }
    
    /**
     * A checked button gets dark bold text; an unchecked one gets lighter regular text.
     */
    private fun updatePressedState(radioButton: RadioButton, isChecked: Boolean) {
        var boldTypeface: Typeface
        if (isChecked) {
            radioButton.setTextColor(resources.getColor(R.color.text_color_black22))
            boldTypeface = Typeface.DEFAULT_BOLD
        } else {
            radioButton.setTextColor(resources.getColor(R.color.text_color_black55))
            boldTypeface = Typeface.DEFAULT
        }
        radioButton.setTypeface(boldTypeface)
    }
    
    /**
     * Replaces the group at the returned index (default 0) with the edited array, refreshes that
     * group's view, marks the filters modified and enables apply. The view lookup requires that
     * setFilters drew the group.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILTER_GROUP_OPTIONS_RESULT) {
            if (resultCode == RESULT_OK) {
                var updatedFilterGroups: Array<FilterInfo>? = null
                var updatedFilterGroupList = data!!.getParcelableArrayExtra("filterUpdatedGroup")
                if (updatedFilterGroupList != null) {
                    updatedFilterGroups = updatedFilterGroupList.map { it as FilterInfo }.toTypedArray()
                }
                val position = data.getIntExtra("filterResultGroupIndex", 0)
                filters!![position] = updatedFilterGroups
                val groupItemView = mGroupItemView.get(position)!!
                val selectedFilters: Array<FilterInfo> = filters!![position]!!
                groupItemView.setSelectedFilters(selectedFilters)
                mFilterModified = true
                val applyButon = findViewById<Button>(R.id.filter_apply)
                applyButon.setEnabled(true)
            }
        }
    }
    
    /**
     * Assumes every checked-change callback comes from a RadioButton and only restyles it.
     */
    override fun onCheckedChanged(radioButton: CompoundButton, isChecked: Boolean) {
        updatePressedState(radioButton as RadioButton, isChecked)
    }
    
    /**
     * Acts only for the sort group: records the checked id and restyles all three buttons. Edits
     * made after initialisation also enable reset and apply and mark the filters modified.
     */
    override fun onCheckedChanged(radioGrp: RadioGroup, checkId: Int) {
        if (radioGrp.getId() == R.id.filter_sortby_radio_grp) {
            val button = findViewById<RadioButton>(checkId)
            if (button.isChecked()) {
                m_sortById = checkId
                updatePressedState(findViewById(checkId), true)
                val applyButon = findViewById<Button>(R.id.filter_apply)
                applyButon.setEnabled(true)
            }
            var sortBtn = findViewById<RadioButton>(R.id.filter_sortby_relevance)
            updatePressedState(sortBtn, sortBtn.isChecked())
            sortBtn = findViewById(R.id.filter_sortby_distance)
            updatePressedState(sortBtn, sortBtn.isChecked())
            sortBtn = findViewById(R.id.filter_sortby_name)
            updatePressedState(sortBtn, sortBtn.isChecked())

            if (!mInitSortBy) {
                setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
                val applyButon = findViewById<Button>(R.id.filter_apply)
                applyButon.setEnabled(true)
                mFilterModified = true
            }
            mInitSortBy = false
        }
    }
    
    /**
     * Dispatches by the clicked view's id.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            
            R.id.toolbar_left_menu_item -> {
                // Finishes without setResult, so the caller gets RESULT_CANCELED.
                SRPLogging.loggingFilterClick(this, "371")
                finish()
            }
            
            // The "Reset" tag is read later by isCuisinesChanged. Removing "restaurantType" and
            // setting the last search term to "Restaurants" makes the rebuilt grid select no
            // cuisine.
            R.id.toolbar_right_menu_item -> {
                mFilterModified = true
                var cuisinesView = findViewById<ViewGroup>(R.id.restaurant_cuisines)
                cuisinesView.setTag("Reset")
                deselectPreviousSelection()
                intent.removeExtra("restaurantType")
                Data.srpSession().lastSearchTerm = "Restaurants"
                intent.putExtra("searchTerm", Data.srpSession().lastSearchTerm)
                
                // Entries in named non-Price groups become selected, matching the "none selected
                // means all" rule in setFilters; Price and unnamed groups are cleared.
                for (i in filters!!.indices) {
                    var filterAtI = filters!!.get(i)
                    if (filterAtI != null) {
                        for (j in filterAtI!!.indices) {
                            var filterInfo = filterAtI!!.get(j)
                            if (filterInfo != null) {
                                var isSelected = false
                                if (!TextUtils.isEmpty(filters!!.get(i)!!.get(0).group)
                                    && "Price" != filters!!.get(i)!!.get(0).group
                                ) {
                                    isSelected = true
                                } else {
                                    isSelected = false
                                }
                                filterInfo!!.selected = isSelected
                            }
                        }
                    }
                }
                
                // A tag of 0 marks the slider as not moved since reset, so apply skips the
                // distance until onProgressChanged clears the tag. setupDistanceSlider still
                // reuses m_filter's current distance.
                if (filterType == 0) {
                    setupDistanceSlider()
                    val seekBar = findViewById<SeekBar>(R.id.filter_distance_slider)
                    seekBar.setTag(0)
                    setupFindByCuisinesView()
                }
                // Re-reads the Intent's "sort", so reset restores the sort order the screen was
                // opened with.
                initSortBy(intent)
                setFilters()
                
                val applyButon = findViewById<Button>(R.id.filter_apply)
                applyButon.setEnabled(true)
            }
            
            // Cuisine tile clicks enable reset and apply, then toggle selection.
            R.id.filters_cuisines_griditem -> {
                setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
                var applyButon = findViewById<Button>(R.id.filter_apply)
                applyButon.setEnabled(true)
                onClickCuisineFilter(v)
            }
            
            // The view's Int tag is the group's index in filters, sent with the group so the
            // result can be put back in place.
            R.id.filter_group, R.id.filter_group_layout -> {
                setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
                val intent = Intent(this, FilterGroupOptionsActivity::class.java)
                intent.putExtra("filterGroup", filters!![v.getTag() as Int] as Array<out Parcelable>)
                intent.putExtra("filterGroupIndex", v.getTag() as Int)
                startActivityForResult(intent, FILTER_GROUP_OPTIONS_RESULT)
            }
            
            // Builds the result: the sort name is always sent; distance and cuisine only for type
            // 0.
            R.id.filter_apply -> {
                val data = Intent()
                val sortById = m_sortById
                var sortBy = "relevance"
                if (sortById == R.id.filter_sortby_distance)
                    sortBy = "distance"
                else if (sortById == R.id.filter_sortby_name)
                    sortBy = "name"
                data.putExtra("sort", sortBy)
                
                if (filterType == 0) {
                    val seekBar = findViewById<SeekBar>(R.id.filter_distance_slider)
                    // A null tag means the slider was never reset, or was moved after a reset.
                    if (seekBar.getTag() == null) {
                        collectDistanceFilterData()
                        data.putExtra("restaurantFilter", m_filter)
                    }
                    isCuisinesChanged(data)
                }
                val bundle = Bundle()
                // Sends back the whole filters array with the in-place selection changes.
                bundle.putSerializable("filters", filters)
                data.putExtras(bundle)
                data.putExtra("filtersChanged", mFilterModified)
                setResult(RESULT_OK, data)
                SRPLogging.loggingFilterClick(this, "2469")
                finish()
            }
            
            // The "x,y" tag gives the entry's indices; e.g. "1,3" means filters[1][3]. The view
            // and the model entry are flipped together.
            R.id.filter_item_view -> {
                var applyButon = findViewById<Button>(R.id.filter_apply)
                applyButon.setEnabled(true)
                setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
                
                var filterGroup = v.getTag(R.id.srp_filter_item_x_y)
                var label = v.getTag(R.id.srp_filter_item_text_view) as TextView
                val x = filterGroup as String
                val posXStr = x.substring(0, x.indexOf(","))
                val posX = Integer.parseInt(posXStr)
                val posYStr = x.substring(x.indexOf(",") + 1)
                val posY = Integer.parseInt(posYStr)
                
                var isLabelBold:Boolean
                if (v.isSelected) {
                    v.setSelected(false)
                    filters!!.get(posX)!!.get(posY).selected = false
                    label.setTextColor(resources.getColor(R.color.text_color_black22))
                    isLabelBold = false
                } else {
                    v.setSelected(true)
                    filters!!.get(posX)!!.get(posY).selected = true
                    label.setTextColor(resources.getColor(R.color.text_color_blue_filter))
                    isLabelBold = true
                }
                
                var boldTypeface = Typeface.DEFAULT
                if (isLabelBold) {
                    boldTypeface = Typeface.DEFAULT_BOLD
                }
                label.setTypeface(boldTypeface)
                mFilterModified = true
            }
            
            // Only records the edit and enables reset and apply.
            R.id.srp_filter_checkbox -> {
                setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
                var applyBtn = findViewById<Button>(R.id.filter_apply)
                applyBtn.setEnabled(true)
                mFilterModified = true
            }
        }
    }
    
    /**
     * "type" defaults to 3, which takes the non-restaurant branch. The "filters" extra is
     * required. m_filter must be read before setupDistanceSlider, and apply starts disabled until
     * an edit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        setNavigationBarMargin()

        setContentView(R.layout.activity_srp_filter)
        val intentObj = intent
        filterType = intentObj.getIntExtra("type", 3)
        filters = intentObj.getExtras()!!.getSerializable("filters") as Array<Array<FilterInfo>?>?
        
        val margin = intentObj.getIntExtra("marginTop", 0)
        // The top spacer height takes the "marginTop" extra in pixels, defaulting to 0.
        val transparentView = findViewById<View>(R.id.transparent_view)
        var myParams = transparentView.layoutParams as LinearLayout.LayoutParams
        myParams.height  = margin 
        transparentView.layoutParams = myParams
        
        if (filterType == 0) {
            setupFindByCuisinesView()
            m_filter = intentObj.getParcelableExtra("restaurantFilter")
            setupDistanceSlider()
        } else {
            findViewById<View>(R.id.margin_view_for_non_restaurant_filter).visibility = View.VISIBLE
        }
        
        setFilters()
        SRPLogging.setFilterPageName(getSRPLoggingType(filterType))
        initSortBy(intentObj)

        actionBarToolbar
        setDualToolBarItemsVisibility(true)
        
        findViewById<Button>(R.id.filter_apply).setOnClickListener(this)
        findViewById<Button>(R.id.filter_apply).setEnabled(false)

    }
    
    /**
     * Only user drags count. Progress below 10 shows 0.1 mile, and e.g. 345 shows 3.5. Clearing
     * the tag makes apply collect the distance.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            var sliderDistance = progress
            if (progress < 10) {
                sliderDistance = 10
            }
            this.setDistanceDisplay(sliderDistance / 100.0)
            seekBar.setTag(null)
            mFilterModified = true
            val applyButon = findViewById<Button>(R.id.filter_apply)
            applyButon.setEnabled(true)
        }
    }
    
    /**
     * Restores the logging page name on return, e.g. from the group options screen.
     */
    override fun onResume() {
        super.onResume()
        SRPLogging.setFilterPageName(getSRPLoggingType(filterType))
    }
    
    /**
     * Touching the slider enables the reset item.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        setDualActionToolBarItemEnabled(R.id.toolbar_right_menu_item, true)
    }
    
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // No Action
    }
    
    /**
     * DOWNLOAD_DISTANCE_RADIUS runs on whatever thread execBG chose. DISTANCE_RADIUS_DOWNLOADED
     * reads the filter stored in the session by the download. DISTANCE_RADIUS_FAILED hides the
     * throbber and the slider.
     */
    override fun runTask(id: Int, vararg args: Any?) {
        if (id == DOWNLOAD_DISTANCE_RADIUS) {
            this.downloadDistanceRadius()
        } else if (id == DISTANCE_RADIUS_DOWNLOADED) {
            val filter: RestaurantFilter? = Data.srpSession().restaurantFilter
            if (filter != null) {
                findViewById<View>(R.id.filter_throbber).visibility = View.GONE
                this.setDistanceSlider(filter.radius, filter.distance)
            }
        } else if (id == DISTANCE_RADIUS_FAILED) {
            findViewById<View>(R.id.filter_throbber).visibility = View.GONE
            this.setDistanceSlider(null, 0.0)
        }
    }
}
