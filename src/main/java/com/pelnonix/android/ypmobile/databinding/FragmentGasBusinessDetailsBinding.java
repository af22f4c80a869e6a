/*
 * Wraps one inflated gas business details layout so callers reach its thirteen child views through
 * typed final fields. Both inflate overloads load the layout and pass its root to bind. bind finds
 * each child by ID, casts the root to LinearLayout and calls the private constructor, so it is the
 * only path that creates an instance. Fields are assigned once and never change. A layout that
 * lacks any looked-up ID makes bind throw, so no binding with a null field is returned.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.GasPriceListItem;

public final class FragmentGasBusinessDetailsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bppAddressDistanceTime;

  @NonNull
  public final AppCompatImageView bppAddressGoogleMap;

  @NonNull
  public final ImageView bppAddressImageView;

  @NonNull
  public final CardView bppAddressLayout;

  @NonNull
  public final TextView bppBusinessAddress;

  @NonNull
  public final GridLayout gasAmenitiesContainer;

  @NonNull
  public final TextView gasAmenitiesTitle;

  /**
   * The four price rows share the GasPriceListItem type and differ only by resource ID, so two
   * swapped IDs in the layout bind the wrong rows with no error.
   */
  @NonNull
  public final GasPriceListItem gasPriceDiesel;

  @NonNull
  public final GasPriceListItem gasPriceMidgrade;

  @NonNull
  public final GasPriceListItem gasPricePremium;

  @NonNull
  public final GasPriceListItem gasPriceRegular;

  @NonNull
  public final TextView gasPricesTitle;

  @NonNull
  public final Button gasReportPrices;

  private FragmentGasBusinessDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bppAddressDistanceTime, @NonNull AppCompatImageView bppAddressGoogleMap,
      @NonNull ImageView bppAddressImageView, @NonNull CardView bppAddressLayout,
      @NonNull TextView bppBusinessAddress, @NonNull GridLayout gasAmenitiesContainer,
      @NonNull TextView gasAmenitiesTitle, @NonNull GasPriceListItem gasPriceDiesel,
      @NonNull GasPriceListItem gasPriceMidgrade, @NonNull GasPriceListItem gasPricePremium,
      @NonNull GasPriceListItem gasPriceRegular, @NonNull TextView gasPricesTitle,
      @NonNull Button gasReportPrices) {
    this.rootView = rootView;
    this.bppAddressDistanceTime = bppAddressDistanceTime;
    this.bppAddressGoogleMap = bppAddressGoogleMap;
    this.bppAddressImageView = bppAddressImageView;
    this.bppAddressLayout = bppAddressLayout;
    this.bppBusinessAddress = bppBusinessAddress;
    this.gasAmenitiesContainer = gasAmenitiesContainer;
    this.gasAmenitiesTitle = gasAmenitiesTitle;
    this.gasPriceDiesel = gasPriceDiesel;
    this.gasPriceMidgrade = gasPriceMidgrade;
    this.gasPricePremium = gasPricePremium;
    this.gasPriceRegular = gasPriceRegular;
    this.gasPricesTitle = gasPricesTitle;
    this.gasReportPrices = gasReportPrices;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGasBusinessDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is attached nowhere;
    // the caller must add it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGasBusinessDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true, so the parent only supplies layout params and
    // the returned root is the layout's own view rather than the parent.
    View root = inflater.inflate(R.layout.fragment_gas_business_details, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, since it is dereferenced here.
      parent.addView(root);
    }
    // Binding runs after the optional attach, so a missing child still throws after the root is
    // already in the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentGasBusinessDetailsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported.
    int id;
    // On each break, id holds the ID that just failed. For example, if every view up to
    // gas_amenities_title exists but gas_price_diesel does not, id is R.id.gas_price_diesel at the
    // break and later IDs are never searched.
    missingId: {
      id = R.id.bpp_address_distance_time;
      // The search covers views beneath rootView. Assigning to the declared type adds a cast, so a
      // view with this ID but another class throws ClassCastException.
      TextView bppAddressDistanceTime = ViewBindings.findChildViewById(rootView, id);
      if (bppAddressDistanceTime == null) {
        break missingId;
      }

      id = R.id.bpp_address_google_map;
      AppCompatImageView bppAddressGoogleMap = ViewBindings.findChildViewById(rootView, id);
      if (bppAddressGoogleMap == null) {
        break missingId;
      }

      id = R.id.bpp_address_image_view;
      ImageView bppAddressImageView = ViewBindings.findChildViewById(rootView, id);
      if (bppAddressImageView == null) {
        break missingId;
      }

      id = R.id.bpp_address_layout;
      CardView bppAddressLayout = ViewBindings.findChildViewById(rootView, id);
      if (bppAddressLayout == null) {
        break missingId;
      }

      id = R.id.bpp_business_address;
      TextView bppBusinessAddress = ViewBindings.findChildViewById(rootView, id);
      if (bppBusinessAddress == null) {
        break missingId;
      }

      id = R.id.gas_amenities_container;
      GridLayout gasAmenitiesContainer = ViewBindings.findChildViewById(rootView, id);
      if (gasAmenitiesContainer == null) {
        break missingId;
      }

      id = R.id.gas_amenities_title;
      TextView gasAmenitiesTitle = ViewBindings.findChildViewById(rootView, id);
      if (gasAmenitiesTitle == null) {
        break missingId;
      }

      id = R.id.gas_price_diesel;
      GasPriceListItem gasPriceDiesel = ViewBindings.findChildViewById(rootView, id);
      if (gasPriceDiesel == null) {
        break missingId;
      }

      id = R.id.gas_price_midgrade;
      GasPriceListItem gasPriceMidgrade = ViewBindings.findChildViewById(rootView, id);
      if (gasPriceMidgrade == null) {
        break missingId;
      }

      id = R.id.gas_price_premium;
      GasPriceListItem gasPricePremium = ViewBindings.findChildViewById(rootView, id);
      if (gasPricePremium == null) {
        break missingId;
      }

      id = R.id.gas_price_regular;
      GasPriceListItem gasPriceRegular = ViewBindings.findChildViewById(rootView, id);
      if (gasPriceRegular == null) {
        break missingId;
      }

      id = R.id.gas_prices_title;
      TextView gasPricesTitle = ViewBindings.findChildViewById(rootView, id);
      if (gasPricesTitle == null) {
        break missingId;
      }

      id = R.id.gas_report_prices;
      Button gasReportPrices = ViewBindings.findChildViewById(rootView, id);
      if (gasReportPrices == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed; throws ClassCastException if the root is
      // not a LinearLayout.
      return new FragmentGasBusinessDetailsBinding((LinearLayout) rootView,
          bppAddressDistanceTime, bppAddressGoogleMap, bppAddressImageView, bppAddressLayout,
          bppBusinessAddress, gasAmenitiesContainer, gasAmenitiesTitle, gasPriceDiesel,
          gasPriceMidgrade, gasPricePremium, gasPriceRegular, gasPricesTitle, gasReportPrices);
    }
    // Turns the numeric ID into its full package:type/entry name so the message names the absent
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
