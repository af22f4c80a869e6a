/*
 * Holds only the root of the inflated map layout: bind checks it for null and stores it, with no
 * child lookups and no cast, so any View type is accepted.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnonix.android.ypmobile.R;

public final class FragmentGoogleMapBinding {
  @NonNull
  private final View rootView;

  private FragmentGoogleMapBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGoogleMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGoogleMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_google_map, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGoogleMapBinding bind(@NonNull View rootView) {
    // Needed because nothing else here touches rootView; without it a null root would be stored
    // unnoticed.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentGoogleMapBinding(rootView);
  }
}
