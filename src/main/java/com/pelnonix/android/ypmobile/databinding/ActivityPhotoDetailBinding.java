/*
 * Connects the activity_photo_detail layout to a divider view, a YPViewPager and the included
 * toolbar. The inflate overloads create the tree and pass it to bind, or bind can take a tree
 * directly. bind searches for three ids in order, binds the toolbar through
 * ToolbarActionbarBinding, and casts the root to LinearLayout only once all of them are found.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.YPViewPager;

public final class ActivityPhotoDetailBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Kept as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View divider;

  /**
   * The view at photo_detail_pager must be a YPViewPager, or the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final YPViewPager photoDetailPager;

  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  private ActivityPhotoDetailBinding(@NonNull LinearLayout rootView, @NonNull View divider,
      @NonNull YPViewPager photoDetailPager, @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.divider = divider;
    this.photoDetailPager = photoDetailPager;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the layout root is returned for bind, and parent, if given,
    // supplies only layout params.
    View root = inflater.inflate(R.layout.activity_photo_detail, parent, false);
    // Attaching needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // If the divider is absent, the search stops there and the pager and toolbar are never looked
    // up.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.photo_detail_pager;
      YPViewPager photoDetailPager = ViewBindings.findChildViewById(rootView, id);
      if (photoDetailPager == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // The toolbar is found as a plain View and handed to its own binding, and the resulting
      // object is stored instead of the View.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      return new ActivityPhotoDetailBinding((LinearLayout) rootView, divider, photoDetailPager,
          binding_toolbarActionbar);
    }
    // The message names the absent view, for example one ending in id/photo_detail_pager.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
