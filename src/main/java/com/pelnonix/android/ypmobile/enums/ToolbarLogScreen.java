/*
 * Maps screens to the names used when logging toolbar events, and toString returns that name
 * instead of the constant's name. Several constants, such as MENULOGGING and HOMELOGGING, carry an
 * empty string, so code that logs toString gets an empty name for them.
 */
package com.pelnonix.android.ypmobile.enums;

public enum ToolbarLogScreen {
    MENULOGGING(""),
    HOMELOGGING(""),
    COUPON_SRP_RESULTS("search_results_deals"),
    SRP_RESULTS("search_results"),
    GAS_SRP_RESULTS("search_results_gas"),
    MIPLOGGING(""),
    MYBOOKLOGGING(""),
    MYHISTORYLOGGING(""),
    SEARCHLOGGING(""),
    EDITPROFILELOGGING(""),
    MIPMAPLOGGING(""),
    OOBELOGGING(""),
    JOIN_YP_LOGGING("sign_up"),
    SIGN_IN_LOGGING("sign_in"),
    MORE_NEARBY("more_nearby"),
    EDIT_HOME_CATEGORY("edit_home_category"),
    PHOTO_UPLOAD_ACTIVITY_SCREEN(""),
    PROFILE_PHOTO_DETAIL("account_profile_photo_detail"),
    PROFILE_REVIEW_DETAIL("account_profile_review_detail"),
    PROFILE_EDIT("account_profile_edit"),
    PROFILE(""),
    RESTAURANT_WIZARD("restaurant_wizard"),
    MENU_WIZARD("menu_wizard"),
    SEARCH_INTERFACE("search_interface"),
    MIP_BUSINESS_DETAIL("MIP_business_detail"),
    MIP_BUSINESS_DETAIL_MORE("MIP_business_detail_more"),
    MIP_BUSINESS_MAP("MIP_business_detail_map"),
    MIP_BUSINESS_MENU("MIP_menu"),
    MIP_PHOTO_VIDEO_GALLERY("MIP_photo_video_gallery"),
    MIP_WRITE_REVIEWS("MIP_write_reviews"),
    MIP_READ_REVIEWS("MIP_read_reviews"),
    MIP_COUPON_DETAIL("MIP_coupon_detail"),
    MIP_GAS_DETAIL("MIP_gas_detail"),
    MIP_GAS_MAP("MIP_gas_detail_map"),
    MIP_SHOWTIMES("MIP_showtimes"),
    MYBOOK_SHARED_COLLECTIONS("mybook_shared_collection"),
    MYBOOK_FEATURED_COLLECTIONS("mybook_featured_collection"),
    FEATURE_COLLECTION_ACTIVITY("mybook_featured_collections_dashboard"),
    PTA_DASHBOARD("off_canvas_menu"),
    SETTINGS("settings"),
    NOTIFICATIONS("new_notification_page"),
    PROFILELOGGING(""),
    FAVORITES("favorites");
    
    /**
     * Several constants share the empty name, so this value cannot be used to look a constant back
     * up.
     */
    private final String screenName;

    ToolbarLogScreen(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Because of this override, string concatenation and String.valueOf yield the screen name;
     * code that needs the constant's identifier must call name(), which is final and unaffected.
     */
    @Override // java.lang.Enum
    public String toString() {
        return this.screenName;
    }
}
