/*
 * Connects the activity_morenearby layout to its ListView and its included toolbar. inflate
 * creates the tree and hands it to bind, which checks morenearby_list and then toolbar_actionbar.
 * bind then wraps the toolbar in ToolbarActionbarBinding and casts the root to RelativeLayout when
 * building the instance.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ActivityMorenearbyBinding {
  /**
   * bind casts the passed view to this type, so only RelativeLayout-rooted trees can be bound.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView morenearbyList;

  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  private ActivityMorenearbyBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView morenearbyList, @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.morenearbyList = morenearbyList;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMorenearbyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMorenearbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the result is the layout root, and a non-null parent only
    // contributes layout params. The addView below requires parent to be non-null when attaching.
    View root = inflater.inflate(R.layout.activity_morenearby, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMorenearbyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Only two ids are checked. If both are absent, the error names morenearby_list because it is
    // searched first.
    missingId: {
      id = R.id.morenearby_list;
      ListView morenearbyList = ViewBindings.findChildViewById(rootView, id);
      if (morenearbyList == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // The nested bind receives a view already checked for null.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      return new ActivityMorenearbyBinding((RelativeLayout) rootView, morenearbyList,
          binding_toolbarActionbar);
    }
    // Turns the int id into a package:id/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
