/*
 * Backs a list of checkbox rows whose checked state lives in the passed-in model objects rather
 * than in the views. getView binds each row from its item, and a click writes the checkbox state
 * back into that item. checkAll, uncheckAll and disableSelection change the shared state and then
 * call notifyDataSetChanged so visible rows redraw. getCheckedItems and getUnCheckedItems read the
 * same list, and the caller's list object sees every change because it is never copied.
 */
package com.pelnonix.android.ypmobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.CommonCheckboxModel

class CommonCheckboxAdapter(context: Context, private val data: ArrayList<CommonCheckboxModel?>?) : BaseAdapter() {
    private var inflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private var disableSelection = false

    override fun getCount(): Int {
        // A null list throws here, whereas getCheckedItems and the other helpers treat null as
        // empty.
        return data!!.size
    }

    override fun getItem(position: Int): Any {
        // A null entry at a shown position throws, so every visible item must be non-null.
        return data!![position]!!
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0.
        return 0L
    }

    fun getList(): ArrayList<CommonCheckboxModel?>? {
        return data
    }

    override fun getView(position: Int, view: View?, group: ViewGroup?): View {
        val item = getItem(position) as CommonCheckboxModel
        var view = view
        if (view == null) {
            view = inflater!!.inflate(R.layout.adapter_checkbox_item, group, false)
        }
        // The tag is reset on every bind, so a recycled view carries its current position.
        view?.tag = position
        val checkBox: CheckBox = view!!.findViewById<CheckBox>(R.id.checkbox)
        checkBox.text = item.string
        checkBox.isChecked = item.isChecked
        // When selection is disabled, every checkbox is greyed out on the next redraw triggered by
        // disableSelection.
        checkBox.isEnabled = !disableSelection

        // The listener is replaced on each bind, so a recycled checkbox updates the item now shown
        // rather than the item it showed before.
        checkBox.setOnClickListener { _ ->
            item.isChecked=(checkBox.isChecked)
        }
        return view
    }

    fun getCheckedItems(): ArrayList<CommonCheckboxModel> {
        val list = ArrayList<CommonCheckboxModel>()
        if (data != null) {
            for (item in data) {
                // Null entries are skipped, so they count as neither checked nor unchecked.
                if (item != null && item.isChecked) list.add(item)
            }
        }
        return list
    }

    fun disableSelection(disable: Boolean) {
        disableSelection = disable
        notifyDataSetChanged()
    }

    fun checkAll() {
        var checked = true
        if (data != null) {
            data.forEachIndexed{ index, item ->
                item?.isChecked =  checked
                data[index]=item
            }
        }
        notifyDataSetChanged()
    }

    fun uncheckAll() {
        var checked = false
        if (data != null) {
            data.forEachIndexed{ index, item ->
                item?.isChecked =  checked
                data[index]=item
            }
        }
        notifyDataSetChanged()
    }

    fun getUnCheckedItems(): ArrayList<CommonCheckboxModel> {
        val list = ArrayList<CommonCheckboxModel>()
        if (data != null) {
            for (item in data) {
                if (item != null && !item.isChecked) list.add(item)
            }
        }
        return list
    }
}
