/*
 * Binds the views of the activity_business_bpp layout to typed, final fields, so callers reach
 * each child without repeated findViewById calls. Callers either inflate the layout through one of
 * the two inflate methods, which hand the new tree to bind, or call bind directly on a tree that
 * already exists. bind looks up every required id below the root in a fixed order and throws a
 * NullPointerException naming the first id it cannot find; it never returns a partial object. Two
 * children, local_review_warning and view_progress_bar, are wrapped in their own binding objects
 * rather than stored as plain views.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.maps.MapView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.BPPSecondaryActionItem;

/**
 * Instances are created only by bind, through the private constructor, and every field is final,
 * so a binding always refers to one fixed view tree. To follow a fresh inflation the caller must
 * take a new binding rather than update an old one, and the object keeps strong references to all
 * bound views for as long as it is reachable.
 */
public final class ActivityBusinessBppBinding {
    /**
     * Kept private and exposed through getRoot; it is the very View handed to bind, cast to
     * CoordinatorLayout, so every other field is a descendant of it.
     */
    private final CoordinatorLayout rootView;

    @NonNull
    public final LinearLayout adsenseViewWindow;

    /**
     * Bound from amenities_container. Each field name is its id with every underscore dropped and
     * the following character upper-cased, so amenities_container becomes amenitiesContainer.
     */
    @NonNull
    public final LinearLayout amenitiesContainer;

    /**
     * A second LinearLayout under its own id, amenities_images_container; bind checks it right
     * after amenitiesContainer, and both must be present.
     */
    @NonNull
    public final LinearLayout amenitiesImagesContainer;

    /**
     * Bound from amenities_label; a TextView lookup also accepts any TextView subclass the layout
     * declares at that id, such as a Button.
     */
    @NonNull
    public final TextView amenitiesLabel;

    /**
     * Typed as plain View, so whatever view class the layout puts at bbb_rating_divider satisfies
     * the lookup; only the base View API is reachable without a cast.
     */
    @NonNull
    public final View bbbRatingDivider;

    /**
     * Also a plain View, bound from bottom_sheet_handle; it is looked up separately from
     * handleContainer, which bind finds much later under handle_container.
     */
    @NonNull
    public final View bottomSheetHandle;

    /**
     * Bound from bpp_address_distance_time; the binding only stores the reference, so the text
     * stays as the layout declares it until a caller writes to it.
     */
    @NonNull
    public final TextView bppAddressDistanceTime;

    /**
     * Bound from bpp_address_google_map as an AppCompatImageView; if the view found at that id is
     * not of that class, the assignment in bind throws ClassCastException, not the missing-view
     * NullPointerException.
     */
    @NonNull
    public final AppCompatImageView bppAddressGoogleMap;

    /**
     * An ImageView at bpp_address_image_view; any ImageView subclass there, including
     * AppCompatImageView, also passes the cast.
     */
    @NonNull
    public final ImageView bppAddressImageView;

    /**
     * An AndroidX CardView bound from bpp_address_layout; it is the only CardView this binding
     * exposes.
     */
    @NonNull
    public final CardView bppAddressLayout;

    /**
     * Bound from bpp_back; no listener is attached here, so any click handling has to be set by
     * the caller on this reference.
     */
    @NonNull
    public final ImageView bppBack;

    @NonNull
    public final ImageView bppBackground;

    /**
     * Bound from bpp_bottom_sheet_details_container; as a LinearLayout, any children added to it
     * at runtime stack along its orientation.
     */
    @NonNull
    public final LinearLayout bppBottomSheetDetailsContainer;

    @NonNull
    public final TextView bppBusinessAddress;

    /**
     * The bottom and top address dividers are separate plain Views with separate ids. bind's
     * lookups and the constructor's parameters both follow alphabetical id order, which is why the
     * bottom divider is checked before the top one.
     */
    @NonNull
    public final View bppBusinessAddressBottomDivider;

    @NonNull
    public final View bppBusinessAddressTopDivider;

    @NonNull
    public final RelativeLayout bppBusinessCardLayout;

    @NonNull
    public final TextView bppBusinessCategory;

    /**
     * Paired by name with bppBusinessClosedText, but bind finds each under its own id and does not
     * check that one contains the other.
     */
    @NonNull
    public final RelativeLayout bppBusinessClosed;

    @NonNull
    public final TextView bppBusinessClosedText;

    /**
     * Its matching text view's id is bpp_business_coming_text, without the word soon, so the names
     * of this pair do not line up one to one.
     */
    @NonNull
    public final RelativeLayout bppBusinessComingSoon;

    @NonNull
    public final TextView bppBusinessComingText;

    @NonNull
    public final RelativeLayout bppBusinessMoved;

    @NonNull
    public final TextView bppBusinessMovedText;

    @NonNull
    public final TextView bppBusinessTitle;

    @NonNull
    public final LinearLayout bppCallButtonLayout;

    @NonNull
    public final LinearLayout bppCallDirectionsWebsiteContainer;

    /**
     * A Material Components FloatingActionButton bound from bpp_call_map; the lookup needs that
     * library's class, or a subclass, at that id.
     */
    @NonNull
    public final FloatingActionButton bppCallMap;

    @NonNull
    public final ImageView bppClaimThisBusinessImageView;

    /**
     * bppClaimThisBusinessLayout, btnClaimThisBusiness and claimThisBusiness are three different
     * ids; bind checks all of them, so renaming any one in the layout breaks binding even if the
     * others remain.
     */
    @NonNull
    public final RelativeLayout bppClaimThisBusinessLayout;

    @NonNull
    public final TextView bppClaimThisBusinessTextBottom;

    @NonNull
    public final TextView bppClaimThisBusinessTextTop;

    /**
     * Bound from bpp_covid_19_message_banner; the digit group 19 stays as it is when the id is
     * turned into the field name bppCovid19MessageBanner.
     */
    @NonNull
    public final TextView bppCovid19MessageBanner;

    /**
     * A FrameLayout bound from bpp_details_container; the binding adds nothing to it, so its
     * contents come from the layout or from the caller.
     */
    @NonNull
    public final FrameLayout bppDetailsContainer;

    /**
     * bpp_call_button_layout, bpp_directions_button_layout and bpp_website_button_layout are three
     * separate LinearLayouts; bind also requires bpp_call_directions_website_container but does
     * not check that the three sit inside it.
     */
    @NonNull
    public final LinearLayout bppDirectionsButtonLayout;

    @NonNull
    public final FloatingActionButton bppDirectionsMap;

    /**
     * Bound from bpp_error_container; bind requires it in every inflation, even though nothing in
     * this class decides when it is shown.
     */
    @NonNull
    public final LinearLayout bppErrorContainer;

    @NonNull
    public final TextView bppFeaturedReviewBody;

    /**
     * A separate TextView with its own id, bpp_featured_review_body_show_less, not a state of
     * bppFeaturedReviewBody.
     */
    @NonNull
    public final TextView bppFeaturedReviewBodyShowLess;

    @NonNull
    public final LinearLayout bppFeaturedReviewLayout;

    /**
     * One of three RatingBar fields, with bppTripRating and bppYpRating; each has its own id, and
     * the binding sets no rating, star count or step on any of them.
     */
    @NonNull
    public final RatingBar bppFeaturedReviewRating;

    @NonNull
    public final TextView bppFeaturedReviewRibbon;

    @NonNull
    public final TextView bppFeaturedReviewTitle;

    @NonNull
    public final TextView bppFeaturedReviewedByDate;

    @NonNull
    public final TextView bppFeaturedReviewedByUser;

    /**
     * bppHoursChevron, bppHoursImage and bppHoursLayout are three separate ids checked in that
     * order; the binding keeps no link between them beyond sharing this object.
     */
    @NonNull
    public final ImageView bppHoursChevron;

    @NonNull
    public final ImageView bppHoursImage;

    @NonNull
    public final RelativeLayout bppHoursLayout;

    /**
     * Bound from bpp_layout; despite the broad name it is a child found below the root, not the
     * root itself, which is the CoordinatorLayout kept in rootView.
     */
    @NonNull
    public final RelativeLayout bppLayout;

    /**
     * A NestedScrollView bound from bpp_main_page_scroll_view; like other scroll containers it
     * accepts only one direct child, so content changes go inside that child.
     */
    @NonNull
    public final NestedScrollView bppMainPageScrollView;

    /**
     * Typed as the app's own BPPSecondaryActionItem, so only that class or a subclass may sit at
     * bpp_manage_business_profile; bppSuggestAnEdit has the same type.
     */
    @NonNull
    public final BPPSecondaryActionItem bppManageBusinessProfile;

    /**
     * Bound from bpp_mybook_favorite; any drawable or state change for this ImageView is applied
     * by the caller through this reference.
     */
    @NonNull
    public final ImageView bppMybookFavorite;

    @NonNull
    public final LinearLayout bppRatingRowLayout;

    /**
     * bppReportAsMoved and bppReportAsOpen are plain TextViews; bind checks bpp_report_as_moved
     * first, because moved sorts before open.
     */
    @NonNull
    public final TextView bppReportAsMoved;

    @NonNull
    public final TextView bppReportAsOpen;

    @NonNull
    public final BPPSecondaryActionItem bppSuggestAnEdit;

    @NonNull
    public final RatingBar bppTripRating;

    @NonNull
    public final ImageView bppViewMenu;

    @NonNull
    public final LinearLayout bppWebsiteButtonLayout;

    @NonNull
    public final LinearLayout bppWriteReviewButtonLayout;

    @NonNull
    public final RatingBar bppYpRating;

    /**
     * A TextView paired by name with the RatingBar bppYpRating; the count text is not derived from
     * the bar here, so callers set each separately.
     */
    @NonNull
    public final TextView bppYpRatingCount;

    /**
     * A RelativeLayout even though its id starts with btn; code that calls Button-only methods on
     * this field will not compile.
     */
    @NonNull
    public final RelativeLayout btnClaimThisBusiness;

    @NonNull
    public final TextView businessBbbRating;

    /**
     * The hours text view and businessDetailsOpHoursContainer are distinct ids; the container is
     * checked right after, since its id extends this one.
     */
    @NonNull
    public final TextView businessDetailsOpHours;

    @NonNull
    public final LinearLayout businessDetailsOpHoursContainer;

    @NonNull
    public final ImageView businessImage;

    /**
     * business_mip_hours is checked before business_mip_hours_types and business_mip_open; all
     * three are plain TextViews with no link between them here.
     */
    @NonNull
    public final TextView businessMipHours;

    @NonNull
    public final TextView businessMipHoursTypes;

    @NonNull
    public final TextView businessMipOpen;

    @NonNull
    public final RelativeLayout businessOwnerLogin;

    /**
     * Bound from business_preferred_badge; the binding sets no image or visibility, so the badge
     * shows whatever the layout declares until a caller changes it.
     */
    @NonNull
    public final ImageView businessPreferredBadge;

    @NonNull
    public final TextView businessWelcome;

    @NonNull
    public final TextView claimThisBusiness;

    /**
     * Distinct from relatedCouponsFragmentContainer; each has its own id, so the two FrameLayouts
     * can hold different content.
     */
    @NonNull
    public final FrameLayout couponsFragmentContainer;

    /**
     * A Button bound from edit_business_info_text; since Button extends TextView, setText and
     * other TextView calls work on it directly.
     */
    @NonNull
    public final Button editBusinessInfoText;

    /**
     * A RelativeLayout whose id sorts under featured_, not bpp_featured_, so bind checks it far
     * away from the other featured review views.
     */
    @NonNull
    public final RelativeLayout featuredReviewUserInfoRow;

    /**
     * foursquareLogo, foursquareRating and foursquareRatingDivider are three separate ids checked
     * back to back; the divider is a plain View like the other dividers.
     */
    @NonNull
    public final ImageView foursquareLogo;

    @NonNull
    public final TextView foursquareRating;

    @NonNull
    public final View foursquareRatingDivider;

    /**
     * One of six FrameLayout fields whose ids end in fragment_container; the binding only finds
     * them and never attaches fragments or children to them.
     */
    @NonNull
    public final FrameLayout galleryFragmentContainer;

    /**
     * Holds a MapView from the Google Play services Maps library. The binding only stores it, and
     * that view needs its host to forward lifecycle calls such as onCreate, onResume, onPause and
     * onDestroy, which nothing in this class does.
     */
    @NonNull
    public final MapView googleMap;

    @NonNull
    public final RelativeLayout handleContainer;

    @NonNull
    public final LinearLayout keywordsContainer;

    /**
     * Holds the nested binding of the local_review_warning child, not the view itself; that child
     * is the nested binding's root, and its own subviews are reached through this object.
     */
    @NonNull
    public final ViewLocalReviewWarningBinding localReviewWarning;

    @NonNull
    public final TextView moreInfoBusinessProfile;

    @NonNull
    public final FrameLayout nearbyFragmentContainer;

    @NonNull
    public final TextView onlyVisibleToYou;

    /**
     * openYearsContainer, preferredYearsLayout and yearsYpBusinessContainer are three
     * LinearLayouts under separate ids, and bind requires all of them.
     */
    @NonNull
    public final LinearLayout openYearsContainer;

    @NonNull
    public final LinearLayout preferredYearsLayout;

    @NonNull
    public final FrameLayout quicksearchFragmentContainer;

    @NonNull
    public final RelativeLayout ratingBottomContainer;

    @NonNull
    public final FrameLayout relatedCouponsFragmentContainer;

    /**
     * Bound from review_trusted_icon, which bind checks before reviews_fragment_container because
     * the underscore sorts before the letter s.
     */
    @NonNull
    public final ImageView reviewTrustedIcon;

    @NonNull
    public final FrameLayout reviewsFragmentContainer;

    @NonNull
    public final TextView shareYourExp;

    /**
     * share_your_exp_close is checked right after share_your_exp, because an id that is a prefix
     * of another sorts first.
     */
    @NonNull
    public final ImageView shareYourExpClose;

    @NonNull
    public final ImageView taOwl;

    @NonNull
    public final View taRatingDivider;

    /**
     * Bound from trip_rating_count, which has no bpp_ prefix, unlike its RatingBar partner
     * bppTripRating, so the two sort far apart and are checked at different points in bind.
     */
    @NonNull
    public final TextView tripRatingCount;

    /**
     * Like localReviewWarning, this is a nested binding whose root is the view_progress_bar child;
     * the plain View is not kept as a field.
     */
    @NonNull
    public final ViewProgressBarBinding viewProgressBar;

    /**
     * years_business and years_yp_business are distinct ids, each with a separate _tag TextView;
     * bind needs all four, plus the years_yp_business_container LinearLayout.
     */
    @NonNull
    public final TextView yearsBusiness;

    @NonNull
    public final TextView yearsBusinessTag;

    @NonNull
    public final TextView yearsYpBusiness;

    @NonNull
    public final LinearLayout yearsYpBusinessContainer;

    @NonNull
    public final TextView yearsYpBusinessTag;

    /**
     * Bound from yp_icon_tag, the last id bind checks, so a missing yp_icon_tag is reported only
     * after every other required view has been found.
     */
    @NonNull
    public final ImageView ypIconTag;

    /**
     * Only bind calls this, after every lookup has succeeded, so no argument is ever null.
     * Parameters are positional and many share a type, such as the dozens of TextViews, so
     * swapping two in bind's call would still compile and wire a field to the wrong view; keep
     * fields, parameters and call arguments in the same alphabetical id order.
     */
    private ActivityBusinessBppBinding(@NonNull CoordinatorLayout rootView,
            @NonNull LinearLayout adsenseViewWindow, @NonNull LinearLayout amenitiesContainer,
            @NonNull LinearLayout amenitiesImagesContainer, @NonNull TextView amenitiesLabel,
            @NonNull View bbbRatingDivider, @NonNull View bottomSheetHandle,
            @NonNull TextView bppAddressDistanceTime,
            @NonNull AppCompatImageView bppAddressGoogleMap,
            @NonNull ImageView bppAddressImageView, @NonNull CardView bppAddressLayout,
            @NonNull ImageView bppBack, @NonNull ImageView bppBackground,
            @NonNull LinearLayout bppBottomSheetDetailsContainer,
            @NonNull TextView bppBusinessAddress, @NonNull View bppBusinessAddressBottomDivider,
            @NonNull View bppBusinessAddressTopDivider,
            @NonNull RelativeLayout bppBusinessCardLayout, @NonNull TextView bppBusinessCategory,
            @NonNull RelativeLayout bppBusinessClosed, @NonNull TextView bppBusinessClosedText,
            @NonNull RelativeLayout bppBusinessComingSoon,
            @NonNull TextView bppBusinessComingText, @NonNull RelativeLayout bppBusinessMoved,
            @NonNull TextView bppBusinessMovedText, @NonNull TextView bppBusinessTitle,
            @NonNull LinearLayout bppCallButtonLayout,
            @NonNull LinearLayout bppCallDirectionsWebsiteContainer,
            @NonNull FloatingActionButton bppCallMap,
            @NonNull ImageView bppClaimThisBusinessImageView,
            @NonNull RelativeLayout bppClaimThisBusinessLayout,
            @NonNull TextView bppClaimThisBusinessTextBottom,
            @NonNull TextView bppClaimThisBusinessTextTop,
            @NonNull TextView bppCovid19MessageBanner,
            @NonNull FrameLayout bppDetailsContainer,
            @NonNull LinearLayout bppDirectionsButtonLayout,
            @NonNull FloatingActionButton bppDirectionsMap,
            @NonNull LinearLayout bppErrorContainer, @NonNull TextView bppFeaturedReviewBody,
            @NonNull TextView bppFeaturedReviewBodyShowLess,
            @NonNull LinearLayout bppFeaturedReviewLayout,
            @NonNull RatingBar bppFeaturedReviewRating,
            @NonNull TextView bppFeaturedReviewRibbon, @NonNull TextView bppFeaturedReviewTitle,
            @NonNull TextView bppFeaturedReviewedByDate,
            @NonNull TextView bppFeaturedReviewedByUser, @NonNull ImageView bppHoursChevron,
            @NonNull ImageView bppHoursImage, @NonNull RelativeLayout bppHoursLayout,
            @NonNull RelativeLayout bppLayout,
            @NonNull NestedScrollView bppMainPageScrollView,
            @NonNull BPPSecondaryActionItem bppManageBusinessProfile,
            @NonNull ImageView bppMybookFavorite,
            @NonNull LinearLayout bppRatingRowLayout, @NonNull TextView bppReportAsMoved,
            @NonNull TextView bppReportAsOpen,
            @NonNull BPPSecondaryActionItem bppSuggestAnEdit, @NonNull RatingBar bppTripRating,
            @NonNull ImageView bppViewMenu, @NonNull LinearLayout bppWebsiteButtonLayout,
            @NonNull LinearLayout bppWriteReviewButtonLayout, @NonNull RatingBar bppYpRating,
            @NonNull TextView bppYpRatingCount, @NonNull RelativeLayout btnClaimThisBusiness,
            @NonNull TextView businessBbbRating, @NonNull TextView businessDetailsOpHours,
            @NonNull LinearLayout businessDetailsOpHoursContainer,
            @NonNull ImageView businessImage, @NonNull TextView businessMipHours,
            @NonNull TextView businessMipHoursTypes, @NonNull TextView businessMipOpen,
            @NonNull RelativeLayout businessOwnerLogin,
            @NonNull ImageView businessPreferredBadge, @NonNull TextView businessWelcome,
            @NonNull TextView claimThisBusiness,
            @NonNull FrameLayout couponsFragmentContainer,
            @NonNull Button editBusinessInfoText,
            @NonNull RelativeLayout featuredReviewUserInfoRow,
            @NonNull ImageView foursquareLogo, @NonNull TextView foursquareRating,
            @NonNull View foursquareRatingDivider,
            @NonNull FrameLayout galleryFragmentContainer, @NonNull MapView googleMap,
            @NonNull RelativeLayout handleContainer,
            @NonNull LinearLayout keywordsContainer,
            @NonNull ViewLocalReviewWarningBinding localReviewWarning,
            @NonNull TextView moreInfoBusinessProfile,
            @NonNull FrameLayout nearbyFragmentContainer, @NonNull TextView onlyVisibleToYou,
            @NonNull LinearLayout openYearsContainer,
            @NonNull LinearLayout preferredYearsLayout,
            @NonNull FrameLayout quicksearchFragmentContainer,
            @NonNull RelativeLayout ratingBottomContainer,
            @NonNull FrameLayout relatedCouponsFragmentContainer,
            @NonNull ImageView reviewTrustedIcon,
            @NonNull FrameLayout reviewsFragmentContainer, @NonNull TextView shareYourExp,
            @NonNull ImageView shareYourExpClose, @NonNull ImageView taOwl,
            @NonNull View taRatingDivider, @NonNull TextView tripRatingCount,
            @NonNull ViewProgressBarBinding viewProgressBar, @NonNull TextView yearsBusiness,
            @NonNull TextView yearsBusinessTag, @NonNull TextView yearsYpBusiness,
            @NonNull LinearLayout yearsYpBusinessContainer,
            @NonNull TextView yearsYpBusinessTag, @NonNull ImageView ypIconTag) {
        // Every field is final, so the compiler rejects this constructor unless each one is
        // assigned exactly once here; adding a field without its assignment fails the build
        // instead of leaving a null.
        this.rootView = rootView;
        this.adsenseViewWindow = adsenseViewWindow;
        this.amenitiesContainer = amenitiesContainer;
        this.amenitiesImagesContainer = amenitiesImagesContainer;
        this.amenitiesLabel = amenitiesLabel;
        this.bbbRatingDivider = bbbRatingDivider;
        this.bottomSheetHandle = bottomSheetHandle;
        this.bppAddressDistanceTime = bppAddressDistanceTime;
        this.bppAddressGoogleMap = bppAddressGoogleMap;
        this.bppAddressImageView = bppAddressImageView;
        this.bppAddressLayout = bppAddressLayout;
        this.bppBack = bppBack;
        this.bppBackground = bppBackground;
        this.bppBottomSheetDetailsContainer = bppBottomSheetDetailsContainer;
        this.bppBusinessAddress = bppBusinessAddress;
        this.bppBusinessAddressBottomDivider = bppBusinessAddressBottomDivider;
        this.bppBusinessAddressTopDivider = bppBusinessAddressTopDivider;
        this.bppBusinessCardLayout = bppBusinessCardLayout;
        this.bppBusinessCategory = bppBusinessCategory;
        this.bppBusinessClosed = bppBusinessClosed;
        this.bppBusinessClosedText = bppBusinessClosedText;
        this.bppBusinessComingSoon = bppBusinessComingSoon;
        this.bppBusinessComingText = bppBusinessComingText;
        this.bppBusinessMoved = bppBusinessMoved;
        this.bppBusinessMovedText = bppBusinessMovedText;
        this.bppBusinessTitle = bppBusinessTitle;
        this.bppCallButtonLayout = bppCallButtonLayout;
        this.bppCallDirectionsWebsiteContainer = bppCallDirectionsWebsiteContainer;
        this.bppCallMap = bppCallMap;
        this.bppClaimThisBusinessImageView = bppClaimThisBusinessImageView;
        this.bppClaimThisBusinessLayout = bppClaimThisBusinessLayout;
        this.bppClaimThisBusinessTextBottom = bppClaimThisBusinessTextBottom;
        this.bppClaimThisBusinessTextTop = bppClaimThisBusinessTextTop;
        this.bppCovid19MessageBanner = bppCovid19MessageBanner;
        this.bppDetailsContainer = bppDetailsContainer;
        this.bppDirectionsButtonLayout = bppDirectionsButtonLayout;
        this.bppDirectionsMap = bppDirectionsMap;
        this.bppErrorContainer = bppErrorContainer;
        this.bppFeaturedReviewBody = bppFeaturedReviewBody;
        this.bppFeaturedReviewBodyShowLess = bppFeaturedReviewBodyShowLess;
        this.bppFeaturedReviewLayout = bppFeaturedReviewLayout;
        this.bppFeaturedReviewRating = bppFeaturedReviewRating;
        this.bppFeaturedReviewRibbon = bppFeaturedReviewRibbon;
        this.bppFeaturedReviewTitle = bppFeaturedReviewTitle;
        this.bppFeaturedReviewedByDate = bppFeaturedReviewedByDate;
        this.bppFeaturedReviewedByUser = bppFeaturedReviewedByUser;
        this.bppHoursChevron = bppHoursChevron;
        this.bppHoursImage = bppHoursImage;
        this.bppHoursLayout = bppHoursLayout;
        this.bppLayout = bppLayout;
        this.bppMainPageScrollView = bppMainPageScrollView;
        this.bppManageBusinessProfile = bppManageBusinessProfile;
        this.bppMybookFavorite = bppMybookFavorite;
        this.bppRatingRowLayout = bppRatingRowLayout;
        this.bppReportAsMoved = bppReportAsMoved;
        this.bppReportAsOpen = bppReportAsOpen;
        this.bppSuggestAnEdit = bppSuggestAnEdit;
        this.bppTripRating = bppTripRating;
        this.bppViewMenu = bppViewMenu;
        this.bppWebsiteButtonLayout = bppWebsiteButtonLayout;
        this.bppWriteReviewButtonLayout = bppWriteReviewButtonLayout;
        this.bppYpRating = bppYpRating;
        this.bppYpRatingCount = bppYpRatingCount;
        this.btnClaimThisBusiness = btnClaimThisBusiness;
        this.businessBbbRating = businessBbbRating;
        this.businessDetailsOpHours = businessDetailsOpHours;
        this.businessDetailsOpHoursContainer = businessDetailsOpHoursContainer;
        this.businessImage = businessImage;
        this.businessMipHours = businessMipHours;
        this.businessMipHoursTypes = businessMipHoursTypes;
        this.businessMipOpen = businessMipOpen;
        this.businessOwnerLogin = businessOwnerLogin;
        this.businessPreferredBadge = businessPreferredBadge;
        this.businessWelcome = businessWelcome;
        this.claimThisBusiness = claimThisBusiness;
        this.couponsFragmentContainer = couponsFragmentContainer;
        this.editBusinessInfoText = editBusinessInfoText;
        this.featuredReviewUserInfoRow = featuredReviewUserInfoRow;
        this.foursquareLogo = foursquareLogo;
        this.foursquareRating = foursquareRating;
        this.foursquareRatingDivider = foursquareRatingDivider;
        this.galleryFragmentContainer = galleryFragmentContainer;
        this.googleMap = googleMap;
        this.handleContainer = handleContainer;
        this.keywordsContainer = keywordsContainer;
        this.localReviewWarning = localReviewWarning;
        this.moreInfoBusinessProfile = moreInfoBusinessProfile;
        this.nearbyFragmentContainer = nearbyFragmentContainer;
        this.onlyVisibleToYou = onlyVisibleToYou;
        this.openYearsContainer = openYearsContainer;
        this.preferredYearsLayout = preferredYearsLayout;
        this.quicksearchFragmentContainer = quicksearchFragmentContainer;
        this.ratingBottomContainer = ratingBottomContainer;
        this.relatedCouponsFragmentContainer = relatedCouponsFragmentContainer;
        this.reviewTrustedIcon = reviewTrustedIcon;
        this.reviewsFragmentContainer = reviewsFragmentContainer;
        this.shareYourExp = shareYourExp;
        this.shareYourExpClose = shareYourExpClose;
        this.taOwl = taOwl;
        this.taRatingDivider = taRatingDivider;
        this.tripRatingCount = tripRatingCount;
        this.viewProgressBar = viewProgressBar;
        this.yearsBusiness = yearsBusiness;
        this.yearsBusinessTag = yearsBusinessTag;
        this.yearsYpBusiness = yearsYpBusiness;
        this.yearsYpBusinessContainer = yearsYpBusinessContainer;
        this.yearsYpBusinessTag = yearsYpBusinessTag;
        this.ypIconTag = ypIconTag;
    }

    /**
     * Returns the CoordinatorLayout that bind received; this is the view to pass to
     * setContentView, or to return from a fragment's onCreateView, when the binding is used that
     * way.
     */
    @NonNull
    public CoordinatorLayout getRoot() {
        // Always the same instance for the life of the binding, since rootView is final.
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so layout parameters declared on the root element
     * are not resolved against any parent, and the returned root is attached to nothing until the
     * caller adds it.
     */
    @NonNull
    public static ActivityBusinessBppBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; with true and a null parent, the call
     * to addView throws NullPointerException.
     */
    @NonNull
    public static ActivityBusinessBppBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false is passed here even when attachToParent is true. The inflater still uses parent to
        // build the root's layout parameters, and attaching explicitly below means bind receives
        // the inflated root rather than the parent, which inflate would return if asked to attach.
        View root = inflater.inflate(R.layout.activity_business_bpp, parent, false);
        if (attachToParent) {
            // addView with no index appends the root as the parent's last child, using the layout
            // parameters the inflater generated from parent.
            parent.addView(root);
        }
        // If bind throws after addView, the root stays attached to parent; nothing here removes it
        // again.
        return bind(root);
    }

    /**
     * Works on any already-inflated tree whose root is a CoordinatorLayout with all required ids
     * beneath it. A missing id gives NullPointerException; a view of the wrong class at a required
     * id gives ClassCastException at that assignment; a root of another class gives
     * ClassCastException only at the final cast, after every lookup has passed.
     */
    @NonNull
    public static ActivityBusinessBppBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one aborts with its id.
        int id;
        // The labelled block gives every failed lookup one exit: break jumps past the return to
        // the error path below, with id still holding the id whose lookup just failed. If
        // adsense_view_window and yp_icon_tag were both absent, the break fires at the first
        // lookup and only adsense_view_window is reported; the second shows up once the first is
        // restored.
        missingId: {
            // id is assigned before each lookup, never after, because the error path reads it; a
            // lookup added without first setting id would report the previous, already-found view.
            id = R.id.adsense_view_window;
            // ViewBindings.findChildViewById searches below rootView and returns null when the id
            // is not found; its result is generic, so the declared local type decides the cast.
            LinearLayout adsenseViewWindow = ViewBindings.findChildViewById(rootView, id);
            if (adsenseViewWindow == null) {
                break missingId;
            }

            id = R.id.amenities_container;
            LinearLayout amenitiesContainer = ViewBindings.findChildViewById(rootView, id);
            if (amenitiesContainer == null) {
                break missingId;
            }

            id = R.id.amenities_images_container;
            LinearLayout amenitiesImagesContainer = ViewBindings.findChildViewById(rootView, id);
            if (amenitiesImagesContainer == null) {
                break missingId;
            }

            id = R.id.amenities_label;
            TextView amenitiesLabel = ViewBindings.findChildViewById(rootView, id);
            if (amenitiesLabel == null) {
                break missingId;
            }

            id = R.id.bbb_rating_divider;
            View bbbRatingDivider = ViewBindings.findChildViewById(rootView, id);
            if (bbbRatingDivider == null) {
                break missingId;
            }

            id = R.id.bottom_sheet_handle;
            View bottomSheetHandle = ViewBindings.findChildViewById(rootView, id);
            if (bottomSheetHandle == null) {
                break missingId;
            }

            id = R.id.bpp_address_distance_time;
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

            id = R.id.bpp_back;
            ImageView bppBack = ViewBindings.findChildViewById(rootView, id);
            if (bppBack == null) {
                break missingId;
            }

            id = R.id.bpp_background;
            ImageView bppBackground = ViewBindings.findChildViewById(rootView, id);
            if (bppBackground == null) {
                break missingId;
            }

            id = R.id.bpp_bottom_sheet_details_container;
            LinearLayout bppBottomSheetDetailsContainer = ViewBindings.findChildViewById(rootView, id);
            if (bppBottomSheetDetailsContainer == null) {
                break missingId;
            }

            id = R.id.bpp_business_address;
            TextView bppBusinessAddress = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessAddress == null) {
                break missingId;
            }

            id = R.id.bpp_business_address_bottom_divider;
            View bppBusinessAddressBottomDivider = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessAddressBottomDivider == null) {
                break missingId;
            }

            id = R.id.bpp_business_address_top_divider;
            View bppBusinessAddressTopDivider = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessAddressTopDivider == null) {
                break missingId;
            }

            id = R.id.bpp_business_card_layout;
            RelativeLayout bppBusinessCardLayout = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessCardLayout == null) {
                break missingId;
            }

            id = R.id.bpp_business_category;
            TextView bppBusinessCategory = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessCategory == null) {
                break missingId;
            }

            id = R.id.bpp_business_closed;
            RelativeLayout bppBusinessClosed = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessClosed == null) {
                break missingId;
            }

            id = R.id.bpp_business_closed_text;
            TextView bppBusinessClosedText = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessClosedText == null) {
                break missingId;
            }

            id = R.id.bpp_business_coming_soon;
            RelativeLayout bppBusinessComingSoon = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessComingSoon == null) {
                break missingId;
            }

            id = R.id.bpp_business_coming_text;
            TextView bppBusinessComingText = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessComingText == null) {
                break missingId;
            }

            id = R.id.bpp_business_moved;
            RelativeLayout bppBusinessMoved = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessMoved == null) {
                break missingId;
            }

            id = R.id.bpp_business_moved_text;
            TextView bppBusinessMovedText = ViewBindings.findChildViewById(rootView, id);
            if (bppBusinessMovedText == null) {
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

            id = R.id.bpp_claim_this_business_image_view;
            ImageView bppClaimThisBusinessImageView = ViewBindings.findChildViewById(rootView, id);
            if (bppClaimThisBusinessImageView == null) {
                break missingId;
            }

            id = R.id.bpp_claim_this_business_layout;
            RelativeLayout bppClaimThisBusinessLayout = ViewBindings.findChildViewById(rootView, id);
            if (bppClaimThisBusinessLayout == null) {
                break missingId;
            }

            id = R.id.bpp_claim_this_business_text_bottom;
            TextView bppClaimThisBusinessTextBottom = ViewBindings.findChildViewById(rootView, id);
            if (bppClaimThisBusinessTextBottom == null) {
                break missingId;
            }

            id = R.id.bpp_claim_this_business_text_top;
            TextView bppClaimThisBusinessTextTop = ViewBindings.findChildViewById(rootView, id);
            if (bppClaimThisBusinessTextTop == null) {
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

            id = R.id.bpp_error_container;
            LinearLayout bppErrorContainer = ViewBindings.findChildViewById(rootView, id);
            if (bppErrorContainer == null) {
                break missingId;
            }

            id = R.id.bpp_featured_review_body;
            TextView bppFeaturedReviewBody = ViewBindings.findChildViewById(rootView, id);
            if (bppFeaturedReviewBody == null) {
                break missingId;
            }

            id = R.id.bpp_featured_review_body_show_less;
            TextView bppFeaturedReviewBodyShowLess = ViewBindings.findChildViewById(rootView, id);
            if (bppFeaturedReviewBodyShowLess == null) {
                break missingId;
            }

            id = R.id.bpp_featured_review_layout;
            LinearLayout bppFeaturedReviewLayout = ViewBindings.findChildViewById(rootView, id);
            if (bppFeaturedReviewLayout == null) {
                break missingId;
            }

            id = R.id.bpp_featured_review_rating;
            RatingBar bppFeaturedReviewRating = ViewBindings.findChildViewById(rootView, id);
            if (bppFeaturedReviewRating == null) {
                break missingId;
            }

            id = R.id.bpp_featured_review_ribbon;
            TextView bppFeaturedReviewRibbon = ViewBindings.findChildViewById(rootView, id);
            if (bppFeaturedReviewRibbon == null) {
                break missingId;
            }

            id = R.id.bpp_featured_review_title;
            TextView bppFeaturedReviewTitle = ViewBindings.findChildViewById(rootView, id);
            if (bppFeaturedReviewTitle == null) {
                break missingId;
            }

            id = R.id.bpp_featured_reviewed_by_date;
            TextView bppFeaturedReviewedByDate = ViewBindings.findChildViewById(rootView, id);
            if (bppFeaturedReviewedByDate == null) {
                break missingId;
            }

            id = R.id.bpp_featured_reviewed_by_user;
            TextView bppFeaturedReviewedByUser = ViewBindings.findChildViewById(rootView, id);
            if (bppFeaturedReviewedByUser == null) {
                break missingId;
            }

            id = R.id.bpp_hours_chevron;
            ImageView bppHoursChevron = ViewBindings.findChildViewById(rootView, id);
            if (bppHoursChevron == null) {
                break missingId;
            }

            id = R.id.bpp_hours_image;
            ImageView bppHoursImage = ViewBindings.findChildViewById(rootView, id);
            if (bppHoursImage == null) {
                break missingId;
            }

            id = R.id.bpp_hours_layout;
            RelativeLayout bppHoursLayout = ViewBindings.findChildViewById(rootView, id);
            if (bppHoursLayout == null) {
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

            id = R.id.bpp_manage_business_profile;
            BPPSecondaryActionItem bppManageBusinessProfile = ViewBindings.findChildViewById(rootView, id);
            if (bppManageBusinessProfile == null) {
                break missingId;
            }

            id = R.id.bpp_mybook_favorite;
            ImageView bppMybookFavorite = ViewBindings.findChildViewById(rootView, id);
            if (bppMybookFavorite == null) {
                break missingId;
            }

            id = R.id.bpp_rating_row_layout;
            LinearLayout bppRatingRowLayout = ViewBindings.findChildViewById(rootView, id);
            if (bppRatingRowLayout == null) {
                break missingId;
            }

            id = R.id.bpp_report_as_moved;
            TextView bppReportAsMoved = ViewBindings.findChildViewById(rootView, id);
            if (bppReportAsMoved == null) {
                break missingId;
            }

            id = R.id.bpp_report_as_open;
            TextView bppReportAsOpen = ViewBindings.findChildViewById(rootView, id);
            if (bppReportAsOpen == null) {
                break missingId;
            }

            id = R.id.bpp_suggest_an_edit;
            BPPSecondaryActionItem bppSuggestAnEdit = ViewBindings.findChildViewById(rootView, id);
            if (bppSuggestAnEdit == null) {
                break missingId;
            }

            id = R.id.bpp_trip_rating;
            RatingBar bppTripRating = ViewBindings.findChildViewById(rootView, id);
            if (bppTripRating == null) {
                break missingId;
            }

            id = R.id.bpp_view_menu;
            ImageView bppViewMenu = ViewBindings.findChildViewById(rootView, id);
            if (bppViewMenu == null) {
                break missingId;
            }

            id = R.id.bpp_website_button_layout;
            LinearLayout bppWebsiteButtonLayout = ViewBindings.findChildViewById(rootView, id);
            if (bppWebsiteButtonLayout == null) {
                break missingId;
            }

            id = R.id.bpp_write_review_button_layout;
            LinearLayout bppWriteReviewButtonLayout = ViewBindings.findChildViewById(rootView, id);
            if (bppWriteReviewButtonLayout == null) {
                break missingId;
            }

            id = R.id.bpp_yp_rating;
            RatingBar bppYpRating = ViewBindings.findChildViewById(rootView, id);
            if (bppYpRating == null) {
                break missingId;
            }

            id = R.id.bpp_yp_rating_count;
            TextView bppYpRatingCount = ViewBindings.findChildViewById(rootView, id);
            if (bppYpRatingCount == null) {
                break missingId;
            }

            id = R.id.btn_claim_this_business;
            RelativeLayout btnClaimThisBusiness = ViewBindings.findChildViewById(rootView, id);
            if (btnClaimThisBusiness == null) {
                break missingId;
            }

            id = R.id.business_bbb_rating;
            TextView businessBbbRating = ViewBindings.findChildViewById(rootView, id);
            if (businessBbbRating == null) {
                break missingId;
            }

            id = R.id.business_details_op_hours;
            TextView businessDetailsOpHours = ViewBindings.findChildViewById(rootView, id);
            if (businessDetailsOpHours == null) {
                break missingId;
            }

            id = R.id.business_details_op_hours_container;
            LinearLayout businessDetailsOpHoursContainer = ViewBindings.findChildViewById(rootView, id);
            if (businessDetailsOpHoursContainer == null) {
                break missingId;
            }

            id = R.id.business_image;
            ImageView businessImage = ViewBindings.findChildViewById(rootView, id);
            if (businessImage == null) {
                break missingId;
            }

            id = R.id.business_mip_hours;
            TextView businessMipHours = ViewBindings.findChildViewById(rootView, id);
            if (businessMipHours == null) {
                break missingId;
            }

            id = R.id.business_mip_hours_types;
            TextView businessMipHoursTypes = ViewBindings.findChildViewById(rootView, id);
            if (businessMipHoursTypes == null) {
                break missingId;
            }

            id = R.id.business_mip_open;
            TextView businessMipOpen = ViewBindings.findChildViewById(rootView, id);
            if (businessMipOpen == null) {
                break missingId;
            }

            id = R.id.business_owner_login;
            RelativeLayout businessOwnerLogin = ViewBindings.findChildViewById(rootView, id);
            if (businessOwnerLogin == null) {
                break missingId;
            }

            id = R.id.business_preferred_badge;
            ImageView businessPreferredBadge = ViewBindings.findChildViewById(rootView, id);
            if (businessPreferredBadge == null) {
                break missingId;
            }

            id = R.id.business_welcome;
            TextView businessWelcome = ViewBindings.findChildViewById(rootView, id);
            if (businessWelcome == null) {
                break missingId;
            }

            id = R.id.claim_this_business;
            TextView claimThisBusiness = ViewBindings.findChildViewById(rootView, id);
            if (claimThisBusiness == null) {
                break missingId;
            }

            id = R.id.coupons_fragment_container;
            FrameLayout couponsFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (couponsFragmentContainer == null) {
                break missingId;
            }

            id = R.id.edit_business_info_text;
            Button editBusinessInfoText = ViewBindings.findChildViewById(rootView, id);
            if (editBusinessInfoText == null) {
                break missingId;
            }

            id = R.id.featured_review_user_info_row;
            RelativeLayout featuredReviewUserInfoRow = ViewBindings.findChildViewById(rootView, id);
            if (featuredReviewUserInfoRow == null) {
                break missingId;
            }

            id = R.id.foursquare_logo;
            ImageView foursquareLogo = ViewBindings.findChildViewById(rootView, id);
            if (foursquareLogo == null) {
                break missingId;
            }

            id = R.id.foursquare_rating;
            TextView foursquareRating = ViewBindings.findChildViewById(rootView, id);
            if (foursquareRating == null) {
                break missingId;
            }

            id = R.id.foursquare_rating_divider;
            View foursquareRatingDivider = ViewBindings.findChildViewById(rootView, id);
            if (foursquareRatingDivider == null) {
                break missingId;
            }

            id = R.id.gallery_fragment_container;
            FrameLayout galleryFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (galleryFragmentContainer == null) {
                break missingId;
            }

            id = R.id.google_map;
            MapView googleMap = ViewBindings.findChildViewById(rootView, id);
            if (googleMap == null) {
                break missingId;
            }

            id = R.id.handle_container;
            RelativeLayout handleContainer = ViewBindings.findChildViewById(rootView, id);
            if (handleContainer == null) {
                break missingId;
            }

            id = R.id.keywords_container;
            LinearLayout keywordsContainer = ViewBindings.findChildViewById(rootView, id);
            if (keywordsContainer == null) {
                break missingId;
            }

            id = R.id.local_review_warning;
            // Looked up as a plain View first, because the nested binding's bind takes the child's
            // root view rather than a typed widget.
            View localReviewWarning = ViewBindings.findChildViewById(rootView, id);
            if (localReviewWarning == null) {
                break missingId;
            }
            // Wrapping runs only after the null check, so ViewLocalReviewWarningBinding.bind never
            // receives null; the local name differs from the field because the raw View already
            // uses localReviewWarning.
            ViewLocalReviewWarningBinding binding_localReviewWarning = ViewLocalReviewWarningBinding.bind(localReviewWarning);

            id = R.id.more_info_business_profile;
            TextView moreInfoBusinessProfile = ViewBindings.findChildViewById(rootView, id);
            if (moreInfoBusinessProfile == null) {
                break missingId;
            }

            id = R.id.nearby_fragment_container;
            FrameLayout nearbyFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (nearbyFragmentContainer == null) {
                break missingId;
            }

            id = R.id.only_visible_to_you;
            TextView onlyVisibleToYou = ViewBindings.findChildViewById(rootView, id);
            if (onlyVisibleToYou == null) {
                break missingId;
            }

            id = R.id.open_years_container;
            LinearLayout openYearsContainer = ViewBindings.findChildViewById(rootView, id);
            if (openYearsContainer == null) {
                break missingId;
            }

            id = R.id.preferred_years_layout;
            LinearLayout preferredYearsLayout = ViewBindings.findChildViewById(rootView, id);
            if (preferredYearsLayout == null) {
                break missingId;
            }

            id = R.id.quicksearch_fragment_container;
            FrameLayout quicksearchFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (quicksearchFragmentContainer == null) {
                break missingId;
            }

            id = R.id.rating_bottom_container;
            RelativeLayout ratingBottomContainer = ViewBindings.findChildViewById(rootView, id);
            if (ratingBottomContainer == null) {
                break missingId;
            }

            id = R.id.related_coupons_fragment_container;
            FrameLayout relatedCouponsFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (relatedCouponsFragmentContainer == null) {
                break missingId;
            }

            id = R.id.review_trusted_icon;
            ImageView reviewTrustedIcon = ViewBindings.findChildViewById(rootView, id);
            if (reviewTrustedIcon == null) {
                break missingId;
            }

            id = R.id.reviews_fragment_container;
            FrameLayout reviewsFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (reviewsFragmentContainer == null) {
                break missingId;
            }

            id = R.id.share_your_exp;
            TextView shareYourExp = ViewBindings.findChildViewById(rootView, id);
            if (shareYourExp == null) {
                break missingId;
            }

            id = R.id.share_your_exp_close;
            ImageView shareYourExpClose = ViewBindings.findChildViewById(rootView, id);
            if (shareYourExpClose == null) {
                break missingId;
            }

            id = R.id.ta_owl;
            ImageView taOwl = ViewBindings.findChildViewById(rootView, id);
            if (taOwl == null) {
                break missingId;
            }

            id = R.id.ta_rating_divider;
            View taRatingDivider = ViewBindings.findChildViewById(rootView, id);
            if (taRatingDivider == null) {
                break missingId;
            }

            id = R.id.trip_rating_count;
            TextView tripRatingCount = ViewBindings.findChildViewById(rootView, id);
            if (tripRatingCount == null) {
                break missingId;
            }

            id = R.id.view_progress_bar;
            View viewProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (viewProgressBar == null) {
                break missingId;
            }
            // Same pattern as local_review_warning: the found View becomes the root of a
            // ViewProgressBarBinding, and the constructor stores that binding, not the View.
            ViewProgressBarBinding binding_viewProgressBar = ViewProgressBarBinding.bind(viewProgressBar);

            id = R.id.years_business;
            TextView yearsBusiness = ViewBindings.findChildViewById(rootView, id);
            if (yearsBusiness == null) {
                break missingId;
            }

            id = R.id.years_business_tag;
            TextView yearsBusinessTag = ViewBindings.findChildViewById(rootView, id);
            if (yearsBusinessTag == null) {
                break missingId;
            }

            id = R.id.years_yp_business;
            TextView yearsYpBusiness = ViewBindings.findChildViewById(rootView, id);
            if (yearsYpBusiness == null) {
                break missingId;
            }

            id = R.id.years_yp_business_container;
            LinearLayout yearsYpBusinessContainer = ViewBindings.findChildViewById(rootView, id);
            if (yearsYpBusinessContainer == null) {
                break missingId;
            }

            id = R.id.years_yp_business_tag;
            TextView yearsYpBusinessTag = ViewBindings.findChildViewById(rootView, id);
            if (yearsYpBusinessTag == null) {
                break missingId;
            }

            id = R.id.yp_icon_tag;
            ImageView ypIconTag = ViewBindings.findChildViewById(rootView, id);
            if (ypIconTag == null) {
                break missingId;
            }

            // Reached only when all lookups succeeded. The cast of rootView to CoordinatorLayout
            // is the only place the root's class is checked, so a layout whose root changes type
            // fails here with ClassCastException rather than through the missing-view path.
            return new ActivityBusinessBppBinding((CoordinatorLayout) rootView, adsenseViewWindow,
                    amenitiesContainer, amenitiesImagesContainer, amenitiesLabel, bbbRatingDivider,
                    bottomSheetHandle, bppAddressDistanceTime, bppAddressGoogleMap,
                    bppAddressImageView, bppAddressLayout, bppBack, bppBackground,
                    bppBottomSheetDetailsContainer, bppBusinessAddress,
                    bppBusinessAddressBottomDivider, bppBusinessAddressTopDivider,
                    bppBusinessCardLayout, bppBusinessCategory, bppBusinessClosed,
                    bppBusinessClosedText, bppBusinessComingSoon, bppBusinessComingText,
                    bppBusinessMoved, bppBusinessMovedText, bppBusinessTitle, bppCallButtonLayout,
                    bppCallDirectionsWebsiteContainer, bppCallMap, bppClaimThisBusinessImageView,
                    bppClaimThisBusinessLayout, bppClaimThisBusinessTextBottom,
                    bppClaimThisBusinessTextTop, bppCovid19MessageBanner, bppDetailsContainer,
                    bppDirectionsButtonLayout, bppDirectionsMap, bppErrorContainer,
                    bppFeaturedReviewBody, bppFeaturedReviewBodyShowLess, bppFeaturedReviewLayout,
                    bppFeaturedReviewRating, bppFeaturedReviewRibbon, bppFeaturedReviewTitle,
                    bppFeaturedReviewedByDate, bppFeaturedReviewedByUser, bppHoursChevron,
                    bppHoursImage, bppHoursLayout, bppLayout, bppMainPageScrollView,
                    bppManageBusinessProfile, bppMybookFavorite, bppRatingRowLayout,
                    bppReportAsMoved, bppReportAsOpen, bppSuggestAnEdit, bppTripRating,
                    bppViewMenu, bppWebsiteButtonLayout, bppWriteReviewButtonLayout, bppYpRating,
                    bppYpRatingCount, btnClaimThisBusiness, businessBbbRating, businessDetailsOpHours,
                    businessDetailsOpHoursContainer, businessImage, businessMipHours,
                    businessMipHoursTypes, businessMipOpen, businessOwnerLogin, businessPreferredBadge,
                    businessWelcome, claimThisBusiness, couponsFragmentContainer, editBusinessInfoText,
                    featuredReviewUserInfoRow, foursquareLogo, foursquareRating,
                    foursquareRatingDivider, galleryFragmentContainer, googleMap, handleContainer,
                    keywordsContainer, binding_localReviewWarning, moreInfoBusinessProfile,
                    nearbyFragmentContainer, onlyVisibleToYou, openYearsContainer,
                    preferredYearsLayout, quicksearchFragmentContainer, ratingBottomContainer,
                    relatedCouponsFragmentContainer, reviewTrustedIcon, reviewsFragmentContainer,
                    shareYourExp, shareYourExpClose, taOwl, taRatingDivider, tripRatingCount,
                    binding_viewProgressBar, yearsBusiness, yearsBusinessTag, yearsYpBusiness,
                    yearsYpBusinessContainer, yearsYpBusinessTag, ypIconTag);
        }
        // getResourceName gives the full package:type/entry form, so a missing bpp_back is
        // reported as "com.pelnonix.android.ypmobile:id/bpp_back".
        String missingId = rootView.getResources().getResourceName(id);
        // bind never returns null; on this path it always throws, and the message is the fixed
        // prefix followed by the resource name read just above.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
