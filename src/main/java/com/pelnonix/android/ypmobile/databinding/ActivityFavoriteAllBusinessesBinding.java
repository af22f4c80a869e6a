/*
 * Gives direct field access to the views of the activity_favorite_all_businesses layout, whose
 * root is a CoordinatorLayout. inflate expands the layout and hands the root to bind. bind
 * resolves each required id below that root, wraps the progress-bar include in a
 * ViewProgressBarBinding, and calls the private constructor only if nothing is missing. A missing
 * id ends in a NullPointerException naming that id, so a returned binding never holds a null
 * field.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.CustomSpinner;

public final class ActivityFavoriteAllBusinessesBinding {
  /**
   * The CoordinatorLayout that bind received, returned by getRoot; it is the same object the
   * inflater produced, not a child found by id.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final View dividerView;

  @NonNull
  public final RelativeLayout filterContainer;

  @NonNull
  public final ImageView ivSort;

  @NonNull
  public final RecyclerView mybookBusinessRecyclerView;

  @NonNull
  public final TextView mybookFilters;

  @NonNull
  public final RelativeLayout relFavSortFilter;

  @NonNull
  public final CustomSpinner spnFavSort;

  /**
   * Here toolbar_actionbar resolves straight to a Toolbar rather than to a nested
   * ToolbarActionbarBinding as in the other two bindings of this package, so its children are not
   * bound.
   */
  @NonNull
  public final Toolbar toolbarActionbar;

  @NonNull
  public final TextView tvFavSortFilter;

  /**
   * Wraps the included view_progress_bar layout, so the progress views inside it are reached
   * through this nested binding rather than through fields of this class.
   */
  @NonNull
  public final ViewProgressBarBinding viewProgressBar;

  @NonNull
  public final TextView zeroStateBullet0;

  @NonNull
  public final TextView zeroStateBullet1;

  @NonNull
  public final TextView zeroStateBullet2;

  @NonNull
  public final TextView zeroStateCommand;

  @NonNull
  public final LinearLayout zeroStateContainer;

  @NonNull
  public final Button zeroStateSearch;

  /**
   * Private so that only bind, after checking every view for null, can create an instance.
   */
  private ActivityFavoriteAllBusinessesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull View dividerView, @NonNull RelativeLayout filterContainer, @NonNull ImageView ivSort,
      @NonNull RecyclerView mybookBusinessRecyclerView, @NonNull TextView mybookFilters,
      @NonNull RelativeLayout relFavSortFilter, @NonNull CustomSpinner spnFavSort,
      @NonNull Toolbar toolbarActionbar, @NonNull TextView tvFavSortFilter,
      @NonNull ViewProgressBarBinding viewProgressBar, @NonNull TextView zeroStateBullet0,
      @NonNull TextView zeroStateBullet1, @NonNull TextView zeroStateBullet2,
      @NonNull TextView zeroStateCommand, @NonNull LinearLayout zeroStateContainer,
      @NonNull Button zeroStateSearch) {
    this.rootView = rootView;
    this.dividerView = dividerView;
    this.filterContainer = filterContainer;
    this.ivSort = ivSort;
    this.mybookBusinessRecyclerView = mybookBusinessRecyclerView;
    this.mybookFilters = mybookFilters;
    this.relFavSortFilter = relFavSortFilter;
    this.spnFavSort = spnFavSort;
    this.toolbarActionbar = toolbarActionbar;
    this.tvFavSortFilter = tvFavSortFilter;
    this.viewProgressBar = viewProgressBar;
    this.zeroStateBullet0 = zeroStateBullet0;
    this.zeroStateBullet1 = zeroStateBullet1;
    this.zeroStateBullet2 = zeroStateBullet2;
    this.zeroStateCommand = zeroStateCommand;
    this.zeroStateContainer = zeroStateContainer;
    this.zeroStateSearch = zeroStateSearch;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoriteAllBusinessesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching; the caller places getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoriteAllBusinessesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false gives the root layout parameters from parent
    // without adding it yet.
    View root = inflater.inflate(R.layout.activity_favorite_all_businesses, parent, false);
    // Needs a non-null parent when true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFavoriteAllBusinessesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any null lookup breaks out of this block to the throw below with id naming the failed view;
    // lookups stop at the first miss. For example, if spnFavSort is absent, the message names
    // spnFavSort even when later views such as zero_state_search are also missing.
    missingId: {
      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.filter_container;
      RelativeLayout filterContainer = ViewBindings.findChildViewById(rootView, id);
      if (filterContainer == null) {
        break missingId;
      }

      id = R.id.ivSort;
      ImageView ivSort = ViewBindings.findChildViewById(rootView, id);
      if (ivSort == null) {
        break missingId;
      }

      id = R.id.mybook_business_recycler_view;
      RecyclerView mybookBusinessRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (mybookBusinessRecyclerView == null) {
        break missingId;
      }

      id = R.id.mybook_filters;
      TextView mybookFilters = ViewBindings.findChildViewById(rootView, id);
      if (mybookFilters == null) {
        break missingId;
      }

      id = R.id.relFavSortFilter;
      RelativeLayout relFavSortFilter = ViewBindings.findChildViewById(rootView, id);
      if (relFavSortFilter == null) {
        break missingId;
      }

      id = R.id.spnFavSort;
      CustomSpinner spnFavSort = ViewBindings.findChildViewById(rootView, id);
      if (spnFavSort == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      // Assigning to Toolbar casts the found view, so a toolbar_actionbar of another class fails
      // with ClassCastException rather than the missing-id error.
      Toolbar toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }

      id = R.id.tvFavSortFilter;
      TextView tvFavSortFilter = ViewBindings.findChildViewById(rootView, id);
      if (tvFavSortFilter == null) {
        break missingId;
      }

      id = R.id.view_progress_bar;
      // Kept as a plain View because it is an included layout's root; ViewProgressBarBinding.bind
      // receives it only after the null check.
      View viewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (viewProgressBar == null) {
        break missingId;
      }
      ViewProgressBarBinding binding_viewProgressBar = ViewProgressBarBinding.bind(viewProgressBar);

      id = R.id.zero_state_bullet_0;
      TextView zeroStateBullet0 = ViewBindings.findChildViewById(rootView, id);
      if (zeroStateBullet0 == null) {
        break missingId;
      }

      id = R.id.zero_state_bullet_1;
      TextView zeroStateBullet1 = ViewBindings.findChildViewById(rootView, id);
      if (zeroStateBullet1 == null) {
        break missingId;
      }

      id = R.id.zero_state_bullet_2;
      TextView zeroStateBullet2 = ViewBindings.findChildViewById(rootView, id);
      if (zeroStateBullet2 == null) {
        break missingId;
      }

      id = R.id.zero_state_command;
      TextView zeroStateCommand = ViewBindings.findChildViewById(rootView, id);
      if (zeroStateCommand == null) {
        break missingId;
      }

      id = R.id.zero_state_container;
      LinearLayout zeroStateContainer = ViewBindings.findChildViewById(rootView, id);
      if (zeroStateContainer == null) {
        break missingId;
      }

      id = R.id.zero_state_search;
      Button zeroStateSearch = ViewBindings.findChildViewById(rootView, id);
      if (zeroStateSearch == null) {
        break missingId;
      }

      // The CoordinatorLayout cast assumes the layout's top element has that type; the progress
      // bar is passed as its nested binding, not as the raw view.
      return new ActivityFavoriteAllBusinessesBinding((CoordinatorLayout) rootView, dividerView,
          filterContainer, ivSort, mybookBusinessRecyclerView, mybookFilters, relFavSortFilter,
          spnFavSort, toolbarActionbar, tvFavSortFilter, binding_viewProgressBar, zeroStateBullet0,
          zeroStateBullet1, zeroStateBullet2, zeroStateCommand, zeroStateContainer,
          zeroStateSearch);
    }
    // The resource name is resolved only when a lookup failed, so successful binds skip it.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps bind's @NonNull return true for every caller, including both inflate methods.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
