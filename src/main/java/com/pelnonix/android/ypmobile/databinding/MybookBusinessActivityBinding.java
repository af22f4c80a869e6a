/*
 * Holds typed references to the views of the mybook business layout: three sort radio buttons and
 * their group, a nested progress-bar binding, a recycler view, a filters label, a toolbar and a
 * set of zero-state views. The inflate overloads create the layout and hand its root to bind. bind
 * looks every view up in a fixed order and stops at the first one missing, throwing with that ID's
 * resource name; otherwise it returns a binding rooted at a CoordinatorLayout.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnonix.android.ypmobile.R;

public final class MybookBusinessActivityBinding {
  private final CoordinatorLayout rootView;

  public final RadioButton filterSortbyAZ;

  public final RadioButton filterSortbyDate;

  public final RadioGroup filterSortbyRadioGrp;

  public final RadioButton filterSortbyZA;

  /**
   * A nested binding built around the view with ID loading_progressbar, not a view itself.
   */
  public final ViewProgressBarBinding loadingProgressbar;

  public final RecyclerView mybookBusinessRecyclerView;

  public final TextView mybookFilters;

  public final Toolbar toolbarActionbar;

  public final TextView zeroStateBullet0;

  public final TextView zeroStateBullet1;

  public final TextView zeroStateBullet2;

  public final TextView zeroStateCommand;

  public final LinearLayout zeroStateContainer;

  public final Button zeroStateSearch;

  /**
   * Private, so instances come only from bind, which has already checked that every field is
   * non-null.
   */
  private MybookBusinessActivityBinding(CoordinatorLayout rootView, RadioButton filterSortbyAZ,
      RadioButton filterSortbyDate, RadioGroup filterSortbyRadioGrp, RadioButton filterSortbyZA,
      ViewProgressBarBinding loadingProgressbar, RecyclerView mybookBusinessRecyclerView,
      TextView mybookFilters, Toolbar toolbarActionbar, TextView zeroStateBullet0,
      TextView zeroStateBullet1, TextView zeroStateBullet2, TextView zeroStateCommand,
      LinearLayout zeroStateContainer, Button zeroStateSearch) {
    this.rootView = rootView;
    this.filterSortbyAZ = filterSortbyAZ;
    this.filterSortbyDate = filterSortbyDate;
    this.filterSortbyRadioGrp = filterSortbyRadioGrp;
    this.filterSortbyZA = filterSortbyZA;
    this.loadingProgressbar = loadingProgressbar;
    this.mybookBusinessRecyclerView = mybookBusinessRecyclerView;
    this.mybookFilters = mybookFilters;
    this.toolbarActionbar = toolbarActionbar;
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
  public static MybookBusinessActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is neither attached nor given layout params by a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MybookBusinessActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the layout's own root. When
    // attachToParent is set, the root is added to parent afterwards, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.mybook_business_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MybookBusinessActivityBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.filter_sortby_a_z;
      // View.findViewById also matches the root itself and searches its whole subtree, not only
      // its direct children.
      RadioButton filterSortbyAZ = rootView.findViewById(id);
      if (filterSortbyAZ == null) {
        break missingId;
      }

      id = R.id.filter_sortby_date;
      RadioButton filterSortbyDate = rootView.findViewById(id);
      if (filterSortbyDate == null) {
        break missingId;
      }

      id = R.id.filter_sortby_radio_grp;
      RadioGroup filterSortbyRadioGrp = rootView.findViewById(id);
      if (filterSortbyRadioGrp == null) {
        break missingId;
      }

      id = R.id.filter_sortby_z_a;
      RadioButton filterSortbyZA = rootView.findViewById(id);
      if (filterSortbyZA == null) {
        break missingId;
      }

      id = R.id.loading_progressbar;
      // Fetched as a plain View and passed to ViewProgressBarBinding.bind, so the nested binding
      // is built before the remaining lookups run.
      View loadingProgressbar = rootView.findViewById(id);
      if (loadingProgressbar == null) {
        break missingId;
      }
      ViewProgressBarBinding binding_loadingProgressbar = ViewProgressBarBinding.bind(loadingProgressbar);

      id = R.id.mybook_business_recycler_view;
      RecyclerView mybookBusinessRecyclerView = rootView.findViewById(id);
      if (mybookBusinessRecyclerView == null) {
        break missingId;
      }

      id = R.id.mybook_filters;
      TextView mybookFilters = rootView.findViewById(id);
      if (mybookFilters == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      Toolbar toolbarActionbar = rootView.findViewById(id);
      if (toolbarActionbar == null) {
        break missingId;
      }

      // The lookup order decides which ID is reported when several views are missing; the three
      // zero-state bullets are checked before the command text, the container and the search
      // button.
      id = R.id.zero_state_bullet_0;
      TextView zeroStateBullet0 = rootView.findViewById(id);
      if (zeroStateBullet0 == null) {
        break missingId;
      }

      id = R.id.zero_state_bullet_1;
      TextView zeroStateBullet1 = rootView.findViewById(id);
      if (zeroStateBullet1 == null) {
        break missingId;
      }

      id = R.id.zero_state_bullet_2;
      TextView zeroStateBullet2 = rootView.findViewById(id);
      if (zeroStateBullet2 == null) {
        break missingId;
      }

      id = R.id.zero_state_command;
      TextView zeroStateCommand = rootView.findViewById(id);
      if (zeroStateCommand == null) {
        break missingId;
      }

      id = R.id.zero_state_container;
      LinearLayout zeroStateContainer = rootView.findViewById(id);
      if (zeroStateContainer == null) {
        break missingId;
      }

      id = R.id.zero_state_search;
      Button zeroStateSearch = rootView.findViewById(id);
      if (zeroStateSearch == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded; the root must be a CoordinatorLayout, or
      // the cast throws ClassCastException.
      return new MybookBusinessActivityBinding((CoordinatorLayout) rootView, filterSortbyAZ,
          filterSortbyDate, filterSortbyRadioGrp, filterSortbyZA, binding_loadingProgressbar,
          mybookBusinessRecyclerView, mybookFilters, toolbarActionbar, zeroStateBullet0,
          zeroStateBullet1, zeroStateBullet2, zeroStateCommand, zeroStateContainer,
          zeroStateSearch);
    }
    // getResourceName turns the recorded numeric ID into its full resource name, so the
    // NullPointerException message names the layout entry that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
