/*
 * Inflates a showtime cell whose single button shows a time, and lets callers set that button's
 * text and its text color from a color string.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.pelnonix.android.ypmobile.R

class ShowTimeTimeGridItem: LinearLayout {
    constructor(context: Context): super(context){
        init(context)
    }

    fun setTime(time: String?){
        this.time.text = time
    }

    fun setTextColor(percentage: String?){
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for a string it cannot parse.
        time.setTextColor(Color.parseColor(percentage))
    }

    protected fun init(context: Context){
        View.inflate(context, R.layout.griditem_showtime_time, this)
    }

    /**
     * Looked up on each access rather than stored.
     */
    val time: Button
        get() {
            return findViewById<View>(R.id.showtimes_times_btn) as Button
        }
}
