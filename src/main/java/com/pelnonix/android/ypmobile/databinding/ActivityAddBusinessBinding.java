/*
 * Holds typed references to the views of the add-business layout: five text fields plus a nested
 * binding for the included toolbar. Callers either inflate the layout through one of the inflate
 * methods or pass an existing view tree to bind. Both paths end in bind, which looks up each
 * required view by id and builds an instance only when all of them are found. The constructor is
 * private, so bind is the only place in this class that creates instances.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;

public final class ActivityAddBusinessBinding {
  /**
   * Root of the view tree, returned by getRoot. Bind casts the passed view to LinearLayout, so a
   * tree with another root type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText addBusinessEditAdditionalInfo;

  @NonNull
  public final EditText addBusinessEditCity;

  @NonNull
  public final EditText addBusinessEditName;

  @NonNull
  public final EditText addBusinessEditPhoneNumber;

  @NonNull
  public final EditText addBusinessEditState;

  /**
   * Holds a binding for the included toolbar layout, built from the view under
   * R.id.toolbar_actionbar, rather than that view itself.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  private ActivityAddBusinessBinding(@NonNull LinearLayout rootView,
      @NonNull EditText addBusinessEditAdditionalInfo, @NonNull EditText addBusinessEditCity,
      @NonNull EditText addBusinessEditName, @NonNull EditText addBusinessEditPhoneNumber,
      @NonNull EditText addBusinessEditState, @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.addBusinessEditAdditionalInfo = addBusinessEditAdditionalInfo;
    this.addBusinessEditCity = addBusinessEditCity;
    this.addBusinessEditName = addBusinessEditName;
    this.addBusinessEditPhoneNumber = addBusinessEditPhoneNumber;
    this.addBusinessEditState = addBusinessEditState;
    this.toolbarActionbar = toolbarActionbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddBusinessBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddBusinessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build the root's layout params from parent
    // without attaching it. Attaching happens next, so when attachToParent is true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.activity_add_business, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddBusinessBinding bind(@NonNull View rootView) {
    // id holds the first required view that was not found, for the error message.
    int id;
    // A break leaves this labeled block, skips the return and falls through to the exception. The
    // checks run in order, so if both the city and state fields are missing, the error names the
    // city field.
    missingId: {
      id = R.id.add_business_edit_additional_info;
      EditText addBusinessEditAdditionalInfo = ViewBindings.findChildViewById(rootView, id);
      if (addBusinessEditAdditionalInfo == null) {
        break missingId;
      }

      id = R.id.add_business_edit_city;
      EditText addBusinessEditCity = ViewBindings.findChildViewById(rootView, id);
      if (addBusinessEditCity == null) {
        break missingId;
      }

      id = R.id.add_business_edit_name;
      EditText addBusinessEditName = ViewBindings.findChildViewById(rootView, id);
      if (addBusinessEditName == null) {
        break missingId;
      }

      id = R.id.add_business_edit_phone_number;
      EditText addBusinessEditPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (addBusinessEditPhoneNumber == null) {
        break missingId;
      }

      id = R.id.add_business_edit_state;
      EditText addBusinessEditState = ViewBindings.findChildViewById(rootView, id);
      if (addBusinessEditState == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      return new ActivityAddBusinessBinding((LinearLayout) rootView, addBusinessEditAdditionalInfo,
          addBusinessEditCity, addBusinessEditName, addBusinessEditPhoneNumber,
          addBusinessEditState, binding_toolbarActionbar);
    }
    // getResourceName gives the full name, for example
    // com.pelnonix.android.ypmobile:id/add_business_edit_city.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
