/*
 * Holds direct references to the views of the activity_edit_profile_with_attribute layout so
 * callers never look them up by id. Both inflate methods expand that layout and pass its root to
 * bind. bind resolves every required child of the root in a fixed order and wraps the included
 * toolbar in its own ToolbarActionbarBinding. It calls the private constructor only when nothing
 * is missing, so a returned instance has no null fields and needs no null checks.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView;
import com.pelnonix.android.ypmobile.view.YPEditTextView;
import com.pelnonix.android.ypmobile.view.YPFormAutoCompleteTextView;
import com.pelnonix.android.ypmobile.view.YPFormEditTextView;

public final class ActivityEditProfileWithAttributeBinding {
  /**
   * The layout's outermost view, kept private and exposed only through getRoot; bind gets it by
   * casting the very view it was given, so it is never a descendant of that view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView additionalInfoScrollview;

  @NonNull
  public final Button additonalInfoDone;

  @NonNull
  public final TableLayout attributesTable;

  @NonNull
  public final CircularNetworkImageView editProfileImage;

  @NonNull
  public final YPEditTextView myprofilePasswordEdit;

  @NonNull
  public final TextView myprofilePasswordToggle;

  @NonNull
  public final RelativeLayout namePhotoContainer;

  @NonNull
  public final RelativeLayout passwordLayout;

  @NonNull
  public final RelativeLayout profileCard;

  @NonNull
  public final TextView profileCardCity;

  @NonNull
  public final TextView profileCardFirstName;

  @NonNull
  public final TextView profileCardLastName;

  @NonNull
  public final CircularNetworkImageView profileCardPhoto;

  @NonNull
  public final TextView profileCardTitle;

  @NonNull
  public final TextView profileCardUserAttribute;

  @NonNull
  public final CircularNetworkImageView profileImage;

  @NonNull
  public final FrameLayout profileImageView;

  @NonNull
  public final TextView profileLegal;

  @NonNull
  public final TextView selectThatApplyText;

  @NonNull
  public final TextView showFormError;

  /**
   * Not a plain view: bind finds the included toolbar_actionbar view and wraps it with
   * ToolbarActionbarBinding.bind, so the toolbar's own children are reached through this nested
   * binding.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  @NonNull
  public final YPFormEditTextView userAddress;

  @NonNull
  public final YPFormAutoCompleteTextView userCityState;

  @NonNull
  public final YPFormEditTextView userEmail;

  @NonNull
  public final YPFormEditTextView userFirstName;

  @NonNull
  public final YPFormEditTextView userLastName;

  @NonNull
  public final TextView userPasswordTitle;

  @NonNull
  public final YPFormEditTextView userZipCode;

  /**
   * Private, so instances come only from bind, which has already null-checked every argument; the
   * constructor just stores each reference in the field of the same name.
   */
  private ActivityEditProfileWithAttributeBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollView additionalInfoScrollview, @NonNull Button additonalInfoDone,
      @NonNull TableLayout attributesTable, @NonNull CircularNetworkImageView editProfileImage,
      @NonNull YPEditTextView myprofilePasswordEdit, @NonNull TextView myprofilePasswordToggle,
      @NonNull RelativeLayout namePhotoContainer, @NonNull RelativeLayout passwordLayout,
      @NonNull RelativeLayout profileCard, @NonNull TextView profileCardCity,
      @NonNull TextView profileCardFirstName, @NonNull TextView profileCardLastName,
      @NonNull CircularNetworkImageView profileCardPhoto, @NonNull TextView profileCardTitle,
      @NonNull TextView profileCardUserAttribute, @NonNull CircularNetworkImageView profileImage,
      @NonNull FrameLayout profileImageView, @NonNull TextView profileLegal,
      @NonNull TextView selectThatApplyText, @NonNull TextView showFormError,
      @NonNull ToolbarActionbarBinding toolbarActionbar, @NonNull YPFormEditTextView userAddress,
      @NonNull YPFormAutoCompleteTextView userCityState, @NonNull YPFormEditTextView userEmail,
      @NonNull YPFormEditTextView userFirstName, @NonNull YPFormEditTextView userLastName,
      @NonNull TextView userPasswordTitle, @NonNull YPFormEditTextView userZipCode) {
    this.rootView = rootView;
    this.additionalInfoScrollview = additionalInfoScrollview;
    this.additonalInfoDone = additonalInfoDone;
    this.attributesTable = attributesTable;
    this.editProfileImage = editProfileImage;
    this.myprofilePasswordEdit = myprofilePasswordEdit;
    this.myprofilePasswordToggle = myprofilePasswordToggle;
    this.namePhotoContainer = namePhotoContainer;
    this.passwordLayout = passwordLayout;
    this.profileCard = profileCard;
    this.profileCardCity = profileCardCity;
    this.profileCardFirstName = profileCardFirstName;
    this.profileCardLastName = profileCardLastName;
    this.profileCardPhoto = profileCardPhoto;
    this.profileCardTitle = profileCardTitle;
    this.profileCardUserAttribute = profileCardUserAttribute;
    this.profileImage = profileImage;
    this.profileImageView = profileImageView;
    this.profileLegal = profileLegal;
    this.selectThatApplyText = selectThatApplyText;
    this.showFormError = showFormError;
    this.toolbarActionbar = toolbarActionbar;
    this.userAddress = userAddress;
    this.userCityState = userCityState;
    this.userEmail = userEmail;
    this.userFirstName = userFirstName;
    this.userLastName = userLastName;
    this.userPasswordTitle = userPasswordTitle;
    this.userZipCode = userZipCode;
  }

  /**
   * Returns the same LinearLayout on every call; when the binding was inflated without attaching,
   * this is the view the caller must add to the screen.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attaching, so the root gets no layout parameters from a
   * container until the caller adds getRoot somewhere.
   */
  @NonNull
  public static ActivityEditProfileWithAttributeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditProfileWithAttributeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout parameters
    // from parent while leaving the attaching to the next step.
    View root = inflater.inflate(R.layout.activity_edit_profile_with_attribute, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind, so if a required view is missing the root is already inside
    // parent when bind throws.
    return bind(root);
  }

  /**
   * Works on any view tree, not only one made by inflate, as long as rootView is a LinearLayout
   * and every id below exists beneath it.
   */
  @NonNull
  public static ActivityEditProfileWithAttributeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return, so control falls
    // to the throw with id still holding the id that was not found. Later lookups never run, so
    // only the first missing view is reported: if user_email is absent but every earlier view
    // exists, the message names user_email even when user_zip_code is also absent.
    missingId: {
      id = R.id.additional_info_scrollview;
      // The result is cast to the declared type at this assignment, so a view with this id but
      // another class fails with ClassCastException rather than through the missing-id path.
      ScrollView additionalInfoScrollview = ViewBindings.findChildViewById(rootView, id);
      if (additionalInfoScrollview == null) {
        break missingId;
      }

      id = R.id.additonal_info_done;
      Button additonalInfoDone = ViewBindings.findChildViewById(rootView, id);
      if (additonalInfoDone == null) {
        break missingId;
      }

      id = R.id.attributes_table;
      TableLayout attributesTable = ViewBindings.findChildViewById(rootView, id);
      if (attributesTable == null) {
        break missingId;
      }

      id = R.id.edit_profile_image;
      CircularNetworkImageView editProfileImage = ViewBindings.findChildViewById(rootView, id);
      if (editProfileImage == null) {
        break missingId;
      }

      id = R.id.myprofile_password_edit;
      YPEditTextView myprofilePasswordEdit = ViewBindings.findChildViewById(rootView, id);
      if (myprofilePasswordEdit == null) {
        break missingId;
      }

      id = R.id.myprofile_password_toggle;
      TextView myprofilePasswordToggle = ViewBindings.findChildViewById(rootView, id);
      if (myprofilePasswordToggle == null) {
        break missingId;
      }

      id = R.id.name_photo_container;
      RelativeLayout namePhotoContainer = ViewBindings.findChildViewById(rootView, id);
      if (namePhotoContainer == null) {
        break missingId;
      }

      id = R.id.password_layout;
      RelativeLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.profile_card;
      RelativeLayout profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.profile_card_city;
      TextView profileCardCity = ViewBindings.findChildViewById(rootView, id);
      if (profileCardCity == null) {
        break missingId;
      }

      id = R.id.profile_card_first_name;
      TextView profileCardFirstName = ViewBindings.findChildViewById(rootView, id);
      if (profileCardFirstName == null) {
        break missingId;
      }

      id = R.id.profile_card_last_name;
      TextView profileCardLastName = ViewBindings.findChildViewById(rootView, id);
      if (profileCardLastName == null) {
        break missingId;
      }

      id = R.id.profile_card_photo;
      CircularNetworkImageView profileCardPhoto = ViewBindings.findChildViewById(rootView, id);
      if (profileCardPhoto == null) {
        break missingId;
      }

      id = R.id.profile_card_title;
      TextView profileCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (profileCardTitle == null) {
        break missingId;
      }

      id = R.id.profile_card_user_attribute;
      TextView profileCardUserAttribute = ViewBindings.findChildViewById(rootView, id);
      if (profileCardUserAttribute == null) {
        break missingId;
      }

      id = R.id.profile_image;
      CircularNetworkImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.profile_image_view;
      FrameLayout profileImageView = ViewBindings.findChildViewById(rootView, id);
      if (profileImageView == null) {
        break missingId;
      }

      id = R.id.profile_legal;
      TextView profileLegal = ViewBindings.findChildViewById(rootView, id);
      if (profileLegal == null) {
        break missingId;
      }

      id = R.id.select_that_apply_text;
      TextView selectThatApplyText = ViewBindings.findChildViewById(rootView, id);
      if (selectThatApplyText == null) {
        break missingId;
      }

      id = R.id.show_form_error;
      TextView showFormError = ViewBindings.findChildViewById(rootView, id);
      if (showFormError == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      // Found as a plain View because it is the root of an included layout; only after the null
      // check is it handed to ToolbarActionbarBinding.bind, which is therefore never given null.
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      id = R.id.user_address;
      YPFormEditTextView userAddress = ViewBindings.findChildViewById(rootView, id);
      if (userAddress == null) {
        break missingId;
      }

      id = R.id.user_city_state;
      YPFormAutoCompleteTextView userCityState = ViewBindings.findChildViewById(rootView, id);
      if (userCityState == null) {
        break missingId;
      }

      id = R.id.user_email;
      YPFormEditTextView userEmail = ViewBindings.findChildViewById(rootView, id);
      if (userEmail == null) {
        break missingId;
      }

      id = R.id.user_first_name;
      YPFormEditTextView userFirstName = ViewBindings.findChildViewById(rootView, id);
      if (userFirstName == null) {
        break missingId;
      }

      id = R.id.user_last_name;
      YPFormEditTextView userLastName = ViewBindings.findChildViewById(rootView, id);
      if (userLastName == null) {
        break missingId;
      }

      id = R.id.user_password_title;
      TextView userPasswordTitle = ViewBindings.findChildViewById(rootView, id);
      if (userPasswordTitle == null) {
        break missingId;
      }

      // Last lookup; binding another view needs a lookup here, a field, and a constructor
      // parameter, with the arguments below kept in the constructor's parameter order.
      id = R.id.user_zip_code;
      YPFormEditTextView userZipCode = ViewBindings.findChildViewById(rootView, id);
      if (userZipCode == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast assumes the layout's top element is a
      // LinearLayout, and any other root type raises ClassCastException instead of the
      // missing-view error.
      return new ActivityEditProfileWithAttributeBinding((LinearLayout) rootView,
          additionalInfoScrollview, additonalInfoDone, attributesTable, editProfileImage,
          myprofilePasswordEdit, myprofilePasswordToggle, namePhotoContainer, passwordLayout,
          profileCard, profileCardCity, profileCardFirstName, profileCardLastName, profileCardPhoto,
          profileCardTitle, profileCardUserAttribute, profileImage, profileImageView, profileLegal,
          selectThatApplyText, showFormError, binding_toolbarActionbar, userAddress, userCityState,
          userEmail, userFirstName, userLastName, userPasswordTitle, userZipCode);
    }
    // getResourceName turns the numeric id into its readable resource name; it runs only on the
    // failure path, so a successful bind does no resource-name lookup.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise of bind and of both inflate
    // methods that return its result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
