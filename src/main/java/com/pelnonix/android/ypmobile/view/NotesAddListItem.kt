/*
 * An editable note-entry row: the text field shows a remaining-character count from 2500 as the
 * user types, and keeps touch events from being taken over by its parent.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R

class NotesAddListItem(context: Context) : RelativeLayout(context), TextWatcher, View.OnTouchListener {
    /**
     * Found by id on each access from the layout inflated in init.
     */
    val deleteButton: ImageButton
        get() = findViewById<View>(R.id.note_add_delete) as ImageButton

    val noteField: EditText
        get() = findViewById<View>(R.id.note_add_field) as EditText

    override fun afterTextChanged(editable: Editable) {
        val countView = findViewById<View>(R.id.note_add_count) as TextView
        // Recomputed after each edit, so a 2400-character note shows "Remaining characters: 100".
        countView.text = "Remaining characters: " + (2500 - editable.length)
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        // ignore
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        // ignore
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // On touch-down the parent is told not to intercept, so drags inside the field stay with
        // the field; returning false still lets the EditText handle the event.
        if (event.action == MotionEvent.ACTION_DOWN) {
            (view.parent as ViewGroup).requestDisallowInterceptTouchEvent(true)
        }
        return false
    }

    private fun init(context: Context) {
        inflate(context, R.layout.listitem_note_add, this)
        val padding = ViewUtil.convertDp(4, context)
        setPadding(0, padding, 0, padding)
        ViewUtil.adjustTextViewMargins(this)

        // add input text watcher
        val editText = findViewById<View>(R.id.note_add_field) as EditText
        // This row is the watcher and touch listener for its own field, so the counter and touch
        // handling work without outside wiring.
        editText.addTextChangedListener(this)
        editText.setOnTouchListener(this)
    }

    init {
        init(context)
    }
}
