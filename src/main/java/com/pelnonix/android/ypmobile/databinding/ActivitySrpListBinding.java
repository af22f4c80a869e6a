/*
 * Wraps the activity_srp_list layout as typed references to 25 child views and one nested binding.
 * inflate creates the view tree and hands the root to bind. bind looks up each required child by
 * ID under the root, throws at the first one absent, and otherwise passes all of them to the
 * private constructor. The root must be a CoordinatorLayout, which getRoot returns for use as the
 * screen's content. Every field is final, so the binding keeps pointing at the same views for its
 * whole lifetime.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.ClickableDrawableTextView;
import com.pelnonix.android.ypmobile.view.WrapContentViewPager;

public final class ActivitySrpListBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView aboutOurListings;

  @NonNull
  public final RelativeLayout bottomSheet;

  /**
   * Typed only as View, so callers get no widget-specific methods on it without a cast.
   */
  @NonNull
  public final View bottomSheetHandle;

  @NonNull
  public final LinearLayout btnViewListMap;

  @NonNull
  public final WrapContentViewPager businessPager;

  @NonNull
  public final AppCompatSpinner gasGrade;

  @NonNull
  public final FrameLayout gasGradeLayout;

  @NonNull
  public final AppCompatSpinner gasOrder;

  @NonNull
  public final ImageView gasOrderDropdown;

  @NonNull
  public final FrameLayout gasSortLayout;

  /**
   * A MapView needs its host to forward lifecycle calls to it; this class only holds the reference
   * and forwards none.
   */
  @NonNull
  public final MapView googleMap;

  @NonNull
  public final ImageView ivMenuList;

  /**
   * No adapter or layout manager is set here; callers attach them after binding.
   */
  @NonNull
  public final RecyclerView listContainer;

  @NonNull
  public final LinearLayout mapButtonContainer;

  @NonNull
  public final RecyclerView recyclerViewFilterContainer;

  @NonNull
  public final TextView srpCovid19MessageBanner;

  @NonNull
  public final ClickableDrawableTextView srpDidYouMeanTextview;

  @NonNull
  public final FloatingActionButton srpFabCenterMap;

  @NonNull
  public final Button srpFabRedoSearch;

  @NonNull
  public final LinearLayout srpFilterBarGroup;

  @NonNull
  public final TextView srpFilterbarRefineResults;

  /**
   * A CoordinatorLayout nested inside the root CoordinatorLayout, exposed as its own field.
   */
  @NonNull
  public final CoordinatorLayout srpTopMessageBar;

  @NonNull
  public final LinearLayout stickyHeader;

  /**
   * Here the toolbar_actionbar ID maps straight to a Toolbar widget, unlike the other screen
   * bindings that wrap that ID in ToolbarActionbarBinding.
   */
  @NonNull
  public final Toolbar toolbarActionbar;

  @NonNull
  public final TextView tvViewList;

  /**
   * Binding for the included progress bar layout; its inner views are reached through this object.
   */
  @NonNull
  public final ViewProgressBarBinding viewProgressBar;

  /**
   * Private; bind is its only caller, and every argument arrives already checked for null.
   */
  private ActivitySrpListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView aboutOurListings, @NonNull RelativeLayout bottomSheet,
      @NonNull View bottomSheetHandle, @NonNull LinearLayout btnViewListMap,
      @NonNull WrapContentViewPager businessPager, @NonNull AppCompatSpinner gasGrade,
      @NonNull FrameLayout gasGradeLayout, @NonNull AppCompatSpinner gasOrder,
      @NonNull ImageView gasOrderDropdown, @NonNull FrameLayout gasSortLayout,
      @NonNull MapView googleMap, @NonNull ImageView ivMenuList, @NonNull RecyclerView listContainer,
      @NonNull LinearLayout mapButtonContainer, @NonNull RecyclerView recyclerViewFilterContainer,
      @NonNull TextView srpCovid19MessageBanner,
      @NonNull ClickableDrawableTextView srpDidYouMeanTextview,
      @NonNull FloatingActionButton srpFabCenterMap, @NonNull Button srpFabRedoSearch,
      @NonNull LinearLayout srpFilterBarGroup, @NonNull TextView srpFilterbarRefineResults,
      @NonNull CoordinatorLayout srpTopMessageBar, @NonNull LinearLayout stickyHeader,
      @NonNull Toolbar toolbarActionbar, @NonNull TextView tvViewList,
      @NonNull ViewProgressBarBinding viewProgressBar) {
    this.rootView = rootView;
    this.aboutOurListings = aboutOurListings;
    this.bottomSheet = bottomSheet;
    this.bottomSheetHandle = bottomSheetHandle;
    this.btnViewListMap = btnViewListMap;
    this.businessPager = businessPager;
    this.gasGrade = gasGrade;
    this.gasGradeLayout = gasGradeLayout;
    this.gasOrder = gasOrder;
    this.gasOrderDropdown = gasOrderDropdown;
    this.gasSortLayout = gasSortLayout;
    this.googleMap = googleMap;
    this.ivMenuList = ivMenuList;
    this.listContainer = listContainer;
    this.mapButtonContainer = mapButtonContainer;
    this.recyclerViewFilterContainer = recyclerViewFilterContainer;
    this.srpCovid19MessageBanner = srpCovid19MessageBanner;
    this.srpDidYouMeanTextview = srpDidYouMeanTextview;
    this.srpFabCenterMap = srpFabCenterMap;
    this.srpFabRedoSearch = srpFabRedoSearch;
    this.srpFilterBarGroup = srpFilterBarGroup;
    this.srpFilterbarRefineResults = srpFilterbarRefineResults;
    this.srpTopMessageBar = srpTopMessageBar;
    this.stickyHeader = stickyHeader;
    this.toolbarActionbar = toolbarActionbar;
    this.tvViewList = tvViewList;
    this.viewProgressBar = viewProgressBar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySrpListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySrpListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters, so the returned root is the layout's
    // CoordinatorLayout itself rather than parent. parent must be non-null when attachToParent is
    // true, because addView is then called on it.
    View root = inflater.inflate(R.layout.activity_srp_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySrpListBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // Each lookup sets id first, so a break leaves id naming the view that was not found. Lookups
    // run in alphabetical field order: if both google_map and tv_view_list were absent, id would
    // still be R.id.google_map when the block exits.
    missingId: {
      id = R.id.about_our_listings;
      TextView aboutOurListings = ViewBindings.findChildViewById(rootView, id);
      if (aboutOurListings == null) {
        break missingId;
      }

      id = R.id.bottom_sheet;
      RelativeLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_handle;
      // Fetched as a plain View, so any view class is accepted under this ID.
      View bottomSheetHandle = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetHandle == null) {
        break missingId;
      }

      id = R.id.btn_view_list_map;
      LinearLayout btnViewListMap = ViewBindings.findChildViewById(rootView, id);
      if (btnViewListMap == null) {
        break missingId;
      }

      id = R.id.business_pager;
      // The generic lookup casts to the declared type at assignment, so a view of another class
      // under this ID throws ClassCastException instead of taking the missing-view path.
      WrapContentViewPager businessPager = ViewBindings.findChildViewById(rootView, id);
      if (businessPager == null) {
        break missingId;
      }

      id = R.id.gas_grade;
      AppCompatSpinner gasGrade = ViewBindings.findChildViewById(rootView, id);
      if (gasGrade == null) {
        break missingId;
      }

      id = R.id.gas_grade_layout;
      FrameLayout gasGradeLayout = ViewBindings.findChildViewById(rootView, id);
      if (gasGradeLayout == null) {
        break missingId;
      }

      id = R.id.gas_order;
      AppCompatSpinner gasOrder = ViewBindings.findChildViewById(rootView, id);
      if (gasOrder == null) {
        break missingId;
      }

      id = R.id.gas_order_dropdown;
      ImageView gasOrderDropdown = ViewBindings.findChildViewById(rootView, id);
      if (gasOrderDropdown == null) {
        break missingId;
      }

      id = R.id.gas_sort_layout;
      FrameLayout gasSortLayout = ViewBindings.findChildViewById(rootView, id);
      if (gasSortLayout == null) {
        break missingId;
      }

      id = R.id.google_map;
      MapView googleMap = ViewBindings.findChildViewById(rootView, id);
      if (googleMap == null) {
        break missingId;
      }

      id = R.id.iv_menu_list;
      ImageView ivMenuList = ViewBindings.findChildViewById(rootView, id);
      if (ivMenuList == null) {
        break missingId;
      }

      id = R.id.list_container;
      RecyclerView listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.map_button_container;
      LinearLayout mapButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapButtonContainer == null) {
        break missingId;
      }

      id = R.id.recycler_view_filter_container;
      RecyclerView recyclerViewFilterContainer = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewFilterContainer == null) {
        break missingId;
      }

      id = R.id.srp_covid_19_message_banner;
      TextView srpCovid19MessageBanner = ViewBindings.findChildViewById(rootView, id);
      if (srpCovid19MessageBanner == null) {
        break missingId;
      }

      id = R.id.srp_did_you_mean_textview;
      ClickableDrawableTextView srpDidYouMeanTextview = ViewBindings.findChildViewById(rootView, id);
      if (srpDidYouMeanTextview == null) {
        break missingId;
      }

      id = R.id.srp_fab_center_map;
      FloatingActionButton srpFabCenterMap = ViewBindings.findChildViewById(rootView, id);
      if (srpFabCenterMap == null) {
        break missingId;
      }

      id = R.id.srp_fab_redo_search;
      Button srpFabRedoSearch = ViewBindings.findChildViewById(rootView, id);
      if (srpFabRedoSearch == null) {
        break missingId;
      }

      id = R.id.srp_filter_bar_group;
      LinearLayout srpFilterBarGroup = ViewBindings.findChildViewById(rootView, id);
      if (srpFilterBarGroup == null) {
        break missingId;
      }

      id = R.id.srp_filterbar_refine_results;
      TextView srpFilterbarRefineResults = ViewBindings.findChildViewById(rootView, id);
      if (srpFilterbarRefineResults == null) {
        break missingId;
      }

      id = R.id.srp_top_message_bar;
      CoordinatorLayout srpTopMessageBar = ViewBindings.findChildViewById(rootView, id);
      if (srpTopMessageBar == null) {
        break missingId;
      }

      id = R.id.stickyHeader;
      LinearLayout stickyHeader = ViewBindings.findChildViewById(rootView, id);
      if (stickyHeader == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      // Looked up with the Toolbar type directly, so no nested bind is needed for this ID.
      Toolbar toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }

      id = R.id.tv_view_list;
      TextView tvViewList = ViewBindings.findChildViewById(rootView, id);
      if (tvViewList == null) {
        break missingId;
      }

      id = R.id.view_progress_bar;
      // Fetched as a plain View because it is handed to ViewProgressBarBinding.bind rather than
      // stored directly.
      View viewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (viewProgressBar == null) {
        break missingId;
      }
      // Reached only after the null check above, so the nested bind always gets a view that was
      // found.
      ViewProgressBarBinding binding_viewProgressBar = ViewProgressBarBinding.bind(viewProgressBar);

      // The 26 references are passed in the constructor's parameter order. The cast throws
      // ClassCastException if the layout's root is not a CoordinatorLayout.
      return new ActivitySrpListBinding((CoordinatorLayout) rootView, aboutOurListings, bottomSheet,
          bottomSheetHandle, btnViewListMap, businessPager, gasGrade, gasGradeLayout, gasOrder,
          gasOrderDropdown, gasSortLayout, googleMap, ivMenuList, listContainer, mapButtonContainer,
          recyclerViewFilterContainer, srpCovid19MessageBanner, srpDidYouMeanTextview,
          srpFabCenterMap, srpFabRedoSearch, srpFilterBarGroup, srpFilterbarRefineResults,
          srpTopMessageBar, stickyHeader, toolbarActionbar, tvViewList, binding_viewProgressBar);
    }
    // getResourceName returns the full name, such as
    // "com.pelnonix.android.ypmobile:id/google_map", and that name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException carrying the resource name, so callers
    // never receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
