/*
 * A swipeable row showing one business note with its timestamp and an optional pending spinner,
 * the note card in front and an options layout behind. setData converts the note's timestamp with
 * UIUtil and fills both text views, and the note text gets clickable links.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.util.Linkify
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.BusinessNote
import com.pelnonix.android.ypmobile.util.UIUtil

class NotesListItem(context: Context) : SwipeOptionsView(context) {
    val noteField: View
        get() = findViewById(R.id.note_card)

    /**
     * Returning false reports fling and scroll as not handled by this row.
     */
    override fun onFling(motionEvent: MotionEvent?, motionEvent2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onScroll(motionEvent: MotionEvent?, motionEvent2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    fun setData(note: BusinessNote) {
        setNoteText(note.notes)
        val timestamp = UIUtil.formatNotesTimestamp(note.timestamp)
        setTimestampText(timestamp)
    }

    fun setNoteText(text: String?) {
        val textView = findViewById<View>(R.id.note_text) as TextView
        textView.text = text

        // Runs after the text is set because Linkify scans the current text; web addresses, emails
        // and phone numbers become clickable.
        Linkify.addLinks(textView, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
    }

    fun setPendingSpinner(pending: Boolean) {
        val spinner = findViewById<View>(R.id.note_spinner)
        // GONE removes the spinner's space when nothing is pending.
        spinner.visibility = if (pending) View.VISIBLE else View.GONE
    }

    fun setTimestampText(text: String?) {
        val textView = findViewById<View>(R.id.note_timestamp) as TextView
        textView.text = text
    }

    private fun init(context: Context) {
        // Both layouts are inflated without a parent and passed to SwipeOptionsView, which holds
        // them as the front and options views.
        val block = inflate(context, R.layout.listitem_note, null)
        val blockOptions = inflate(context, R.layout.listitem_note_options, null)
        setSwipeView(block)
        setOptionsView(blockOptions)
        ViewUtil.adjustTextViewMargins(this)
    }

    init {
        init(context)
    }
}
