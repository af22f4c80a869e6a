/*
 * Wraps an already inflated toolbar layout whose root is a Toolbar, because this class offers bind
 * but no inflate. bind resolves the cancel button, the three menu and title text views and the
 * spinner by id. The root itself is used as toolbarActionbar, so that field and the private
 * rootView are the same object. Any missing child ends in a NullPointerException naming its id.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.CustomSpinner;

@SuppressWarnings("unused")
public final class ToolbarActionbarBinding {
  /**
   * There is no getRoot here, so callers reach the root through toolbarActionbar, which holds the
   * same Toolbar.
   */
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final ImageButton navCancel;

  /**
   * Not a separate child: bind fills it with the root view itself.
   */
  @NonNull
  public final Toolbar toolbarActionbar;

  @NonNull
  public final TextView toolbarCenterTitleItem;

  @NonNull
  public final TextView toolbarLeftMenuItem;

  @NonNull
  public final TextView toolbarRightMenuItem;

  @NonNull
  public final CustomSpinner toolbarSpinner;

  private ToolbarActionbarBinding(@NonNull Toolbar rootView, @NonNull ImageButton navCancel,
      @NonNull Toolbar toolbarActionbar, @NonNull TextView toolbarCenterTitleItem,
      @NonNull TextView toolbarLeftMenuItem, @NonNull TextView toolbarRightMenuItem,
      @NonNull CustomSpinner toolbarSpinner) {
    this.rootView = rootView;
    this.navCancel = navCancel;
    this.toolbarActionbar = toolbarActionbar;
    this.toolbarCenterTitleItem = toolbarCenterTitleItem;
    this.toolbarLeftMenuItem = toolbarLeftMenuItem;
    this.toolbarRightMenuItem = toolbarRightMenuItem;
    this.toolbarSpinner = toolbarSpinner;
  }

  @NonNull
  public static ToolbarActionbarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.nav_cancel;
      ImageButton navCancel = ViewBindings.findChildViewById(rootView, id);
      if (navCancel == null) {
        break missingId;
      }

      // Taken from the root with a cast instead of a lookup, because findChildViewById only
      // searches children and would not find the root. A non-Toolbar root fails here with
      // ClassCastException before the later ids are checked, and id is left unchanged.
      Toolbar toolbarActionbar = (Toolbar) rootView;

      // If the title view is missing, id moves to toolbar_center_title_item, so the error names it
      // even though nav_cancel was found.
      id = R.id.toolbar_center_title_item;
      TextView toolbarCenterTitleItem = ViewBindings.findChildViewById(rootView, id);
      if (toolbarCenterTitleItem == null) {
        break missingId;
      }

      id = R.id.toolbar_left_menu_item;
      TextView toolbarLeftMenuItem = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLeftMenuItem == null) {
        break missingId;
      }

      id = R.id.toolbar_right_menu_item;
      TextView toolbarRightMenuItem = ViewBindings.findChildViewById(rootView, id);
      if (toolbarRightMenuItem == null) {
        break missingId;
      }

      id = R.id.toolbar_spinner;
      CustomSpinner toolbarSpinner = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSpinner == null) {
        break missingId;
      }

      // The same root goes in twice, once as rootView and once as toolbarActionbar.
      return new ToolbarActionbarBinding((Toolbar) rootView, navCancel, toolbarActionbar,
          toolbarCenterTitleItem, toolbarLeftMenuItem, toolbarRightMenuItem, toolbarSpinner);
    }
    // id names the last lookup tried, which is the one that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
