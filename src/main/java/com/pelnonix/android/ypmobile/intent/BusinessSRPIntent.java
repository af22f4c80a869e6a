/*
 * Builds the intent that opens SRPActivity for one kind of search, with each setter adding extras
 * under fixed keys. The constructor sets SINGLE_TOP and CLEAR_TOP so that an existing results
 * screen is reused. Chain searches, and top-rated searches from mybook, clear both flags so that a
 * new results screen goes onto the back stack. The category, voice and menu setters each set their
 * own boolean and then store the term under "searchTerm", so calling two of them leaves both
 * booleans true and keeps only the last term.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.srp.SRPActivity;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class BusinessSRPIntent extends Intent {
    public BusinessSRPIntent(Context context) {
        super(context, SRPActivity.class);
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public void setSearchTerm(String searchTerm) {
        putExtra("searchTerm", searchTerm);
    }

    public void setSearchCategory(String searchCategory) {
        putExtra("isCategorySearch", true);
        setSearchTerm(searchCategory);
    }

    public void setSearchVoiceTerms(String terms) {
        putExtra("isVoiceSearch", true);
        setSearchTerm(terms);
    }

    public void setChainSearch(String chainId, String radius) {
        putExtra("chainId", chainId);
        putExtra("searchRadius", radius);
        // This clears the constructor's flags; a later addFlags call would bring them back.
        updateFlagToAddToBackStack();
    }

    public void setRestaurantSearch(RestaurantFilter restaurantFilter, String srpTitle) {
        putExtra("restaurantFilter", restaurantFilter);
        // A null title leaves "restaurantType" unset rather than storing null.
        if (srpTitle != null) putExtra("restaurantType", srpTitle);
    }

    public void setMenuSearch(String menuKeyword) {
        putExtra("isMenuSearch", true);
        setSearchTerm(menuKeyword);
    }

    public void setLoggingProp7(String prop7){
        putExtra("loggingProp7", prop7);
    }

    public void setLoggingSearchTypeId(String searchTypeId){
        putExtra("searchTypeId", searchTypeId);
    }

    public void setBackEnabled(boolean backEnabled) {
        putExtra("isBackEnabled", backEnabled);
    }

    private void updateFlagToAddToBackStack() {
        int flags = getFlags();
        // For example, flags of SINGLE_TOP | CLEAR_TOP | X become just X, so any other flags
        // already set are kept.
        flags &= ~Intent.FLAG_ACTIVITY_SINGLE_TOP;
        flags &= ~Intent.FLAG_ACTIVITY_CLEAR_TOP;
        setFlags(flags);
    }

    public void setChainNearbyCategory(Business business) {
        // business must be non-null or the field read throws.
        putExtra("nearbyCategory", business.nearbyCategory);
    }
    
    public void setChainFromMyBook(boolean isFromMyBook) {
        putExtra("chainFromMyBook", isFromMyBook);
    }
    
    public void setMyBookDeviceLocation(LatLng location) {
        putExtra("chainMyBookLocation", location);
    }

    public void setTopRatedSrpData(String categoryName, boolean fromMyBook) {
        putExtra("topRatedCategory", categoryName);
        // Top-rated searches always store srpType 0 and switch off ad downloading, whichever
        // caller they come from.
        putExtra("srpType", 0);
        putExtra("downloadAds", false);
        if (fromMyBook)
            updateFlagToAddToBackStack();
    }
    
    public void setSearchSort(String sort){
        putExtra("sort", sort);
    }

    public void setFilterBuyMovieTicket(int value) {
        putExtra("showTicketOnly", value);
    }

    public void setFilterBookAppointment(int value) {
        putExtra("appointment", value);
    }

    public void setActionBaseBtnClicked(int value) {
        putExtra("action", value);
    }
}
