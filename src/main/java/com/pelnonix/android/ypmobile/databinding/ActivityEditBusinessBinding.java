/*
 * Binds the views of the activity_edit_business layout to typed final fields, either by inflating
 * that layout or by looking them up under a root that is already inflated. The inflate overloads
 * create the view tree and pass its root to bind. bind resolves each id in a fixed order, wraps
 * the toolbar_actionbar view in its own ToolbarActionbarBinding, and only then calls the private
 * constructor, so an instance never holds a null field. If any id is absent under the root, bind
 * throws a NullPointerException that names that id's resource instead of returning a partial
 * object.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.util.CustomSpinner;
import com.pelnonix.android.ypmobile.view.maskededittext.MaskedEditText;

/**
 * Immutable holder whose fields are assigned once in the private constructor, so instances come
 * only from bind or the inflate overloads; the fields point into one view tree and stay valid only
 * as long as that tree is in use.
 */
public final class ActivityEditBusinessBinding {
  @NonNull
  public final Button addHoursBtn;

  @NonNull
  public final TextInputEditText address;

  @NonNull
  public final Button btnAddHolidayHours;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSubmit;

  @NonNull
  public final FlexboxLayout categoriesContainer;

  @NonNull
  public final AutoCompleteTextView categoriesList;

  @NonNull
  public final AppCompatCheckBox chk24OpenOnHolidays;

  @NonNull
  public final AppCompatCheckBox chkClosedOnAllHolidays;

  @NonNull
  public final AppCompatCheckBox chkClosedOnHolidays;

  @NonNull
  public final AppCompatCheckBox chkClosedPermanently;

  @NonNull
  public final AppCompatCheckBox chkHideAddress;

  @NonNull
  public final TextInputEditText city;

  @NonNull
  public final FlexboxLayout dayHoursContainer;

  @NonNull
  public final LinearLayout daysContainer;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final TextInputEditText endTime;

  /**
   * Typed as the project's MaskedEditText, so the lookup in bind casts to that class; a layout
   * that declares a plain EditText with this id fails at the assignment in bind.
   */
  @NonNull
  public final MaskedEditText extraPhone;

  @NonNull
  public final TextInputEditText holidayEndTime;

  @NonNull
  public final FlexboxLayout holidayHoursContainer;

  @NonNull
  public final LinearLayoutCompat holidayHoursExpandableContainer;

  @NonNull
  public final ListView holidayList;

  @NonNull
  public final TextInputEditText holidayStartTime;

  @NonNull
  public final ImageView imgOpenIcon;

  @NonNull
  public final MaskedEditText phone;

  /**
   * Bound from the id scroll_view, so the field name and the resource name differ; renaming the id
   * in the layout breaks the R.id.scroll_view reference in bind at compile time.
   */
  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView selectAll;

  @NonNull
  public final TextView selectNone;

  /**
   * CustomSpinner comes from the project's util package; the four time spinners and spnState all
   * use it, so each must be that class or a subclass in the layout.
   */
  @NonNull
  public final CustomSpinner spnEndTime;

  @NonNull
  public final CustomSpinner spnHolidayEndTime;

  @NonNull
  public final CustomSpinner spnHolidayStartTime;

  @NonNull
  public final CustomSpinner spnStartTime;

  @NonNull
  public final CustomSpinner spnState;

  @NonNull
  public final TextInputEditText startTime;

  @NonNull
  public final AppCompatEditText state;

  @NonNull
  public final TextView textViewPrimaryCategory;

  @NonNull
  public final TextInputLayout tilAddress;

  @NonNull
  public final TextInputLayout tilCity;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilExtraPhone;

  @NonNull
  public final TextInputLayout tilPhone;

  @NonNull
  public final TextInputLayout tilWebsite;

  /**
   * Lower-case z follows the id tilzip exactly, unlike titleZip and zip; the R.id reference in
   * bind depends on this spelling.
   */
  @NonNull
  public final TextInputLayout tilzip;

  @NonNull
  public final TextView titleAddress;

  @NonNull
  public final TextView titleBusiness;

  @NonNull
  public final TextView titleCity;

  @NonNull
  public final TextView titlePhone;

  @NonNull
  public final TextView titleState;

  @NonNull
  public final TextView titleZip;

  @NonNull
  public final RelativeLayout toggleHolidayHoursContainer;

  @NonNull
  public final AppCompatImageView toggleHolidayHoursImageView;

  /**
   * Holds a nested binding rather than a View; the toolbar's own child views are reached through
   * this object's fields, and its root is the view that bind found under toolbar_actionbar.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  @NonNull
  public final TextInputEditText website;

  @NonNull
  public final TextInputEditText zip;

  /**
   * Accepts only views that bind has already checked for null, in the same order as the fields;
   * several neighbouring parameters share a type, so swapping two arguments would compile and
   * silently bind the wrong views.
   */
  private ActivityEditBusinessBinding(@NonNull RelativeLayout rootView, @NonNull Button addHoursBtn,
      @NonNull TextInputEditText address, @NonNull Button btnAddHolidayHours,
      @NonNull Button btnCancel, @NonNull Button btnSubmit,
      @NonNull FlexboxLayout categoriesContainer, @NonNull AutoCompleteTextView categoriesList,
      @NonNull AppCompatCheckBox chk24OpenOnHolidays,
      @NonNull AppCompatCheckBox chkClosedOnAllHolidays,
      @NonNull AppCompatCheckBox chkClosedOnHolidays, @NonNull AppCompatCheckBox chkClosedPermanently,
      @NonNull AppCompatCheckBox chkHideAddress, @NonNull TextInputEditText city,
      @NonNull FlexboxLayout dayHoursContainer, @NonNull LinearLayout daysContainer,
      @NonNull TextInputEditText email, @NonNull TextInputEditText endTime,
      @NonNull MaskedEditText extraPhone, @NonNull TextInputEditText holidayEndTime,
      @NonNull FlexboxLayout holidayHoursContainer,
      @NonNull LinearLayoutCompat holidayHoursExpandableContainer, @NonNull ListView holidayList,
      @NonNull TextInputEditText holidayStartTime, @NonNull ImageView imgOpenIcon,
      @NonNull MaskedEditText phone, @NonNull NestedScrollView scrollView, @NonNull TextView selectAll,
      @NonNull TextView selectNone, @NonNull CustomSpinner spnEndTime,
      @NonNull CustomSpinner spnHolidayEndTime, @NonNull CustomSpinner spnHolidayStartTime,
      @NonNull CustomSpinner spnStartTime, @NonNull CustomSpinner spnState,
      @NonNull TextInputEditText startTime, @NonNull AppCompatEditText state,
      @NonNull TextView textViewPrimaryCategory, @NonNull TextInputLayout tilAddress,
      @NonNull TextInputLayout tilCity, @NonNull TextInputLayout tilEmail,
      @NonNull TextInputLayout tilExtraPhone, @NonNull TextInputLayout tilPhone,
      @NonNull TextInputLayout tilWebsite, @NonNull TextInputLayout tilzip,
      @NonNull TextView titleAddress, @NonNull TextView titleBusiness, @NonNull TextView titleCity,
      @NonNull TextView titlePhone, @NonNull TextView titleState, @NonNull TextView titleZip,
      @NonNull RelativeLayout toggleHolidayHoursContainer,
      @NonNull AppCompatImageView toggleHolidayHoursImageView,
      @NonNull ToolbarActionbarBinding toolbarActionbar, @NonNull TextInputEditText website,
      @NonNull TextInputEditText zip) {
    // rootView is declared below the other fields but, being final, it must still be assigned
    // exactly once here like the rest.
    this.rootView = rootView;
    this.addHoursBtn = addHoursBtn;
    this.address = address;
    this.btnAddHolidayHours = btnAddHolidayHours;
    this.btnCancel = btnCancel;
    this.btnSubmit = btnSubmit;
    this.categoriesContainer = categoriesContainer;
    this.categoriesList = categoriesList;
    this.chk24OpenOnHolidays = chk24OpenOnHolidays;
    this.chkClosedOnAllHolidays = chkClosedOnAllHolidays;
    this.chkClosedOnHolidays = chkClosedOnHolidays;
    this.chkClosedPermanently = chkClosedPermanently;
    this.chkHideAddress = chkHideAddress;
    this.city = city;
    this.dayHoursContainer = dayHoursContainer;
    this.daysContainer = daysContainer;
    this.email = email;
    this.endTime = endTime;
    this.extraPhone = extraPhone;
    this.holidayEndTime = holidayEndTime;
    this.holidayHoursContainer = holidayHoursContainer;
    this.holidayHoursExpandableContainer = holidayHoursExpandableContainer;
    this.holidayList = holidayList;
    this.holidayStartTime = holidayStartTime;
    this.imgOpenIcon = imgOpenIcon;
    this.phone = phone;
    this.scrollView = scrollView;
    this.selectAll = selectAll;
    this.selectNone = selectNone;
    this.spnEndTime = spnEndTime;
    this.spnHolidayEndTime = spnHolidayEndTime;
    this.spnHolidayStartTime = spnHolidayStartTime;
    this.spnStartTime = spnStartTime;
    this.spnState = spnState;
    this.startTime = startTime;
    this.state = state;
    this.textViewPrimaryCategory = textViewPrimaryCategory;
    this.tilAddress = tilAddress;
    this.tilCity = tilCity;
    this.tilEmail = tilEmail;
    this.tilExtraPhone = tilExtraPhone;
    this.tilPhone = tilPhone;
    this.tilWebsite = tilWebsite;
    this.tilzip = tilzip;
    this.titleAddress = titleAddress;
    this.titleBusiness = titleBusiness;
    this.titleCity = titleCity;
    this.titlePhone = titlePhone;
    this.titleState = titleState;
    this.titleZip = titleZip;
    this.toggleHolidayHoursContainer = toggleHolidayHoursContainer;
    this.toggleHolidayHoursImageView = toggleHolidayHoursImageView;
    this.toolbarActionbar = toolbarActionbar;
    this.website = website;
    this.zip = zip;
  }

  /**
   * Returns the same object bind received, typed as RelativeLayout because bind casts it; this is
   * the view a host passes to setContentView or adds to a parent.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Kept private and exposed only through getRoot, so callers cannot reach the root through a
   * field that shares the naming of the child views.
   */
  private final RelativeLayout rootView;

  /**
   * Passing a null parent means the root's layout_ attributes from the layout file have no parent
   * to resolve against, so the returned root carries no layout params until a parent adds it.
   */
  @NonNull
  public static ActivityEditBusinessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with a parent given, it supplies layout
   * params for the root even when the root is not attached.
   */
  @NonNull
  public static ActivityEditBusinessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so LayoutInflater returns the layout's own root
    // rather than parent; attaching is done separately below so that bind always receives the
    // RelativeLayout root.
    View root = inflater.inflate(R.layout.activity_edit_business, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent this call throws a NullPointerException, which
      // is why a parent is required whenever attaching is requested.
      parent.addView(root);
    }
    // bind runs after the optional addView, so if a view is missing the exception propagates while
    // the root is already a child of parent.
    return bind(root);
  }

  /**
   * Walks the tree under rootView once per id, keeping the typed result in a local; every local
   * must be non-null before the constructor runs, so a returned binding has no missing views.
   */
  @NonNull
  public static ActivityEditBusinessBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The labelled block ends with a return, so control reaches the code after it only through a
    // break; each break carries no value, and the failing id is read from the id variable instead.
    missingId: {
      id = R.id.addHoursBtn;
      // findChildViewById returns a generic type, so the cast to Button happens at this
      // assignment; a view with this id of an unrelated class throws ClassCastException here, not
      // the NullPointerException at the end of the method.
      Button addHoursBtn = ViewBindings.findChildViewById(rootView, id);
      if (addHoursBtn == null) {
        // Lookups stop at the first missing view, so the error names only that one; for example,
        // if both phone and zip were absent, the message would name phone, because phone is
        // checked earlier.
        break missingId;
      }

      id = R.id.address;
      TextInputEditText address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.btnAddHolidayHours;
      Button btnAddHolidayHours = ViewBindings.findChildViewById(rootView, id);
      if (btnAddHolidayHours == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      Button btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.categoriesContainer;
      FlexboxLayout categoriesContainer = ViewBindings.findChildViewById(rootView, id);
      if (categoriesContainer == null) {
        break missingId;
      }

      id = R.id.categoriesList;
      AutoCompleteTextView categoriesList = ViewBindings.findChildViewById(rootView, id);
      if (categoriesList == null) {
        break missingId;
      }

      id = R.id.chk24OpenOnHolidays;
      AppCompatCheckBox chk24OpenOnHolidays = ViewBindings.findChildViewById(rootView, id);
      if (chk24OpenOnHolidays == null) {
        break missingId;
      }

      id = R.id.chkClosedOnAllHolidays;
      AppCompatCheckBox chkClosedOnAllHolidays = ViewBindings.findChildViewById(rootView, id);
      if (chkClosedOnAllHolidays == null) {
        break missingId;
      }

      id = R.id.chkClosedOnHolidays;
      AppCompatCheckBox chkClosedOnHolidays = ViewBindings.findChildViewById(rootView, id);
      if (chkClosedOnHolidays == null) {
        break missingId;
      }

      id = R.id.chkClosedPermanently;
      AppCompatCheckBox chkClosedPermanently = ViewBindings.findChildViewById(rootView, id);
      if (chkClosedPermanently == null) {
        break missingId;
      }

      id = R.id.chkHideAddress;
      AppCompatCheckBox chkHideAddress = ViewBindings.findChildViewById(rootView, id);
      if (chkHideAddress == null) {
        break missingId;
      }

      // Text fields such as city, email and zip are looked up separately from their
      // TextInputLayout wrappers, so a layout must keep both ids even if only one is used.
      id = R.id.city;
      TextInputEditText city = ViewBindings.findChildViewById(rootView, id);
      if (city == null) {
        break missingId;
      }

      id = R.id.dayHoursContainer;
      FlexboxLayout dayHoursContainer = ViewBindings.findChildViewById(rootView, id);
      if (dayHoursContainer == null) {
        break missingId;
      }

      id = R.id.daysContainer;
      LinearLayout daysContainer = ViewBindings.findChildViewById(rootView, id);
      if (daysContainer == null) {
        break missingId;
      }

      id = R.id.email;
      TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.endTime;
      TextInputEditText endTime = ViewBindings.findChildViewById(rootView, id);
      if (endTime == null) {
        break missingId;
      }

      id = R.id.extraPhone;
      MaskedEditText extraPhone = ViewBindings.findChildViewById(rootView, id);
      if (extraPhone == null) {
        break missingId;
      }

      id = R.id.holidayEndTime;
      TextInputEditText holidayEndTime = ViewBindings.findChildViewById(rootView, id);
      if (holidayEndTime == null) {
        break missingId;
      }

      id = R.id.holidayHoursContainer;
      FlexboxLayout holidayHoursContainer = ViewBindings.findChildViewById(rootView, id);
      if (holidayHoursContainer == null) {
        break missingId;
      }

      // LinearLayoutCompat is the AndroidX class, so a platform LinearLayout with this id would
      // fail the cast at this assignment.
      id = R.id.holidayHoursExpandableContainer;
      LinearLayoutCompat holidayHoursExpandableContainer = ViewBindings.findChildViewById(rootView, id);
      if (holidayHoursExpandableContainer == null) {
        break missingId;
      }

      id = R.id.holidayList;
      ListView holidayList = ViewBindings.findChildViewById(rootView, id);
      if (holidayList == null) {
        break missingId;
      }

      id = R.id.holidayStartTime;
      TextInputEditText holidayStartTime = ViewBindings.findChildViewById(rootView, id);
      if (holidayStartTime == null) {
        break missingId;
      }

      id = R.id.imgOpenIcon;
      ImageView imgOpenIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgOpenIcon == null) {
        break missingId;
      }

      id = R.id.phone;
      MaskedEditText phone = ViewBindings.findChildViewById(rootView, id);
      if (phone == null) {
        break missingId;
      }

      // The snake_case resource name is the only one in this method; the local and the field take
      // the camel-case form scrollView.
      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.selectAll;
      TextView selectAll = ViewBindings.findChildViewById(rootView, id);
      if (selectAll == null) {
        break missingId;
      }

      id = R.id.selectNone;
      TextView selectNone = ViewBindings.findChildViewById(rootView, id);
      if (selectNone == null) {
        break missingId;
      }

      id = R.id.spnEndTime;
      CustomSpinner spnEndTime = ViewBindings.findChildViewById(rootView, id);
      if (spnEndTime == null) {
        break missingId;
      }

      id = R.id.spnHolidayEndTime;
      CustomSpinner spnHolidayEndTime = ViewBindings.findChildViewById(rootView, id);
      if (spnHolidayEndTime == null) {
        break missingId;
      }

      id = R.id.spnHolidayStartTime;
      CustomSpinner spnHolidayStartTime = ViewBindings.findChildViewById(rootView, id);
      if (spnHolidayStartTime == null) {
        break missingId;
      }

      id = R.id.spnStartTime;
      CustomSpinner spnStartTime = ViewBindings.findChildViewById(rootView, id);
      if (spnStartTime == null) {
        break missingId;
      }

      id = R.id.spnState;
      CustomSpinner spnState = ViewBindings.findChildViewById(rootView, id);
      if (spnState == null) {
        break missingId;
      }

      id = R.id.startTime;
      TextInputEditText startTime = ViewBindings.findChildViewById(rootView, id);
      if (startTime == null) {
        break missingId;
      }

      id = R.id.state;
      AppCompatEditText state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.textViewPrimaryCategory;
      TextView textViewPrimaryCategory = ViewBindings.findChildViewById(rootView, id);
      if (textViewPrimaryCategory == null) {
        break missingId;
      }

      id = R.id.tilAddress;
      TextInputLayout tilAddress = ViewBindings.findChildViewById(rootView, id);
      if (tilAddress == null) {
        break missingId;
      }

      id = R.id.tilCity;
      TextInputLayout tilCity = ViewBindings.findChildViewById(rootView, id);
      if (tilCity == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      TextInputLayout tilEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.tilExtraPhone;
      TextInputLayout tilExtraPhone = ViewBindings.findChildViewById(rootView, id);
      if (tilExtraPhone == null) {
        break missingId;
      }

      id = R.id.tilPhone;
      TextInputLayout tilPhone = ViewBindings.findChildViewById(rootView, id);
      if (tilPhone == null) {
        break missingId;
      }

      id = R.id.tilWebsite;
      TextInputLayout tilWebsite = ViewBindings.findChildViewById(rootView, id);
      if (tilWebsite == null) {
        break missingId;
      }

      id = R.id.tilzip;
      TextInputLayout tilzip = ViewBindings.findChildViewById(rootView, id);
      if (tilzip == null) {
        break missingId;
      }

      id = R.id.titleAddress;
      TextView titleAddress = ViewBindings.findChildViewById(rootView, id);
      if (titleAddress == null) {
        break missingId;
      }

      id = R.id.titleBusiness;
      TextView titleBusiness = ViewBindings.findChildViewById(rootView, id);
      if (titleBusiness == null) {
        break missingId;
      }

      id = R.id.titleCity;
      TextView titleCity = ViewBindings.findChildViewById(rootView, id);
      if (titleCity == null) {
        break missingId;
      }

      id = R.id.titlePhone;
      TextView titlePhone = ViewBindings.findChildViewById(rootView, id);
      if (titlePhone == null) {
        break missingId;
      }

      id = R.id.titleState;
      TextView titleState = ViewBindings.findChildViewById(rootView, id);
      if (titleState == null) {
        break missingId;
      }

      id = R.id.titleZip;
      TextView titleZip = ViewBindings.findChildViewById(rootView, id);
      if (titleZip == null) {
        break missingId;
      }

      id = R.id.toggleHolidayHoursContainer;
      RelativeLayout toggleHolidayHoursContainer = ViewBindings.findChildViewById(rootView, id);
      if (toggleHolidayHoursContainer == null) {
        break missingId;
      }

      id = R.id.toggleHolidayHoursImageView;
      AppCompatImageView toggleHolidayHoursImageView = ViewBindings.findChildViewById(rootView, id);
      if (toggleHolidayHoursImageView == null) {
        break missingId;
      }

      // Found as a plain View rather than a typed widget, because the next step hands it to
      // ToolbarActionbarBinding.bind instead of storing it directly.
      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // Runs before website and zip are checked, so any exception from
      // ToolbarActionbarBinding.bind surfaces before those two ids are looked up, and this
      // method's own missing-view message is never built in that case.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      id = R.id.website;
      TextInputEditText website = ViewBindings.findChildViewById(rootView, id);
      if (website == null) {
        break missingId;
      }

      id = R.id.zip;
      TextInputEditText zip = ViewBindings.findChildViewById(rootView, id);
      if (zip == null) {
        break missingId;
      }

      // The cast to RelativeLayout happens only after all lookups succeed; a root of another class
      // therefore passes every null check and then throws ClassCastException here.
      return new ActivityEditBusinessBinding((RelativeLayout) rootView, addHoursBtn, address,
          btnAddHolidayHours, btnCancel, btnSubmit, categoriesContainer, categoriesList,
          chk24OpenOnHolidays, chkClosedOnAllHolidays, chkClosedOnHolidays, chkClosedPermanently,
          chkHideAddress, city, dayHoursContainer, daysContainer, email, endTime, extraPhone,
          holidayEndTime, holidayHoursContainer, holidayHoursExpandableContainer, holidayList,
          holidayStartTime, imgOpenIcon, phone, scrollView, selectAll, selectNone, spnEndTime,
          spnHolidayEndTime, spnHolidayStartTime, spnStartTime, spnState, startTime, state,
          textViewPrimaryCategory, tilAddress, tilCity, tilEmail, tilExtraPhone, tilPhone,
          tilWebsite, tilzip, titleAddress, titleBusiness, titleCity, titlePhone, titleState,
          titleZip, toggleHolidayHoursContainer, toggleHolidayHoursImageView, binding_toolbarActionbar,
          website, zip);
    }
    // id still holds the value set just before the failed lookup, so the name matches the missing
    // view; getResourceName returns the package:type/entry form, for example
    // com.pelnonix.android.ypmobile:id/zip when zip is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is raised instead of returning null, so every caller of bind or
    // inflate receives either a complete binding or an exception whose message names the missing
    // id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
