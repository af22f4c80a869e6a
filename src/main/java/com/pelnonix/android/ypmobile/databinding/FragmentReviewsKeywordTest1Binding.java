/*
 * Holds typed references to the views of the fragment_reviews_keyword_test1 layout. The inflate
 * methods build the view tree from that layout, attach it to a parent if asked, and hand the root
 * to bind. bind looks up each required child by id. It returns a binding only when every lookup
 * succeeds and otherwise throws a NullPointerException that names the first id it could not find.
 * All fields are final and set once in the private constructor, so instances come only from bind,
 * directly or through inflate.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.BPPSecondaryActionItem;
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView;
import com.pelnonix.android.ypmobile.view.SlidingTabLayout;
import com.pelnonix.android.ypmobile.view.WrapContentViewPager;

@SuppressWarnings("unused")
public final class FragmentReviewsKeywordTest1Binding {
  /**
   * Kept private and typed LinearLayout, so getRoot can return it without the caller casting; bind
   * casts the root to this type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout addPhotosLayout;

  @NonNull
  public final LinearLayout addReviewLayout;

  @NonNull
  public final BPPSecondaryActionItem businessMipBtnReviewViewall;

  @NonNull
  public final TextView businessMipReviewsTitle;

  @NonNull
  public final TextView businessMipReviewsViewAllTop;

  @NonNull
  public final ImageView cameraIcon;

  @NonNull
  public final RecyclerView photosListLocal;

  @NonNull
  public final RecyclerView photosListUploaded;

  @NonNull
  public final FlexboxLayout ratingKeywordContainer;

  @NonNull
  public final CircularNetworkImageView reviewAvatar;

  @NonNull
  public final LinearLayout reviewBoxBackground;

  @NonNull
  public final TextView reviewCharacterCount;

  @NonNull
  public final TextView reviewErrorView;

  @NonNull
  public final TextView reviewMessage;

  /**
   * reviewOverallRating and reviewOverallRatingError are two distinct RatingBar views, each looked
   * up by its own id and each required.
   */
  @NonNull
  public final RatingBar reviewOverallRating;

  @NonNull
  public final RatingBar reviewOverallRatingError;

  @NonNull
  public final TextView reviewUserName;

  @NonNull
  public final SlidingTabLayout reviewsTabLayout;

  @NonNull
  public final WrapContentViewPager reviewsViewpager;

  @NonNull
  public final EditText writeReviewBody;

  @NonNull
  public final TextView writeReviewBodyHint;

  @NonNull
  public final LinearLayout writeReviewContainer;

  @NonNull
  public final Button writeReviewSubmitBtn;

  @NonNull
  public final FrameLayout ypReviewContent;

  /**
   * Performs no null checks because bind only reaches this call after every lookup returned
   * non-null. Many parameters share a type (TextView, LinearLayout, RecyclerView), so swapping two
   * of them at the call in bind would still compile and silently wire the wrong view to a field;
   * keep both lists in the same order.
   */
  private FragmentReviewsKeywordTest1Binding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout addPhotosLayout, @NonNull LinearLayout addReviewLayout,
      @NonNull BPPSecondaryActionItem businessMipBtnReviewViewall,
      @NonNull TextView businessMipReviewsTitle, @NonNull TextView businessMipReviewsViewAllTop,
      @NonNull ImageView cameraIcon, @NonNull RecyclerView photosListLocal,
      @NonNull RecyclerView photosListUploaded, @NonNull FlexboxLayout ratingKeywordContainer,
      @NonNull CircularNetworkImageView reviewAvatar, @NonNull LinearLayout reviewBoxBackground,
      @NonNull TextView reviewCharacterCount, @NonNull TextView reviewErrorView,
      @NonNull TextView reviewMessage, @NonNull RatingBar reviewOverallRating,
      @NonNull RatingBar reviewOverallRatingError, @NonNull TextView reviewUserName,
      @NonNull SlidingTabLayout reviewsTabLayout, @NonNull WrapContentViewPager reviewsViewpager,
      @NonNull EditText writeReviewBody, @NonNull TextView writeReviewBodyHint,
      @NonNull LinearLayout writeReviewContainer, @NonNull Button writeReviewSubmitBtn,
      @NonNull FrameLayout ypReviewContent) {
    this.rootView = rootView;
    this.addPhotosLayout = addPhotosLayout;
    this.addReviewLayout = addReviewLayout;
    this.businessMipBtnReviewViewall = businessMipBtnReviewViewall;
    this.businessMipReviewsTitle = businessMipReviewsTitle;
    this.businessMipReviewsViewAllTop = businessMipReviewsViewAllTop;
    this.cameraIcon = cameraIcon;
    this.photosListLocal = photosListLocal;
    this.photosListUploaded = photosListUploaded;
    this.ratingKeywordContainer = ratingKeywordContainer;
    this.reviewAvatar = reviewAvatar;
    this.reviewBoxBackground = reviewBoxBackground;
    this.reviewCharacterCount = reviewCharacterCount;
    this.reviewErrorView = reviewErrorView;
    this.reviewMessage = reviewMessage;
    this.reviewOverallRating = reviewOverallRating;
    this.reviewOverallRatingError = reviewOverallRatingError;
    this.reviewUserName = reviewUserName;
    this.reviewsTabLayout = reviewsTabLayout;
    this.reviewsViewpager = reviewsViewpager;
    this.writeReviewBody = writeReviewBody;
    this.writeReviewBodyHint = writeReviewBodyHint;
    this.writeReviewContainer = writeReviewContainer;
    this.writeReviewSubmitBtn = writeReviewSubmitBtn;
    this.ypReviewContent = ypReviewContent;
  }

  /**
   * Returns the same view that was passed to bind, which is the inflated layout root when the
   * binding came from inflate.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attach. With no parent, LayoutInflater has no parent from
   * which to build LayoutParams for the root, so the root's layout attributes are not applied
   * until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentReviewsKeywordTest1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is nullable, but passing attachToParent true with a null parent makes the addView
   * call throw a NullPointerException.
   */
  @NonNull
  public static FragmentReviewsKeywordTest1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, even when the caller asked to attach. LayoutInflater
    // returns the parent instead of the new root when it attaches, and bind needs the layout's own
    // root. The parent is still used here to generate the root's LayoutParams.
    View root = inflater.inflate(R.layout.fragment_reviews_keyword_test1, parent, false);
    if (attachToParent) {
      // Attaching happens only after inflation, so the root already carries the parent-derived
      // LayoutParams when it is added.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs a view whose children carry all the required ids. A view found under an id but of a
   * different class fails with ClassCastException at the assignment, because the generic lookup
   * result is cast to the local's type.
   */
  @NonNull
  public static FragmentReviewsKeywordTest1Binding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // Falling out of this block through a break is the only way to reach the throw below; full
    // success returns from inside the block.
    missingId: {
      // Each step sets id before searching, so a failure reports the right name. If review_avatar
      // is absent, the nine lookups before it succeed, id is left at R.id.review_avatar, and the
      // exception names that entry.
      id = R.id.add_photos_layout;
      // ViewBindings.findChildViewById searches the children of rootView rather than rootView
      // itself and returns null when nothing matches.
      RelativeLayout addPhotosLayout = ViewBindings.findChildViewById(rootView, id);
      if (addPhotosLayout == null) {
        break missingId;
      }

      id = R.id.add_review_layout;
      LinearLayout addReviewLayout = ViewBindings.findChildViewById(rootView, id);
      if (addReviewLayout == null) {
        break missingId;
      }

      id = R.id.business_mip_btn_review_viewall;
      BPPSecondaryActionItem businessMipBtnReviewViewall = ViewBindings.findChildViewById(rootView, id);
      if (businessMipBtnReviewViewall == null) {
        break missingId;
      }

      id = R.id.business_mip_reviews_title;
      TextView businessMipReviewsTitle = ViewBindings.findChildViewById(rootView, id);
      if (businessMipReviewsTitle == null) {
        break missingId;
      }

      id = R.id.business_mip_reviews_view_all_top;
      TextView businessMipReviewsViewAllTop = ViewBindings.findChildViewById(rootView, id);
      if (businessMipReviewsViewAllTop == null) {
        break missingId;
      }

      id = R.id.camera_icon;
      ImageView cameraIcon = ViewBindings.findChildViewById(rootView, id);
      if (cameraIcon == null) {
        break missingId;
      }

      id = R.id.photos_list_local;
      RecyclerView photosListLocal = ViewBindings.findChildViewById(rootView, id);
      if (photosListLocal == null) {
        break missingId;
      }

      id = R.id.photos_list_uploaded;
      RecyclerView photosListUploaded = ViewBindings.findChildViewById(rootView, id);
      if (photosListUploaded == null) {
        break missingId;
      }

      id = R.id.rating_keyword_container;
      FlexboxLayout ratingKeywordContainer = ViewBindings.findChildViewById(rootView, id);
      if (ratingKeywordContainer == null) {
        break missingId;
      }

      id = R.id.review_avatar;
      CircularNetworkImageView reviewAvatar = ViewBindings.findChildViewById(rootView, id);
      if (reviewAvatar == null) {
        break missingId;
      }

      id = R.id.review_box_background;
      LinearLayout reviewBoxBackground = ViewBindings.findChildViewById(rootView, id);
      if (reviewBoxBackground == null) {
        break missingId;
      }

      id = R.id.review_character_count;
      TextView reviewCharacterCount = ViewBindings.findChildViewById(rootView, id);
      if (reviewCharacterCount == null) {
        break missingId;
      }

      id = R.id.review_error_view;
      TextView reviewErrorView = ViewBindings.findChildViewById(rootView, id);
      if (reviewErrorView == null) {
        break missingId;
      }

      id = R.id.review_message;
      TextView reviewMessage = ViewBindings.findChildViewById(rootView, id);
      if (reviewMessage == null) {
        break missingId;
      }

      id = R.id.review_overall_rating;
      RatingBar reviewOverallRating = ViewBindings.findChildViewById(rootView, id);
      if (reviewOverallRating == null) {
        break missingId;
      }

      id = R.id.review_overall_rating_error;
      RatingBar reviewOverallRatingError = ViewBindings.findChildViewById(rootView, id);
      if (reviewOverallRatingError == null) {
        break missingId;
      }

      id = R.id.review_user_name;
      TextView reviewUserName = ViewBindings.findChildViewById(rootView, id);
      if (reviewUserName == null) {
        break missingId;
      }

      id = R.id.reviews_tab_layout;
      SlidingTabLayout reviewsTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (reviewsTabLayout == null) {
        break missingId;
      }

      id = R.id.reviews_viewpager;
      WrapContentViewPager reviewsViewpager = ViewBindings.findChildViewById(rootView, id);
      if (reviewsViewpager == null) {
        break missingId;
      }

      id = R.id.write_review_body;
      EditText writeReviewBody = ViewBindings.findChildViewById(rootView, id);
      if (writeReviewBody == null) {
        break missingId;
      }

      id = R.id.write_review_body_hint;
      TextView writeReviewBodyHint = ViewBindings.findChildViewById(rootView, id);
      if (writeReviewBodyHint == null) {
        break missingId;
      }

      id = R.id.write_review_container;
      LinearLayout writeReviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (writeReviewContainer == null) {
        break missingId;
      }

      id = R.id.write_review_submit_btn;
      Button writeReviewSubmitBtn = ViewBindings.findChildViewById(rootView, id);
      if (writeReviewSubmitBtn == null) {
        break missingId;
      }

      id = R.id.yp_review_content;
      FrameLayout ypReviewContent = ViewBindings.findChildViewById(rootView, id);
      if (ypReviewContent == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a LinearLayout throws
      // ClassCastException here, after all children have been found.
      return new FragmentReviewsKeywordTest1Binding((LinearLayout) rootView,
          addPhotosLayout, addReviewLayout, businessMipBtnReviewViewall, businessMipReviewsTitle,
          businessMipReviewsViewAllTop, cameraIcon, photosListLocal, photosListUploaded,
          ratingKeywordContainer, reviewAvatar, reviewBoxBackground, reviewCharacterCount,
          reviewErrorView, reviewMessage, reviewOverallRating, reviewOverallRatingError,
          reviewUserName, reviewsTabLayout, reviewsViewpager, writeReviewBody, writeReviewBodyHint,
          writeReviewContainer, writeReviewSubmitBtn, ypReviewContent);
    }
    // getResourceName gives the full "package:type/entry" form of the id, and it throws
    // Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
