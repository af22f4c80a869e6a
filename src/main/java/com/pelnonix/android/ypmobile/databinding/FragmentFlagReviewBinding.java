/*
 * Binds the views of the fragment_flag_review layout to typed fields. inflate creates the tree and
 * calls bind, which looks up seven child views by id under the root. The binding is built only if
 * all seven are found; the first missing view stops the lookups and raises a NullPointerException
 * naming its resource id. The root must be a CoordinatorLayout, because bind casts it to that
 * type.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.pelnonix.android.ypmobile.R;

public final class FragmentFlagReviewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final AppCompatEditText email;

  @NonNull
  public final AppCompatEditText notes;

  @NonNull
  public final RatingBar ratingBar;

  /**
   * Typed as the flexbox library's FlexboxLayout. The generic lookup result is cast to this type
   * on assignment, so a view of another class at rating_keyword_container throws
   * ClassCastException.
   */
  @NonNull
  public final FlexboxLayout ratingKeywordContainer;

  @NonNull
  public final TextView reviewBody;

  @NonNull
  public final Button submitBtn;

  /**
   * Only bind calls this, with views already checked to be non-null.
   */
  private FragmentFlagReviewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView cancelButton, @NonNull AppCompatEditText email,
      @NonNull AppCompatEditText notes, @NonNull RatingBar ratingBar,
      @NonNull FlexboxLayout ratingKeywordContainer, @NonNull TextView reviewBody,
      @NonNull Button submitBtn) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.email = email;
    this.notes = notes;
    this.ratingBar = ratingBar;
    this.ratingKeywordContainer = ratingKeywordContainer;
    this.reviewBody = reviewBody;
    this.submitBtn = submitBtn;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFlagReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFlagReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but attachToRoot is false, so the returned view is the
    // root itself. Attaching is left to the branch below, where a null parent with attachToParent
    // true fails at addView.
    View root = inflater.inflate(R.layout.fragment_flag_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be this layout's root; each lookup searches beneath it.
   */
  @NonNull
  public static FragmentFlagReviewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Lookups run in field order, from cancel_button through submit_btn. If email is missing, only
    // cancel_button has been found and id holds R.id.email at the break. The error then names
    // email even if later views are missing too.
    missingId: {
      id = R.id.cancel_button;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.email;
      AppCompatEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.notes;
      AppCompatEditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.rating_bar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = R.id.rating_keyword_container;
      FlexboxLayout ratingKeywordContainer = ViewBindings.findChildViewById(rootView, id);
      if (ratingKeywordContainer == null) {
        break missingId;
      }

      id = R.id.review_body;
      TextView reviewBody = ViewBindings.findChildViewById(rootView, id);
      if (reviewBody == null) {
        break missingId;
      }

      id = R.id.submit_btn;
      Button submitBtn = ViewBindings.findChildViewById(rootView, id);
      if (submitBtn == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed.
      return new FragmentFlagReviewBinding((CoordinatorLayout) rootView, cancelButton, email, notes,
          ratingBar, ratingKeywordContainer, reviewBody, submitBtn);
    }
    // The resource name replaces the bare integer in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
