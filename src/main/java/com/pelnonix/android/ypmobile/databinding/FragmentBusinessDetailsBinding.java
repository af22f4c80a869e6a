/*
 * Binds the fragment_business_details layout to typed references for its call-to-action block, a
 * check-in button and a set of BPPSecondaryActionItem rows. inflate produces the tree and passes
 * its root to bind, which looks up seventeen IDs among the root's descendants in a fixed order and
 * takes businessDetailsFragment from the root itself. The private constructor stores the results,
 * together with the root, in final fields that callers read directly. The first lookup that finds
 * nothing ends bind with a NullPointerException naming that ID, so a partly bound instance is
 * never returned.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.BPPSecondaryActionItem;

public final class FragmentBusinessDetailsBinding {
  /**
   * Root of the tree returned by getRoot; bind also stores the same object in
   * businessDetailsFragment.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as BPPSecondaryActionItem; a view with this ID of another type makes the assignment in
   * bind throw ClassCastException, and the same holds for every field of that type.
   */
  @NonNull
  public final BPPSecondaryActionItem bppBookATable;

  @NonNull
  public final BPPSecondaryActionItem bppBookAppointment;

  @NonNull
  public final ImageView bppCtaActionImage;

  @NonNull
  public final RelativeLayout bppCtaActionLayout;

  @NonNull
  public final TextView bppCtaDescription;

  @NonNull
  public final TextView bppCtaText;

  @NonNull
  public final BPPSecondaryActionItem bppCustomLink;

  @NonNull
  public final BPPSecondaryActionItem bppMoreInfo;

  @NonNull
  public final BPPSecondaryActionItem bppNotes;

  @NonNull
  public final BPPSecondaryActionItem bppOrderOnline;

  @NonNull
  public final LinearLayout bppProfilePlusCtaLayout;

  @NonNull
  public final BPPSecondaryActionItem bppShowTimes;

  @NonNull
  public final BPPSecondaryActionItem bppViewMenu;

  @NonNull
  public final BPPSecondaryActionItem bppViewProducts;

  @NonNull
  public final BPPSecondaryActionItem bppViewServices;

  @NonNull
  public final BPPSecondaryActionItem bppYext;

  /**
   * Same object as rootView, taken by casting the root because the lookups in bind search only
   * below it.
   */
  @NonNull
  public final LinearLayout businessDetailsFragment;

  @NonNull
  public final Button businessMipCheckin;

  /**
   * Private, so bind is the only way to build an instance, and each argument has already passed
   * its null check there.
   */
  private FragmentBusinessDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull BPPSecondaryActionItem bppBookATable,
      @NonNull BPPSecondaryActionItem bppBookAppointment, @NonNull ImageView bppCtaActionImage,
      @NonNull RelativeLayout bppCtaActionLayout, @NonNull TextView bppCtaDescription,
      @NonNull TextView bppCtaText, @NonNull BPPSecondaryActionItem bppCustomLink,
      @NonNull BPPSecondaryActionItem bppMoreInfo, @NonNull BPPSecondaryActionItem bppNotes,
      @NonNull BPPSecondaryActionItem bppOrderOnline,
      @NonNull LinearLayout bppProfilePlusCtaLayout, @NonNull BPPSecondaryActionItem bppShowTimes,
      @NonNull BPPSecondaryActionItem bppViewMenu, @NonNull BPPSecondaryActionItem bppViewProducts,
      @NonNull BPPSecondaryActionItem bppViewServices, @NonNull BPPSecondaryActionItem bppYext,
      @NonNull LinearLayout businessDetailsFragment, @NonNull Button businessMipCheckin) {
    this.rootView = rootView;
    this.bppBookATable = bppBookATable;
    this.bppBookAppointment = bppBookAppointment;
    this.bppCtaActionImage = bppCtaActionImage;
    this.bppCtaActionLayout = bppCtaActionLayout;
    this.bppCtaDescription = bppCtaDescription;
    this.bppCtaText = bppCtaText;
    this.bppCustomLink = bppCustomLink;
    this.bppMoreInfo = bppMoreInfo;
    this.bppNotes = bppNotes;
    this.bppOrderOnline = bppOrderOnline;
    this.bppProfilePlusCtaLayout = bppProfilePlusCtaLayout;
    this.bppShowTimes = bppShowTimes;
    this.bppViewMenu = bppViewMenu;
    this.bppViewProducts = bppViewProducts;
    this.bppViewServices = bppViewServices;
    this.bppYext = bppYext;
    this.businessDetailsFragment = businessDetailsFragment;
    this.businessMipCheckin = businessMipCheckin;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attachment, so the returned root is detached and gets no
   * layout params from a container.
   */
  @NonNull
  public static FragmentBusinessDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBusinessDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so inflate returns the layout's own root; addView then attaches
    // it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_business_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBusinessDetailsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to report its resource name.
    int id;
    // Checks run in the order the assignments appear, so a layout missing bpp_notes and bpp_yext
    // reports bpp_notes, the one checked first.
    missingId: {
      id = R.id.bpp_book_a_table;
      BPPSecondaryActionItem bppBookATable = ViewBindings.findChildViewById(rootView, id);
      if (bppBookATable == null) {
        break missingId;
      }

      id = R.id.bpp_book_appointment;
      BPPSecondaryActionItem bppBookAppointment = ViewBindings.findChildViewById(rootView, id);
      if (bppBookAppointment == null) {
        break missingId;
      }

      id = R.id.bpp_cta_action_image;
      ImageView bppCtaActionImage = ViewBindings.findChildViewById(rootView, id);
      if (bppCtaActionImage == null) {
        break missingId;
      }

      id = R.id.bpp_cta_action_layout;
      RelativeLayout bppCtaActionLayout = ViewBindings.findChildViewById(rootView, id);
      if (bppCtaActionLayout == null) {
        break missingId;
      }

      id = R.id.bpp_cta_description;
      TextView bppCtaDescription = ViewBindings.findChildViewById(rootView, id);
      if (bppCtaDescription == null) {
        break missingId;
      }

      id = R.id.bpp_cta_text;
      TextView bppCtaText = ViewBindings.findChildViewById(rootView, id);
      if (bppCtaText == null) {
        break missingId;
      }

      id = R.id.bpp_custom_link;
      BPPSecondaryActionItem bppCustomLink = ViewBindings.findChildViewById(rootView, id);
      if (bppCustomLink == null) {
        break missingId;
      }

      id = R.id.bpp_more_info;
      BPPSecondaryActionItem bppMoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (bppMoreInfo == null) {
        break missingId;
      }

      id = R.id.bpp_notes;
      BPPSecondaryActionItem bppNotes = ViewBindings.findChildViewById(rootView, id);
      if (bppNotes == null) {
        break missingId;
      }

      id = R.id.bpp_order_online;
      BPPSecondaryActionItem bppOrderOnline = ViewBindings.findChildViewById(rootView, id);
      if (bppOrderOnline == null) {
        break missingId;
      }

      id = R.id.bpp_profile_plus_cta_layout;
      LinearLayout bppProfilePlusCtaLayout = ViewBindings.findChildViewById(rootView, id);
      if (bppProfilePlusCtaLayout == null) {
        break missingId;
      }

      id = R.id.bpp_show_times;
      BPPSecondaryActionItem bppShowTimes = ViewBindings.findChildViewById(rootView, id);
      if (bppShowTimes == null) {
        break missingId;
      }

      id = R.id.bpp_view_menu;
      BPPSecondaryActionItem bppViewMenu = ViewBindings.findChildViewById(rootView, id);
      if (bppViewMenu == null) {
        break missingId;
      }

      id = R.id.bpp_view_products;
      BPPSecondaryActionItem bppViewProducts = ViewBindings.findChildViewById(rootView, id);
      if (bppViewProducts == null) {
        break missingId;
      }

      id = R.id.bpp_view_services;
      BPPSecondaryActionItem bppViewServices = ViewBindings.findChildViewById(rootView, id);
      if (bppViewServices == null) {
        break missingId;
      }

      id = R.id.bpp_yext;
      BPPSecondaryActionItem bppYext = ViewBindings.findChildViewById(rootView, id);
      if (bppYext == null) {
        break missingId;
      }

      // This cast leaves id unchanged, so if the root is not a LinearLayout it throws
      // ClassCastException, not the missing-view exception.
      LinearLayout businessDetailsFragment = (LinearLayout) rootView;

      // The check-in button is looked up after the cast, so a missing business_mip_checkin still
      // sets id first and is reported by name.
      id = R.id.business_mip_checkin;
      Button businessMipCheckin = ViewBindings.findChildViewById(rootView, id);
      if (businessMipCheckin == null) {
        break missingId;
      }

      // rootView appears twice, once as the root and once as businessDetailsFragment.
      return new FragmentBusinessDetailsBinding((LinearLayout) rootView, bppBookATable,
          bppBookAppointment, bppCtaActionImage, bppCtaActionLayout, bppCtaDescription, bppCtaText,
          bppCustomLink, bppMoreInfo, bppNotes, bppOrderOnline, bppProfilePlusCtaLayout,
          bppShowTimes, bppViewMenu, bppViewProducts, bppViewServices, bppYext,
          businessDetailsFragment, businessMipCheckin);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
