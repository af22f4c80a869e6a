package com.pelnonix.android.ypmobile.util;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A link span drawn in the given colour; subclasses say what a tap does.
 */
public abstract class ClickableTextSpan extends ClickableSpan {
    private final int m_color;

    public ClickableTextSpan(int color) {
        m_color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(m_color);
    }
}
