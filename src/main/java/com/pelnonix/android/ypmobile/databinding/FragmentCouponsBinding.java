/*
 * Binds the fragment_coupons layout, made of an error-state view, a results RecyclerView and an
 * included progress bar, to typed references. inflate passes the inflated root to bind, which
 * finds the three children by ID and wraps the progress-bar view in its own
 * ViewProgressBarBinding. The constructor stores that nested binding rather than the raw view, so
 * callers reach the progress bar's contents through viewProgressBar. A missing ID ends bind with a
 * NullPointerException naming it.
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
import com.pelnonix.android.ypmobile.view.SRPErrorStatesView;

public final class FragmentCouponsBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SRPErrorStatesView couponErrorStateView;

  @NonNull
  public final RecyclerView couponSrpListResult;

  /**
   * Nested binding built in bind from the view found under view_progress_bar, not a view itself.
   */
  @NonNull
  public final ViewProgressBarBinding viewProgressBar;

  private FragmentCouponsBinding(@NonNull RelativeLayout rootView,
      @NonNull SRPErrorStatesView couponErrorStateView,
      @NonNull RecyclerView couponSrpListResult,
      @NonNull ViewProgressBarBinding viewProgressBar) {
    this.rootView = rootView;
    this.couponErrorStateView = couponErrorStateView;
    this.couponSrpListResult = couponSrpListResult;
    this.viewProgressBar = viewProgressBar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCouponsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCouponsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching during inflate keeps the layout's own root as the return value; addView
    // attaches it afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_coupons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCouponsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its resource name.
    int id;
    missingId: {
      id = R.id.coupon_error_state_view;
      SRPErrorStatesView couponErrorStateView = ViewBindings.findChildViewById(rootView, id);
      if (couponErrorStateView == null) {
        break missingId;
      }

      id = R.id.coupon_srp_list_result;
      RecyclerView couponSrpListResult = ViewBindings.findChildViewById(rootView, id);
      if (couponSrpListResult == null) {
        break missingId;
      }

      id = R.id.view_progress_bar;
      // Kept as a plain View because it is only handed on as the root of the nested binding.
      View viewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (viewProgressBar == null) {
        break missingId;
      }
      // The null check above runs first, so a missing include is reported under view_progress_bar;
      // anything the nested bind throws passes straight out of this method.
      ViewProgressBarBinding binding_viewProgressBar = ViewProgressBarBinding.bind(viewProgressBar);

      // The root must be a RelativeLayout or this cast throws ClassCastException.
      return new FragmentCouponsBinding((RelativeLayout) rootView, couponErrorStateView,
          couponSrpListResult, binding_viewProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
