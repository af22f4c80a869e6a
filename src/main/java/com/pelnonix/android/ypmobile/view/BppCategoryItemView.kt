/*
 * Removable chip for one autosuggest category. setData stores the entry and shows its suggestion
 * text, and getData returns that entry, which is null until setData runs. Tapping the close
 * control detaches the chip from its parent.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AutosuggestCategories

class BppCategoryItemView(context: Context) : RelativeLayout(context) {
    private lateinit var mContext: Context
    private var autoSuggestCategory: AutosuggestCategories? = null

    fun setData(autoSuggestCategory: AutosuggestCategories) {
        this.autoSuggestCategory = autoSuggestCategory
        findViewById<TextView>(R.id.bpp_category).text = autoSuggestCategory.suggestion
    }

    fun getData(): AutosuggestCategories? {
        return autoSuggestCategory
    }

    init {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        View.inflate(context, R.layout.view_bpp_category_capsule_item, this)
        findViewById<TextView>(R.id.bpp_category_close).setOnClickListener {
            // The chip must be attached to a ViewGroup parent when tapped, because parent is cast
            // directly; only the view is removed, and the stored category stays.
            val parentViewGroup = this.parent as ViewGroup
            parentViewGroup.removeView(this)
        }

    }

}
