/*
 * Binds the grid layout's root and seven children (four TextViews, a LinearLayout, a Button and an
 * InfiniteGridView) into final fields. inflate loads the layout and hands its root to bind. bind
 * looks each child up by ID, casts the root to LinearLayout and only then builds the instance
 * through the private constructor. A missing child ends bind with an exception naming its ID, so a
 * returned binding has every field set.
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
import com.pelnonix.android.ypmobile.view.InfiniteGridView;

public final class FragmentGridViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyUgcMsgHeader;

  @NonNull
  public final TextView emptyUgcMsgLine1;

  @NonNull
  public final TextView emptyUgcMsgLine2;

  @NonNull
  public final TextView emptyUgcMsgLine3;

  /**
   * A child found by ID, separate from the root LinearLayout kept in rootView.
   */
  @NonNull
  public final LinearLayout emptyUgcMsgPrivateProfileLayout;

  @NonNull
  public final Button userProfileAddUgc;

  @NonNull
  public final InfiniteGridView usergridview;

  private FragmentGridViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyUgcMsgHeader, @NonNull TextView emptyUgcMsgLine1,
      @NonNull TextView emptyUgcMsgLine2, @NonNull TextView emptyUgcMsgLine3,
      @NonNull LinearLayout emptyUgcMsgPrivateProfileLayout, @NonNull Button userProfileAddUgc,
      @NonNull InfiniteGridView usergridview) {
    this.rootView = rootView;
    this.emptyUgcMsgHeader = emptyUgcMsgHeader;
    this.emptyUgcMsgLine1 = emptyUgcMsgLine1;
    this.emptyUgcMsgLine2 = emptyUgcMsgLine2;
    this.emptyUgcMsgLine3 = emptyUgcMsgLine3;
    this.emptyUgcMsgPrivateProfileLayout = emptyUgcMsgPrivateProfileLayout;
    this.userProfileAddUgc = userProfileAddUgc;
    this.usergridview = usergridview;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGridViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGridViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached even when attaching is asked for, so the returned root is the layout's
    // own view; the parent only shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_grid_view, parent, false);
    if (attachToParent) {
      // Dereferences parent, so attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGridViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // id keeps the last ID tried. For example, a layout lacking only user_profile_add_ugc leaves
    // id at that value, and usergridview is never searched.
    missingId: {
      id = R.id.empty_ugc_msg_header;
      // The assignment casts the found view, so a view with this ID but another class throws
      // ClassCastException.
      TextView emptyUgcMsgHeader = ViewBindings.findChildViewById(rootView, id);
      if (emptyUgcMsgHeader == null) {
        break missingId;
      }

      id = R.id.empty_ugc_msg_line1;
      TextView emptyUgcMsgLine1 = ViewBindings.findChildViewById(rootView, id);
      if (emptyUgcMsgLine1 == null) {
        break missingId;
      }

      id = R.id.empty_ugc_msg_line2;
      TextView emptyUgcMsgLine2 = ViewBindings.findChildViewById(rootView, id);
      if (emptyUgcMsgLine2 == null) {
        break missingId;
      }

      id = R.id.empty_ugc_msg_line3;
      TextView emptyUgcMsgLine3 = ViewBindings.findChildViewById(rootView, id);
      if (emptyUgcMsgLine3 == null) {
        break missingId;
      }

      id = R.id.empty_ugc_msg_private_profile_layout;
      LinearLayout emptyUgcMsgPrivateProfileLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyUgcMsgPrivateProfileLayout == null) {
        break missingId;
      }

      id = R.id.user_profile_add_ugc;
      Button userProfileAddUgc = ViewBindings.findChildViewById(rootView, id);
      if (userProfileAddUgc == null) {
        break missingId;
      }

      id = R.id.usergridview;
      InfiniteGridView usergridview = ViewBindings.findChildViewById(rootView, id);
      if (usergridview == null) {
        break missingId;
      }

      // Runs only after all seven lookups succeed; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new FragmentGridViewBinding((LinearLayout) rootView, emptyUgcMsgHeader,
          emptyUgcMsgLine1, emptyUgcMsgLine2, emptyUgcMsgLine3, emptyUgcMsgPrivateProfileLayout,
          userProfileAddUgc, usergridview);
    }
    // The full resource name of the failed ID goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
