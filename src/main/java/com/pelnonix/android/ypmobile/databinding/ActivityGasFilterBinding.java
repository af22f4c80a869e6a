/*
 * Binds the activity_gas_filter layout to typed final fields: eight check boxes, a spinner with
 * its dropdown image, labels, containers, an apply button, a transparent view, and a nested
 * binding for the included toolbar layout. Both inflate overloads inflate the layout without
 * attaching it, optionally add it to the parent, and then call bind. bind checks seventeen ids in
 * a fixed order and throws for the first one missing. Otherwise it builds the holder through the
 * private constructor, so a returned instance always has every field set.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ActivityGasFilterBinding {
  /**
   * Typed as RelativeLayout because bind casts the root it receives to that class.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The first of eight CheckBox fields. Each is typed as CheckBox, so a view under its id that is
   * not a CheckBox throws ClassCastException during bind.
   */
  @NonNull
  public final CheckBox button24hours;

  @NonNull
  public final CheckBox buttonAtm;

  @NonNull
  public final CheckBox buttonAuto;

  @NonNull
  public final CheckBox buttonCarWash;

  @NonNull
  public final CheckBox buttonDiscount;

  @NonNull
  public final CheckBox buttonEatery;

  @NonNull
  public final CheckBox buttonEmergency;

  @NonNull
  public final CheckBox buttonStore;

  @NonNull
  public final LinearLayout containerAmenities;

  @NonNull
  public final RelativeLayout containerBtn;

  @NonNull
  public final Button filterApply;

  /**
   * An AppCompatSpinner; a plain Spinner under gas_brand would fail the typed lookup in bind.
   */
  @NonNull
  public final AppCompatSpinner gasBrand;

  @NonNull
  public final ImageView gasBrandDropdown;

  @NonNull
  public final TextView textViewGasBrands;

  @NonNull
  public final TextView textviewAmenitise;

  /**
   * A nested binding, not a Toolbar: the view under toolbar_actionbar is wrapped by
   * ToolbarActionbarBinding, and the toolbar's own children are reached through it.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  @NonNull
  public final View transparentView;

  /**
   * Private, so instances only come from bind, which passes only non-null references.
   */
  private ActivityGasFilterBinding(@NonNull RelativeLayout rootView,
      @NonNull CheckBox button24hours, @NonNull CheckBox buttonAtm, @NonNull CheckBox buttonAuto,
      @NonNull CheckBox buttonCarWash, @NonNull CheckBox buttonDiscount,
      @NonNull CheckBox buttonEatery, @NonNull CheckBox buttonEmergency,
      @NonNull CheckBox buttonStore, @NonNull LinearLayout containerAmenities,
      @NonNull RelativeLayout containerBtn, @NonNull Button filterApply,
      @NonNull AppCompatSpinner gasBrand, @NonNull ImageView gasBrandDropdown,
      @NonNull TextView textViewGasBrands, @NonNull TextView textviewAmenitise,
      @NonNull ToolbarActionbarBinding toolbarActionbar, @NonNull View transparentView) {
    this.rootView = rootView;
    this.button24hours = button24hours;
    this.buttonAtm = buttonAtm;
    this.buttonAuto = buttonAuto;
    this.buttonCarWash = buttonCarWash;
    this.buttonDiscount = buttonDiscount;
    this.buttonEatery = buttonEatery;
    this.buttonEmergency = buttonEmergency;
    this.buttonStore = buttonStore;
    this.containerAmenities = containerAmenities;
    this.containerBtn = containerBtn;
    this.filterApply = filterApply;
    this.gasBrand = gasBrand;
    this.gasBrandDropdown = gasBrandDropdown;
    this.textViewGasBrands = textViewGasBrands;
    this.textviewAmenitise = textviewAmenitise;
    this.toolbarActionbar = toolbarActionbar;
    this.transparentView = transparentView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGasFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGasFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root itself, which bind needs. A given parent only
    // contributes layout params. With attachToParent true the parent must be non-null, or
    // parent.addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_gas_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGasFilterBinding bind(@NonNull View rootView) {
    // Each missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      // Because every lookup sets id before searching, a break always leaves id naming the view
      // that was absent.
      id = R.id.button_24hours;
      CheckBox button24hours = ViewBindings.findChildViewById(rootView, id);
      if (button24hours == null) {
        break missingId;
      }

      id = R.id.button_atm;
      CheckBox buttonAtm = ViewBindings.findChildViewById(rootView, id);
      if (buttonAtm == null) {
        break missingId;
      }

      id = R.id.button_auto;
      CheckBox buttonAuto = ViewBindings.findChildViewById(rootView, id);
      if (buttonAuto == null) {
        break missingId;
      }

      id = R.id.button_car_wash;
      CheckBox buttonCarWash = ViewBindings.findChildViewById(rootView, id);
      if (buttonCarWash == null) {
        break missingId;
      }

      id = R.id.button_discount;
      CheckBox buttonDiscount = ViewBindings.findChildViewById(rootView, id);
      if (buttonDiscount == null) {
        break missingId;
      }

      id = R.id.button_eatery;
      CheckBox buttonEatery = ViewBindings.findChildViewById(rootView, id);
      if (buttonEatery == null) {
        break missingId;
      }

      id = R.id.button_emergency;
      CheckBox buttonEmergency = ViewBindings.findChildViewById(rootView, id);
      if (buttonEmergency == null) {
        break missingId;
      }

      id = R.id.button_store;
      CheckBox buttonStore = ViewBindings.findChildViewById(rootView, id);
      if (buttonStore == null) {
        break missingId;
      }

      id = R.id.container_amenities;
      LinearLayout containerAmenities = ViewBindings.findChildViewById(rootView, id);
      if (containerAmenities == null) {
        break missingId;
      }

      id = R.id.container_btn;
      RelativeLayout containerBtn = ViewBindings.findChildViewById(rootView, id);
      if (containerBtn == null) {
        break missingId;
      }

      id = R.id.filter_apply;
      Button filterApply = ViewBindings.findChildViewById(rootView, id);
      if (filterApply == null) {
        break missingId;
      }

      id = R.id.gas_brand;
      AppCompatSpinner gasBrand = ViewBindings.findChildViewById(rootView, id);
      if (gasBrand == null) {
        break missingId;
      }

      id = R.id.gas_brand_dropdown;
      ImageView gasBrandDropdown = ViewBindings.findChildViewById(rootView, id);
      if (gasBrandDropdown == null) {
        break missingId;
      }

      id = R.id.text_view_gas_brands;
      TextView textViewGasBrands = ViewBindings.findChildViewById(rootView, id);
      if (textViewGasBrands == null) {
        break missingId;
      }

      id = R.id.textview_amenitise;
      TextView textviewAmenitise = ViewBindings.findChildViewById(rootView, id);
      if (textviewAmenitise == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      // Fetched as a plain View so that the nested binding can type its contents.
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // The wrapper is built before transparent_view is checked. If transparent_view is then
      // missing, this wrapper is discarded and the error names transparent_view.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      id = R.id.transparent_view;
      View transparentView = ViewBindings.findChildViewById(rootView, id);
      if (transparentView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; any other root throws
      // ClassCastException after every lookup has passed.
      return new ActivityGasFilterBinding((RelativeLayout) rootView, button24hours, buttonAtm,
          buttonAuto, buttonCarWash, buttonDiscount, buttonEatery, buttonEmergency, buttonStore,
          containerAmenities, containerBtn, filterApply, gasBrand, gasBrandDropdown,
          textViewGasBrands, textviewAmenitise, binding_toolbarActionbar, transparentView);
    }
    // Example: with button_24hours present and button_atm absent, the second block breaks and id
    // holds R.id.button_atm. The message then ends with package:id/button_atm.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
