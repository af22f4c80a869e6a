/*
 * Binds the activity_history layout to typed final fields: a divider, the history list, a loading
 * progress bar, a no-history text, a search button, a no-results container and a toolbar. inflate
 * inflates the layout, optionally attaches it to a parent, and hands the root to bind. bind looks
 * up seven ids in order and either constructs the holder or throws, naming the first absent id.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.InfiniteListView;

public final class ActivityHistoryBinding {
  /**
   * Private and returned by getRoot; bind casts the root it receives to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View dividerView;

  /**
   * Typed as InfiniteListView; a view under myhistory_list of another class throws
   * ClassCastException in bind rather than taking the break.
   */
  @NonNull
  public final InfiniteListView myhistoryList;

  @NonNull
  public final ProgressBar myhistoryLoadingThrobber;

  @NonNull
  public final TextView myhistoryNohistoryText;

  @NonNull
  public final Button myhistorySearchField;

  @NonNull
  public final RelativeLayout myhistorySearchNoresults;

  @NonNull
  public final Toolbar toolbarActionbar;

  /**
   * Private, so bind is the only way to create an instance, and it never passes null.
   */
  private ActivityHistoryBinding(@NonNull LinearLayout rootView, @NonNull View dividerView,
      @NonNull InfiniteListView myhistoryList, @NonNull ProgressBar myhistoryLoadingThrobber,
      @NonNull TextView myhistoryNohistoryText, @NonNull Button myhistorySearchField,
      @NonNull RelativeLayout myhistorySearchNoresults, @NonNull Toolbar toolbarActionbar) {
    this.rootView = rootView;
    this.dividerView = dividerView;
    this.myhistoryList = myhistoryList;
    this.myhistoryLoadingThrobber = myhistoryLoadingThrobber;
    this.myhistoryNohistoryText = myhistoryNohistoryText;
    this.myhistorySearchField = myhistorySearchField;
    this.myhistorySearchNoresults = myhistorySearchNoresults;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root itself, not the parent. With attachToParent true the
    // parent must be non-null, or parent.addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHistoryBinding bind(@NonNull View rootView) {
    // Each missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      // Each block sets id before its lookup, so after a break id names the missing view. Any
      // views found earlier in that call are dropped.
      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.myhistory_list;
      InfiniteListView myhistoryList = ViewBindings.findChildViewById(rootView, id);
      if (myhistoryList == null) {
        break missingId;
      }

      id = R.id.myhistory_loading_throbber;
      ProgressBar myhistoryLoadingThrobber = ViewBindings.findChildViewById(rootView, id);
      if (myhistoryLoadingThrobber == null) {
        break missingId;
      }

      id = R.id.myhistory_nohistory_text;
      TextView myhistoryNohistoryText = ViewBindings.findChildViewById(rootView, id);
      if (myhistoryNohistoryText == null) {
        break missingId;
      }

      id = R.id.myhistory_search_field;
      // Typed as Button even though the id mentions a search field; a different widget class under
      // this id throws ClassCastException.
      Button myhistorySearchField = ViewBindings.findChildViewById(rootView, id);
      if (myhistorySearchField == null) {
        break missingId;
      }

      id = R.id.myhistory_search_noresults;
      RelativeLayout myhistorySearchNoresults = ViewBindings.findChildViewById(rootView, id);
      if (myhistorySearchNoresults == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      Toolbar toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root throws ClassCastException even when
      // all seven children were found.
      return new ActivityHistoryBinding((LinearLayout) rootView, dividerView, myhistoryList,
          myhistoryLoadingThrobber, myhistoryNohistoryText, myhistorySearchField,
          myhistorySearchNoresults, toolbarActionbar);
    }
    // Example: if every view up to myhistory_search_field exists but myhistory_search_noresults
    // does not, id holds that id, and the message ends with package:id/myhistory_search_noresults.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
