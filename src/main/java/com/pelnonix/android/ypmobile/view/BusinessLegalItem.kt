/*
 * Inflates a legal notice list item and shows an HTML message telling the user that their search
 * in a category and location returned no results, and that the listed results come from related
 * categories.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data

class BusinessLegalItem : FrameLayout {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        View.inflate(context, R.layout.listitem_legal, this)
    }

    fun setData(categoryName: String) {
        val location = Data.appSession().location
        // When the session has no location, the bold location part of the message is left empty.
        var fullName = ""
        if (location != null) {
            fullName = location.fullName
        }
        val integerString = String.format("Your search for businesses associated to the <b>%s</b> category in <b>%s</b> returned no results. The search results listed below originate from related categories.", categoryName, fullName)
        val html = Html.fromHtml(integerString)
        (findViewById<View>(R.id.business_legal_messsage) as TextView).text = html
    }
}
