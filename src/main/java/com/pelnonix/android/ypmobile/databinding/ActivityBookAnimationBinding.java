/*
 * Wraps the book-animation layout. Its root LinearLayout doubles as the loading container, and it
 * has one required child, an ImageView found by id. inflate builds the tree and passes it to bind,
 * which throws with the missing id's resource name if the image view is absent.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ActivityBookAnimationBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bookProgressView;

  @NonNull
  public final LinearLayout loadingProgressbar;

  private ActivityBookAnimationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView bookProgressView, @NonNull LinearLayout loadingProgressbar) {
    this.rootView = rootView;
    this.bookProgressView = bookProgressView;
    this.loadingProgressbar = loadingProgressbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBookAnimationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBookAnimationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_book_animation, parent, false);
    // parent must be non-null here, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBookAnimationBinding bind(@NonNull View rootView) {
    // id holds the first required view that was not found, for the error message.
    int id;
    missingId: {
      id = R.id.book_progress_view;
      ImageView bookProgressView = ViewBindings.findChildViewById(rootView, id);
      if (bookProgressView == null) {
        break missingId;
      }

      // The root itself serves as loadingProgressbar, so this field and getRoot return the same
      // LinearLayout object. No lookup is made for it, and a root of another type fails this cast
      // with ClassCastException.
      LinearLayout loadingProgressbar = (LinearLayout) rootView;

      return new ActivityBookAnimationBinding((LinearLayout) rootView, bookProgressView,
          loadingProgressbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
