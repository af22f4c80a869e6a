/*
 * A single configured instance can be applied to many text views. addReadMoreTo puts the full text
 * in place and shortens it when it is too long. collapse and expand then swap the text on each
 * tap. Each tap closure captures the text and cut point, so toggling can repeat any number of
 * times.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/**
 * Shortens a text view's text to a number of characters (TYPE_CHARACTER) or lines (TYPE_LINE),
 * ending it with "... " and a tappable more label that shows the whole text followed by a less
 * label, which shortens it again.
 */
class ReadmoreTextView private constructor(
    private val textLength: Int,
    private val textLengthType: Int,
    private val moreLabel: String,
    private val lessLabel: String
) {

    fun addReadMoreTo(textView: TextView, text: CharSequence) {
        textView.text = text
        if (textLengthType == TYPE_CHARACTER) {
            // Text at or under the limit stays plain, with no label. For example, a limit of 100
            // leaves an 80-character text untouched.
            if (text.length > textLength) collapse(textView, text, textLength)
        } else {
            // Where the nth line ends is known only once the view is laid out.
            textView.post {
                val layout = textView.layout
                // A view that is not laid out yet, or that needs n lines or fewer, keeps its full
                // text.
                if (layout != null && layout.lineCount > textLength) {
                    collapse(textView, text, layout.getLineEnd(textLength - 1) - moreLabel.length - 4)
                }
            }
        }
    }

    private fun collapse(textView: TextView, text: CharSequence, end: Int) {
        // A negative end is raised to 0, leaving only "... " and the label. An end past the text
        // is lowered to its length.
        val shown = SpannableStringBuilder(text, 0, end.coerceIn(0, text.length)).append("... ")
        show(textView, shown, moreLabel) { expand(textView, text, end) }
    }

    private fun expand(textView: TextView, text: CharSequence, end: Int) {
        // end is passed on so that collapsing again cuts at the same point.
        show(textView, SpannableStringBuilder(text), lessLabel) { collapse(textView, text, end) }
    }

    private fun show(textView: TextView, shown: SpannableStringBuilder, label: String, onTap: () -> Unit) {
        // The span covers only the label, not the "... " before it.
        val start = shown.length
        shown.append(label)
        shown.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onTap()
        }, start, shown.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = shown
        // Without LinkMovementMethod, ClickableSpan never receives taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    class Builder(context: Context) {
        private var textLength = 100
        private var textLengthType = TYPE_CHARACTER
        private var moreLabel = "more"
        private var lessLabel = "less"

        fun moreLabel(label: String) = apply { moreLabel = label }

        fun lessLabel(label: String) = apply { lessLabel = label }

        /**
         * Any type other than TYPE_CHARACTER is treated as line counting.
         */
        fun textLength(length: Int, type: Int) = apply {
            textLength = length
            textLengthType = type
        }

        fun textLengthType(type: Int) = apply { textLengthType = type }

        fun build() = ReadmoreTextView(textLength, textLengthType, moreLabel, lessLabel)
    }

    companion object {
        const val TYPE_LINE = 1
        const val TYPE_CHARACTER = 2
    }
}
