package com.pelnonix.android.ypmobile.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the spaces typed or pasted into a field that takes no spaces, such as a promo code.
 */
public class EditTextSpaceInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            if (!Character.isWhitespace(source.charAt(i))) {
                kept.append(source.charAt(i));
            }
        }
        // null keeps the input as it is.
        return kept.length() == end - start ? null : kept.toString();
    }
}
