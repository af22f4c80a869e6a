/*
 * Wraps an already inflated warning layout with a LinearLayout root, because no inflate method is
 * offered. bind resolves two buttons and a message text view by id, and either returns the binding
 * or throws a NullPointerException naming the first missing id.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

@SuppressWarnings("unused")
public final class ViewLocalReviewWarningBinding {
  /**
   * Private and has no getRoot here, so the root is not exposed by this class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button createYpAccountBtn;

  @NonNull
  public final Button needHelpBtn;

  @NonNull
  public final TextView warningMessage;

  private ViewLocalReviewWarningBinding(@NonNull LinearLayout rootView,
      @NonNull Button createYpAccountBtn, @NonNull Button needHelpBtn,
      @NonNull TextView warningMessage) {
    this.rootView = rootView;
    this.createYpAccountBtn = createYpAccountBtn;
    this.needHelpBtn = needHelpBtn;
    this.warningMessage = warningMessage;
  }

  @NonNull
  public static ViewLocalReviewWarningBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Order matters for the error. If both buttons are absent, the message names
      // create_yp_account_btn because the first failed lookup stops the search.
      id = R.id.create_yp_account_btn;
      Button createYpAccountBtn = ViewBindings.findChildViewById(rootView, id);
      if (createYpAccountBtn == null) {
        break missingId;
      }

      id = R.id.need_help_btn;
      Button needHelpBtn = ViewBindings.findChildViewById(rootView, id);
      if (needHelpBtn == null) {
        break missingId;
      }

      id = R.id.warning_message;
      TextView warningMessage = ViewBindings.findChildViewById(rootView, id);
      if (warningMessage == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all three children
      // were found.
      return new ViewLocalReviewWarningBinding((LinearLayout) rootView, createYpAccountBtn,
          needHelpBtn, warningMessage);
    }
    // id still holds the failed lookup, and getResourceName turns it into the "package:type/entry"
    // name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
