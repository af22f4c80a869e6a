/*
 * Binds fifteen views of the search results screen from an inflated layout into fields of an
 * SRPActivity, and later clears them again. The constructor looks each view up by resource id and
 * stores it on the target. unbind nulls those same fields and drops the target, so each binding
 * can be unbound once.
 */
package com.pelnonix.android.ypmobile.srp;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.ClickableDrawableTextView;
import com.pelnonix.android.ypmobile.view.SRPErrorStatesView;

public class SRPActivity_ViewBinding<T extends SRPActivity> implements Unbinder {
  /**
   * Held from construction until unbind; its being null is how unbind detects a second call.
   */
  protected T target;

  /**
   * source must be the root that holds every id below. Each lookup checks the view's type and
   * fails with an exception naming the field if the view is missing or of another class, and
   * fields assigned before the failing one stay set.
   */
  public SRPActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mMapCenterFab = Utils.findRequiredViewAsType(source, R.id.srp_map_gps_fab, "field 'mMapCenterFab'", FloatingActionButton.class);
    target.mMapRedoSearchFab = Utils.findRequiredViewAsType(source, R.id.srp_map_redo_search_fab, "field 'mMapRedoSearchFab'", FloatingActionButton.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mSrpTopMessagingBar = Utils.findRequiredViewAsType(source, R.id.srp_top_messaging_bar, "field 'mSrpTopMessagingBar'", LinearLayout.class);
    target.mFilterBar = Utils.findRequiredViewAsType(source, R.id.srp_filter_bar, "field 'mFilterBar'", TextView.class);
    target.mDidYouMeanBar = Utils.findRequiredViewAsType(source, R.id.srp_did_you_mean_bar, "field 'mDidYouMeanBar'", ClickableDrawableTextView.class);
    target.mPTACategoryBar = Utils.findRequiredViewAsType(source, R.id.srp_pta_category_bar, "field 'mPTACategoryBar'", TextView.class);
    target.mListRecyclerView = Utils.findRequiredViewAsType(source, R.id.list_recycler_view, "field 'mListRecyclerView'", RecyclerView.class);
    target.mMapFragmentLayout = Utils.findRequiredViewAsType(source, R.id.map_layout, "field 'mMapFragmentLayout'", FrameLayout.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.map_appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mSelectedItem = Utils.findRequiredViewAsType(source, R.id.srp_selected_item, "field 'mSelectedItem'", FrameLayout.class);
    target.mCollapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.toolbar_layout, "field 'mCollapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mSprLoadingProgressBar = Utils.findRequiredViewAsType(source, R.id.spr_loading_progress_bar, "field 'mSprLoadingProgressBar'", ProgressBar.class);
    target.mSrpErrorStateView = Utils.findRequiredViewAsType(source, R.id.srp_error_state, "field 'mSrpErrorStateView'", SRPErrorStatesView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind reaches here because the target is cleared at the end of the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMapCenterFab = null;
    target.mMapRedoSearchFab = null;
    target.mToolbar = null;
    target.mSrpTopMessagingBar = null;
    target.mFilterBar = null;
    target.mDidYouMeanBar = null;
    target.mPTACategoryBar = null;
    target.mListRecyclerView = null;
    target.mMapFragmentLayout = null;
    target.mAppBarLayout = null;
    target.mSelectedItem = null;
    target.mCollapsingToolbarLayout = null;
    target.mCoordinatorLayout = null;
    target.mSprLoadingProgressBar = null;
    target.mSrpErrorStateView = null;

    // Dropping the reference means this binding no longer holds the activity once its views are
    // released.
    this.target = null;
  }
}
