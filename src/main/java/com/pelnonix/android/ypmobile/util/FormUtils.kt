/*
 * Checks form field text by a FormEditTextType id, picks a matching error message, and joins
 * messages into readable lists. getErrorString chooses between a "missing" and an "invalid" string
 * according to whether the text is empty. validateform applies the rule for the same type ids.
 * appendError and replaceLastCommaWithAnd build comma-separated phrases.
 */
package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.text.TextUtils
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.enums.FormEditTextType

object FormUtils {
    @JvmStatic
    fun getErrorString(context: Context, type: Int, text: String?): String {
        // Both name types return the missing message whatever the text is.
        if (type == FormEditTextType.FIRST_NAME.id) {
            return context.resources.getString(R.string.error_missing_first_name)
        } else if (type == FormEditTextType.LAST_NAME.id) {
            return context.resources.getString(R.string.error_missing_last_name)
        } else if (type == FormEditTextType.EMAIL.id) {
            return if (TextUtils.isEmpty(text)) {
                context.resources.getString(R.string.error_missing_email)
            } else {
                context.resources.getString(R.string.error_invalid_email)
            }
        } else if (type == FormEditTextType.ZIP_CODE.id) {
            return if (TextUtils.isEmpty(text)) {
                context.resources.getString(R.string.error_missing_zipcode)
            } else {
                context.resources.getString(R.string.error_invalid_zipcode)
            }
        } else if (type == FormEditTextType.PASSWORD.id) {
            return if (TextUtils.isEmpty(text)) {
                context.resources.getString(R.string.error_missing_password)
            } else {
                context.resources.getString(R.string.error_invalid_password)
            }
        } else if (type == FormEditTextType.PASSWORD_NEW.id) {
            return if (TextUtils.isEmpty(text)) {
                context.resources.getString(R.string.error_missing_new_password)
            } else {
                context.resources.getString(R.string.error_invalid_new_password)
            }
        } else if (type == FormEditTextType.PASSWORD_CURRENT.id) {
            return if (TextUtils.isEmpty(text)) {
                context.resources.getString(R.string.error_missing_current_password)
            } else {
                context.resources.getString(R.string.error_invalid_current_password)
            }
        }
        // DEFAULT and any unmatched id get an empty string.
        return ""
    }

    @JvmStatic
    fun validateform(type: Int, text: String): Boolean {
        if (type == FormEditTextType.DEFAULT.id
                || type == FormEditTextType.FIRST_NAME.id
                || type == FormEditTextType.LAST_NAME.id) {
            // Any non-empty text passes, including whitespace only.
            return !TextUtils.isEmpty(text)
        } else if (type == FormEditTextType.EMAIL.id) {
            return UIUtil.isEMailValid(text)
        } else if (type == FormEditTextType.ZIP_CODE.id) {
            // Exactly five digits are needed: "12345" passes, but "1234" and "1234a" fail.
            return !(text.length != 5 || !text.matches("[0-9]+".toRegex()))
        } else if (type == FormEditTextType.PASSWORD.id) {
            // Only length is checked, so "abcdef" passes and "abcde" fails.
            return !(text.length < 6)
        } else if (type == FormEditTextType.PASSWORD_NEW.id || type == FormEditTextType.PASSWORD_CURRENT.id) {
            return !(text.length < 6)
        }
        // Ids with no rule of their own only need non-empty text.
        return !TextUtils.isEmpty(text)
    }

    @JvmStatic
    fun appendError(stringBuilder: StringBuilder, error: String?): StringBuilder {
        // The first call on an empty builder adds a leading space, and later calls add a comma.
        // Appending "a" and then "b" to an empty builder gives " a, b".
        stringBuilder.append(if (TextUtils.isEmpty(stringBuilder.toString())) " " else ", ")
        stringBuilder.append(error)
        return stringBuilder
    }

    fun replaceLast(text: String, regex: String, replacement: String): String {
        // The regex argument is matched as plain text by lastIndexOf, not as a regular expression.
        var index = text.lastIndexOf(regex)
        if (index == -1) return text
        val end = text.substring(0, index)
        index = index + regex.length
        val begin = text.substring(index)
        // For example, replaceLast("a, b, c", ",", " and") returns "a, b and c".
        return "$end$replacement$begin"
    }

    @JvmStatic
    fun replaceLastCommaWithAnd(addressStr: String?, elementSize: Int): String {
        // With more than two elements the comma is kept: "A, B, C" with size 3 becomes "A, B, and
        // C". "A, B" with size 2 becomes "A and B".
        val replaceString = when {
            elementSize > 2 -> {
                ", and"
            }
            else -> {
                " and"
            }
        }
        return replaceLast(addressStr!!, ",", replaceString)
    }

}
