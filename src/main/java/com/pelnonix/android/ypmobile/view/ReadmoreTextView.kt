package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/**
 * Shortens a TextView's text to a length, counted in characters (TYPE_CHARACTER) or lines
 * (TYPE_LINE), and ends it with a "more" label that shows the whole text. The whole text ends
 * with a "less" label that shortens it again.
 */
class ReadmoreTextView private constructor(builder: Builder) {

    private val mMoreLabel = builder.moreLabel
    private val mLessLabel = builder.lessLabel
    private val mTextLength = builder.textLength
    private val mTextLengthType = builder.textLengthType

    fun addReadMoreTo(textView: TextView, text: CharSequence) {
        textView.text = text
        textView.movementMethod = LinkMovementMethod.getInstance()
        if (mTextLengthType == TYPE_CHARACTER) {
            if (text.length > mTextLength) {
                showLess(textView, text, mTextLength)
            }
        } else {
            // Lines are known only once the view is laid out.
            textView.post {
                val layout = textView.layout
                if (layout != null && layout.lineCount > mTextLength) {
                    val end = layout.getLineEnd(mTextLength - 1) - mMoreLabel.length - ELLIPSIS.length
                    showLess(textView, text, end.coerceAtLeast(0))
                }
            }
        }
    }

    private fun showLess(textView: TextView, text: CharSequence, end: Int) {
        val shortText = SpannableStringBuilder(text, 0, end).append(ELLIPSIS)
        appendLabel(shortText, mMoreLabel) { showMore(textView, text, end) }
        textView.text = shortText
    }

    private fun showMore(textView: TextView, text: CharSequence, end: Int) {
        val fullText = SpannableStringBuilder(text)
        appendLabel(fullText, mLessLabel) { showLess(textView, text, end) }
        textView.text = fullText
    }

    private fun appendLabel(text: SpannableStringBuilder, label: String, onClick: () -> Unit) {
        val start = text.length
        text.append(label)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClick()
            }
        }, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    class Builder(val context: Context) {
        var moreLabel = "more"
            private set
        var lessLabel = "less"
            private set
        var textLength = 100
            private set
        var textLengthType = TYPE_CHARACTER
            private set

        fun moreLabel(moreLabel: String): Builder {
            this.moreLabel = moreLabel
            return this
        }

        fun lessLabel(lessLabel: String): Builder {
            this.lessLabel = lessLabel
            return this
        }

        fun textLength(length: Int, textLengthType: Int): Builder {
            this.textLength = length
            this.textLengthType = textLengthType
            return this
        }

        fun textLengthType(textLengthType: Int): Builder {
            this.textLengthType = textLengthType
            return this
        }

        fun build(): ReadmoreTextView {
            return ReadmoreTextView(this)
        }
    }

    companion object {
        const val TYPE_LINE = 1
        const val TYPE_CHARACTER = 2
        private const val ELLIPSIS = "... "
    }
}
