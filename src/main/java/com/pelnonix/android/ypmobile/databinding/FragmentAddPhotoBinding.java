/*
 * Binds the fragment_add_photo layout, whose only required child is the photo list container, to a
 * typed reference alongside the root. inflate hands the inflated root to bind, which checks for
 * that child before building the instance.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class FragmentAddPhotoBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout photoListContainer;

  private FragmentAddPhotoBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout photoListContainer) {
    this.rootView = rootView;
    this.photoListContainer = photoListContainer;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the layout's root as the return value; addView then
    // attaches it and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_add_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddPhotoBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its resource name.
    int id;
    // With only one lookup, a failure always reports photo_list_container.
    missingId: {
      id = R.id.photo_list_container;
      LinearLayout photoListContainer = ViewBindings.findChildViewById(rootView, id);
      if (photoListContainer == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout or this cast throws ClassCastException.
      return new FragmentAddPhotoBinding((LinearLayout) rootView, photoListContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
