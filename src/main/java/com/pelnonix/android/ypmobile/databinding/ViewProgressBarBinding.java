/*
 * Binds a progress layout whose LinearLayout root contains one required ImageView,
 * book_progress_view. Only bind is provided, so the caller must supply a view that has already
 * been inflated, for example one included in a larger layout.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ViewProgressBarBinding {
    public final ImageView bookProgressView;
    public final LinearLayout loadingProgressbar;
    private final LinearLayout rootView;

    private ViewProgressBarBinding(LinearLayout rootView, ImageView bookProgressView, LinearLayout loadingProgressbar) {
        this.rootView = rootView;
        this.bookProgressView = bookProgressView;
        this.loadingProgressbar = loadingProgressbar;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ViewProgressBarBinding bind(View rootView) {
        ImageView bookProgressView = (ImageView) ViewBindings.findChildViewById(rootView, R.id.book_progress_view);
        if (bookProgressView != null) {
            // The root is reused as loadingProgressbar, so getRoot and that field return the same
            // view; a root that is not a LinearLayout fails this cast.
            LinearLayout loadingProgressbar = (LinearLayout) rootView;
            return new ViewProgressBarBinding(loadingProgressbar, bookProgressView, loadingProgressbar);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.book_progress_view)));
    }
}
