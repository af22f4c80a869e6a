/*
 * Connects the activity_join_landing layout to typed references for its sign-up, sign-in and skip
 * controls, its social sign-in buttons and the included toolbar. The inflate overloads create the
 * tree and pass it to bind, and bind can also be called on an existing tree. bind looks up ten ids
 * in a fixed order, wraps the toolbar view in its own ToolbarActionbarBinding, and only then
 * builds the instance. The first absent id ends the call with an exception naming it.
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

public final class ActivityJoinLandingBinding {
  /**
   * bind casts the passed view to LinearLayout, so this binding only accepts trees with that root
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivGoogleLogo;

  @NonNull
  public final LinearLayout joinLandingAddPhoto;

  @NonNull
  public final LinearLayout joinLandingAddReview;

  @NonNull
  public final LoginButton joinLandingFbBtn;

  @NonNull
  public final RelativeLayout joinLandingGoogleBtn;

  @NonNull
  public final TextView joinLandingSignInTv;

  @NonNull
  public final ButtonDrawableAligned joinLandingSignUpBtn;

  @NonNull
  public final TextView joinSignInLandingSkip;

  @NonNull
  public final LinearLayout joinYpLandingText;

  /**
   * Holds a nested binding rather than a View, so the toolbar's children are reached through this
   * object. It is built from the view found at toolbar_actionbar.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  /**
   * Private, so instances exist only after bind has found every view and bound the toolbar.
   */
  private ActivityJoinLandingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivGoogleLogo, @NonNull LinearLayout joinLandingAddPhoto,
      @NonNull LinearLayout joinLandingAddReview, @NonNull LoginButton joinLandingFbBtn,
      @NonNull RelativeLayout joinLandingGoogleBtn, @NonNull TextView joinLandingSignInTv,
      @NonNull ButtonDrawableAligned joinLandingSignUpBtn, @NonNull TextView joinSignInLandingSkip,
      @NonNull LinearLayout joinYpLandingText, @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.ivGoogleLogo = ivGoogleLogo;
    this.joinLandingAddPhoto = joinLandingAddPhoto;
    this.joinLandingAddReview = joinLandingAddReview;
    this.joinLandingFbBtn = joinLandingFbBtn;
    this.joinLandingGoogleBtn = joinLandingGoogleBtn;
    this.joinLandingSignInTv = joinLandingSignInTv;
    this.joinLandingSignUpBtn = joinLandingSignUpBtn;
    this.joinSignInLandingSkip = joinSignInLandingSkip;
    this.joinYpLandingText = joinYpLandingText;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityJoinLandingBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root without layout params, since inflation without a parent cannot generate
    // them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityJoinLandingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the parent generate layout params while still
    // returning the layout root for bind.
    View root = inflater.inflate(R.layout.activity_join_landing, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityJoinLandingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The order of these blocks decides which id is reported. For example, if
    // join_landing_add_review and join_landing_google_btn are both absent, only
    // join_landing_add_review is named.
    missingId: {
      id = R.id.ivGoogleLogo;
      ImageView ivGoogleLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivGoogleLogo == null) {
        break missingId;
      }

      id = R.id.join_landing_add_photo;
      LinearLayout joinLandingAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (joinLandingAddPhoto == null) {
        break missingId;
      }

      id = R.id.join_landing_add_review;
      LinearLayout joinLandingAddReview = ViewBindings.findChildViewById(rootView, id);
      if (joinLandingAddReview == null) {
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

      id = R.id.join_sign_in_landing_skip;
      TextView joinSignInLandingSkip = ViewBindings.findChildViewById(rootView, id);
      if (joinSignInLandingSkip == null) {
        break missingId;
      }

      id = R.id.join_yp_landing_text;
      LinearLayout joinYpLandingText = ViewBindings.findChildViewById(rootView, id);
      if (joinYpLandingText == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      // Looked up as a plain View, because the toolbar's type and children are handled by its own
      // binding, not by this class.
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // Called only after the null check, so ToolbarActionbarBinding.bind never receives null. Any
      // exception it throws is not caught here and leaves this bind unchanged.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      // The root is cast to LinearLayout only at this point, after all ten lookups have passed.
      return new ActivityJoinLandingBinding((LinearLayout) rootView, ivGoogleLogo,
          joinLandingAddPhoto, joinLandingAddReview, joinLandingFbBtn, joinLandingGoogleBtn,
          joinLandingSignInTv, joinLandingSignUpBtn, joinSignInLandingSkip, joinYpLandingText,
          binding_toolbarActionbar);
    }
    // getResourceName resolves the stored id to a package:id/entry name, for example one ending in
    // id/join_landing_sign_in_tv.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
