/*
 * Binds the views of the griditem_home_gas layout. Unlike bindings that inflate a separate root,
 * inflate here adds the layout's views directly into the given parent and then binds against that
 * parent. As a result, the binding's root is the caller's parent, not a view created from the
 * layout. bind resolves the photo and four text views by id and throws a NullPointerException
 * naming the first missing one.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

@SuppressWarnings("unused")
public final class GriditemHomeGasBinding {
  /**
   * Typed as a plain View because it is whatever was passed to bind, which after inflate is the
   * caller's parent.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView homeGasPhoto;

  @NonNull
  public final TextView homeGasStationName;

  @NonNull
  public final TextView homeGasStationPrice;

  @NonNull
  public final TextView homeGasStationPriceLastCent;

  @NonNull
  public final TextView homeGasText;

  private GriditemHomeGasBinding(@NonNull View rootView, @NonNull ImageView homeGasPhoto,
      @NonNull TextView homeGasStationName, @NonNull TextView homeGasStationPrice,
      @NonNull TextView homeGasStationPriceLastCent, @NonNull TextView homeGasText) {
    this.rootView = rootView;
    this.homeGasPhoto = homeGasPhoto;
    this.homeGasStationName = homeGasStationName;
    this.homeGasStationPrice = homeGasStationPrice;
    this.homeGasStationPriceLastCent = homeGasStationPriceLastCent;
    this.homeGasText = homeGasText;
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static GriditemHomeGasBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // An explicit check, because inflating straight into the parent cannot work without one. The
    // exception message is just "parent".
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, LayoutInflater adds the inflated views to parent.
    // The return value is ignored because bind searches the parent itself, so getRoot later
    // returns that parent.
    inflater.inflate(R.layout.griditem_home_gas, parent);
    return bind(parent);
  }

  @NonNull
  public static GriditemHomeGasBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order decides which id is reported. If both the photo and the name are missing, the
      // error names home_gas_photo.
      id = R.id.home_gas_photo;
      ImageView homeGasPhoto = ViewBindings.findChildViewById(rootView, id);
      if (homeGasPhoto == null) {
        break missingId;
      }

      id = R.id.home_gas_station_name;
      TextView homeGasStationName = ViewBindings.findChildViewById(rootView, id);
      if (homeGasStationName == null) {
        break missingId;
      }

      id = R.id.home_gas_station_price;
      TextView homeGasStationPrice = ViewBindings.findChildViewById(rootView, id);
      if (homeGasStationPrice == null) {
        break missingId;
      }

      id = R.id.home_gas_station_price_last_cent;
      TextView homeGasStationPriceLastCent = ViewBindings.findChildViewById(rootView, id);
      if (homeGasStationPriceLastCent == null) {
        break missingId;
      }

      id = R.id.home_gas_text;
      TextView homeGasText = ViewBindings.findChildViewById(rootView, id);
      if (homeGasText == null) {
        break missingId;
      }

      // rootView is passed through without a cast, so bind accepts any View that holds these
      // children.
      return new GriditemHomeGasBinding(rootView, homeGasPhoto, homeGasStationName,
          homeGasStationPrice, homeGasStationPriceLastCent, homeGasText);
    }
    // Reached only on a break, with id left at the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
