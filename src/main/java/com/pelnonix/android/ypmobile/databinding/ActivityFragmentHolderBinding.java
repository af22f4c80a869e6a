/*
 * Binds the views of the activity_fragment_holder layout to typed final fields, so callers reach
 * the divider, the fragment frame, the toolbar and the nested scroll view without repeated
 * lookups. Both inflate overloads end in bind. bind looks up each required child by id in a fixed
 * order, then either builds the holder or throws, naming the first id it could not find.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ActivityFragmentHolderBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same view that bind searched under.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View dividerView;

  @NonNull
  public final FrameLayout fragmentHolder;

  @NonNull
  public final Toolbar toolbarActionbar;

  @NonNull
  public final NestedScrollView userProfileNestedScrollview;

  private ActivityFragmentHolderBinding(@NonNull LinearLayout rootView,
      @NonNull View dividerView, @NonNull FrameLayout fragmentHolder,
      @NonNull Toolbar toolbarActionbar, @NonNull NestedScrollView userProfileNestedScrollview) {
    this.rootView = rootView;
    this.dividerView = dividerView;
    this.fragmentHolder = fragmentHolder;
    this.toolbarActionbar = toolbarActionbar;
    this.userProfileNestedScrollview = userProfileNestedScrollview;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFragmentHolderBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means the root gets no layout params from a parent and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFragmentHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here makes inflate return the layout root itself rather than the parent; a
    // given parent only supplies layout params. When attachToParent is true the parent must be
    // non-null, or parent.addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_fragment_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFragmentHolderBinding bind(@NonNull View rootView) {
    // Each missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.fragment_holder;
      FrameLayout fragmentHolder = ViewBindings.findChildViewById(rootView, id);
      if (fragmentHolder == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      Toolbar toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }

      id = R.id.user_profile_nested_scrollview;
      NestedScrollView userProfileNestedScrollview = ViewBindings.findChildViewById(rootView, id);
      if (userProfileNestedScrollview == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; any other root type throws
      // ClassCastException, and only after all four lookups have succeeded.
      return new ActivityFragmentHolderBinding((LinearLayout) rootView, dividerView,
          fragmentHolder, toolbarActionbar, userProfileNestedScrollview);
    }
    // Example: if divider_view is found but fragment_holder is not, id still holds
    // R.id.fragment_holder. The message then ends with that id's full resource name, in
    // package:id/fragment_holder form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
