/*
 * Builds one group row of a filter list: a header with the group name, and below it a column of
 * right-to-left checkboxes, one per filter for up to four filters, plus a "Show All" link when the
 * group has more. setData stores the row position in the tags of the header, the group layout and
 * the checkbox container, then calls setSelectedFilters. setSelectedFilters can also be called on
 * its own to rebuild the checkboxes from the current selected flags. Checking a box writes the
 * flag back into its FilterInfo and notifies the stored click listener, which "Show All" also
 * uses.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.FilterInfo
import com.pelnonix.android.ypmobile.util.UIUtil

class FilterGroupItemView(context: Context) : RelativeLayout(context) {
    /** Number of filters shown as checkboxes; any further filters are reached through "Show All". */
    private val mNumOfFiltersToShow = 4
    var clickListener: View.OnClickListener? = null

    /** Inflate the view */
    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.view_filter_group_item, this)
    }

    /** Set data to group item */
    fun setData(filterGroupInfo: Array<out FilterInfo?>, pos: Int, clickListener: View.OnClickListener?) {
        this.clickListener = clickListener
        // The position tags let one shared click listener tell which group a tapped view belongs
        // to.
        findViewById<TextView>(R.id.filter_group).tag = pos
        findViewById<View>(R.id.filter_group_layout).tag = pos
        findViewById<View>(R.id.filter_checkbox_container).tag = pos
        setSelectedFilters(filterGroupInfo)
    }

    /** Update selected filters for group item */
    fun setSelectedFilters(filterGroupInfo: Array<out FilterInfo?>) {
        val filterGroup = findViewById<TextView>(R.id.filter_group)
        val checkBoxContainer = findViewById<LinearLayout>(R.id.filter_checkbox_container)
        checkBoxContainer.removeAllViews()
        // The group name comes from the first entry, so the array needs at least one element.
        filterGroup.text = filterGroupInfo[0]?.group
        // A null entry still uses one of the four slots but adds no checkbox. For example, six
        // entries give four checkbox slots and then "Show All" at index 4, while exactly four
        // entries give no link.
        for ((numOfFilters, filter) in filterGroupInfo.withIndex()) {
            if (numOfFilters < mNumOfFiltersToShow) {
                val checkBox = CheckBox(getContext())
                checkBox.id = R.id.srp_filter_checkbox
                // The checked state is set before the listener is attached, so building the row
                // fires no callback.
                checkBox.isChecked = filter != null && filter.selected
                val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                val colors = intArrayOf(UIUtil.getColor(getContext(), R.color.checkbox_blue_color), UIUtil.getColor(getContext(), R.color.checkbox_white_color))
                CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList(states, colors))
                checkBox.layoutDirection = View.LAYOUT_DIRECTION_RTL
                checkBox.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    filter?.selected = isChecked
                    clickListener?.onClick(checkBox)
                }
                filter?.let {
                    checkBox.text = it.label
                    checkBoxContainer.addView(checkBox)
                }

            } else {
                val tv = TextView(context)
                tv.text = "Show All"
                tv.setTextColor(
                        UIUtil.getColor(context, R.color.text_color_highlighted_blue)
                )
                tv.layoutDirection = View.LAYOUT_DIRECTION_RTL
                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                params.topMargin = ViewUtil.convertDp(5, context)
                tv.layoutParams = params
                tv.setOnClickListener(clickListener)
                tv.id = R.id.filter_group_layout
                // With the group layout's id and position tag, the listener handles a tap on the
                // link like a tap on the group. The lookup runs before the link is added, so it
                // reads the inflated layout's tag.
                tv.tag = findViewById<View>(R.id.filter_group_layout).tag
                checkBoxContainer.addView(tv)
                // Only one link is added, and the remaining filters are not visited.
                break

            }
        }
    }
}
