/*
 * Binds a LinearLayout root with a title TextView and a content LinearLayout. inflate loads the
 * layout and passes its root to bind, which finds both children, casts the root and builds the
 * instance. If either child is absent, bind throws with its ID.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class FragmentQuickSearchBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bppQuickSearchTitle;

  @NonNull
  public final LinearLayout bppQuicksearchContent;

  private FragmentQuickSearchBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bppQuickSearchTitle, @NonNull LinearLayout bppQuicksearchContent) {
    this.rootView = rootView;
    this.bppQuickSearchTitle = bppQuickSearchTitle;
    this.bppQuicksearchContent = bppQuicksearchContent;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQuickSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQuickSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the layout's own root is returned; a null parent with attachToParent
    // true throws below.
    View root = inflater.inflate(R.layout.fragment_quick_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQuickSearchBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // If the title is absent, id stays bpp_quick_search_title and the content lookup never runs.
    missingId: {
      id = R.id.bpp_quick_search_title;
      TextView bppQuickSearchTitle = ViewBindings.findChildViewById(rootView, id);
      if (bppQuickSearchTitle == null) {
        break missingId;
      }

      id = R.id.bpp_quicksearch_content;
      // Both this child and the root are LinearLayouts, but only views beneath rootView are
      // searched, so the root cannot satisfy this lookup.
      LinearLayout bppQuicksearchContent = ViewBindings.findChildViewById(rootView, id);
      if (bppQuicksearchContent == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; a non-LinearLayout root throws ClassCastException.
      return new FragmentQuickSearchBinding((LinearLayout) rootView, bppQuickSearchTitle,
          bppQuicksearchContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
