/*
 * Binds the list layout's root and seven children into final fields. It looks up the same
 * empty_ugc_msg and user_profile_add_ugc IDs as the grid binding, with an InfiniteListView under
 * fragment_listview in place of the grid. inflate loads the layout and hands its root to bind.
 * bind finds each child, casts the root to LinearLayout and calls the private constructor, and it
 * throws with the ID of the first child it cannot find.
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
import com.pelnonix.android.ypmobile.view.InfiniteListView;

public final class FragmentListViewBinding {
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

  @NonNull
  public final LinearLayout emptyUgcMsgPrivateProfileLayout;

  /**
   * The one child whose type and ID differ from the grid binding's set.
   */
  @NonNull
  public final InfiniteListView fragmentListview;

  @NonNull
  public final Button userProfileAddUgc;

  private FragmentListViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyUgcMsgHeader, @NonNull TextView emptyUgcMsgLine1,
      @NonNull TextView emptyUgcMsgLine2, @NonNull TextView emptyUgcMsgLine3,
      @NonNull LinearLayout emptyUgcMsgPrivateProfileLayout,
      @NonNull InfiniteListView fragmentListview, @NonNull Button userProfileAddUgc) {
    this.rootView = rootView;
    this.emptyUgcMsgHeader = emptyUgcMsgHeader;
    this.emptyUgcMsgLine1 = emptyUgcMsgLine1;
    this.emptyUgcMsgLine2 = emptyUgcMsgLine2;
    this.emptyUgcMsgLine3 = emptyUgcMsgLine3;
    this.emptyUgcMsgPrivateProfileLayout = emptyUgcMsgPrivateProfileLayout;
    this.fragmentListview = fragmentListview;
    this.userProfileAddUgc = userProfileAddUgc;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListViewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the returned root is the inflated view itself; attaching, if asked for,
    // happens next.
    View root = inflater.inflate(R.layout.fragment_list_view, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws here, since parent is dereferenced.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // id holds the ID under test when a break leaves the block. fragment_listview is checked
    // before user_profile_add_ugc, so a layout missing both reports fragment_listview.
    missingId: {
      id = R.id.empty_ugc_msg_header;
      // A view with this ID but another class throws ClassCastException at this assignment instead
      // of yielding null.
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

      id = R.id.fragment_listview;
      InfiniteListView fragmentListview = ViewBindings.findChildViewById(rootView, id);
      if (fragmentListview == null) {
        break missingId;
      }

      id = R.id.user_profile_add_ugc;
      Button userProfileAddUgc = ViewBindings.findChildViewById(rootView, id);
      if (userProfileAddUgc == null) {
        break missingId;
      }

      // Reached only when all seven children exist; the root must be a LinearLayout or the cast
      // throws.
      return new FragmentListViewBinding((LinearLayout) rootView, emptyUgcMsgHeader,
          emptyUgcMsgLine1, emptyUgcMsgLine2, emptyUgcMsgLine3, emptyUgcMsgPrivateProfileLayout,
          fragmentListview, userProfileAddUgc);
    }
    // The numeric ID becomes its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
