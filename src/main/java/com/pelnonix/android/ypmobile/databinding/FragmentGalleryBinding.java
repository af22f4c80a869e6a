/*
 * Binds the views of the fragment_gallery layout to typed fields. inflate builds the tree and
 * passes the root to bind. bind looks up seventeen child views by id and stops at the first absent
 * one, throwing an exception that names its id; otherwise it hands them to the private
 * constructor. The constructor also resolves two more views, bppPhotoGalleryLabelContainerDivider
 * and bppGalleryViewAllOverlay, with findViewById on the root. bind does not look these two up, so
 * they are not required for it to succeed. Two fields use app view types, BPPSecondaryActionItem
 * and YPVideoView, so the layout must place those classes at their ids.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.BPPSecondaryActionItem;
import com.pelnonix.android.ypmobile.view.YPVideoView;

public final class FragmentGalleryBinding {
  /**
   * bind casts its argument to LinearLayout, so the layout's root must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addPhoto;

  @NonNull
  public final TextView bppBtnPhotoViewall;

  @NonNull
  public final FrameLayout bppGallery360Container;

  @NonNull
  public final TextView bppGallery360ContainerLabel;

  @NonNull
  public final ImageView bppGallery360PhotoImage;

  @NonNull
  public final ImageView bppGallery360PhotoOverlay;

  /**
   * App view type. The lookup result is cast to it on assignment, so a view of another class at
   * this id throws ClassCastException.
   */
  @NonNull
  public final BPPSecondaryActionItem bppGalleryAddPhoto;

  /**
   * Unlike the fields around it, this is set in the constructor from findViewById on the root
   * rather than passed in by bind.
   */
  @NonNull
  public final View bppPhotoGalleryLabelContainerDivider;

  /**
   * Filled the same way as bppPhotoGalleryLabelContainerDivider, inside the constructor rather
   * than by bind.
   */
  @NonNull
  public final View bppGalleryViewAllOverlay;

  @NonNull
  public final LinearLayout bppGalleryPhotosContainer1;

  @NonNull
  public final TextView bppGalleryPhotosLabel;

  @NonNull
  public final RelativeLayout bppGalleryVideoContainer;

  @NonNull
  public final TextView bppGalleryVideoContainerLabel;

  @NonNull
  public final ImageView bppGalleryVideoOverlay;

  /**
   * App view type, cast on assignment like bppGalleryAddPhoto.
   */
  @NonNull
  public final YPVideoView bppGalleryVideoView;

  @NonNull
  public final TextView bppPhotoGalleryLabel;

  @NonNull
  public final LinearLayout bppPhotoGalleryLabelContainer;

  @NonNull
  public final ImageView cameraIcon;

  @NonNull
  public final ImageView videoViewThumbnail;

  /**
   * Takes the root plus seventeen views found by bind. The last two fields are filled at the end
   * of the body instead of from parameters.
   */
  private FragmentGalleryBinding(@NonNull LinearLayout rootView, @NonNull TextView addPhoto,
      @NonNull TextView bppBtnPhotoViewall, @NonNull FrameLayout bppGallery360Container,
      @NonNull TextView bppGallery360ContainerLabel, @NonNull ImageView bppGallery360PhotoImage,
      @NonNull ImageView bppGallery360PhotoOverlay, @NonNull BPPSecondaryActionItem bppGalleryAddPhoto,
      @NonNull LinearLayout bppGalleryPhotosContainer1, @NonNull TextView bppGalleryPhotosLabel,
      @NonNull RelativeLayout bppGalleryVideoContainer,
      @NonNull TextView bppGalleryVideoContainerLabel, @NonNull ImageView bppGalleryVideoOverlay,
      @NonNull YPVideoView bppGalleryVideoView, @NonNull TextView bppPhotoGalleryLabel,
      @NonNull LinearLayout bppPhotoGalleryLabelContainer, @NonNull ImageView cameraIcon,
      @NonNull ImageView videoViewThumbnail) {
    this.rootView = rootView;
    this.addPhoto = addPhoto;
    this.bppBtnPhotoViewall = bppBtnPhotoViewall;
    this.bppGallery360Container = bppGallery360Container;
    this.bppGallery360ContainerLabel = bppGallery360ContainerLabel;
    this.bppGallery360PhotoImage = bppGallery360PhotoImage;
    this.bppGallery360PhotoOverlay = bppGallery360PhotoOverlay;
    this.bppGalleryAddPhoto = bppGalleryAddPhoto;
    this.bppGalleryPhotosContainer1 = bppGalleryPhotosContainer1;
    this.bppGalleryPhotosLabel = bppGalleryPhotosLabel;
    this.bppGalleryVideoContainer = bppGalleryVideoContainer;
    this.bppGalleryVideoContainerLabel = bppGalleryVideoContainerLabel;
    this.bppGalleryVideoOverlay = bppGalleryVideoOverlay;
    this.bppGalleryVideoView = bppGalleryVideoView;
    this.bppPhotoGalleryLabel = bppPhotoGalleryLabel;
    this.bppPhotoGalleryLabelContainer = bppPhotoGalleryLabelContainer;
    this.cameraIcon = cameraIcon;
    this.videoViewThumbnail = videoViewThumbnail;
    // findViewById on the root searches the whole tree, the root included, unlike bind's child
    // lookups. These two results are stored without a null check.
    this.bppPhotoGalleryLabelContainerDivider = rootView.findViewById(R.id.bpp_photo_gallery_label_container_divider);
    this.bppGalleryViewAllOverlay = rootView.findViewById(R.id.bpp_gallery_view_all_overlay);
  }

  /**
   * Returns the LinearLayout given to bind, the same object on every call.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no container layout params and stays detached.
   */
  @NonNull
  public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build the root's layout params. With
    // attachToRoot false, the root itself is returned and passed to bind.
    View root = inflater.inflate(R.layout.fragment_gallery, parent, false);
    // A true attachToParent needs a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the fragment_gallery root; lookups search its descendants.
   */
  @NonNull
  public static FragmentGalleryBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Lookups run in field order, and the first null breaks out with id left at that view. For
    // example, if bpp_gallery_360_photo_image is absent, the four lookups before it succeed, id
    // holds R.id.bpp_gallery_360_photo_image at the break, and the twelve after it are skipped.
    missingId: {
      id = R.id.add_photo;
      TextView addPhoto = ViewBindings.findChildViewById(rootView, id);
      if (addPhoto == null) {
        break missingId;
      }

      id = R.id.bpp_btn_photo_viewall;
      TextView bppBtnPhotoViewall = ViewBindings.findChildViewById(rootView, id);
      if (bppBtnPhotoViewall == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_360_container;
      FrameLayout bppGallery360Container = ViewBindings.findChildViewById(rootView, id);
      if (bppGallery360Container == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_360_container_label;
      TextView bppGallery360ContainerLabel = ViewBindings.findChildViewById(rootView, id);
      if (bppGallery360ContainerLabel == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_360_photo_image;
      ImageView bppGallery360PhotoImage = ViewBindings.findChildViewById(rootView, id);
      if (bppGallery360PhotoImage == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_360_photo_overlay;
      ImageView bppGallery360PhotoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bppGallery360PhotoOverlay == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_add_photo;
      BPPSecondaryActionItem bppGalleryAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (bppGalleryAddPhoto == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_photos_container1;
      LinearLayout bppGalleryPhotosContainer1 = ViewBindings.findChildViewById(rootView, id);
      if (bppGalleryPhotosContainer1 == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_photos_label;
      TextView bppGalleryPhotosLabel = ViewBindings.findChildViewById(rootView, id);
      if (bppGalleryPhotosLabel == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_video_container;
      RelativeLayout bppGalleryVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (bppGalleryVideoContainer == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_video_container_label;
      TextView bppGalleryVideoContainerLabel = ViewBindings.findChildViewById(rootView, id);
      if (bppGalleryVideoContainerLabel == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_video_overlay;
      ImageView bppGalleryVideoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bppGalleryVideoOverlay == null) {
        break missingId;
      }

      id = R.id.bpp_gallery_video_view;
      YPVideoView bppGalleryVideoView = ViewBindings.findChildViewById(rootView, id);
      if (bppGalleryVideoView == null) {
        break missingId;
      }

      id = R.id.bpp_photo_gallery_label;
      TextView bppPhotoGalleryLabel = ViewBindings.findChildViewById(rootView, id);
      if (bppPhotoGalleryLabel == null) {
        break missingId;
      }

      id = R.id.bpp_photo_gallery_label_container;
      LinearLayout bppPhotoGalleryLabelContainer = ViewBindings.findChildViewById(rootView, id);
      if (bppPhotoGalleryLabelContainer == null) {
        break missingId;
      }

      id = R.id.camera_icon;
      ImageView cameraIcon = ViewBindings.findChildViewById(rootView, id);
      if (cameraIcon == null) {
        break missingId;
      }

      // The resource entry keeps its mixed-case name videoView_thumbnail, while the field is
      // videoViewThumbnail.
      id = R.id.videoView_thumbnail;
      ImageView videoViewThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (videoViewThumbnail == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups return a view. The LinearLayout cast throws
      // ClassCastException for any other root type.
      return new FragmentGalleryBinding((LinearLayout) rootView, addPhoto, bppBtnPhotoViewall,
          bppGallery360Container, bppGallery360ContainerLabel, bppGallery360PhotoImage,
          bppGallery360PhotoOverlay, bppGalleryAddPhoto, bppGalleryPhotosContainer1,
          bppGalleryPhotosLabel, bppGalleryVideoContainer, bppGalleryVideoContainerLabel,
          bppGalleryVideoOverlay, bppGalleryVideoView, bppPhotoGalleryLabel,
          bppPhotoGalleryLabelContainer, cameraIcon, videoViewThumbnail);
    }
    // Turns the id left by the failed lookup into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no partly filled binding is ever returned to the caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
