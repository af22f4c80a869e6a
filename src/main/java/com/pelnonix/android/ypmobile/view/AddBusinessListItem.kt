/*
 * A list row that inflates the add-business layout and adjusts its text margins. Callers can set a
 * click listener on the add-business container and add a 100dp bottom margin under the divider.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

class AddBusinessListItem(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private lateinit var mContext: Context

    init {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        inflate(mContext, R.layout.listitem_addbusiness, this)
        ViewUtil.adjustTextViewMargins(this)
    }

    fun setAddBottomMargin() {
        val view = findViewById<View>(R.id.divider)
        val layoutParams = view.layoutParams

        // The margin applies only when the divider sits in a LinearLayout; otherwise nothing
        // changes.
        if (layoutParams is LinearLayout.LayoutParams) {
            layoutParams.setMargins(0, 0, 0, ViewUtil.convertDp(100, mContext))
            view.requestLayout()
        }
    }

    fun setClickListener(clickListener: OnClickListener?) {
        val addBusinessView = findViewById<View>(R.id.add_business_container)
        // The listener goes on the inner container, not on the whole row.
        addBusinessView.setOnClickListener(clickListener)
    }
}
