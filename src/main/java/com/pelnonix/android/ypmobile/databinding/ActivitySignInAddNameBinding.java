/*
 * Inflates or wraps the sign-in add-name layout and holds typed references to its continue button
 * and its two name fields. Both inflate overloads end in bind. bind looks up each required child
 * by ID and either returns a binding around a LinearLayout root or throws, naming the first ID it
 * could not find.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.YPEditTextView;

/**
 * Binds R.layout.activity_sign_in_add_name (SignInAddNameActivity).
 */
public final class ActivitySignInAddNameBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button signInAddNameContinueBtn;

  @NonNull
  public final YPEditTextView signInAddNameFirstName;

  @NonNull
  public final YPEditTextView signInAddNameLastName;

  private ActivitySignInAddNameBinding(@NonNull LinearLayout rootView,
      @NonNull Button signInAddNameContinueBtn, @NonNull YPEditTextView signInAddNameFirstName,
      @NonNull YPEditTextView signInAddNameLastName) {
    this.rootView = rootView;
    this.signInAddNameContinueBtn = signInAddNameContinueBtn;
    this.signInAddNameFirstName = signInAddNameFirstName;
    this.signInAddNameLastName = signInAddNameLastName;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignInAddNameBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignInAddNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only to build layout params for the root. Attaching is done
    // separately below, so bind always receives the inflated root itself rather than the parent.
    View root = inflater.inflate(R.layout.activity_sign_in_add_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignInAddNameBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this block with id still holding the ID that was being
    // sought; only the fully successful path returns from inside it.
    missingId: {
      id = R.id.sign_in_add_name_continue_btn;
      Button signInAddNameContinueBtn = ViewBindings.findChildViewById(rootView, id);
      if (signInAddNameContinueBtn == null) {
        break missingId;
      }

      id = R.id.sign_in_add_name_first_name;
      YPEditTextView signInAddNameFirstName = ViewBindings.findChildViewById(rootView, id);
      if (signInAddNameFirstName == null) {
        break missingId;
      }

      id = R.id.sign_in_add_name_last_name;
      YPEditTextView signInAddNameLastName = ViewBindings.findChildViewById(rootView, id);
      if (signInAddNameLastName == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new ActivitySignInAddNameBinding((LinearLayout) rootView, signInAddNameContinueBtn,
          signInAddNameFirstName, signInAddNameLastName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
