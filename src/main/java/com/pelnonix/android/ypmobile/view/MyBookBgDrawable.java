/*
 * Background drawable that fills its bounds with one solid color and draws thin horizontal lines
 * over it. Each line is 1 dp tall, lines repeat every 3 dp, and they are shaded by a left-to-right
 * gradient. Paints and the cached rect are created lazily on the first draw, and the gradient
 * shader is rebuilt only when the bounds' width or height changes. A fieldless ConstantState lets
 * the framework create further copies, each with its own paints.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.pelnonix.android.util.ViewUtil;

public class MyBookBgDrawable extends Drawable {
    private MyConstantState m_state;

    private Rect m_rect;
    
    private Paint m_backgroundPaint;
    private Paint m_linePaint;
    
    /**
     * Pixel size of 1 dp, cached across all instances; it stays 0 until a constructor receives a
     * non-null Context.
     */
    private static int ONE_DP = 0;
    /**
     * Parallel to POSITIONS: each color is placed at the matching fraction of the width, so the
     * stops sit at the left edge, the centre and the right edge.
     */
    private static final int[] COLORS = { 0xFFF1F0EC, 0x00F1F0EC, 0xFFF1F0EC};
    private static final float[] POSITIONS = { 0.0f, 0.5f, 1.0f};
    
    public MyBookBgDrawable(final Context context) {
        if (ONE_DP == 0 && context != null) {
            // cache one dp in pixels
            ONE_DP = ViewUtil.convertDp(1, context);
        }
        m_state = new MyConstantState();
    }
    
    /**
     * Used only by MyConstantState.newDrawable. It shares the state and relies on ONE_DP having
     * been cached by the public constructor.
     */
    private MyBookBgDrawable(final MyConstantState state) {
        m_state = state;
    }
    
    @Override
    public void draw(Canvas canvas) {
        if (m_backgroundPaint == null) {
            m_backgroundPaint = new Paint();
            m_backgroundPaint.setColor(0xFFF7F6F2);
        }
        
        if (m_linePaint == null) {
            m_linePaint = new Paint();
        }
        
        // m_rect starts empty, so the first draw with non-empty bounds copies them and builds the
        // shader below.
        if (m_rect == null) {
            m_rect = new Rect();
        }
        
        // check to see if the drawable size has changed, and rebuild the horizontal line gradient
        if (m_rect.width() != getBounds().width() || m_rect.height() != getBounds().height()) {
            copyBounds(m_rect);
            m_linePaint.setShader(new LinearGradient(m_rect.left,
                    m_rect.top,
                    m_rect.right,
                    m_rect.top,
                    COLORS, 
                    POSITIONS,
                    Shader.TileMode.CLAMP)
                );
        }
    
        // draw the solid background
        canvas.drawRect(m_rect, m_backgroundPaint);
        
        // draw the light line
        for (int y = m_rect.top; y < m_rect.bottom; y += 3*ONE_DP) {
            // Example: with ONE_DP = 2 and a rect from top 0 to bottom 20, y takes 0, 6, 12 and
            // 18, giving four 2 px lines, the last ending exactly at 20.
            canvas.drawRect(m_rect.left, y, m_rect.right, y + ONE_DP, m_linePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter cf) { }

    /**
     * Reports OPAQUE no matter what is passed to setAlpha, which, like setColorFilter, does
     * nothing.
     */
    @Override
    public int getOpacity() {
        // Fixed background is always opaque
        return PixelFormat.OPAQUE;
    }

    @Override
    public ConstantState getConstantState() {
        return m_state;
    }

    /**
     * Holds no fields, so every drawable created from it starts with no paints and builds them on
     * its first draw.
     */
    private final static class MyConstantState extends ConstantState {
        @Override
        public Drawable newDrawable() {
            return new MyBookBgDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }
}
