/*
 * Wraps an already inflated search box layout whose root is a RelativeLayout; there is no inflate
 * method. bind resolves ten children by id in a fixed order and stores the root itself as
 * toolbarSearchbox, so that field and rootView refer to one object. The first lookup that returns
 * null stops the process, and bind throws a NullPointerException naming that id. A root of the
 * wrong class fails with ClassCastException instead.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

@SuppressWarnings("unused")
public final class ToolbarSearchboxBinding {
  /**
   * There is no getRoot here, so the root is exposed only through toolbarSearchbox.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * dividerView and yellowDivider are typed as plain View, so whatever view class sits under those
   * ids is accepted without a cast failure.
   */
  @NonNull
  public final View dividerView;

  @NonNull
  public final ImageButton navCancel;

  @NonNull
  public final ImageButton searchVoice;

  @NonNull
  public final ImageView toolbarClearTxt;

  @NonNull
  public final ImageView toolbarLocIcon;

  @NonNull
  public final EditText toolbarSearchField;

  @NonNull
  public final ImageView toolbarSearchIcon;

  /**
   * Holds the root itself, not a child found by id.
   */
  @NonNull
  public final RelativeLayout toolbarSearchbox;

  @NonNull
  public final ImageView toolbarSubSearchArrowCoupon;

  @NonNull
  public final ImageView toolbarSubSearchArrowMenu;

  @NonNull
  public final View yellowDivider;

  private ToolbarSearchboxBinding(@NonNull RelativeLayout rootView, @NonNull View dividerView,
      @NonNull ImageButton navCancel, @NonNull ImageButton searchVoice,
      @NonNull ImageView toolbarClearTxt, @NonNull ImageView toolbarLocIcon,
      @NonNull EditText toolbarSearchField, @NonNull ImageView toolbarSearchIcon,
      @NonNull RelativeLayout toolbarSearchbox, @NonNull ImageView toolbarSubSearchArrowCoupon,
      @NonNull ImageView toolbarSubSearchArrowMenu, @NonNull View yellowDivider) {
    this.rootView = rootView;
    this.dividerView = dividerView;
    this.navCancel = navCancel;
    this.searchVoice = searchVoice;
    this.toolbarClearTxt = toolbarClearTxt;
    this.toolbarLocIcon = toolbarLocIcon;
    this.toolbarSearchField = toolbarSearchField;
    this.toolbarSearchIcon = toolbarSearchIcon;
    this.toolbarSearchbox = toolbarSearchbox;
    this.toolbarSubSearchArrowCoupon = toolbarSubSearchArrowCoupon;
    this.toolbarSubSearchArrowMenu = toolbarSubSearchArrowMenu;
    this.yellowDivider = yellowDivider;
  }

  @NonNull
  public static ToolbarSearchboxBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.divider_view;
      // Because the target type is View, this lookup can fail only by returning null, never by a
      // class mismatch.
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      // The nav_cancel id is also used in the actionbar toolbar binding. Each binding searches
      // only within its own root, so the two do not clash.
      id = R.id.nav_cancel;
      ImageButton navCancel = ViewBindings.findChildViewById(rootView, id);
      if (navCancel == null) {
        break missingId;
      }

      id = R.id.search_voice;
      ImageButton searchVoice = ViewBindings.findChildViewById(rootView, id);
      if (searchVoice == null) {
        break missingId;
      }

      id = R.id.toolbar_clear_txt;
      ImageView toolbarClearTxt = ViewBindings.findChildViewById(rootView, id);
      if (toolbarClearTxt == null) {
        break missingId;
      }

      id = R.id.toolbar_loc_icon;
      ImageView toolbarLocIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLocIcon == null) {
        break missingId;
      }

      id = R.id.toolbar_search_field;
      // The search input is required, and a view under this id that is not an EditText throws
      // ClassCastException at this assignment.
      EditText toolbarSearchField = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSearchField == null) {
        break missingId;
      }

      id = R.id.toolbar_search_icon;
      ImageView toolbarSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSearchIcon == null) {
        break missingId;
      }

      // The cast sits between the lookups, so a wrong root type fails with ClassCastException
      // after the first seven children are found and before the arrow views are checked.
      RelativeLayout toolbarSearchbox = (RelativeLayout) rootView;

      // Both arrow images are required. For example, a layout that lacks only
      // toolbar_sub_search_arrow_menu passes this step and then fails at the next one, with that
      // id in the message.
      id = R.id.toolbar_sub_search_arrow_coupon;
      ImageView toolbarSubSearchArrowCoupon = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubSearchArrowCoupon == null) {
        break missingId;
      }

      id = R.id.toolbar_sub_search_arrow_menu;
      ImageView toolbarSubSearchArrowMenu = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubSearchArrowMenu == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the constructor means all ten children were non-null.
      id = R.id.yellow_divider;
      View yellowDivider = ViewBindings.findChildViewById(rootView, id);
      if (yellowDivider == null) {
        break missingId;
      }

      // The root is cast again for rootView; the earlier cast already guarantees this one
      // succeeds.
      return new ToolbarSearchboxBinding((RelativeLayout) rootView, dividerView, navCancel,
          searchVoice, toolbarClearTxt, toolbarLocIcon, toolbarSearchField, toolbarSearchIcon,
          toolbarSearchbox, toolbarSubSearchArrowCoupon, toolbarSubSearchArrowMenu, yellowDivider);
    }
    // Only a break reaches this point, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
