/*
 * Binds a toolbar layout whose root is itself the Toolbar, holding that Toolbar together with its
 * centre title and its left and right menu text views. bind checks the three text views in order
 * and throws, naming the first missing ID.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.pelnonix.android.ypmobile.R;

public final class ToolbarActionbarWhiteBinding {
  private final Toolbar rootView;

  /**
   * Refers to the same object as rootView, since bind uses the root for both.
   */
  public final Toolbar toolbarActionbar;

  public final TextView toolbarCenterTitleItem;

  public final TextView toolbarLeftMenuItem;

  public final TextView toolbarRightMenuItem;

  private ToolbarActionbarWhiteBinding(Toolbar rootView, Toolbar toolbarActionbar,
      TextView toolbarCenterTitleItem, TextView toolbarLeftMenuItem, TextView toolbarRightMenuItem) {
    this.rootView = rootView;
    this.toolbarActionbar = toolbarActionbar;
    this.toolbarCenterTitleItem = toolbarCenterTitleItem;
    this.toolbarLeftMenuItem = toolbarLeftMenuItem;
    this.toolbarRightMenuItem = toolbarRightMenuItem;
  }

  @NonNull
  public static ToolbarActionbarWhiteBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root that is not a Toolbar fails with
    // ClassCastException rather than a missing-ID error.
    Toolbar toolbarActionbar = (Toolbar) rootView;

    int id;
    missingId: {
      id = R.id.toolbar_center_title_item;
      TextView toolbarCenterTitleItem = rootView.findViewById(id);
      if (toolbarCenterTitleItem == null) {
        break missingId;
      }

      id = R.id.toolbar_left_menu_item;
      TextView toolbarLeftMenuItem = rootView.findViewById(id);
      if (toolbarLeftMenuItem == null) {
        break missingId;
      }

      id = R.id.toolbar_right_menu_item;
      TextView toolbarRightMenuItem = rootView.findViewById(id);
      if (toolbarRightMenuItem == null) {
        break missingId;
      }

      return new ToolbarActionbarWhiteBinding((Toolbar) rootView, toolbarActionbar,
          toolbarCenterTitleItem, toolbarLeftMenuItem, toolbarRightMenuItem);
    }
    // id holds whichever of the three IDs was sought last, which is the one that came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
