/*
 * Sends tracking events for the photo gallery screens to two loggers: a YPCST request logger and
 * the application's OmniLogger. Each pageview method replaces the shared YPCST instance, sends its
 * own numeric request code, records the page name in shared static state and reports it to
 * OmniLogger. The click methods reuse whichever YPCST instance the last pageview created.
 * clickAddPhoto also passes the listing stored by setListing, so a listing is expected to be set
 * before that click is logged. All state is static and shared by every caller.
 */
package com.pelnonix.android.ypmobile.photouploader;

import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.tracking.OmniLogger;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadLoggingWrapper {
    
    private static YPCST ypcst = new YPCST();
    /**
     * Resolved once, when the class is first initialized, from the application singleton; later
     * changes to the application's logger are not seen here.
     */
    private static OmniLogger omniture = YPApplication.getApplication().getOmniLogger();
    /**
     * Overwritten by every pageview method, so it holds only the most recent page name.
     */
    private static String pageName = null;
    private static final String PAGENAME_GALLERY = "photo_gallery";
    private static final String PAGENAME_VIEWPHOTO = "view_photo";
    private static final String PAGENAME_REMOVEPHOTO = "remove_photo";
    private static final String PAGENAME_CHOOSEPHOTO = "choose_photo";
    private static final String PAGENAME_UPLOADPHOTO = "upload_photo";
    
    
    public static void pageviewGallery() {
        ypcst = new YPCST();
        ypcst.sendRequest("403");
        
        pageName = PAGENAME_GALLERY;
        omniture.sendPageView(pageName);
    }
    
    public static void pageviewViewPhoto(Map<String, String> params) {
        ypcst = new YPCST();
        ypcst.sendRequest("681");
        
        pageName = PAGENAME_VIEWPHOTO;
        // Copies the caller's map so that adding pageName does not change it; a null params makes
        // the HashMap constructor throw NullPointerException.
        Map<String, String> pageParams = new HashMap<String, String>(params);
        pageParams.put("pageName", pageName);
        omniture.track(pageParams);
    }
    
    public static void pageviewRemovePhoto() {
        ypcst = new YPCST();
        ypcst.sendRequest("682");
        
        pageName = PAGENAME_REMOVEPHOTO;
        omniture.sendPageView(pageName);
    }
    
    public static void pageviewChoosePhoto() {
        ypcst = new YPCST();
        ypcst.sendRequest("683");
        
        pageName = PAGENAME_CHOOSEPHOTO;
        omniture.sendPageView(pageName);
    } 
    
    public static void pageviewUploadPhoto() {
        ypcst = new YPCST();
        ypcst.sendRequest("684");
        
        pageName = PAGENAME_UPLOADPHOTO;
        omniture.sendPageView(pageName);
    }
    
    /**
     * Shared listing context attached to ad clicks; it keeps whatever value the last setListing
     * call left.
     */
    private static YPCST.Listing ypcstListing;
    
    public static void setListing(JSONObject listing) {
        try {
            // A JSONException is only printed. If BusinessDetails construction throws it,
            // ypcstListing keeps its previous value.
            BusinessDetails bd = new BusinessDetails(listing);
            ypcstListing = new YPCST.Listing();
            ypcstListing.impressionId = bd.getImpressionID();
            ypcstListing.listingId = bd.getListingID();
            ypcstListing.ypId = bd.getYpID();
            ypcstListing.contentProvider = bd.getLoggingContentProvider(null);
            ypcstListing.type = "listing";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public static void setListing(YPCST.Listing listing) {
        ypcstListing = listing;
    }
    
    /**
     * The same click id "1783" goes to both loggers; OmniLogger also gets prop26 and event3, while
     * YPCST gets the stored listing.
     */
    public static void clickAddPhoto(String prop26) {
        ypcst.sendAdClick("1783", ypcstListing);
        Map<String, String> map = new HashMap<String, String>();
        map.put("prop26", prop26);
        map.put("events", "event3");
        omniture.sendClick("1783", map);
    }
    
    /**
     * Logs a plain link click with no listing context, and passes no extra properties to
     * OmniLogger.
     */
    public static void click(String clickid) {
        ypcst.sendLinkClick(clickid);
        omniture.sendClick(clickid, null);
    }

}
