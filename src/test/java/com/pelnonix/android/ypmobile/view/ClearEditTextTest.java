/*
 * setUp places a ClearEditText holding "pizza" in a 600 by 120 frame, enables its clear button,
 * focuses it and lays it out, so tap coordinates fall at known places. tap sends a down and an up
 * at one x, 10 ms apart.
 */
package com.pelnonix.android.ypmobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The clear button of the app's form fields: a tap on the drawable clears the text, a tap
 * elsewhere does not.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearEditTextTest {
    private ClearEditText m_field;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        m_field = new ClearEditText(activity, null);
        FrameLayout root = new FrameLayout(activity);
        root.addView(m_field, new FrameLayout.LayoutParams(600, 120));
        activity.setContentView(root);
        m_field.setClearButtonEnabled(true);
        m_field.requestFocus();
        m_field.setText("pizza");
        // Laying out at 0..600 by 0..120 fixes the bounds that the tap x values in the tests are
        // measured against.
        m_field.measure(600, 120);
        m_field.layout(0, 0, 600, 120);
    }

    private void tap(float x) {
        long now = SystemClock.uptimeMillis();
        // y = 60 is the vertical middle of the 120-pixel field.
        m_field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 60, 0));
        m_field.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 60, 0));
    }

    @Test
    public void aTapOnTheClearButtonEmptiesTheField() {
        // Index 2 of getCompoundDrawables is the right drawable, present here because the field
        // has text.
        assertNotNull(m_field.getCompoundDrawables()[2]);
        // The x lands two pixels left of where the right padding starts, over the right drawable.
        tap(600 - m_field.getPaddingRight() - 2);
        assertEquals("", m_field.getText().toString());
        // Once the text is empty, the right drawable is expected to be gone.
        assertNull(m_field.getCompoundDrawables()[2]);
    }

    @Test
    public void aTapOnTheTextKeepsIt() {
        // x = 100 is far from the right edge, on the text, so no clear happens.
        tap(100);
        assertEquals("pizza", m_field.getText().toString());
    }
}
