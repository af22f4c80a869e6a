/*
 * Wraps the activity_sign_up_options layout as a set of typed view references. Either inflate
 * overload creates the view tree and hands its root to bind. bind looks up each required child by
 * ID, wraps the toolbar_actionbar child in its own ToolbarActionbarBinding, and passes everything
 * to the private constructor. bind can also be called directly on a tree that is already inflated.
 * All references are final, so an instance keeps pointing at the same views, and getRoot returns
 * the top LinearLayout for use as the screen's content.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.facebook.login.widget.LoginButton;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.ButtonDrawableAligned;

public final class ActivitySignUpOptionsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivGoogleLogo;

  @NonNull
  public final LoginButton joinLandingFbBtn;

  @NonNull
  public final RelativeLayout joinLandingGoogleBtn;

  @NonNull
  public final TextView joinLandingSignInTv;

  @NonNull
  public final ButtonDrawableAligned joinLandingSignUpBtn;

  /**
   * Holds the binding of the included toolbar layout rather than the bare view, so that layout's
   * own children are reached through this object.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  @NonNull
  public final ImageView topImage;

  @NonNull
  public final TextView topMessage1;

  @NonNull
  public final TextView topMessage2;

  /**
   * Private, so bind is the only way to build an instance, and every argument has already passed a
   * null check there.
   */
  private ActivitySignUpOptionsBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivGoogleLogo,
      @NonNull LoginButton joinLandingFbBtn, @NonNull RelativeLayout joinLandingGoogleBtn,
      @NonNull TextView joinLandingSignInTv, @NonNull ButtonDrawableAligned joinLandingSignUpBtn,
      @NonNull ToolbarActionbarBinding toolbarActionbar, @NonNull ImageView topImage,
      @NonNull TextView topMessage1, @NonNull TextView topMessage2) {
    this.rootView = rootView;
    this.ivGoogleLogo = ivGoogleLogo;
    this.joinLandingFbBtn = joinLandingFbBtn;
    this.joinLandingGoogleBtn = joinLandingGoogleBtn;
    this.joinLandingSignInTv = joinLandingSignInTv;
    this.joinLandingSignUpBtn = joinLandingSignUpBtn;
    this.toolbarActionbar = toolbarActionbar;
    this.topImage = topImage;
    this.topMessage1 = topMessage1;
    this.topMessage2 = topMessage2;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignUpOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignUpOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the inflater apply the parent's layout
    // parameters to the root while still returning the layout's own root, which is what bind
    // needs. When attachToParent is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.activity_sign_up_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignUpOptionsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    // id is set before each lookup, so a break leaves it holding the ID that failed. Views are
    // checked in field-name order: with both top_image and top_message_1 absent, the message names
    // top_image.
    missingId: {
      id = R.id.ivGoogleLogo;
      ImageView ivGoogleLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivGoogleLogo == null) {
        break missingId;
      }

      id = R.id.joinLandingFbBtn;
      LoginButton joinLandingFbBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinLandingFbBtn == null) {
        break missingId;
      }

      id = R.id.join_landing_google_btn;
      RelativeLayout joinLandingGoogleBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinLandingGoogleBtn == null) {
        break missingId;
      }

      id = R.id.join_landing_sign_in_tv;
      TextView joinLandingSignInTv = ViewBindings.findChildViewById(rootView, id);
      if (joinLandingSignInTv == null) {
        break missingId;
      }

      id = R.id.join_landing_sign_up_btn;
      ButtonDrawableAligned joinLandingSignUpBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinLandingSignUpBtn == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // Runs only once the toolbar view is found, so the nested bind never receives null.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      id = R.id.top_image;
      ImageView topImage = ViewBindings.findChildViewById(rootView, id);
      if (topImage == null) {
        break missingId;
      }

      id = R.id.top_message_1;
      TextView topMessage1 = ViewBindings.findChildViewById(rootView, id);
      if (topMessage1 == null) {
        break missingId;
      }

      id = R.id.top_message_2;
      TextView topMessage2 = ViewBindings.findChildViewById(rootView, id);
      if (topMessage2 == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // raises ClassCastException here.
      return new ActivitySignUpOptionsBinding((LinearLayout) rootView, ivGoogleLogo, joinLandingFbBtn,
          joinLandingGoogleBtn, joinLandingSignInTv, joinLandingSignUpBtn, binding_toolbarActionbar,
          topImage, topMessage1, topMessage2);
    }
    // Reached only through a break, so a missing view ends binding with an exception and never
    // leaves a null field.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
