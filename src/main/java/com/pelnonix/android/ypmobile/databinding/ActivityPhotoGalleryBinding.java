/*
 * Connects the activity_photo_gallery layout to a YPNetworkImageView, a RecyclerView and the
 * included toolbar. inflate creates the tree and passes it to bind, which can also take an
 * existing tree. bind searches for cover_image, then gallery_recycler_view, then
 * toolbar_actionbar. It wraps the toolbar in ToolbarActionbarBinding and builds the instance only
 * when all three are present.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.YPNetworkImageView;

public final class ActivityPhotoGalleryBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final YPNetworkImageView coverImage;

  /**
   * This class sets neither a layout manager nor an adapter on the RecyclerView. Without a layout
   * manager, a RecyclerView lays out no items, so the caller has to supply both.
   */
  @NonNull
  public final RecyclerView galleryRecyclerView;

  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  /**
   * Private, so instances exist only after bind has found every view.
   */
  private ActivityPhotoGalleryBinding(@NonNull LinearLayout rootView,
      @NonNull YPNetworkImageView coverImage, @NonNull RecyclerView galleryRecyclerView,
      @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.coverImage = coverImage;
    this.galleryRecyclerView = galleryRecyclerView;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout root, not parent. The optional
    // addView below needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_photo_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoGalleryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The first null lookup breaks out with id still set to that view. For example, an absent
    // gallery_recycler_view stops the search before the toolbar is checked.
    missingId: {
      id = R.id.cover_image;
      YPNetworkImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.gallery_recycler_view;
      RecyclerView galleryRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (galleryRecyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // Called only after the null check, so the nested bind never sees null. Any exception it
      // throws is not caught here.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      // The LinearLayout cast happens only here, after all three lookups have succeeded.
      return new ActivityPhotoGalleryBinding((LinearLayout) rootView, coverImage,
          galleryRecyclerView, binding_toolbarActionbar);
    }
    // getResourceName converts the stored id into a package:id/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
