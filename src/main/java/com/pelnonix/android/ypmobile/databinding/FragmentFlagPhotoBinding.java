/*
 * Binds the views of the fragment_flag_photo layout to typed fields. inflate builds the view tree
 * from the layout resource and passes its root to bind. bind looks up fourteen child views by id
 * and hands them, with the root, to the private constructor. A binding is produced only when every
 * lookup succeeds; otherwise bind throws, naming the first missing id. Callers reach the top view
 * through getRoot.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class FragmentFlagPhotoBinding {
  /**
   * Top of the inflated tree. bind casts the view it is given to CoordinatorLayout, so the
   * layout's root must be of that type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView businessAddress;

  @NonNull
  public final AppCompatImageView businessImage;

  @NonNull
  public final TextView businessName;

  @NonNull
  public final LinearLayout businessNameAddressContainer;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView moreInfo;

  @NonNull
  public final AppCompatEditText notes;

  @NonNull
  public final AppCompatRadioButton rbInappropriate;

  @NonNull
  public final AppCompatRadioButton rbLowQuality;

  @NonNull
  public final AppCompatRadioButton rbNotRelated;

  @NonNull
  public final AppCompatRadioButton rbOther;

  @NonNull
  public final RadioGroup reason;

  @NonNull
  public final Button submitBtn;

  @NonNull
  public final TextView ypCopyrightPolicy;

  /**
   * Private, so instances come only from bind, which passes views it has already found to be
   * non-null; the body only stores them.
   */
  private FragmentFlagPhotoBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView businessAddress, @NonNull AppCompatImageView businessImage,
      @NonNull TextView businessName, @NonNull LinearLayout businessNameAddressContainer,
      @NonNull TextView cancelButton, @NonNull TextView moreInfo, @NonNull AppCompatEditText notes,
      @NonNull AppCompatRadioButton rbInappropriate, @NonNull AppCompatRadioButton rbLowQuality,
      @NonNull AppCompatRadioButton rbNotRelated, @NonNull AppCompatRadioButton rbOther,
      @NonNull RadioGroup reason, @NonNull Button submitBtn, @NonNull TextView ypCopyrightPolicy) {
    this.rootView = rootView;
    this.businessAddress = businessAddress;
    this.businessImage = businessImage;
    this.businessName = businessName;
    this.businessNameAddressContainer = businessNameAddressContainer;
    this.cancelButton = cancelButton;
    this.moreInfo = moreInfo;
    this.notes = notes;
    this.rbInappropriate = rbInappropriate;
    this.rbLowQuality = rbLowQuality;
    this.rbNotRelated = rbNotRelated;
    this.rbOther = rbOther;
    this.reason = reason;
    this.submitBtn = submitBtn;
    this.ypCopyrightPolicy = ypCopyrightPolicy;
  }

  /**
   * Returns the root view stored at bind time, the same object on every call.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentFlagPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFlagPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater build the root's layout params
    // from the parent but leaves the root detached. The inflater then returns the root itself
    // rather than the parent, so bind receives the right view.
    View root = inflater.inflate(R.layout.fragment_flag_photo, parent, false);
    // Attaching is done by hand here. A true attachToParent with a null parent fails at addView
    // with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of this layout; the lookups search the views beneath it.
   */
  @NonNull
  public static FragmentFlagPhotoBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Each successful lookup falls through to the next one, and the first null breaks out of the
    // block with id still set. For example, if business_address and business_image are found but
    // business_name is not, id equals R.id.business_name when control leaves. Later views are
    // never searched, so only one missing id is reported even if several are absent.
    missingId: {
      id = R.id.business_address;
      TextView businessAddress = ViewBindings.findChildViewById(rootView, id);
      if (businessAddress == null) {
        break missingId;
      }

      id = R.id.business_image;
      AppCompatImageView businessImage = ViewBindings.findChildViewById(rootView, id);
      if (businessImage == null) {
        break missingId;
      }

      id = R.id.business_name;
      TextView businessName = ViewBindings.findChildViewById(rootView, id);
      if (businessName == null) {
        break missingId;
      }

      id = R.id.business_name_address_container;
      LinearLayout businessNameAddressContainer = ViewBindings.findChildViewById(rootView, id);
      if (businessNameAddressContainer == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.more_info;
      TextView moreInfo = ViewBindings.findChildViewById(rootView, id);
      if (moreInfo == null) {
        break missingId;
      }

      id = R.id.notes;
      AppCompatEditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.rb_inappropriate;
      AppCompatRadioButton rbInappropriate = ViewBindings.findChildViewById(rootView, id);
      if (rbInappropriate == null) {
        break missingId;
      }

      id = R.id.rb_low_quality;
      AppCompatRadioButton rbLowQuality = ViewBindings.findChildViewById(rootView, id);
      if (rbLowQuality == null) {
        break missingId;
      }

      id = R.id.rb_not_related;
      AppCompatRadioButton rbNotRelated = ViewBindings.findChildViewById(rootView, id);
      if (rbNotRelated == null) {
        break missingId;
      }

      id = R.id.rb_other;
      AppCompatRadioButton rbOther = ViewBindings.findChildViewById(rootView, id);
      if (rbOther == null) {
        break missingId;
      }

      id = R.id.reason;
      RadioGroup reason = ViewBindings.findChildViewById(rootView, id);
      if (reason == null) {
        break missingId;
      }

      id = R.id.submit_btn;
      Button submitBtn = ViewBindings.findChildViewById(rootView, id);
      if (submitBtn == null) {
        break missingId;
      }

      id = R.id.yp_copyright_policy;
      TextView ypCopyrightPolicy = ViewBindings.findChildViewById(rootView, id);
      if (ypCopyrightPolicy == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned a view. The cast throws ClassCastException
      // if rootView is not a CoordinatorLayout.
      return new FragmentFlagPhotoBinding((CoordinatorLayout) rootView, businessAddress,
          businessImage, businessName, businessNameAddressContainer, cancelButton, moreInfo, notes,
          rbInappropriate, rbLowQuality, rbNotRelated, rbOther, reason, submitBtn,
          ypCopyrightPolicy);
    }
    // Converts the numeric id back to its full resource name in package:type/entry form, ending in
    // id/business_name in the example above. This makes the message name the view rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a binding never exists with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
