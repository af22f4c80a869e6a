/*
 * Lets the user pick options within one filter group, listed under an extra "All" row, and returns
 * the edited group to the caller. onCreate reads the FilterInfo array and the group index from the
 * intent and derives mAllSelect; a group with nothing selected is treated as fully selected. The
 * adapter maps row 0 to "All" and row n to mFilterGroup[n-1]. Checkbox clicks change the shared
 * array and flag, then call selectAll or checkAllToBeSelected to redraw. Save returns the array
 * and index as the result.
 */
package com.pelnonix.android.ypmobile.srp

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.FilterInfo
import com.pelnonix.android.ypmobile.util.UIUtil

class FilterGroupOptionsActivity : YPContainerActivity(), View.OnClickListener {
    private var mIndex = 0
    private var mAllSelect = false
    /**
     * The "filterGroup" extra is required and must be non-empty. Without it, the first read below
     * throws, and the toolbar title reads element 0.
     */
    private lateinit var mFilterGroup: Array<FilterInfo>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_options)
        val intent = intent
        val dataArray = intent.getParcelableArrayExtra("filterGroup")
        if (dataArray != null) {
            // Each parcelable is cast to FilterInfo, so an element of any other type throws
            // ClassCastException.
            mFilterGroup = Array(dataArray.size) { i -> dataArray[i] as FilterInfo }
        }
        mIndex = intent.getIntExtra("filterGroupIndex", 0)
        // Example: with 3 options and 3 selected, the flag becomes true. With 0 selected, the flag
        // is true and all 3 are marked selected, so an untouched group opens fully checked. With 1
        // selected, the flag stays false.
        var trueCount = 0
        for (option in mFilterGroup) {
            if (option.selected) {
                trueCount++
            }
        }
        if (trueCount == mFilterGroup.size) {
            mAllSelect = true
        }
        if (trueCount == 0) {
            mAllSelect = true
            for (option in mFilterGroup) {
                option.selected = true
            }
        }
        val toolbar = actionBarToolbar
        setDualToolBarItemsVisibility()
        val rv = findViewById<RecyclerView>(R.id.filter_options_recycler_view)
        val layoutManager = LinearLayoutManager(this)
        rv.layoutManager = layoutManager
        val filterOptionsAdapter = FilterOptionsAdapter()
        rv.adapter = filterOptionsAdapter
    }

    /**
     * Counts selected options from the start and stops at the first unselected one, so the count
     * equals the size only when every option is selected. For example, [true, false, true] stops
     * at index 1 with a count of 1. The whole list is redrawn only when the "All" state flips,
     * which refreshes the "All" checkbox and the bold styling of every row.
     */
    private fun checkAllToBeSelected() {
        val prevAllSelect = mAllSelect
        var selectCount = 0
        for (filterInfo in mFilterGroup) {
            if (filterInfo.selected) {
                selectCount++
            } else {
                break
            }
        }
        if (selectCount == mFilterGroup.size) {
            mAllSelect = true
        } else {
            mAllSelect = false
        }
        if (prevAllSelect != mAllSelect) {
            val rv = findViewById<RecyclerView>(R.id.filter_options_recycler_view)
            rv.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Sets every option and the flag to the same value, then redraws all rows so each checkbox and
     * typeface matches.
     */
    private fun selectAll(select: Boolean) {
        mFilterGroup.forEach {
            it.selected = select
        }
        mAllSelect = select
        val rv = findViewById<RecyclerView>(R.id.filter_options_recycler_view)
        rv.adapter!!.notifyDataSetChanged()
    }

    /**
     * The title is taken from the first option's group field. The right item is Save, the left
     * item is a blank label, and clicks on these items reach onClick through this listener.
     */
    private fun setDualToolBarItemsVisibility() {
        showDualActionToolBarItem(R.id.toolbar_center_title_item, mFilterGroup[0].group, this, true)
        showDualActionToolBarItem(R.id.toolbar_right_menu_item, getString(R.string.save), this, true)
        showDualActionToolBarItem(R.id.toolbar_left_menu_item, " ", this, true)
        enableToolbarBackButton()
        hideDefaultToolbarTitle()
    }

    /**
     * Only Save is handled. The result carries the edited array and echoes back the index the
     * activity was started with.
     */
    override fun onClick(v: View) {
        val viewId = v.id
        when (viewId) {
            R.id.toolbar_right_menu_item -> {
                val i = Intent()
                i.putExtra("filterUpdatedGroup", mFilterGroup)
                i.putExtra("filterResultGroupIndex", mIndex)
                setResult(RESULT_OK, i)
                finish()
            }
        }
    }

    private inner class FilterOptionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Row 0 is the "All" row; row n shows option n-1. The checkbox tag stores the option
         * index, or -1 for "All", for the click handler.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as FilterOptionsViewHolder
            if (position == 0) {
                viewHolder.filterOptionViewCheckbox.text = "All"
                viewHolder.filterOptionViewCheckbox.isChecked = mAllSelect

                if (mAllSelect) {
                    viewHolder.filterOptionViewCheckbox.setTypeface(Typeface.DEFAULT_BOLD)
                } else {
                    viewHolder.filterOptionViewCheckbox.setTypeface(Typeface.DEFAULT)
                }
                // -1 marks the "All" row
                viewHolder.filterOptionViewCheckbox.tag = -1
            } else {
                viewHolder.filterOptionViewCheckbox.text = mFilterGroup[position - 1].label
                viewHolder.filterOptionViewCheckbox.isChecked = mFilterGroup[position - 1].selected

                // While everything is selected, only the "All" row is bold and the option rows
                // stay plain.
                if (mFilterGroup[position - 1].selected && !mAllSelect) {
                    viewHolder.filterOptionViewCheckbox.setTypeface(Typeface.DEFAULT_BOLD)
                } else {
                    viewHolder.filterOptionViewCheckbox.setTypeface(Typeface.DEFAULT)
                }

                viewHolder.filterOptionViewCheckbox.tag = position - 1
            }
            viewHolder.filterLayout.tag = viewHolder
            // A click has already toggled the checkbox, so isChecked is the new state. The
            // listener is replaced on every bind, so it always reads the current tag.
            viewHolder.filterOptionViewCheckbox.setOnClickListener { v ->
                val checkBox = v as CheckBox
                // The flag is preset to the inverse of the new state and then recomputed below.
                // For example, unchecking one option while all were selected leaves the flag true
                // here. checkAllToBeSelected then finds it false and redraws, so "All" unchecks.
                mAllSelect = !checkBox.isChecked
                if (checkBox.isChecked) {
                    if ((checkBox.tag as Int) == -1) {
                        selectAll(true)
                        return@setOnClickListener
                    }
                    mFilterGroup[checkBox.tag as Int].selected = true
                    viewHolder.filterOptionViewCheckbox.setTypeface(Typeface.DEFAULT_BOLD)
                } else {
                    if ((checkBox.tag as Int) == -1) {
                        selectAll(false)
                        return@setOnClickListener
                    }
                    mFilterGroup[checkBox.tag as Int].selected = false
                    viewHolder.filterOptionViewCheckbox.setTypeface(Typeface.DEFAULT_BOLD)
                }
                checkAllToBeSelected()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Inflating with a null parent drops the layout parameters of the row layout's root.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.filter_group_option_view, null)
            return FilterOptionsViewHolder(v)
        }

        override fun getItemCount(): Int {
            // One row more than the options, for the "All" row at the top.
            return mFilterGroup.size + 1
        }
    }

    private inner class FilterOptionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val filterOptionViewCheckbox: CheckBox
        val filterLayout: LinearLayout

        init {
            filterLayout = itemView.findViewById(R.id.filter_layout)
            filterOptionViewCheckbox = itemView.findViewById(R.id.filter_option)
            // Checked boxes are tinted blue and all others white. The empty state set matches any
            // state, so it must come last, because the first matching entry wins.
            val states =
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(
                UIUtil.getColor(itemView.context, R.color.checkbox_blue_color),
                UIUtil.getColor(itemView.context, R.color.checkbox_white_color)
            )
            val myList = ColorStateList(states, colors)
            CompoundButtonCompat.setButtonTintList(filterOptionViewCheckbox, myList)
        }
    }
}
