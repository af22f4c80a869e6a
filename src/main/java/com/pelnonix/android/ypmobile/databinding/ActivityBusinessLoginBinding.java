/*
 * Binds the activity_business_login layout to typed fields. The two inflate overloads build the
 * view tree and pass its LinearLayout root to bind, which resolves eleven child views by ID before
 * calling the private constructor. Several fields are custom form and button views, so the layout
 * must declare those same classes for bind's assignments to succeed. Construction fails with a
 * NullPointerException naming the first missing ID rather than returning a partly filled object.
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

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.ButtonDrawableAligned;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;
import com.pelnonix.android.ypmobile.view.YPFormPasswordEditTextView;

@SuppressWarnings("all")
public final class ActivityBusinessLoginBinding {
  /**
   * The tree's root, exposed only through getRoot so callers attach the same view the fields were
   * found in.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnClose;

  /**
   * Typed as ButtonDrawableAligned rather than a platform widget, so the layout element must be
   * that class or a subclass. Otherwise bind throws ClassCastException when assigning it.
   */
  @NonNull
  public final ButtonDrawableAligned businessLoginClaimThisBusinessLayout;

  @NonNull
  public final RelativeLayout containerLogoSkip;

  @NonNull
  public final ImageView oobeYpLogo;

  @NonNull
  public final TextView signInBusinessLoginNowBtn;

  /**
   * The email and password inputs use the project's own form view types; bind assigns them just as
   * it does platform widgets, with the same type requirement.
   */
  @NonNull
  public final YPFormEditTextView signInEmailEdit;

  @NonNull
  public final TextView signInForgotPasswordText;

  @NonNull
  public final TextView signInJoinYpText;

  @NonNull
  public final YPFormPasswordEditTextView signInPasswordEdit;

  @NonNull
  public final ScrollView signInScrollView;

  @NonNull
  public final TextView signInShowFormError;

  /**
   * Stores the eleven views in the order bind passes them and does no checks of its own.
   */
  private ActivityBusinessLoginBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnClose,
      @NonNull ButtonDrawableAligned businessLoginClaimThisBusinessLayout,
      @NonNull RelativeLayout containerLogoSkip, @NonNull ImageView oobeYpLogo,
      @NonNull TextView signInBusinessLoginNowBtn, @NonNull YPFormEditTextView signInEmailEdit,
      @NonNull TextView signInForgotPasswordText, @NonNull TextView signInJoinYpText,
      @NonNull YPFormPasswordEditTextView signInPasswordEdit,
      @NonNull ScrollView signInScrollView, @NonNull TextView signInShowFormError) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.businessLoginClaimThisBusinessLayout = businessLoginClaimThisBusinessLayout;
    this.containerLogoSkip = containerLogoSkip;
    this.oobeYpLogo = oobeYpLogo;
    this.signInBusinessLoginNowBtn = signInBusinessLoginNowBtn;
    this.signInEmailEdit = signInEmailEdit;
    this.signInForgotPasswordText = signInForgotPasswordText;
    this.signInJoinYpText = signInJoinYpText;
    this.signInPasswordEdit = signInPasswordEdit;
    this.signInScrollView = signInScrollView;
    this.signInShowFormError = signInShowFormError;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBusinessLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and attaches afterwards, so bind always gets the layout's root rather than
   * parent. parent must be non-null when attachToParent is true, since addView is called on it
   * directly.
   */
  @NonNull
  public static ActivityBusinessLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_business_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be this layout's LinearLayout root; otherwise the final cast throws
   * ClassCastException, and only after every lookup has passed.
   */
  @NonNull
  public static ActivityBusinessLoginBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // Any break leaves id set to the lookup that failed and skips the return. For example, if
    // every view before sign_in_password_edit was found but that one was not, the message names
    // sign_in_password_edit.
    missingId: {
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.business_login_claim_this_business_layout;
      ButtonDrawableAligned businessLoginClaimThisBusinessLayout = ViewBindings.findChildViewById(rootView, id);
      if (businessLoginClaimThisBusinessLayout == null) {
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

      id = R.id.sign_in_business_login_now_btn;
      TextView signInBusinessLoginNowBtn = ViewBindings.findChildViewById(rootView, id);
      if (signInBusinessLoginNowBtn == null) {
        break missingId;
      }

      id = R.id.sign_in_email_edit;
      YPFormEditTextView signInEmailEdit = ViewBindings.findChildViewById(rootView, id);
      if (signInEmailEdit == null) {
        break missingId;
      }

      id = R.id.sign_in_forgot_password_text;
      TextView signInForgotPasswordText = ViewBindings.findChildViewById(rootView, id);
      if (signInForgotPasswordText == null) {
        break missingId;
      }

      id = R.id.sign_in_join_yp_text;
      TextView signInJoinYpText = ViewBindings.findChildViewById(rootView, id);
      if (signInJoinYpText == null) {
        break missingId;
      }

      id = R.id.sign_in_password_edit;
      YPFormPasswordEditTextView signInPasswordEdit = ViewBindings.findChildViewById(rootView, id);
      if (signInPasswordEdit == null) {
        break missingId;
      }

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

      // Arguments follow the constructor's parameter order. Several TextViews sit side by side, so
      // a swap would compile yet wire the wrong view.
      return new ActivityBusinessLoginBinding((LinearLayout) rootView, btnClose,
          businessLoginClaimThisBusinessLayout, containerLogoSkip, oobeYpLogo,
          signInBusinessLoginNowBtn, signInEmailEdit, signInForgotPasswordText, signInJoinYpText,
          signInPasswordEdit, signInScrollView, signInShowFormError);
    }
    // Converts the numeric ID to its full resource name, so the exception names the missing layout
    // entry instead of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
