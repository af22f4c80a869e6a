/*
 * Binds the search screen layout to fields for its RecyclerView and a nested binding for the
 * included toolbar. Both inflate methods end in bind, which returns an instance only when every
 * required view is found and otherwise throws.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ActivitySearchBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView searchList;

  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  private ActivitySearchBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView searchList, @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.searchList = searchList;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the inflater returns the layout root, not the parent, while the
    // parent still supplies layout params; attaching is done by hand below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out with id still set to that view's id, which the code after the
    // block puts into the error message.
    missingId: {
      id = R.id.search_list;
      RecyclerView searchList = ViewBindings.findChildViewById(rootView, id);
      if (searchList == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // Binds the included toolbar layout, using the found view as its root.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      return new ActivitySearchBinding((RelativeLayout) rootView, searchList,
          binding_toolbarActionbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
