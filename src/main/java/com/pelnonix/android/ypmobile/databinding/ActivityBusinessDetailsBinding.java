/*
 * Ties the activity_business_details layout to typed references, so callers read views from fields
 * instead of looking them up by ID again. The inflate overloads build the view tree and pass its
 * root to bind. Callers can also call bind directly on a tree they already inflated. bind resolves
 * thirty-three child views plus the included toolbar, then hands them to the private constructor.
 * Every reference is final, so each field points at the same view for the object's lifetime. A
 * missing ID stops construction with a NullPointerException naming that ID, so a partly filled
 * binding is never returned.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.pelnonix.android.ypmobile.R;

/**
 * Instances come only from bind, because the constructor is private and bind null-checks every
 * view before calling it; callers therefore never see a null field.
 */
@SuppressWarnings("all")
public final class ActivityBusinessDetailsBinding {
  /**
   * Kept private and handed out through getRoot, so callers that attach the layout use the same
   * tree the public fields were resolved from.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each view field's declared type is what bind assigns the lookup result to. If the layout
   * changes a view's class but the type here stays the same, bind throws ClassCastException when
   * it assigns that view.
   */
  @NonNull
  public final TextView businessDetailsCertificateOfExcellence;

  @NonNull
  public final LinearLayout businessDetailsFeaturesContainer;

  @NonNull
  public final TextView businessDetailsGreenleadersGoldLevel;

  @NonNull
  public final LinearLayout businessDetailsTaAwardContainer;

  @NonNull
  public final TextView businessDetailsTravellerChoiceAward;

  @NonNull
  public final TextView moreInfoAccreditation;

  @NonNull
  public final TextView moreInfoAccreditationTitle;

  @NonNull
  public final TextView moreInfoAdditionalEmails;

  /**
   * This is one of four FlexboxLayout fields, along with the display-category, extra-phone and
   * other-link ones. These come from the flexbox library, so the layout must declare that same
   * class for the assignment in bind to succeed.
   */
  @NonNull
  public final FlexboxLayout moreInfoAdditionalEmailsFlexbox;

  @NonNull
  public final ImageView moreInfoBannerImage;

  @NonNull
  public final TextView moreInfoBbb;

  @NonNull
  public final TextView moreInfoBbbLink;

  @NonNull
  public final ImageView moreInfoBbbLogoImg;

  @NonNull
  public final ImageView moreInfoBbbQuestionImg;

  @NonNull
  public final TextView moreInfoBrands;

  @NonNull
  public final TextView moreInfoBrandsTitle;

  @NonNull
  public final LinearLayout moreInfoContainer;

  @NonNull
  public final LinearLayout moreInfoContentContainer;

  @NonNull
  public final TextView moreInfoDisplayCategories;

  @NonNull
  public final FlexboxLayout moreInfoDisplayCategoriesFlexbox;

  @NonNull
  public final TextView moreInfoEdit;

  @NonNull
  public final RelativeLayout moreInfoEditContainer;

  @NonNull
  public final TextView moreInfoEmailLink;

  @NonNull
  public final TextView moreInfoEmailTitle;

  @NonNull
  public final TextView moreInfoExtraPhones;

  @NonNull
  public final FlexboxLayout moreInfoExtraPhonesFlexbox;

  @NonNull
  public final ImageView moreInfoLogo;

  @NonNull
  public final TextView moreInfoOtherLinks;

  @NonNull
  public final FlexboxLayout moreInfoOtherLinksFlexBox;

  @NonNull
  public final TextView moreInfoPrintAd;

  @NonNull
  public final TextView moreInfoSlogan;

  @NonNull
  public final LinearLayout moreInfoSocialLinkContainer;

  @NonNull
  public final TextView moreInfoSocialTitle;

  /**
   * Unlike the other fields, this holds a nested binding rather than a view. bind finds the
   * included toolbar's root and leaves the lookups inside it to ToolbarActionbarBinding.bind.
   */
  @NonNull
  public final ToolbarActionbarBinding toolbarActionbar;

  /**
   * Only stores its arguments; every null check happens in bind. Adding a view therefore needs
   * four matching changes: a field, a parameter here, an assignment, and a lookup plus argument in
   * bind, all kept in the same order.
   */
  private ActivityBusinessDetailsBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView businessDetailsCertificateOfExcellence,
      @NonNull LinearLayout businessDetailsFeaturesContainer,
      @NonNull TextView businessDetailsGreenleadersGoldLevel,
      @NonNull LinearLayout businessDetailsTaAwardContainer,
      @NonNull TextView businessDetailsTravellerChoiceAward,
      @NonNull TextView moreInfoAccreditation, @NonNull TextView moreInfoAccreditationTitle,
      @NonNull TextView moreInfoAdditionalEmails,
      @NonNull FlexboxLayout moreInfoAdditionalEmailsFlexbox,
      @NonNull ImageView moreInfoBannerImage, @NonNull TextView moreInfoBbb,
      @NonNull TextView moreInfoBbbLink, @NonNull ImageView moreInfoBbbLogoImg,
      @NonNull ImageView moreInfoBbbQuestionImg, @NonNull TextView moreInfoBrands,
      @NonNull TextView moreInfoBrandsTitle, @NonNull LinearLayout moreInfoContainer,
      @NonNull LinearLayout moreInfoContentContainer,
      @NonNull TextView moreInfoDisplayCategories,
      @NonNull FlexboxLayout moreInfoDisplayCategoriesFlexbox, @NonNull TextView moreInfoEdit,
      @NonNull RelativeLayout moreInfoEditContainer, @NonNull TextView moreInfoEmailLink,
      @NonNull TextView moreInfoEmailTitle, @NonNull TextView moreInfoExtraPhones,
      @NonNull FlexboxLayout moreInfoExtraPhonesFlexbox, @NonNull ImageView moreInfoLogo,
      @NonNull TextView moreInfoOtherLinks,
      @NonNull FlexboxLayout moreInfoOtherLinksFlexBox, @NonNull TextView moreInfoPrintAd,
      @NonNull TextView moreInfoSlogan, @NonNull LinearLayout moreInfoSocialLinkContainer,
      @NonNull TextView moreInfoSocialTitle,
      @NonNull ToolbarActionbarBinding toolbarActionbar) {
    this.rootView = rootView;
    this.businessDetailsCertificateOfExcellence = businessDetailsCertificateOfExcellence;
    this.businessDetailsFeaturesContainer = businessDetailsFeaturesContainer;
    this.businessDetailsGreenleadersGoldLevel = businessDetailsGreenleadersGoldLevel;
    this.businessDetailsTaAwardContainer = businessDetailsTaAwardContainer;
    this.businessDetailsTravellerChoiceAward = businessDetailsTravellerChoiceAward;
    this.moreInfoAccreditation = moreInfoAccreditation;
    this.moreInfoAccreditationTitle = moreInfoAccreditationTitle;
    this.moreInfoAdditionalEmails = moreInfoAdditionalEmails;
    this.moreInfoAdditionalEmailsFlexbox = moreInfoAdditionalEmailsFlexbox;
    this.moreInfoBannerImage = moreInfoBannerImage;
    this.moreInfoBbb = moreInfoBbb;
    this.moreInfoBbbLink = moreInfoBbbLink;
    this.moreInfoBbbLogoImg = moreInfoBbbLogoImg;
    this.moreInfoBbbQuestionImg = moreInfoBbbQuestionImg;
    this.moreInfoBrands = moreInfoBrands;
    this.moreInfoBrandsTitle = moreInfoBrandsTitle;
    this.moreInfoContainer = moreInfoContainer;
    this.moreInfoContentContainer = moreInfoContentContainer;
    this.moreInfoDisplayCategories = moreInfoDisplayCategories;
    this.moreInfoDisplayCategoriesFlexbox = moreInfoDisplayCategoriesFlexbox;
    this.moreInfoEdit = moreInfoEdit;
    this.moreInfoEditContainer = moreInfoEditContainer;
    this.moreInfoEmailLink = moreInfoEmailLink;
    this.moreInfoEmailTitle = moreInfoEmailTitle;
    this.moreInfoExtraPhones = moreInfoExtraPhones;
    this.moreInfoExtraPhonesFlexbox = moreInfoExtraPhonesFlexbox;
    this.moreInfoLogo = moreInfoLogo;
    this.moreInfoOtherLinks = moreInfoOtherLinks;
    this.moreInfoOtherLinksFlexBox = moreInfoOtherLinksFlexBox;
    this.moreInfoPrintAd = moreInfoPrintAd;
    this.moreInfoSlogan = moreInfoSlogan;
    this.moreInfoSocialLinkContainer = moreInfoSocialLinkContainer;
    this.moreInfoSocialTitle = moreInfoSocialTitle;
    this.toolbarActionbar = toolbarActionbar;
  }

  /**
   * Returns the top RelativeLayout, the same object bind received, not a copy or wrapper.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root element's layout params are not resolved against any container.
   * The caller must attach getRoot itself.
   */
  @NonNull
  public static ActivityBusinessDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot always false and adds the root afterwards. That way bind receives
   * the layout's own root rather than the parent, which inflate would return if it attached.
   * Passing parent still lets the root's layout params be generated for that container type. When
   * attachToParent is true, parent must be non-null, because addView is called on it directly.
   */
  @NonNull
  public static ActivityBusinessDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_business_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree inflated from this layout, whoever inflated it. rootView must be the
   * layout's RelativeLayout root; otherwise the cast in the final return throws
   * ClassCastException, and only after every lookup has already passed.
   */
  @NonNull
  public static ActivityBusinessDetailsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its ID.
    int id;
    // The labelled block lets any failed lookup jump straight to the throw below while id still
    // holds the ID that failed. The label and the later local String can both be called missingId
    // because Java keeps labels in a separate namespace from variables.
    missingId: {
      // Example: if business_details_certificate_of_excellence is found but
      // business_details_features_container is not, id is reassigned to the second ID and the null
      // check breaks out. The exception then names that second resource, not the first.
      id = R.id.business_details_certificate_of_excellence;
      TextView businessDetailsCertificateOfExcellence = ViewBindings.findChildViewById(rootView, id);
      if (businessDetailsCertificateOfExcellence == null) {
        break missingId;
      }

      id = R.id.business_details_features_container;
      LinearLayout businessDetailsFeaturesContainer = ViewBindings.findChildViewById(rootView, id);
      if (businessDetailsFeaturesContainer == null) {
        break missingId;
      }

      id = R.id.business_details_greenleaders_gold_level;
      TextView businessDetailsGreenleadersGoldLevel = ViewBindings.findChildViewById(rootView, id);
      if (businessDetailsGreenleadersGoldLevel == null) {
        break missingId;
      }

      id = R.id.business_details_ta_award_container;
      LinearLayout businessDetailsTaAwardContainer = ViewBindings.findChildViewById(rootView, id);
      if (businessDetailsTaAwardContainer == null) {
        break missingId;
      }

      id = R.id.business_details_traveller_choice_award;
      TextView businessDetailsTravellerChoiceAward = ViewBindings.findChildViewById(rootView, id);
      if (businessDetailsTravellerChoiceAward == null) {
        break missingId;
      }

      id = R.id.more_info_accreditation;
      TextView moreInfoAccreditation = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoAccreditation == null) {
        break missingId;
      }

      id = R.id.more_info_accreditation_title;
      TextView moreInfoAccreditationTitle = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoAccreditationTitle == null) {
        break missingId;
      }

      id = R.id.more_info_additional_emails;
      TextView moreInfoAdditionalEmails = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoAdditionalEmails == null) {
        break missingId;
      }

      id = R.id.more_info_additional_emails_flexbox;
      FlexboxLayout moreInfoAdditionalEmailsFlexbox = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoAdditionalEmailsFlexbox == null) {
        break missingId;
      }

      id = R.id.more_info_banner_image;
      ImageView moreInfoBannerImage = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoBannerImage == null) {
        break missingId;
      }

      id = R.id.more_info_bbb;
      TextView moreInfoBbb = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoBbb == null) {
        break missingId;
      }

      id = R.id.more_info_bbb_link;
      TextView moreInfoBbbLink = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoBbbLink == null) {
        break missingId;
      }

      id = R.id.more_info_bbb_logo_img;
      ImageView moreInfoBbbLogoImg = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoBbbLogoImg == null) {
        break missingId;
      }

      id = R.id.more_info_bbb_question_img;
      ImageView moreInfoBbbQuestionImg = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoBbbQuestionImg == null) {
        break missingId;
      }

      id = R.id.more_info_brands;
      TextView moreInfoBrands = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoBrands == null) {
        break missingId;
      }

      id = R.id.more_info_brands_title;
      TextView moreInfoBrandsTitle = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoBrandsTitle == null) {
        break missingId;
      }

      // Containers are checked the same way as leaf views. Their children are found through
      // rootView directly, not through the container, so each lookup is independent of the others'
      // nesting.
      id = R.id.more_info_container;
      LinearLayout moreInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoContainer == null) {
        break missingId;
      }

      id = R.id.more_info_content_container;
      LinearLayout moreInfoContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoContentContainer == null) {
        break missingId;
      }

      id = R.id.more_info_display_categories;
      TextView moreInfoDisplayCategories = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoDisplayCategories == null) {
        break missingId;
      }

      id = R.id.more_info_display_categories_flexbox;
      FlexboxLayout moreInfoDisplayCategoriesFlexbox = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoDisplayCategoriesFlexbox == null) {
        break missingId;
      }

      id = R.id.more_info_edit;
      TextView moreInfoEdit = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoEdit == null) {
        break missingId;
      }

      id = R.id.more_info_edit_container;
      RelativeLayout moreInfoEditContainer = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoEditContainer == null) {
        break missingId;
      }

      id = R.id.more_info_email_link;
      TextView moreInfoEmailLink = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoEmailLink == null) {
        break missingId;
      }

      id = R.id.more_info_email_title;
      TextView moreInfoEmailTitle = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoEmailTitle == null) {
        break missingId;
      }

      id = R.id.more_info_extra_phones;
      TextView moreInfoExtraPhones = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoExtraPhones == null) {
        break missingId;
      }

      id = R.id.more_info_extra_phones_flexbox;
      FlexboxLayout moreInfoExtraPhonesFlexbox = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoExtraPhonesFlexbox == null) {
        break missingId;
      }

      id = R.id.more_info_logo;
      ImageView moreInfoLogo = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoLogo == null) {
        break missingId;
      }

      id = R.id.more_info_other_links;
      TextView moreInfoOtherLinks = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoOtherLinks == null) {
        break missingId;
      }

      id = R.id.more_info_other_links_flex_box;
      FlexboxLayout moreInfoOtherLinksFlexBox = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoOtherLinksFlexBox == null) {
        break missingId;
      }

      id = R.id.more_info_print_ad;
      TextView moreInfoPrintAd = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoPrintAd == null) {
        break missingId;
      }

      id = R.id.more_info_slogan;
      TextView moreInfoSlogan = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoSlogan == null) {
        break missingId;
      }

      id = R.id.more_info_social_link_container;
      LinearLayout moreInfoSocialLinkContainer = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoSocialLinkContainer == null) {
        break missingId;
      }

      id = R.id.more_info_social_title;
      TextView moreInfoSocialTitle = ViewBindings.findChildViewById(rootView, id);
      if (moreInfoSocialTitle == null) {
        break missingId;
      }

      // Looked up as a plain View because it is not stored; it is passed straight to the nested
      // binding, and the field keeps that binding instead.
      id = R.id.toolbar_actionbar;
      View toolbarActionbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbarActionbar == null) {
        break missingId;
      }
      // Runs only after the outer toolbar_actionbar view was found. A missing toolbar root is
      // therefore reported by this method, while lookups inside the toolbar are left to
      // ToolbarActionbarBinding.bind.
      ToolbarActionbarBinding binding_toolbarActionbar = ToolbarActionbarBinding.bind(toolbarActionbar);

      // Arguments must follow the constructor's parameter order exactly. Many neighbouring
      // parameters share a type, such as runs of TextView, so a swapped pair would still compile
      // and silently wire the wrong view to a field.
      return new ActivityBusinessDetailsBinding((RelativeLayout) rootView,
          businessDetailsCertificateOfExcellence, businessDetailsFeaturesContainer,
          businessDetailsGreenleadersGoldLevel, businessDetailsTaAwardContainer,
          businessDetailsTravellerChoiceAward, moreInfoAccreditation, moreInfoAccreditationTitle,
          moreInfoAdditionalEmails, moreInfoAdditionalEmailsFlexbox, moreInfoBannerImage,
          moreInfoBbb, moreInfoBbbLink, moreInfoBbbLogoImg, moreInfoBbbQuestionImg, moreInfoBrands,
          moreInfoBrandsTitle, moreInfoContainer, moreInfoContentContainer,
          moreInfoDisplayCategories, moreInfoDisplayCategoriesFlexbox, moreInfoEdit,
          moreInfoEditContainer, moreInfoEmailLink, moreInfoEmailTitle, moreInfoExtraPhones,
          moreInfoExtraPhonesFlexbox, moreInfoLogo, moreInfoOtherLinks, moreInfoOtherLinksFlexBox,
          moreInfoPrintAd, moreInfoSlogan, moreInfoSocialLinkContainer, moreInfoSocialTitle,
          binding_toolbarActionbar);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its full name of the
    // form package:id/entry, so the message points at the exact layout entry that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown even though nothing was dereferenced; code that wraps bind
    // must catch this type to handle a mismatched layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
