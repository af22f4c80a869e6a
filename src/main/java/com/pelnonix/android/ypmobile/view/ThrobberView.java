/*
 * Shows a spinning image: an ImageView that plays a rotation animation, loaded from R.anim.rotate,
 * only while it is attached to a window and every view from it up to the root view is VISIBLE. The
 * attach, detach and visibility-change callbacks each update the attachment flag where needed and
 * then call checkVisibilityState, which stops the animation and restarts it only when both
 * conditions hold.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelnonix.android.ypmobile.R;

public class ThrobberView extends ImageView {
    /**
     * Set only by the attach and detach callbacks, so a visibility change alone cannot start the
     * animation while the view is detached.
     */
    private boolean m_attachedToWindow;
    private Animation m_animation;

    public ThrobberView(Context context) {
            super(context);
            init();
    }

    public ThrobberView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
    }

    private void init() {
            // Loaded once per instance; the same Animation object is reused on every restart.
            m_animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        m_attachedToWindow = true;
        checkVisibilityState();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        m_attachedToWindow = false;
        checkVisibilityState();
    }

    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        checkVisibilityState();
    }

    private void checkVisibilityState() {
            /*
             * Checking parent visibility because GONE
             * does not mean that the ancestors are non visible.
             * For example, the parent.setVisibility(GONE) case is not covered
             * by onAttachedToWindow() and onDetachedFromWindow().
             */
            clearAnimation();
            // The animation was already cleared above, so failing either check leaves the image
            // still.
            if (m_attachedToWindow && getAncestorsVisible()) {
                    startAnimation(m_animation);
            }
    }

    /**
     * Walks up the parent chain and stops at the root view, whose own visibility is not checked.
     * Example: this view VISIBLE and its parent GONE gives false on the second step.
     */
    private boolean getAncestorsVisible() {
            View parent = this;
            View rootView = getRootView();

            while (parent != null && parent != rootView) {
                    if (parent.getVisibility() != VISIBLE) {
                            return false;
                    }

                    ViewParent vp = parent.getParent();
                    // A parent that is not a View ends the walk, which counts as visible.
                    parent = (vp instanceof View) ? (View) vp : null;
            }

            return true;
    }
}
