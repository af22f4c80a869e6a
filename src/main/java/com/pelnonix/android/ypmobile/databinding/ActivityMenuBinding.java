/*
 * Connects the activity_menu layout, whose root is a RelativeLayout, to typed references for a
 * ListView, three Buttons, a LinearLayout, a FrameLayout and the included toolbar. The inflate
 * overloads create the tree and hand it to bind, which can also take an existing tree. bind checks
 * seven ids in order, binds the toolbar through ToolbarActionbarBinding, and builds the instance
 * only when none of them is absent.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ActivityMenuBinding {
  /**
   * Typed as RelativeLayout because bind casts the passed view to that type once all lookups
   * succeed. A tree with any other root type throws ClassCastException at that point.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout menuActions;

  @NonNull
  public final Button menuAppointment;

  @NonNull
  public final FrameLayout menuAppointmentLayout;

  @NonNull
  public final Button menuBooktable;

  @NonNull
  public final ListView menuList;

  @NonNull
  public final Button menuOrderonline;

  /**
   * A nested binding built from the view at toolbar_actionbar, so the toolbar's children are
   * reached through it rather than through fields here.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  private ActivityMenuBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout menuActions,
      @NonNull Button menuAppointment, @NonNull FrameLayout menuAppointmentLayout,
      @NonNull Button menuBooktable, @NonNull ListView menuList, @NonNull Button menuOrderonline,
      @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.menuActions = menuActions;
    this.menuAppointment = menuAppointment;
    this.menuAppointmentLayout = menuAppointmentLayout;
    this.menuBooktable = menuBooktable;
    this.menuList = menuList;
    this.menuOrderonline = menuOrderonline;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no layout params are generated for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the returned view is the layout root. A non-null parent
    // only supplies its layout params.
    View root = inflater.inflate(R.layout.activity_menu, parent, false);
    // parent must be non-null when attachToParent is true, because it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each block records its id before searching, so a break leaves id naming the first of the
    // seven views that could not be found.
    missingId: {
      id = R.id.menu_actions;
      LinearLayout menuActions = ViewBindings.findChildViewById(rootView, id);
      if (menuActions == null) {
        break missingId;
      }

      id = R.id.menu_appointment;
      Button menuAppointment = ViewBindings.findChildViewById(rootView, id);
      if (menuAppointment == null) {
        break missingId;
      }

      id = R.id.menu_appointment_layout;
      FrameLayout menuAppointmentLayout = ViewBindings.findChildViewById(rootView, id);
      if (menuAppointmentLayout == null) {
        break missingId;
      }

      id = R.id.menu_booktable;
      Button menuBooktable = ViewBindings.findChildViewById(rootView, id);
      if (menuBooktable == null) {
        break missingId;
      }

      id = R.id.menu_list;
      // The ListView is only located here. Its adapter and items are left to the caller.
      ListView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.menu_orderonline;
      Button menuOrderonline = ViewBindings.findChildViewById(rootView, id);
      if (menuOrderonline == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // Runs only after the toolbar view has been found non-null. Exceptions from the nested bind
      // are not caught here.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      return new ActivityMenuBinding((RelativeLayout) rootView, menuActions, menuAppointment,
          menuAppointmentLayout, menuBooktable, menuList, menuOrderonline, binding_toolbarActionbar);
    }
    // For example, if menu_booktable is absent, the later lookups are skipped and the message
    // names a resource ending in id/menu_booktable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
