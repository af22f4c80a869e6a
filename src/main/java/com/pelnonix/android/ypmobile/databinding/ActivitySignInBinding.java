/*
 * Binds the sign-in screen layout by collecting fourteen required views under a LinearLayout root.
 * These are text views, two project-defined form inputs, a Facebook LoginButton, an ImageView, a
 * RelativeLayout, a ScrollView and a ButtonDrawableAligned. Each inflate path ends in bind, which
 * checks every id in turn. It then either returns an instance whose fields are all non-null or
 * throws for the first id it cannot find. The instance keeps no state beyond these references.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.facebook.login.widget.LoginButton;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.ButtonDrawableAligned;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;
import com.pelnonix.android.ypmobile.view.YPFormPasswordEditTextView;

public final class ActivitySignInBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ButtonDrawableAligned businessLoginClaimThisBusinessLayout;

  @NonNull
  public final TextView businessSignInLoginBtn;

  @NonNull
  public final ImageView ivGoogleLogo;

  @NonNull
  public final YPFormEditTextView signInEmailEdit;

  /**
   * Typed as the Facebook SDK's LoginButton, so the element with this id must be that class or a
   * subclass for bind to succeed.
   */
  @NonNull
  public final LoginButton signInFbBtn;

  @NonNull
  public final TextView signInForgotPasswordText;

  /**
   * Bound as a RelativeLayout, not a Button, so only View and ViewGroup methods are available on
   * this field without a cast.
   */
  @NonNull
  public final RelativeLayout signInGoogleBtn;

  @NonNull
  public final TextView signInGoogleUserRevokedBody;

  @NonNull
  public final TextView signInGoogleUserRevokedTitle;

  @NonNull
  public final TextView signInJoinYpText;

  @NonNull
  public final TextView signInLoginNowBtn;

  @NonNull
  public final YPFormPasswordEditTextView signInPasswordEdit;

  @NonNull
  public final ScrollView signInScrollView;

  @NonNull
  public final TextView signInShowFormError;

  /**
   * Nine of the parameters are TextViews, so swapping two of them would still compile but silently
   * bind the wrong views; the argument order in bind must match this list.
   */
  private ActivitySignInBinding(@NonNull LinearLayout rootView,
      @NonNull ButtonDrawableAligned businessLoginClaimThisBusinessLayout,
      @NonNull TextView businessSignInLoginBtn, @NonNull ImageView ivGoogleLogo,
      @NonNull YPFormEditTextView signInEmailEdit, @NonNull LoginButton signInFbBtn,
      @NonNull TextView signInForgotPasswordText, @NonNull RelativeLayout signInGoogleBtn,
      @NonNull TextView signInGoogleUserRevokedBody, @NonNull TextView signInGoogleUserRevokedTitle,
      @NonNull TextView signInJoinYpText, @NonNull TextView signInLoginNowBtn,
      @NonNull YPFormPasswordEditTextView signInPasswordEdit, @NonNull ScrollView signInScrollView,
      @NonNull TextView signInShowFormError) {
    this.rootView = rootView;
    this.businessLoginClaimThisBusinessLayout = businessLoginClaimThisBusinessLayout;
    this.businessSignInLoginBtn = businessSignInLoginBtn;
    this.ivGoogleLogo = ivGoogleLogo;
    this.signInEmailEdit = signInEmailEdit;
    this.signInFbBtn = signInFbBtn;
    this.signInForgotPasswordText = signInForgotPasswordText;
    this.signInGoogleBtn = signInGoogleBtn;
    this.signInGoogleUserRevokedBody = signInGoogleUserRevokedBody;
    this.signInGoogleUserRevokedTitle = signInGoogleUserRevokedTitle;
    this.signInJoinYpText = signInJoinYpText;
    this.signInLoginNowBtn = signInLoginNowBtn;
    this.signInPasswordEdit = signInPasswordEdit;
    this.signInScrollView = signInScrollView;
    this.signInShowFormError = signInShowFormError;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignInBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the returned root has not been added to any view group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the return value as the layout root, which bind needs; passing true
    // would make inflate return the parent instead.
    View root = inflater.inflate(R.layout.activity_sign_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignInBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block early means some required view was absent; finishing it returns, so the
    // throw after it runs only on failure.
    missingId: {
      id = R.id.business_login_claim_this_business_layout;
      ButtonDrawableAligned businessLoginClaimThisBusinessLayout = ViewBindings.findChildViewById(rootView, id);
      if (businessLoginClaimThisBusinessLayout == null) {
        break missingId;
      }

      id = R.id.business_sign_in_login_btn;
      TextView businessSignInLoginBtn = ViewBindings.findChildViewById(rootView, id);
      if (businessSignInLoginBtn == null) {
        break missingId;
      }

      // This id is camel case while the others use underscores; the lookups follow alphabetical
      // order of the names, so it comes between the business_ and sign_in_ entries.
      id = R.id.ivGoogleLogo;
      ImageView ivGoogleLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivGoogleLogo == null) {
        break missingId;
      }

      id = R.id.sign_in_email_edit;
      YPFormEditTextView signInEmailEdit = ViewBindings.findChildViewById(rootView, id);
      if (signInEmailEdit == null) {
        break missingId;
      }

      id = R.id.sign_in_fb_btn;
      // A view with this id of another class throws ClassCastException here instead of reaching
      // the null check.
      LoginButton signInFbBtn = ViewBindings.findChildViewById(rootView, id);
      if (signInFbBtn == null) {
        break missingId;
      }

      id = R.id.sign_in_forgot_password_text;
      TextView signInForgotPasswordText = ViewBindings.findChildViewById(rootView, id);
      if (signInForgotPasswordText == null) {
        break missingId;
      }

      id = R.id.sign_in_google_btn;
      RelativeLayout signInGoogleBtn = ViewBindings.findChildViewById(rootView, id);
      if (signInGoogleBtn == null) {
        break missingId;
      }

      id = R.id.sign_in_google_user_revoked_body;
      TextView signInGoogleUserRevokedBody = ViewBindings.findChildViewById(rootView, id);
      if (signInGoogleUserRevokedBody == null) {
        break missingId;
      }

      id = R.id.sign_in_google_user_revoked_title;
      TextView signInGoogleUserRevokedTitle = ViewBindings.findChildViewById(rootView, id);
      if (signInGoogleUserRevokedTitle == null) {
        break missingId;
      }

      id = R.id.sign_in_join_yp_text;
      TextView signInJoinYpText = ViewBindings.findChildViewById(rootView, id);
      if (signInJoinYpText == null) {
        break missingId;
      }

      id = R.id.sign_in_login_now_btn;
      TextView signInLoginNowBtn = ViewBindings.findChildViewById(rootView, id);
      if (signInLoginNowBtn == null) {
        break missingId;
      }

      id = R.id.sign_in_password_edit;
      YPFormPasswordEditTextView signInPasswordEdit = ViewBindings.findChildViewById(rootView, id);
      if (signInPasswordEdit == null) {
        break missingId;
      }

      // If the ScrollView is absent, this id is the one left in id and reported below.
      id = R.id.sign_in_scroll_view;
      ScrollView signInScrollView = ViewBindings.findChildViewById(rootView, id);
      if (signInScrollView == null) {
        break missingId;
      }

      id = R.id.sign_in_show_form_error;
      TextView signInShowFormError = ViewBindings.findChildViewById(rootView, id);
      if (signInShowFormError == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a LinearLayout; the fourteen checked
      // views follow in constructor order.
      return new ActivitySignInBinding((LinearLayout) rootView,
          businessLoginClaimThisBusinessLayout, businessSignInLoginBtn, ivGoogleLogo,
          signInEmailEdit, signInFbBtn, signInForgotPasswordText, signInGoogleBtn,
          signInGoogleUserRevokedBody, signInGoogleUserRevokedTitle, signInJoinYpText,
          signInLoginNowBtn, signInPasswordEdit, signInScrollView, signInShowFormError);
    }
    // If, say, the password field is absent, id still equals R.id.sign_in_password_edit here and
    // the message ends in ":id/sign_in_password_edit".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
