/*
 * Binds the views of the activity_forgot_password layout, a LinearLayout root, to final fields for
 * direct access. inflate expands the layout and passes the root to bind. bind finds each required
 * child by id, wraps the included toolbar in a ToolbarActionbarBinding, and builds the instance
 * only when all lookups succeed. Otherwise it throws a NullPointerException naming the first id
 * not found.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.ClickableDrawableTextView;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;

public final class ActivityForgotPasswordBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView forgotPasswordBody;

  @NonNull
  public final YPFormEditTextView forgotPasswordEmailEdit;

  @NonNull
  public final ClickableDrawableTextView forgotPasswordError;

  @NonNull
  public final Button forgotPasswordOkBtn;

  @NonNull
  public final TextView forgotPasswordSubject;

  @NonNull
  public final Button forgotPasswordSubmitBtn;

  /**
   * A nested binding for the included toolbar layout, so the toolbar's children are reached
   * through it rather than through fields here.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  /**
   * Private, so every instance comes from bind with all arguments already checked for null.
   */
  private ActivityForgotPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextView forgotPasswordBody, @NonNull YPFormEditTextView forgotPasswordEmailEdit,
      @NonNull ClickableDrawableTextView forgotPasswordError, @NonNull Button forgotPasswordOkBtn,
      @NonNull TextView forgotPasswordSubject, @NonNull Button forgotPasswordSubmitBtn,
      @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.forgotPasswordBody = forgotPasswordBody;
    this.forgotPasswordEmailEdit = forgotPasswordEmailEdit;
    this.forgotPasswordError = forgotPasswordError;
    this.forgotPasswordOkBtn = forgotPasswordOkBtn;
    this.forgotPasswordSubject = forgotPasswordSubject;
    this.forgotPasswordSubmitBtn = forgotPasswordSubmitBtn;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root takes layout parameters from parent while the attaching is left to the next step.
    View root = inflater.inflate(R.layout.activity_forgot_password, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForgotPasswordBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this block to the throw below with id still set to the failed
    // view, so only the first missing id is named; if forgot_password_error is absent, the message
    // names it even when later views are missing too.
    missingId: {
      id = R.id.forgot_password_body;
      TextView forgotPasswordBody = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordBody == null) {
        break missingId;
      }

      id = R.id.forgot_password_email_edit;
      YPFormEditTextView forgotPasswordEmailEdit = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordEmailEdit == null) {
        break missingId;
      }

      id = R.id.forgot_password_error;
      ClickableDrawableTextView forgotPasswordError = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordError == null) {
        break missingId;
      }

      id = R.id.forgot_password_ok_btn;
      Button forgotPasswordOkBtn = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordOkBtn == null) {
        break missingId;
      }

      id = R.id.forgot_password_subject;
      TextView forgotPasswordSubject = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordSubject == null) {
        break missingId;
      }

      id = R.id.forgot_password_submit_btn;
      Button forgotPasswordSubmitBtn = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordSubmitBtn == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      // Found as a plain View and handed to ToolbarActionbarBinding.bind only after the null
      // check.
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      // The LinearLayout cast assumes the layout's top element has that type; any other root
      // raises ClassCastException, not the missing-view error.
      return new ActivityForgotPasswordBinding((LinearLayout) rootView, forgotPasswordBody,
          forgotPasswordEmailEdit, forgotPasswordError, forgotPasswordOkBtn, forgotPasswordSubject,
          forgotPasswordSubmitBtn, binding_toolbarActionbar);
    }
    // Resolves the failed numeric id to its readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
