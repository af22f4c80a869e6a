/*
 * Binds the tabbed sign-in and sign-up layout under a LinearLayout root: two ImageViews, a
 * RelativeLayout, a Material TabLayout and a ViewPager. Either inflate path ends in bind, which
 * requires all five ids and throws for the first absent one. Bind only locates views; no link
 * between the TabLayout and the ViewPager is made here.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnonix.android.ypmobile.R;

public final class ActivitySignInSignUpTabBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final RelativeLayout containerLogoSkip;

  @NonNull
  public final ImageView oobeYpLogo;

  @NonNull
  public final TabLayout signInSignUpTabLayout;

  @NonNull
  public final ViewPager signInSignUpViewpager;

  /**
   * Only bind calls this, after confirming all five views, so no field can be null.
   */
  private ActivitySignInSignUpTabBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnClose, @NonNull RelativeLayout containerLogoSkip,
      @NonNull ImageView oobeYpLogo, @NonNull TabLayout signInSignUpTabLayout,
      @NonNull ViewPager signInSignUpViewpager) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.containerLogoSkip = containerLogoSkip;
    this.oobeYpLogo = oobeYpLogo;
    this.signInSignUpTabLayout = signInSignUpTabLayout;
    this.signInSignUpViewpager = signInSignUpViewpager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignInSignUpTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignInSignUpTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.activity_sign_in_sign_up_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignInSignUpTabBinding bind(@NonNull View rootView) {
    int id;
    // Each failed check breaks out of this block with id still naming that view; reaching the
    // return means all five were found.
    missingId: {
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.container_logo_skip;
      RelativeLayout containerLogoSkip = ViewBindings.findChildViewById(rootView, id);
      if (containerLogoSkip == null) {
        break missingId;
      }

      id = R.id.oobe_yp_logo;
      ImageView oobeYpLogo = ViewBindings.findChildViewById(rootView, id);
      if (oobeYpLogo == null) {
        break missingId;
      }

      id = R.id.sign_in_sign_up_tab_layout;
      // Typed as Material's TabLayout; a view with this id of another class makes the assignment
      // throw ClassCastException instead of reaching the null check.
      TabLayout signInSignUpTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (signInSignUpTabLayout == null) {
        break missingId;
      }

      id = R.id.sign_in_sign_up_viewpager;
      ViewPager signInSignUpViewpager = ViewBindings.findChildViewById(rootView, id);
      if (signInSignUpViewpager == null) {
        break missingId;
      }

      // The cast requires the layout's top-level element to be a LinearLayout; any other root type
      // fails here even when all five views exist.
      return new ActivitySignInSignUpTabBinding((LinearLayout) rootView, btnClose,
          containerLogoSkip, oobeYpLogo, signInSignUpTabLayout, signInSignUpViewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
