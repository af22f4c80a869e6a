/*
 * Binds the activity_gas_bpp layout to typed final fields: a map view, two floating action
 * buttons, text and image views, containers, a loading bar, and a nested binding for the included
 * progress-bar layout. inflate always ends in bind, and bind is the only path to the private
 * constructor. bind checks twenty-two child ids one after another, stops at the first that is
 * absent, and turns that id into a NullPointerException message. When all ids are present, it
 * wraps the included progress-bar view in its own binding and passes everything to the
 * constructor. An instance holds no state beyond these references.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnonix.android.ypmobile.R;

public final class ActivityGasBppBinding {
  /**
   * Typed as CoordinatorLayout because bind casts the root it receives to that class.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FrameLayout adBannerFragmentContainer;

  @NonNull
  public final View bottomSheetHandle;

  @NonNull
  public final ImageView bppBack;

  @NonNull
  public final View bppBusinessAddressBottomDivider;

  @NonNull
  public final TextView bppBusinessCategory;

  @NonNull
  public final TextView bppBusinessTitle;

  @NonNull
  public final LinearLayout bppCallButtonLayout;

  @NonNull
  public final LinearLayout bppCallDirectionsWebsiteContainer;

  @NonNull
  public final FloatingActionButton bppCallMap;

  @NonNull
  public final TextView bppCovid19MessageBanner;

  @NonNull
  public final FrameLayout bppDetailsContainer;

  @NonNull
  public final LinearLayout bppDirectionsButtonLayout;

  @NonNull
  public final FloatingActionButton bppDirectionsMap;

  @NonNull
  public final ImageView bppGasStationLogo;

  @NonNull
  public final RelativeLayout bppLayout;

  @NonNull
  public final NestedScrollView bppMainPageScrollView;

  @NonNull
  public final View dividerView;

  /**
   * The binding only holds this MapView and forwards none of its lifecycle calls; the Maps SDK
   * expects the host to forward them.
   */
  @NonNull
  public final MapView googleMap;

  @NonNull
  public final RelativeLayout handleContainer;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final FrameLayout quicksearchFragmentContainer;

  /**
   * Unlike the other fields, this holds a binding, not a view: ViewProgressBarBinding wraps the
   * view found under view_progress_bar. Reach the included layout's views through it.
   */
  @NonNull
  public final ViewProgressBarBinding viewProgressBar;

  /**
   * Private, so instances only come from bind, which never passes null; every field is therefore
   * non-null on any instance.
   */
  private ActivityGasBppBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout adBannerFragmentContainer, @NonNull View bottomSheetHandle,
      @NonNull ImageView bppBack, @NonNull View bppBusinessAddressBottomDivider,
      @NonNull TextView bppBusinessCategory, @NonNull TextView bppBusinessTitle,
      @NonNull LinearLayout bppCallButtonLayout, @NonNull LinearLayout bppCallDirectionsWebsiteContainer,
      @NonNull FloatingActionButton bppCallMap, @NonNull TextView bppCovid19MessageBanner,
      @NonNull FrameLayout bppDetailsContainer, @NonNull LinearLayout bppDirectionsButtonLayout,
      @NonNull FloatingActionButton bppDirectionsMap, @NonNull ImageView bppGasStationLogo,
      @NonNull RelativeLayout bppLayout, @NonNull NestedScrollView bppMainPageScrollView,
      @NonNull View dividerView, @NonNull MapView googleMap, @NonNull RelativeLayout handleContainer,
      @NonNull ProgressBar progressBarLoading, @NonNull FrameLayout quicksearchFragmentContainer,
      @NonNull ViewProgressBarBinding viewProgressBar) {
    this.rootView = rootView;
    this.adBannerFragmentContainer = adBannerFragmentContainer;
    this.bottomSheetHandle = bottomSheetHandle;
    this.bppBack = bppBack;
    this.bppBusinessAddressBottomDivider = bppBusinessAddressBottomDivider;
    this.bppBusinessCategory = bppBusinessCategory;
    this.bppBusinessTitle = bppBusinessTitle;
    this.bppCallButtonLayout = bppCallButtonLayout;
    this.bppCallDirectionsWebsiteContainer = bppCallDirectionsWebsiteContainer;
    this.bppCallMap = bppCallMap;
    this.bppCovid19MessageBanner = bppCovid19MessageBanner;
    this.bppDetailsContainer = bppDetailsContainer;
    this.bppDirectionsButtonLayout = bppDirectionsButtonLayout;
    this.bppDirectionsMap = bppDirectionsMap;
    this.bppGasStationLogo = bppGasStationLogo;
    this.bppLayout = bppLayout;
    this.bppMainPageScrollView = bppMainPageScrollView;
    this.dividerView = dividerView;
    this.googleMap = googleMap;
    this.handleContainer = handleContainer;
    this.progressBarLoading = progressBarLoading;
    this.quicksearchFragmentContainer = quicksearchFragmentContainer;
    this.viewProgressBar = viewProgressBar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGasBppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGasBppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root itself, so bind receives the CoordinatorLayout
    // and not the parent. A given parent only contributes layout params. With attachToParent true
    // the parent must be non-null, or parent.addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_gas_bpp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup assigns id before searching, so when a block breaks out, id names exactly the view
   * that was missing. Views found earlier in that call are then dropped.
   */
  @NonNull
  public static ActivityGasBppBinding bind(@NonNull View rootView) {
    // Each missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      // The lookups run in id order, from ad_banner_fragment_container to view_progress_bar. That
      // order decides which id is reported when several are missing: only the first one is named.
      id = R.id.ad_banner_fragment_container;
      // findChildViewById is generic, so the declared type here acts as a cast. A view that has
      // this id but a different class throws ClassCastException instead of taking the break.
      FrameLayout adBannerFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (adBannerFragmentContainer == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_handle;
      View bottomSheetHandle = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetHandle == null) {
        break missingId;
      }

      id = R.id.bpp_back;
      ImageView bppBack = ViewBindings.findChildViewById(rootView, id);
      if (bppBack == null) {
        break missingId;
      }

      id = R.id.bpp_business_address_bottom_divider;
      View bppBusinessAddressBottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bppBusinessAddressBottomDivider == null) {
        break missingId;
      }

      id = R.id.bpp_business_category;
      TextView bppBusinessCategory = ViewBindings.findChildViewById(rootView, id);
      if (bppBusinessCategory == null) {
        break missingId;
      }

      id = R.id.bpp_business_title;
      TextView bppBusinessTitle = ViewBindings.findChildViewById(rootView, id);
      if (bppBusinessTitle == null) {
        break missingId;
      }

      id = R.id.bpp_call_button_layout;
      LinearLayout bppCallButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (bppCallButtonLayout == null) {
        break missingId;
      }

      id = R.id.bpp_call_directions_website_container;
      LinearLayout bppCallDirectionsWebsiteContainer = ViewBindings.findChildViewById(rootView, id);
      if (bppCallDirectionsWebsiteContainer == null) {
        break missingId;
      }

      id = R.id.bpp_call_map;
      FloatingActionButton bppCallMap = ViewBindings.findChildViewById(rootView, id);
      if (bppCallMap == null) {
        break missingId;
      }

      id = R.id.bpp_covid_19_message_banner;
      TextView bppCovid19MessageBanner = ViewBindings.findChildViewById(rootView, id);
      if (bppCovid19MessageBanner == null) {
        break missingId;
      }

      id = R.id.bpp_details_container;
      FrameLayout bppDetailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (bppDetailsContainer == null) {
        break missingId;
      }

      id = R.id.bpp_directions_button_layout;
      LinearLayout bppDirectionsButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (bppDirectionsButtonLayout == null) {
        break missingId;
      }

      id = R.id.bpp_directions_map;
      FloatingActionButton bppDirectionsMap = ViewBindings.findChildViewById(rootView, id);
      if (bppDirectionsMap == null) {
        break missingId;
      }

      id = R.id.bpp_gas_station_logo;
      ImageView bppGasStationLogo = ViewBindings.findChildViewById(rootView, id);
      if (bppGasStationLogo == null) {
        break missingId;
      }

      id = R.id.bpp_layout;
      RelativeLayout bppLayout = ViewBindings.findChildViewById(rootView, id);
      if (bppLayout == null) {
        break missingId;
      }

      id = R.id.bpp_main_page_scroll_view;
      NestedScrollView bppMainPageScrollView = ViewBindings.findChildViewById(rootView, id);
      if (bppMainPageScrollView == null) {
        break missingId;
      }

      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.google_map;
      // Typed as MapView; a view with the google_map id must be that class or a subclass, or the
      // assignment throws ClassCastException.
      MapView googleMap = ViewBindings.findChildViewById(rootView, id);
      if (googleMap == null) {
        break missingId;
      }

      id = R.id.handle_container;
      RelativeLayout handleContainer = ViewBindings.findChildViewById(rootView, id);
      if (handleContainer == null) {
        break missingId;
      }

      id = R.id.progress_bar_loading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      id = R.id.quicksearch_fragment_container;
      FrameLayout quicksearchFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (quicksearchFragmentContainer == null) {
        break missingId;
      }

      id = R.id.view_progress_bar;
      // Fetched as a plain View because the nested binding, not this class, types the included
      // layout's contents.
      View viewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (viewProgressBar == null) {
        break missingId;
      }
      // Runs only after all twenty-one earlier lookups and this one have succeeded, because
      // view_progress_bar is checked last.
      ViewProgressBarBinding binding_viewProgressBar = ViewProgressBarBinding.bind(viewProgressBar);

      // The cast requires the layout root to be a CoordinatorLayout; any other root throws
      // ClassCastException even when every child was found.
      return new ActivityGasBppBinding((CoordinatorLayout) rootView, adBannerFragmentContainer,
          bottomSheetHandle, bppBack, bppBusinessAddressBottomDivider, bppBusinessCategory,
          bppBusinessTitle, bppCallButtonLayout, bppCallDirectionsWebsiteContainer, bppCallMap,
          bppCovid19MessageBanner, bppDetailsContainer, bppDirectionsButtonLayout, bppDirectionsMap,
          bppGasStationLogo, bppLayout, bppMainPageScrollView, dividerView, googleMap,
          handleContainer, progressBarLoading, quicksearchFragmentContainer, binding_viewProgressBar);
    }
    // Example: if everything up to bpp_layout is present but bpp_main_page_scroll_view is missing,
    // id holds R.id.bpp_main_page_scroll_view. The message ends with that resource's full name, in
    // package:id/bpp_main_page_scroll_view form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
