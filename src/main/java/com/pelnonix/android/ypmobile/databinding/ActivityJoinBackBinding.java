/*
 * Connects the activity_join_back layout to typed references for its sign-up form fields, social
 * sign-in controls and its error and terms text views. Callers either inflate the layout through
 * one of the inflate overloads, which pass the new tree to bind, or call bind directly on a tree
 * they already hold. bind resolves fifteen ids in a fixed order and constructs an instance only
 * after every one of them is found, so every public field of a returned binding is non-null and
 * final.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;
import com.pelnonix.android.ypmobile.view.YPFormPasswordEditTextView;

/**
 * Holds references only and adds no behaviour; because the constructor is private, bind is the
 * only way to get an instance.
 */
public final class ActivityJoinBackBinding {
  /**
   * Returned by getRoot. bind casts its argument to LinearLayout, so a tree with any other root
   * type cannot produce this binding.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivGoogleLogo;

  @NonNull
  public final YPFormEditTextView joinBackEmailEdit;

  @NonNull
  public final YPFormEditTextView joinBackFirstnameEdit;

  @NonNull
  public final YPFormEditTextView joinBackLastnameEdit;

  @NonNull
  public final Button joinBackNowBtn;

  /**
   * The password field has its own view type, so the view at this id must be a
   * YPFormPasswordEditTextView or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final YPFormPasswordEditTextView joinBackPasswordEdit;

  @NonNull
  public final TextView joinBackTos;

  @NonNull
  public final YPFormEditTextView joinBackZipcodeEdit;

  @NonNull
  public final ScrollView joinScrollView;

  @NonNull
  public final TextView joinShowFormError;

  @NonNull
  public final LoginButton signInFbBtn;

  /**
   * Typed as a RelativeLayout rather than a Button, so callers get only ViewGroup methods on this
   * control without a cast.
   */
  @NonNull
  public final RelativeLayout signInGoogleBtn;

  @NonNull
  public final TextView signInGoogleUserRevokedBody;

  @NonNull
  public final TextView signInGoogleUserRevokedTitle;

  @NonNull
  public final TextView signInJoinYpText;

  /**
   * Stores the references exactly as given and checks nothing, because bind calls it only after
   * every lookup has returned non-null.
   */
  private ActivityJoinBackBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivGoogleLogo,
      @NonNull YPFormEditTextView joinBackEmailEdit,
      @NonNull YPFormEditTextView joinBackFirstnameEdit,
      @NonNull YPFormEditTextView joinBackLastnameEdit, @NonNull Button joinBackNowBtn,
      @NonNull YPFormPasswordEditTextView joinBackPasswordEdit, @NonNull TextView joinBackTos,
      @NonNull YPFormEditTextView joinBackZipcodeEdit, @NonNull ScrollView joinScrollView,
      @NonNull TextView joinShowFormError, @NonNull LoginButton signInFbBtn,
      @NonNull RelativeLayout signInGoogleBtn, @NonNull TextView signInGoogleUserRevokedBody,
      @NonNull TextView signInGoogleUserRevokedTitle, @NonNull TextView signInJoinYpText) {
    this.rootView = rootView;
    this.ivGoogleLogo = ivGoogleLogo;
    this.joinBackEmailEdit = joinBackEmailEdit;
    this.joinBackFirstnameEdit = joinBackFirstnameEdit;
    this.joinBackLastnameEdit = joinBackLastnameEdit;
    this.joinBackNowBtn = joinBackNowBtn;
    this.joinBackPasswordEdit = joinBackPasswordEdit;
    this.joinBackTos = joinBackTos;
    this.joinBackZipcodeEdit = joinBackZipcodeEdit;
    this.joinScrollView = joinScrollView;
    this.joinShowFormError = joinShowFormError;
    this.signInFbBtn = signInFbBtn;
    this.signInGoogleBtn = signInGoogleBtn;
    this.signInGoogleUserRevokedBody = signInGoogleUserRevokedBody;
    this.signInGoogleUserRevokedTitle = signInGoogleUserRevokedTitle;
    this.signInJoinYpText = signInJoinYpText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater cannot turn the root's layout_ attributes into layout params,
   * so the returned root has none until it is added to a container.
   */
  @NonNull
  public static ActivityJoinBackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityJoinBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching, so inflate returns the layout root
    // itself rather than the parent. A non-null parent still supplies matching layout params for
    // that root.
    View root = inflater.inflate(R.layout.activity_join_back, parent, false);
    // Attaching is done by hand after inflation, so parent must be non-null whenever
    // attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional addView, so if an id is absent, the exception is thrown
    // while the new view is already inside parent.
    return bind(root);
  }

  /**
   * Works on a freshly inflated tree or an existing one. The lookups run in the order written and
   * stop at the first null, so if both join_back_tos and sign_in_fb_btn are absent, the error
   * names join_back_tos and no later id is searched.
   */
  @NonNull
  public static ActivityJoinBackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivGoogleLogo;
      // findChildViewById returns null when rootView is not a ViewGroup. Otherwise it searches
      // each child's subtree, but never checks rootView's own id.
      ImageView ivGoogleLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivGoogleLogo == null) {
        break missingId;
      }

      id = R.id.join_back_email_edit;
      YPFormEditTextView joinBackEmailEdit = ViewBindings.findChildViewById(rootView, id);
      if (joinBackEmailEdit == null) {
        break missingId;
      }

      id = R.id.join_back_firstname_edit;
      YPFormEditTextView joinBackFirstnameEdit = ViewBindings.findChildViewById(rootView, id);
      if (joinBackFirstnameEdit == null) {
        break missingId;
      }

      id = R.id.join_back_lastname_edit;
      YPFormEditTextView joinBackLastnameEdit = ViewBindings.findChildViewById(rootView, id);
      if (joinBackLastnameEdit == null) {
        break missingId;
      }

      id = R.id.join_back_now_btn;
      Button joinBackNowBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinBackNowBtn == null) {
        break missingId;
      }

      id = R.id.join_back_password_edit;
      YPFormPasswordEditTextView joinBackPasswordEdit = ViewBindings.findChildViewById(rootView, id);
      if (joinBackPasswordEdit == null) {
        break missingId;
      }

      id = R.id.join_back_tos;
      TextView joinBackTos = ViewBindings.findChildViewById(rootView, id);
      if (joinBackTos == null) {
        break missingId;
      }

      id = R.id.join_back_zipcode_edit;
      YPFormEditTextView joinBackZipcodeEdit = ViewBindings.findChildViewById(rootView, id);
      if (joinBackZipcodeEdit == null) {
        break missingId;
      }

      id = R.id.join_scroll_view;
      ScrollView joinScrollView = ViewBindings.findChildViewById(rootView, id);
      if (joinScrollView == null) {
        break missingId;
      }

      id = R.id.join_show_form_error;
      TextView joinShowFormError = ViewBindings.findChildViewById(rootView, id);
      if (joinShowFormError == null) {
        break missingId;
      }

      id = R.id.sign_in_fb_btn;
      LoginButton signInFbBtn = ViewBindings.findChildViewById(rootView, id);
      if (signInFbBtn == null) {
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

      // The cast to LinearLayout happens only after all fifteen lookups succeed. A root of another
      // type therefore throws ClassCastException here instead of the missing-view error.
      return new ActivityJoinBackBinding((LinearLayout) rootView, ivGoogleLogo, joinBackEmailEdit,
          joinBackFirstnameEdit, joinBackLastnameEdit, joinBackNowBtn, joinBackPasswordEdit,
          joinBackTos, joinBackZipcodeEdit, joinScrollView, joinShowFormError, signInFbBtn,
          signInGoogleBtn, signInGoogleUserRevokedBody, signInGoogleUserRevokedTitle,
          signInJoinYpText);
    }
    // Reached only through a break. getResourceName turns the numeric id into a package:id/entry
    // name, so an absent scroll view gives a message ending in id/join_scroll_view.
    String missingId = rootView.getResources().getResourceName(id);
    // The resolved name in the message is the only indication of which of the fifteen views was
    // absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
