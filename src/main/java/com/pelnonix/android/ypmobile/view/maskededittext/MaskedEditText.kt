package com.pelnonix.android.ypmobile.view.maskededittext

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

/**
 * EditText that keeps its digits in a mask, '#' standing for a digit: with the phone mask
 * "(###) ###-####", typing 8185551234 shows (818) 555-1234.
 */
class MaskedEditText(context: Context?, attrs: AttributeSet?) : EditText(context, attrs) {
    private val mMask = "(###) ###-####"

    init {
        inputType = InputType.TYPE_CLASS_PHONE
        addTextChangedListener(object : TextWatcher {
            private var mFormatting = false

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (mFormatting) {
                    return
                }
                mFormatting = true
                val masked = applyMask(s.filter { it.isDigit() })
                if (masked != s.toString()) {
                    s.replace(0, s.length, masked)
                }
                mFormatting = false
            }
        })
    }

    // literals are written only up to the last digit, so deleting a digit is not undone
    private fun applyMask(digits: CharSequence): String {
        val out = StringBuilder()
        var next = 0
        for (c in mMask) {
            if (next == digits.length) {
                break
            }
            if (c == '#') {
                out.append(digits[next++])
            } else {
                out.append(c)
            }
        }
        return out.toString()
    }
}
