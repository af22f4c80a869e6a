/*
 * Wraps the ad-banner layout so callers get its root LinearLayout and its ad view without looking
 * either up by ID. Both inflate methods end in bind, which checks for the ad view once and either
 * returns a holder for both views or throws.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.pelnonix.android.ypmobile.R;

public final class FragmentBppAdbannerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AdManagerAdView publisherAdView;

  private FragmentBppAdbannerBinding(@NonNull LinearLayout rootView,
      @NonNull AdManagerAdView publisherAdView) {
    this.rootView = rootView;
    this.publisherAdView = publisherAdView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBppAdbannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBppAdbannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachment off, so the parent only supplies layout
    // parameters and attachment happens below; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_bpp_adbanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBppAdbannerBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block means the required view was not found.
    missingId: {
      id = R.id.publisherAdView;
      AdManagerAdView publisherAdView = ViewBindings.findChildViewById(rootView, id);
      if (publisherAdView == null) {
        break missingId;
      }

      // The cast assumes the given view is the layout's LinearLayout root, so binding any other
      // kind of view throws ClassCastException here.
      return new FragmentBppAdbannerBinding((LinearLayout) rootView, publisherAdView);
    }
    // The ID is turned into its full resource name so the exception names the view that is absent
    // from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
