/*
 * Binds the fragment_bpp_coupons layout, a coupon section with two container layouts, a title, a
 * view-all text and an icon, to typed references. inflate builds the tree and hands its root to
 * bind, which searches the root's descendants for each of the five IDs in turn. The private
 * constructor stores them in final fields, so the references cannot be swapped after binding. A
 * missing ID ends bind with a NullPointerException.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class FragmentBppCouponsBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by ID among the root's descendants; bind does not check how it relates to
   * bppCouponContainerLayout.
   */
  @NonNull
  public final LinearLayout bppCouponContainer;

  @NonNull
  public final LinearLayout bppCouponContainerLayout;

  @NonNull
  public final TextView bppCouponContainerTitle;

  @NonNull
  public final TextView bppCouponViewAllTop;

  /**
   * Typed as ImageView; if the view with this ID is of another type, the assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final ImageView couponMoreIcon;

  private FragmentBppCouponsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bppCouponContainer,
      @NonNull LinearLayout bppCouponContainerLayout, @NonNull TextView bppCouponContainerTitle,
      @NonNull TextView bppCouponViewAllTop, @NonNull ImageView couponMoreIcon) {
    this.rootView = rootView;
    this.bppCouponContainer = bppCouponContainer;
    this.bppCouponContainerLayout = bppCouponContainerLayout;
    this.bppCouponContainerTitle = bppCouponContainerTitle;
    this.bppCouponViewAllTop = bppCouponViewAllTop;
    this.couponMoreIcon = couponMoreIcon;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBppCouponsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBppCouponsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching keeps the inflated layout's own root as the return value,
    // ready for bind.
    View root = inflater.inflate(R.layout.fragment_bpp_coupons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBppCouponsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its resource name.
    int id;
    // Because id tracks the current lookup, a layout missing both bpp_coupon_view_all_top and
    // coupon_more_icon reports bpp_coupon_view_all_top, the earlier of the two.
    missingId: {
      id = R.id.bpp_coupon_container;
      LinearLayout bppCouponContainer = ViewBindings.findChildViewById(rootView, id);
      if (bppCouponContainer == null) {
        break missingId;
      }

      id = R.id.bpp_coupon_container_layout;
      LinearLayout bppCouponContainerLayout = ViewBindings.findChildViewById(rootView, id);
      if (bppCouponContainerLayout == null) {
        break missingId;
      }

      id = R.id.bpp_coupon_container_title;
      TextView bppCouponContainerTitle = ViewBindings.findChildViewById(rootView, id);
      if (bppCouponContainerTitle == null) {
        break missingId;
      }

      id = R.id.bpp_coupon_view_all_top;
      TextView bppCouponViewAllTop = ViewBindings.findChildViewById(rootView, id);
      if (bppCouponViewAllTop == null) {
        break missingId;
      }

      id = R.id.coupon_more_icon;
      ImageView couponMoreIcon = ViewBindings.findChildViewById(rootView, id);
      if (couponMoreIcon == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or this cast throws ClassCastException.
      return new FragmentBppCouponsBinding((LinearLayout) rootView, bppCouponContainer,
          bppCouponContainerLayout, bppCouponContainerTitle, bppCouponViewAllTop, couponMoreIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
