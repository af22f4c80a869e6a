package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

/**
 * One collection row of the organize sheet: its name, its business count and a check mark. The
 * checked state is the check mark's visibility.
 */
class FavoriteOrganizeListItem(context: Context) : FrameLayout(context) {
    private val textView: TextView
        get() = findViewById(R.id.favorite_organize_item_text)

    private val countView: TextView
        get() = findViewById(R.id.favorite_organize_item_count)

    private val checkView: ImageView
        get() = findViewById(R.id.favorite_organize_item_check)

    init {
        inflate(context, R.layout.listitem_favorite_organize, this)
        val padding: Int = ViewUtil.convertDp(4, context)
        setPadding(padding, padding, padding, padding)
        ViewUtil.adjustTextViewMargins(this)
    }

    /**
     * A negative count clears the count text.
     */
    fun setText(name: String?, count: Int) {
        textView.text = name
        countView.text = if (count >= 0) "($count)" else null
    }

    fun setChecked(checked: Boolean) {
        checkView.visibility = if (checked) VISIBLE else GONE
    }

    fun isChecked(): Boolean {
        return checkView.visibility == VISIBLE
    }

    fun setCountVisibility(visible: Boolean) {
        countView.visibility = if (visible) VISIBLE else GONE
    }
}
