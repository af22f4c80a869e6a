package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout

import com.pelnonix.android.ypmobile.R

/**
 * One review keyword capsule. Selecting the item selects its button, which draws it as chosen.
 */
class RestaurantReviewItemView(context: Context) : RelativeLayout(context) {

    init {
        View.inflate(context, R.layout.view_restaurant_review_item, this)
    }

    fun setData(keyword: String?) {
        findViewById<Button>(R.id.ratting_keyword_item_text).text = keyword
    }
}
