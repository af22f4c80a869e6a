/*
 * Inflates a showtime date cell with month, date and day text views. Each property looks up its
 * view again on every access, and the setters write plain text into it.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.pelnonix.android.ypmobile.R

class ShowTimeDateGridItem: LinearLayout {
    constructor(context: Context): super(context){
        init(context)
    }

    /**
     * Not cached, so each read calls findViewById. This works only after init has inflated the
     * layout.
     */
    protected val month: TextView
        get(){
            return findViewById<View>(R.id.showtime_month) as TextView
        }

    protected val date: TextView
        get() {
            return findViewById<View>(R.id.showtime_date) as TextView
        }

    protected val day: TextView
        get() {
            return findViewById<View>(R.id.showtime_day) as TextView
        }

    fun setDay(day: String?) {
        this.day.text = day
    }

    fun setMonth(month: String?) {
        this.month.text = month
    }

    fun setDate(date: String?){
        this.date.text = date
    }

    protected fun init(context: Context){
        View.inflate(context, R.layout.griditem_showtime_date, this)
    }
}
