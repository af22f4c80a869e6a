/*
 * Holds direct references to the nineteen required views of the settings screen under a
 * LinearLayout root, so callers reach them as fields instead of repeated lookups. Both inflate
 * methods funnel into bind, which searches the tree under the root for each id in a fixed order.
 * It either returns a fully populated instance or throws, naming the first id it could not find.
 * Every field is final and set once, from bind.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.SettingsActionItem;

public final class ActivitySettingsBinding {
  /**
   * The layout root, exposed only through getRoot; it is the same object bind received, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View dividerView;

  @NonNull
  public final SwitchCompat settingsAddToContactsToggle;

  @NonNull
  public final SettingsActionItem settingsAdvertiseWithUs;

  @NonNull
  public final TextView settingsAttribution;

  @NonNull
  public final TextView settingsCcpa;

  @NonNull
  public final SettingsActionItem settingsDeleteMyAccount;

  @NonNull
  public final Button settingsEmailFeedback;

  @NonNull
  public final Button settingsGoogleRevoke;

  @NonNull
  public final TextView settingsLegal;

  @NonNull
  public final LinearLayout settingsLinks;

  @NonNull
  public final TextView settingsPrivacy;

  @NonNull
  public final SettingsActionItem settingsRateApp;

  @NonNull
  public final SettingsActionItem settingsReceivePushNotifications;

  @NonNull
  public final Button settingsShareApp;

  @NonNull
  public final Button settingsSignout;

  @NonNull
  public final TextView settingsTerms;

  @NonNull
  public final TextView settingsVersion;

  /**
   * A plain Toolbar found directly; unlike the search screen, no nested binding is built for it.
   */
  @NonNull
  public final Toolbar toolbarActionbar;

  @NonNull
  public final TextView ypRightsDeclaration;

  /**
   * Private, so bind is the only way to get an instance, and bind passes only views it has already
   * checked for null.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull View dividerView,
      @NonNull SwitchCompat settingsAddToContactsToggle,
      @NonNull SettingsActionItem settingsAdvertiseWithUs, @NonNull TextView settingsAttribution,
      @NonNull TextView settingsCcpa, @NonNull SettingsActionItem settingsDeleteMyAccount,
      @NonNull Button settingsEmailFeedback, @NonNull Button settingsGoogleRevoke,
      @NonNull TextView settingsLegal, @NonNull LinearLayout settingsLinks,
      @NonNull TextView settingsPrivacy, @NonNull SettingsActionItem settingsRateApp,
      @NonNull SettingsActionItem settingsReceivePushNotifications,
      @NonNull Button settingsShareApp, @NonNull Button settingsSignout,
      @NonNull TextView settingsTerms, @NonNull TextView settingsVersion,
      @NonNull Toolbar toolbarActionbar, @NonNull TextView ypRightsDeclaration) {
    this.rootView = rootView;
    this.dividerView = dividerView;
    this.settingsAddToContactsToggle = settingsAddToContactsToggle;
    this.settingsAdvertiseWithUs = settingsAdvertiseWithUs;
    this.settingsAttribution = settingsAttribution;
    this.settingsCcpa = settingsCcpa;
    this.settingsDeleteMyAccount = settingsDeleteMyAccount;
    this.settingsEmailFeedback = settingsEmailFeedback;
    this.settingsGoogleRevoke = settingsGoogleRevoke;
    this.settingsLegal = settingsLegal;
    this.settingsLinks = settingsLinks;
    this.settingsPrivacy = settingsPrivacy;
    this.settingsRateApp = settingsRateApp;
    this.settingsReceivePushNotifications = settingsReceivePushNotifications;
    this.settingsShareApp = settingsShareApp;
    this.settingsSignout = settingsSignout;
    this.settingsTerms = settingsTerms;
    this.settingsVersion = settingsVersion;
    this.toolbarActionbar = toolbarActionbar;
    this.ypRightsDeclaration = ypRightsDeclaration;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is created detached, optionally added to parent, then fully checked by bind, so a
    // caller never receives a half-bound object.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; a failed check leaves the labeled block with id still naming
    // that view, and the code after the block reports it.
    int id;
    missingId: {
      // Lookups run in alphabetical order of resource name, so if several views are absent only
      // the first in this order is reported; divider_view, for example, is reported before
      // settings_ccpa.
      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.settings_add_to_contacts_toggle;
      // findChildViewById has a generic return type, so a view with this id that is not a
      // SwitchCompat makes this assignment throw ClassCastException instead of reaching the null
      // check.
      SwitchCompat settingsAddToContactsToggle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAddToContactsToggle == null) {
        break missingId;
      }

      id = R.id.settings_advertise_with_us;
      SettingsActionItem settingsAdvertiseWithUs = ViewBindings.findChildViewById(rootView, id);
      if (settingsAdvertiseWithUs == null) {
        break missingId;
      }

      id = R.id.settings_attribution;
      TextView settingsAttribution = ViewBindings.findChildViewById(rootView, id);
      if (settingsAttribution == null) {
        break missingId;
      }

      id = R.id.settings_ccpa;
      TextView settingsCcpa = ViewBindings.findChildViewById(rootView, id);
      if (settingsCcpa == null) {
        break missingId;
      }

      id = R.id.settings_delete_my_account;
      SettingsActionItem settingsDeleteMyAccount = ViewBindings.findChildViewById(rootView, id);
      if (settingsDeleteMyAccount == null) {
        break missingId;
      }

      id = R.id.settings_email_feedback;
      Button settingsEmailFeedback = ViewBindings.findChildViewById(rootView, id);
      if (settingsEmailFeedback == null) {
        break missingId;
      }

      id = R.id.settings_google_revoke;
      Button settingsGoogleRevoke = ViewBindings.findChildViewById(rootView, id);
      if (settingsGoogleRevoke == null) {
        break missingId;
      }

      id = R.id.settings_legal;
      TextView settingsLegal = ViewBindings.findChildViewById(rootView, id);
      if (settingsLegal == null) {
        break missingId;
      }

      id = R.id.settings_links;
      // Only this LinearLayout itself is bound; any views inside it get no fields here.
      LinearLayout settingsLinks = ViewBindings.findChildViewById(rootView, id);
      if (settingsLinks == null) {
        break missingId;
      }

      id = R.id.settings_privacy;
      TextView settingsPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacy == null) {
        break missingId;
      }

      id = R.id.settings_rate_app;
      SettingsActionItem settingsRateApp = ViewBindings.findChildViewById(rootView, id);
      if (settingsRateApp == null) {
        break missingId;
      }

      id = R.id.settings_receive_push_notifications;
      SettingsActionItem settingsReceivePushNotifications = ViewBindings.findChildViewById(rootView, id);
      if (settingsReceivePushNotifications == null) {
        break missingId;
      }

      id = R.id.settings_share_app;
      Button settingsShareApp = ViewBindings.findChildViewById(rootView, id);
      if (settingsShareApp == null) {
        break missingId;
      }

      id = R.id.settings_signout;
      Button settingsSignout = ViewBindings.findChildViewById(rootView, id);
      if (settingsSignout == null) {
        break missingId;
      }

      id = R.id.settings_terms;
      TextView settingsTerms = ViewBindings.findChildViewById(rootView, id);
      if (settingsTerms == null) {
        break missingId;
      }

      id = R.id.settings_version;
      TextView settingsVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingsVersion == null) {
        break missingId;
      }

      id = R.id.toolbar_actionbar;
      Toolbar toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }

      id = R.id.yp_rights_declaration;
      TextView ypRightsDeclaration = ViewBindings.findChildViewById(rootView, id);
      if (ypRightsDeclaration == null) {
        break missingId;
      }

      // Reached only after all nineteen checks pass. The cast requires the top-level element to be
      // a LinearLayout; a different root type holding every id still fails here with
      // ClassCastException.
      return new ActivitySettingsBinding((LinearLayout) rootView, dividerView,
          settingsAddToContactsToggle, settingsAdvertiseWithUs, settingsAttribution, settingsCcpa,
          settingsDeleteMyAccount, settingsEmailFeedback, settingsGoogleRevoke, settingsLegal,
          settingsLinks, settingsPrivacy, settingsRateApp, settingsReceivePushNotifications,
          settingsShareApp, settingsSignout, settingsTerms, settingsVersion, toolbarActionbar,
          ypRightsDeclaration);
    }
    // getResourceName yields the package:type/entry form, so an absent version view is reported as
    // "Missing required view with ID: <package>:id/settings_version".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, so code that catches only inflation or resource exceptions
    // will not intercept it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
