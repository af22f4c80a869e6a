/*
 * Binds the fragment_bottom_sheet_report_review layout, a ScrollView holding the report and edit
 * choices, to typed references. inflate passes the inflated root to bind, which uses the root
 * itself for bppActionSheetLayout and looks up the other six views among its descendants. Both the
 * private rootView and the public bppActionSheetLayout end up as the same object. A missing child
 * stops bind with a NullPointerException naming it.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class FragmentBottomSheetReportReviewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Same object as rootView, exposed publicly; bind takes it by casting the root, not by a child
   * lookup.
   */
  @NonNull
  public final ScrollView bppActionSheetLayout;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView deleteReview;

  /**
   * Typed as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View editDeleteDivider;

  @NonNull
  public final TextView editReview;

  @NonNull
  public final TextView flagReview;

  @NonNull
  public final TextView helpfulReview;

  private FragmentBottomSheetReportReviewBinding(@NonNull ScrollView rootView,
      @NonNull ScrollView bppActionSheetLayout, @NonNull TextView cancel,
      @NonNull TextView deleteReview, @NonNull View editDeleteDivider,
      @NonNull TextView editReview, @NonNull TextView flagReview,
      @NonNull TextView helpfulReview) {
    this.rootView = rootView;
    this.bppActionSheetLayout = bppActionSheetLayout;
    this.cancel = cancel;
    this.deleteReview = deleteReview;
    this.editDeleteDivider = editDeleteDivider;
    this.editReview = editReview;
    this.flagReview = flagReview;
    this.helpfulReview = helpfulReview;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBottomSheetReportReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBottomSheetReportReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's own root comes back, not parent; a true attachToParent
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_bottom_sheet_report_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBottomSheetReportReviewBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its resource name.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a ScrollView throws
      // ClassCastException rather than the missing-view exception, and id is still unassigned at
      // this point.
      ScrollView bppActionSheetLayout = (ScrollView) rootView;

      // Lookups run in field order, so when several views are missing, the message names the
      // first, for example cancel ahead of helpful_review.
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.delete_review;
      TextView deleteReview = ViewBindings.findChildViewById(rootView, id);
      if (deleteReview == null) {
        break missingId;
      }

      id = R.id.edit_delete_divider;
      View editDeleteDivider = ViewBindings.findChildViewById(rootView, id);
      if (editDeleteDivider == null) {
        break missingId;
      }

      id = R.id.edit_review;
      TextView editReview = ViewBindings.findChildViewById(rootView, id);
      if (editReview == null) {
        break missingId;
      }

      id = R.id.flag_review;
      TextView flagReview = ViewBindings.findChildViewById(rootView, id);
      if (flagReview == null) {
        break missingId;
      }

      id = R.id.helpful_review;
      TextView helpfulReview = ViewBindings.findChildViewById(rootView, id);
      if (helpfulReview == null) {
        break missingId;
      }

      // rootView is passed twice, once as the private root and once as bppActionSheetLayout.
      return new FragmentBottomSheetReportReviewBinding((ScrollView) rootView, bppActionSheetLayout,
          cancel, deleteReview, editDeleteDivider, editReview, flagReview, helpfulReview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
