/*
 * Binds the views of the activity_home layout to typed, final fields, so callers reach them
 * without repeated id lookups. An instance comes from one of the two inflate methods, which
 * inflate the layout and pass the new tree to bind, or from calling bind directly on a tree
 * inflated elsewhere. bind looks up every required id beneath the root in a fixed order. It either
 * builds the binding with all references or throws on the first id it cannot find. The root must
 * be a CoordinatorLayout, which getRoot hands back.
 */
package com.pelnonix.android.ypmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.pelnonix.android.ypmobile.view.ButtonDrawableAligned;
import com.pelnonix.android.ypmobile.view.WrapContentViewPager;

/**
 * Holds one reference per required view plus the root. Every field is final and is assigned once
 * by the private constructor, so an instance never changes which views it points to, though the
 * views themselves remain mutable.
 */
public final class ActivityHomeBinding {
  /**
   * Top of the inflated tree, kept private and exposed only through getRoot. bind casts the root
   * it receives to CoordinatorLayout, so a layout with a different root class fails there.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView bookProgressView;

  @NonNull
  public final RelativeLayout bottomSheet;

  /**
   * Typed as plain View, so any view class under this id satisfies the binding; the same holds for
   * the five divider fields below.
   */
  @NonNull
  public final View bottomSheetHandle;

  @NonNull
  public final LinearLayout btnViewListMap;

  /**
   * WrapContentViewPager comes from the app's own view package, so the view under business_pager
   * must be that class or a subclass.
   */
  @NonNull
  public final WrapContentViewPager businessPager;

  @NonNull
  public final View dividerView;

  @NonNull
  public final View dividerViewCoupons;

  @NonNull
  public final View dividerViewFavorite;

  @NonNull
  public final View dividerViewHistory;

  @NonNull
  public final View dividerViewPeopleSearch;

  @NonNull
  public final LinearLayout featuredCouponsDeals;

  @NonNull
  public final LinearLayout featuredCouponsDealsLayout;

  /**
   * The binding only finds the MapView. As with any Maps SDK MapView, the host must forward the
   * lifecycle callbacks for the map to render, and nothing here does that.
   */
  @NonNull
  public final MapView googleMap;

  @NonNull
  public final TextView homeBusinessFavoriteLabel;

  @NonNull
  public final TextView homeBusinessFavoriteViewAll;

  @NonNull
  public final HorizontalScrollView homeBusinessHistoryCarousel;

  @NonNull
  public final LinearLayout homeBusinessHistoryCarouselContent;

  @NonNull
  public final LinearLayout homeBusinessHistoryContainer;

  @NonNull
  public final TextView homeBusinessHistoryLabel;

  @NonNull
  public final TextView homeBusinessHistoryViewAll;

  @NonNull
  public final TextView homeCouponLabel;

  @NonNull
  public final TextView homeCouponViewAll;

  @NonNull
  public final HorizontalScrollView homeFavoriteBusinessCarousel;

  @NonNull
  public final LinearLayout homeFavoriteBusinessCarouselContent;

  @NonNull
  public final LinearLayout homeFavoriteBusinessContainer;

  @NonNull
  public final NestedScrollView homeNestedScrollview;

  @NonNull
  public final TextView homePeopleSearchCaption;

  @NonNull
  public final RelativeLayout homePeopleSearchContainer;

  @NonNull
  public final TextView homePeopleSearchDescription;

  /**
   * Typed as the app's ButtonDrawableAligned, so the view under home_people_search_find_botton
   * must be that class or a subclass.
   */
  @NonNull
  public final ButtonDrawableAligned homePeopleSearchFindBotton;

  @NonNull
  public final ImageView homePeopleSearchIcon;

  @NonNull
  public final LinearLayout homeQuickAct1stRow;

  @NonNull
  public final TextView homeWhatSrch;

  @NonNull
  public final TextView homeWhereSrch;

  @NonNull
  public final HorizontalScrollView hsvHomeQuickSearch;

  @NonNull
  public final ImageView ivMenuList;

  @NonNull
  public final LinearLayout linearSearchView;

  @NonNull
  public final LinearLayout loadingProgressbar;

  @NonNull
  public final LinearLayout mapButtonContainer;

  @NonNull
  public final FloatingActionButton srpFabCenterMap;

  /**
   * Unlike srpFabCenterMap above, this one is typed as Button, so the view under
   * srp_fab_redo_search must be a Button or a subclass.
   */
  @NonNull
  public final Button srpFabRedoSearch;

  @NonNull
  public final ImageView toolbarLocIcon;

  @NonNull
  public final ImageView toolbarMicIcon;

  @NonNull
  public final ImageView toolbarSearchIcon;

  @NonNull
  public final RelativeLayout toolbarSearchbox;

  @NonNull
  public final TextView tvViewList;

  /**
   * Only bind calls this, after every lookup has succeeded, so each argument is a real view. The
   * argument order must match the call in bind. Many neighbouring parameters share a type, such as
   * the runs of TextView and LinearLayout, so a swapped pair would still compile and would bind
   * the wrong views silently.
   */
  private ActivityHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView bookProgressView, @NonNull RelativeLayout bottomSheet,
      @NonNull View bottomSheetHandle, @NonNull LinearLayout btnViewListMap,
      @NonNull WrapContentViewPager businessPager, @NonNull View dividerView,
      @NonNull View dividerViewCoupons, @NonNull View dividerViewFavorite,
      @NonNull View dividerViewHistory, @NonNull View dividerViewPeopleSearch,
      @NonNull LinearLayout featuredCouponsDeals, @NonNull LinearLayout featuredCouponsDealsLayout,
      @NonNull MapView googleMap, @NonNull TextView homeBusinessFavoriteLabel,
      @NonNull TextView homeBusinessFavoriteViewAll,
      @NonNull HorizontalScrollView homeBusinessHistoryCarousel,
      @NonNull LinearLayout homeBusinessHistoryCarouselContent,
      @NonNull LinearLayout homeBusinessHistoryContainer, @NonNull TextView homeBusinessHistoryLabel,
      @NonNull TextView homeBusinessHistoryViewAll, @NonNull TextView homeCouponLabel,
      @NonNull TextView homeCouponViewAll,
      @NonNull HorizontalScrollView homeFavoriteBusinessCarousel,
      @NonNull LinearLayout homeFavoriteBusinessCarouselContent,
      @NonNull LinearLayout homeFavoriteBusinessContainer,
      @NonNull NestedScrollView homeNestedScrollview, @NonNull TextView homePeopleSearchCaption,
      @NonNull RelativeLayout homePeopleSearchContainer,
      @NonNull TextView homePeopleSearchDescription,
      @NonNull ButtonDrawableAligned homePeopleSearchFindBotton,
      @NonNull ImageView homePeopleSearchIcon, @NonNull LinearLayout homeQuickAct1stRow,
      @NonNull TextView homeWhatSrch, @NonNull TextView homeWhereSrch,
      @NonNull HorizontalScrollView hsvHomeQuickSearch, @NonNull ImageView ivMenuList,
      @NonNull LinearLayout linearSearchView, @NonNull LinearLayout loadingProgressbar,
      @NonNull LinearLayout mapButtonContainer, @NonNull FloatingActionButton srpFabCenterMap,
      @NonNull Button srpFabRedoSearch, @NonNull ImageView toolbarLocIcon,
      @NonNull ImageView toolbarMicIcon, @NonNull ImageView toolbarSearchIcon,
      @NonNull RelativeLayout toolbarSearchbox, @NonNull TextView tvViewList) {
    this.rootView = rootView;
    this.bookProgressView = bookProgressView;
    this.bottomSheet = bottomSheet;
    this.bottomSheetHandle = bottomSheetHandle;
    this.btnViewListMap = btnViewListMap;
    this.businessPager = businessPager;
    this.dividerView = dividerView;
    this.dividerViewCoupons = dividerViewCoupons;
    this.dividerViewFavorite = dividerViewFavorite;
    this.dividerViewHistory = dividerViewHistory;
    this.dividerViewPeopleSearch = dividerViewPeopleSearch;
    this.featuredCouponsDeals = featuredCouponsDeals;
    this.featuredCouponsDealsLayout = featuredCouponsDealsLayout;
    this.googleMap = googleMap;
    this.homeBusinessFavoriteLabel = homeBusinessFavoriteLabel;
    this.homeBusinessFavoriteViewAll = homeBusinessFavoriteViewAll;
    this.homeBusinessHistoryCarousel = homeBusinessHistoryCarousel;
    this.homeBusinessHistoryCarouselContent = homeBusinessHistoryCarouselContent;
    this.homeBusinessHistoryContainer = homeBusinessHistoryContainer;
    this.homeBusinessHistoryLabel = homeBusinessHistoryLabel;
    this.homeBusinessHistoryViewAll = homeBusinessHistoryViewAll;
    this.homeCouponLabel = homeCouponLabel;
    this.homeCouponViewAll = homeCouponViewAll;
    this.homeFavoriteBusinessCarousel = homeFavoriteBusinessCarousel;
    this.homeFavoriteBusinessCarouselContent = homeFavoriteBusinessCarouselContent;
    this.homeFavoriteBusinessContainer = homeFavoriteBusinessContainer;
    this.homeNestedScrollview = homeNestedScrollview;
    this.homePeopleSearchCaption = homePeopleSearchCaption;
    this.homePeopleSearchContainer = homePeopleSearchContainer;
    this.homePeopleSearchDescription = homePeopleSearchDescription;
    this.homePeopleSearchFindBotton = homePeopleSearchFindBotton;
    this.homePeopleSearchIcon = homePeopleSearchIcon;
    this.homeQuickAct1stRow = homeQuickAct1stRow;
    this.homeWhatSrch = homeWhatSrch;
    this.homeWhereSrch = homeWhereSrch;
    this.hsvHomeQuickSearch = hsvHomeQuickSearch;
    this.ivMenuList = ivMenuList;
    this.linearSearchView = linearSearchView;
    this.loadingProgressbar = loadingProgressbar;
    this.mapButtonContainer = mapButtonContainer;
    this.srpFabCenterMap = srpFabCenterMap;
    this.srpFabRedoSearch = srpFabRedoSearch;
    this.toolbarLocIcon = toolbarLocIcon;
    this.toolbarMicIcon = toolbarMicIcon;
    this.toolbarSearchIcon = toolbarSearchIcon;
    this.toolbarSearchbox = toolbarSearchbox;
    this.tvViewList = tvViewList;
  }

  /**
   * Returns the same CoordinatorLayout that bind received, and every other field was found beneath
   * it.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent. The layout is inflated without parent layout params and left
   * detached, so the caller must attach getRoot() itself.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes null and false, so this path never reaches parent.addView.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates activity_home and binds it. attachToParent true requires a non-null parent, since the
   * new root is then added with parent.addView.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the inflater returns the layout's own root
    // rather than the parent. When a parent is given, it still supplies the layout params for that
    // root. Any attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // Attaching after inflation means bind below receives the new layout root in both cases.
    // addView appends it as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // If the layout and this class disagree on an id, bind throws here rather than returning a
    // partial binding.
    return bind(root);
  }

  /**
   * Works on an already inflated tree, so it can wrap a view hierarchy created elsewhere. Every
   * one of the 46 ids below is required, so the result is either a binding with all 46 views or an
   * exception.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported below.
    int id;
    // Labeled block: a failed lookup breaks out of it and skips the return. Control then reaches
    // the error path after the block, with id still holding the failed id.
    missingId: {
      id = R.id.book_progress_view;
      // findChildViewById is generic, so this assignment to ImageView carries an implicit cast. If
      // the layout puts a different view class under this id, bind throws ClassCastException here
      // instead of getting null. Every lookup below works the same way, so changing a view's class
      // in the layout without changing its field type here breaks bind.
      ImageView bookProgressView = ViewBindings.findChildViewById(rootView, id);
      if (bookProgressView == null) {
        break missingId;
      }

      id = R.id.bottom_sheet;
      RelativeLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_handle;
      View bottomSheetHandle = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetHandle == null) {
        break missingId;
      }

      id = R.id.btn_view_list_map;
      LinearLayout btnViewListMap = ViewBindings.findChildViewById(rootView, id);
      if (btnViewListMap == null) {
        break missingId;
      }

      id = R.id.business_pager;
      WrapContentViewPager businessPager = ViewBindings.findChildViewById(rootView, id);
      if (businessPager == null) {
        break missingId;
      }

      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = R.id.divider_view_coupons;
      View dividerViewCoupons = ViewBindings.findChildViewById(rootView, id);
      if (dividerViewCoupons == null) {
        break missingId;
      }

      id = R.id.divider_view_favorite;
      View dividerViewFavorite = ViewBindings.findChildViewById(rootView, id);
      if (dividerViewFavorite == null) {
        break missingId;
      }

      id = R.id.divider_view_history;
      View dividerViewHistory = ViewBindings.findChildViewById(rootView, id);
      if (dividerViewHistory == null) {
        break missingId;
      }

      id = R.id.divider_view_people_search;
      View dividerViewPeopleSearch = ViewBindings.findChildViewById(rootView, id);
      if (dividerViewPeopleSearch == null) {
        break missingId;
      }

      id = R.id.featured_coupons_deals;
      LinearLayout featuredCouponsDeals = ViewBindings.findChildViewById(rootView, id);
      if (featuredCouponsDeals == null) {
        break missingId;
      }

      id = R.id.featured_coupons_deals_layout;
      LinearLayout featuredCouponsDealsLayout = ViewBindings.findChildViewById(rootView, id);
      if (featuredCouponsDealsLayout == null) {
        break missingId;
      }

      // A null here stops binding before any later id is checked, so the map, the carousels and
      // the toolbar views further down are never looked up.
      id = R.id.google_map;
      MapView googleMap = ViewBindings.findChildViewById(rootView, id);
      if (googleMap == null) {
        break missingId;
      }

      id = R.id.home_business_favorite_label;
      TextView homeBusinessFavoriteLabel = ViewBindings.findChildViewById(rootView, id);
      if (homeBusinessFavoriteLabel == null) {
        break missingId;
      }

      id = R.id.home_business_favorite_view_all;
      TextView homeBusinessFavoriteViewAll = ViewBindings.findChildViewById(rootView, id);
      if (homeBusinessFavoriteViewAll == null) {
        break missingId;
      }

      id = R.id.home_business_history_carousel;
      HorizontalScrollView homeBusinessHistoryCarousel = ViewBindings.findChildViewById(rootView, id);
      if (homeBusinessHistoryCarousel == null) {
        break missingId;
      }

      id = R.id.home_business_history_carousel_content;
      LinearLayout homeBusinessHistoryCarouselContent = ViewBindings.findChildViewById(rootView, id);
      if (homeBusinessHistoryCarouselContent == null) {
        break missingId;
      }

      id = R.id.home_business_history_container;
      LinearLayout homeBusinessHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeBusinessHistoryContainer == null) {
        break missingId;
      }

      id = R.id.home_business_history_label;
      TextView homeBusinessHistoryLabel = ViewBindings.findChildViewById(rootView, id);
      if (homeBusinessHistoryLabel == null) {
        break missingId;
      }

      id = R.id.home_business_history_view_all;
      TextView homeBusinessHistoryViewAll = ViewBindings.findChildViewById(rootView, id);
      if (homeBusinessHistoryViewAll == null) {
        break missingId;
      }

      id = R.id.home_coupon_label;
      TextView homeCouponLabel = ViewBindings.findChildViewById(rootView, id);
      if (homeCouponLabel == null) {
        break missingId;
      }

      id = R.id.home_coupon_view_all;
      TextView homeCouponViewAll = ViewBindings.findChildViewById(rootView, id);
      if (homeCouponViewAll == null) {
        break missingId;
      }

      id = R.id.home_favorite_business_carousel;
      HorizontalScrollView homeFavoriteBusinessCarousel = ViewBindings.findChildViewById(rootView, id);
      if (homeFavoriteBusinessCarousel == null) {
        break missingId;
      }

      id = R.id.home_favorite_business_carousel_content;
      LinearLayout homeFavoriteBusinessCarouselContent = ViewBindings.findChildViewById(rootView, id);
      if (homeFavoriteBusinessCarouselContent == null) {
        break missingId;
      }

      id = R.id.home_favorite_business_container;
      LinearLayout homeFavoriteBusinessContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeFavoriteBusinessContainer == null) {
        break missingId;
      }

      id = R.id.home_nested_scrollview;
      NestedScrollView homeNestedScrollview = ViewBindings.findChildViewById(rootView, id);
      if (homeNestedScrollview == null) {
        break missingId;
      }

      id = R.id.home_people_search_caption;
      TextView homePeopleSearchCaption = ViewBindings.findChildViewById(rootView, id);
      if (homePeopleSearchCaption == null) {
        break missingId;
      }

      id = R.id.home_people_search_container;
      RelativeLayout homePeopleSearchContainer = ViewBindings.findChildViewById(rootView, id);
      if (homePeopleSearchContainer == null) {
        break missingId;
      }

      id = R.id.home_people_search_description;
      TextView homePeopleSearchDescription = ViewBindings.findChildViewById(rootView, id);
      if (homePeopleSearchDescription == null) {
        break missingId;
      }

      id = R.id.home_people_search_find_botton;
      ButtonDrawableAligned homePeopleSearchFindBotton = ViewBindings.findChildViewById(rootView, id);
      if (homePeopleSearchFindBotton == null) {
        break missingId;
      }

      id = R.id.home_people_search_icon;
      ImageView homePeopleSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (homePeopleSearchIcon == null) {
        break missingId;
      }

      id = R.id.home_quick_act_1st_row;
      LinearLayout homeQuickAct1stRow = ViewBindings.findChildViewById(rootView, id);
      if (homeQuickAct1stRow == null) {
        break missingId;
      }

      id = R.id.home_what_srch;
      TextView homeWhatSrch = ViewBindings.findChildViewById(rootView, id);
      if (homeWhatSrch == null) {
        break missingId;
      }

      id = R.id.home_where_srch;
      TextView homeWhereSrch = ViewBindings.findChildViewById(rootView, id);
      if (homeWhereSrch == null) {
        break missingId;
      }

      id = R.id.hsv_home_quick_search;
      HorizontalScrollView hsvHomeQuickSearch = ViewBindings.findChildViewById(rootView, id);
      if (hsvHomeQuickSearch == null) {
        break missingId;
      }

      id = R.id.iv_menu_list;
      ImageView ivMenuList = ViewBindings.findChildViewById(rootView, id);
      if (ivMenuList == null) {
        break missingId;
      }

      id = R.id.linear_search_view;
      LinearLayout linearSearchView = ViewBindings.findChildViewById(rootView, id);
      if (linearSearchView == null) {
        break missingId;
      }

      id = R.id.loading_progressbar;
      LinearLayout loadingProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressbar == null) {
        break missingId;
      }

      id = R.id.map_button_container;
      LinearLayout mapButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (mapButtonContainer == null) {
        break missingId;
      }

      // Lookups run in source order and stop at the first miss. If both srp_fab ids are missing,
      // only srp_fab_center_map is named in the error.
      id = R.id.srp_fab_center_map;
      FloatingActionButton srpFabCenterMap = ViewBindings.findChildViewById(rootView, id);
      if (srpFabCenterMap == null) {
        break missingId;
      }

      id = R.id.srp_fab_redo_search;
      Button srpFabRedoSearch = ViewBindings.findChildViewById(rootView, id);
      if (srpFabRedoSearch == null) {
        break missingId;
      }

      id = R.id.toolbar_loc_icon;
      ImageView toolbarLocIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLocIcon == null) {
        break missingId;
      }

      id = R.id.toolbar_mic_icon;
      ImageView toolbarMicIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolbarMicIcon == null) {
        break missingId;
      }

      id = R.id.toolbar_search_icon;
      ImageView toolbarSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSearchIcon == null) {
        break missingId;
      }

      id = R.id.toolbar_searchbox;
      RelativeLayout toolbarSearchbox = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSearchbox == null) {
        break missingId;
      }

      // Last required id. If it is missing, id still equals R.id.tv_view_list when the block
      // exits, so that name appears in the message.
      id = R.id.tv_view_list;
      TextView tvViewList = ViewBindings.findChildViewById(rootView, id);
      if (tvViewList == null) {
        break missingId;
      }

      // Reached only when all 46 lookups found a view. This cast is the only check of the root's
      // class, so a root of another class throws ClassCastException even though every child was
      // found.
      return new ActivityHomeBinding((CoordinatorLayout) rootView, bookProgressView, bottomSheet,
          bottomSheetHandle, btnViewListMap, businessPager, dividerView, dividerViewCoupons,
          dividerViewFavorite, dividerViewHistory, dividerViewPeopleSearch, featuredCouponsDeals,
          featuredCouponsDealsLayout, googleMap, homeBusinessFavoriteLabel,
          homeBusinessFavoriteViewAll, homeBusinessHistoryCarousel, homeBusinessHistoryCarouselContent,
          homeBusinessHistoryContainer, homeBusinessHistoryLabel, homeBusinessHistoryViewAll,
          homeCouponLabel, homeCouponViewAll, homeFavoriteBusinessCarousel,
          homeFavoriteBusinessCarouselContent, homeFavoriteBusinessContainer, homeNestedScrollview,
          homePeopleSearchCaption, homePeopleSearchContainer, homePeopleSearchDescription,
          homePeopleSearchFindBotton, homePeopleSearchIcon, homeQuickAct1stRow, homeWhatSrch,
          homeWhereSrch, hsvHomeQuickSearch, ivMenuList, linearSearchView, loadingProgressbar,
          mapButtonContainer, srpFabCenterMap, srpFabRedoSearch, toolbarLocIcon, toolbarMicIcon,
          toolbarSearchIcon, toolbarSearchbox, tvViewList);
    }
    // getResourceName returns the id's full name in the form package:id/entry, so a missing
    // tv_view_list is reported with id/tv_view_list in the text.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull contract of bind and of both inflate
    // methods. Callers see the failure at bind time, not at a later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
