/*
 * Collects analytics attributes for app events in one shared instance reached through getInstance.
 * Each event method builds a fresh map of string attributes from a business, review, coupon or
 * plain arguments, and fills blanks with "N/A" through getLocalyticsString and
 * getLocalyticsHeadingCodeString. The quick search, share, call and restaurant wizard handlers
 * pass their map to Localytics.tagEvent under an event name. Search timing is held in three long
 * fields. startTime turns them from timestamps into durations step by step, and
 * stopDisplayTimeNLogPerformSearch closes the last one and adds the durations to the shared
 * searchAttributes map, so the calls must come in the order 1, 2, 3, then stop.
 */
package com.pelnonix.android.libhelper.localytics;

import android.text.TextUtils;

import com.localytics.android.Localytics;

import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessCoupon;
import com.pelnonix.android.ypmobile.data.BusinessImpression;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.RestaurantFilter;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.User;

import java.text.DecimalFormat;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsLogging {
    /**
     * Created eagerly with the class, and the private constructor keeps it the only instance, so
     * the timing fields below are shared by every caller.
     */
    private static final LocalyticsLogging INSTANCE = new LocalyticsLogging();
    /**
     * Shared map that eventPerformSearch adds timing values to; the per-event methods declare
     * local maps with the same name, which shadow this field instead of touching it.
     */
    private Map<String, String> searchAttributes;
    /**
     * Each of these three fields holds a raw currentTimeMillis timestamp until the next timing
     * step replaces it with a duration in milliseconds.
     */
    private long setupTime;
    private long networkTime;
    private long displayTime;
    
    private LocalyticsLogging() {
    }

    public void sendYPVisitorId(boolean signedIn, String session_id) {
    }

    /**
     * Chooses the event from status: 1 reports a registration, 2 a login, and any other value
     * neither, but a user with a profile still goes through setCustomDimensions. A null user or a
     * null profile is treated as a logout.
     */
    public void sendYPUserId(User user, int status, String id) {
        if (user != null && user.profile != null) {
            // 1 = sign up, 2 = log in
            if (status == 1) {
                eventCustomerRegistered(user, id);
            } else if (status == 2) {
                eventCustomerLoggedIn(user, id);
            }
            setCustomDimensions(user);
        } else {
            eventCustomLogOut();
        }
    }

    private void setCustomDimensions(User user) {
        // Null badges skip the loop, so a profile without badges needs no guard from callers.
        if (user.profile.getBadges() != null) {
            for (int i = 0; i < user.profile.getBadges().length; i++) {
            }
        }
    }

    private void eventCustomerLoggedIn(User user, String id) {
    }

    public void eventCustomLogOut() {
    }

    private void eventCustomerRegistered(User user, String id) {
    }

    /**
     * business and business.impression must be non-null because name and ypId are read without
     * checks; blank heading text becomes "N/A", and the heading code falls back as
     * getLocalyticsHeadingCodeString decides.
     */
    public void eventSubmitReview(Business business, double rating, boolean isPhoto) {

        Map<String, String> searchAttributes = new HashMap<String, String>();

        searchAttributes.put("Business Name", business.name);
        searchAttributes.put("YPID", business.impression.ypId);
        searchAttributes.put("L2 Category", getLocalyticsString(business.headingText));
        searchAttributes.put("Heading Code", getLocalyticsHeadingCodeString(business));
        searchAttributes.put("Rating Given", Double.toString(rating));
        // The #.## pattern keeps at most two decimals and drops trailing zeros: 4.0 gives "4" and
        // 3.456 gives "3.46".
        searchAttributes.put("Business Rating", new DecimalFormat("#.##").format(business.averageRating));
        if (isPhoto) {
            searchAttributes.put("Photo Attached", "Yes");
        } else {
            searchAttributes.put("Photo Attached", "No");
        }

        // Only a listingType equal to "advertiser" counts as "Paid"; null or any other value gives
        // "Free", and the null check comes first so equals is never called on null.
        if (business.listingType != null) {
            if (business.listingType.equals("advertiser")) {
                searchAttributes.put("Type", "Paid");
            } else {
                searchAttributes.put("Type", "Free");
            }
        } else {
            searchAttributes.put("Type", "Free");
        }
    }

    /**
     * Heading, ratings and listing type come from fields copied onto the review, not from the
     * business; review.business must be non-null and is cast to Business to read its name. The
     * heading code here has no impression fallback, only "N/A" when blank.
     */
    public void eventLocalReviewSubmitted(Review review) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Business Name", ((Business) review.business).name);
        map.put("YPID", review.business.impression.ypId);

        map.put("L2 Category", getLocalyticsString(review.businessHeadingText));
        map.put("Heading Code", getLocalyticsString(review.businessHeadingCode));
        map.put("Rating Given", Double.toString(review.rating));
        map.put("Business Rating", new DecimalFormat("#.##").format(review.businessAverageRating));
        // A local review is recorded without a photo, so this value is fixed.
        map.put("Photo Attached", "No");
        if (review.businessListingType != null) {
            if (review.businessListingType.equals("advertiser")) {
                map.put("Type", "Paid");
            } else {
                map.put("Type", "Free");
            }
        } else {
            map.put("Type", "Free");
        }
    }

    public void eventCollectionViewed(String collectionName,String collectionType){
        Map<String, String> map = new HashMap<String, String>();
        map.put("Collection Name", collectionName);
        map.put("Collection Type", collectionType);
    }

    public void eventPageView(String pageName) {
    }

    public void eventQuickSearch(String query) {
        Map<String, String> searchAttributes = new HashMap<String, String>();
        // A null or empty query is stored as "N/A", so the attribute always has a value.
        searchAttributes.put("Query", getLocalyticsString(query));
        Localytics.tagEvent("Quick Search", searchAttributes);
    }

    public void eventShareApp(String channel) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Channel", channel);
        Localytics.tagEvent("Share App", attributes);
    }

    /**
     * Adds the four durations only when the shared map exists and each value is below 30000 ms. If
     * a startTime step was skipped, a field is still a raw timestamp, far above 30000, so that run
     * is left out. Example: durations 400, 1200 and 300 give Total Time "1900".
     */
    private void eventPerformSearch() {
        if (searchAttributes != null && setupTime < 30000 && networkTime < 30000 && displayTime < 30000) {
            searchAttributes.put("Setup Time", getLocalyticsString(String.valueOf(setupTime)));
            searchAttributes.put("Network Time", getLocalyticsString(String.valueOf(networkTime)));
            searchAttributes.put("Display Time", getLocalyticsString(String.valueOf(displayTime)));
            searchAttributes.put("Total Time", getLocalyticsString(String.valueOf(setupTime + networkTime + displayTime)));
        }
    }

    /**
     * Search Type is always "Name" and Auto-suggest always "Yes"; only Geo-type depends on the
     * current app session, where every location source other than 1 is reported as "Point".
     */
    public void eventPerformSearchGoToBpp(Business business, String queryKey) {
        Map<String, String> searchAttributes = new HashMap<String, String>();

        searchAttributes.put("Query", getLocalyticsString(queryKey));
        searchAttributes.put("L2 Category", getLocalyticsString(business.headingText));
        searchAttributes.put("Heading Code", getLocalyticsHeadingCodeString(business));
        searchAttributes.put("Search Type", "Name");
        // source 1 is a user-entered location
        if (Data.appSession().getLocation().source != 1) {
            searchAttributes.put("Geo-type", "Point");
        } else {
            searchAttributes.put("Geo-type", "User Entered");
        }
        searchAttributes.put("City", getLocalyticsString(business.city));
        searchAttributes.put("State", getLocalyticsString(business.state));

        searchAttributes.put("Auto-suggest", "Yes");
    }

    public void eventAddCustomQuickSearch(String meal) {
        Map<String, String> searchAttributes = new HashMap<String, String>();
        searchAttributes.put("Query", getLocalyticsString(meal));
    }

    /**
     * Builds the same attributes as eventLocalReviewSubmitted, except that it adds no Photo
     * Attached entry.
     */
    public void eventSubmitLocalReview(Review review) {
        Map<String, String> searchAttributes = new HashMap<String, String>();

        searchAttributes.put("Business Name", ((Business) review.business).name);
        searchAttributes.put("YPID", review.business.impression.ypId);
        searchAttributes.put("L2 Category", getLocalyticsString(review.businessHeadingText));
        searchAttributes.put("Heading Code", getLocalyticsString(review.businessHeadingCode));
        searchAttributes.put("Rating Given", Double.toString(review.rating));
        searchAttributes
                .put("Business Rating", new DecimalFormat("#.##").format(review.businessAverageRating));

        if (review.businessListingType != null) {
            if (review.businessListingType.equals("advertiser")) {
                searchAttributes.put("Type", "Paid");
            } else {
                searchAttributes.put("Type", "Free");
            }
        } else {
            searchAttributes.put("Type", "Free");
        }
    }

    /**
     * distance is a boxed Double and must be non-null, because the < 0 test unboxes it. A negative
     * distance is written as "-1" and any other value in its Double.toString form, so 0 stays
     * "0.0".
     */
    public void eventUseUber(Business business, Double distance, String formattedPriceText) {
        Map<String, String> searchAttributes = new HashMap<String, String>();

        searchAttributes.put("Business Name", business.name);
        searchAttributes.put("YPID", business.impression.ypId);
        searchAttributes.put("L2 Category", getLocalyticsString(business.headingText));
        searchAttributes.put("Heading Code", getLocalyticsHeadingCodeString(business));
        searchAttributes.put("Distance",
                distance < 0 ? "-1" : Double.toString(distance));
        // The price text is stored as given, even when null, since HashMap accepts null values.
        searchAttributes.put("Estimated Cost", formattedPriceText);

        if (business.listingType != null) {
            if (business.listingType.equals("advertiser")) {
                searchAttributes.put("Type", "Paid");
            } else {
                searchAttributes.put("Type", "Free");
            }
        } else {
            searchAttributes.put("Type", "Free");
        }
    }

    /** A call to a business; type says how the call was started ("Click", "Swipe"). */
    public void eventCallBusiness(Business business, double distance, String type) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Business Name", business.name);
        attributes.put("Heading Code", getLocalyticsHeadingCodeString(business));
        // Negative distances become "-1"; zero is kept, so 0.0 gives "0.0".
        attributes.put("Distance", distance < 0 ? "-1" : Double.toString(distance));
        attributes.put("Type", type);
        Localytics.tagEvent("Call Business", attributes);
    }

    public void eventFindGasPrices() {
    }

    public void eventRestaurantMenuSearch(String queryKey) {
        Map<String, String> searchAttributes = new HashMap<String, String>();
        searchAttributes.put("Menu Item", getLocalyticsString(queryKey));
    }

    /** A restaurant type or cuisine picked in the restaurant wizard, with the filter's feature bits. */
    public void eventRestaurantWizardShortcut(RestaurantFilter filter, String restaurantType) {
        Map<String, String> searchAttributes = new HashMap<String, String>();
        searchAttributes.put("Restaurant Type", getLocalyticsString(restaurantType));
        // The features bits are written as a decimal integer string, so a value of 5 gives "5".
        searchAttributes.put("Filter", Integer.toString(filter.features));
        Localytics.tagEvent("Restaurant Wizard Shortcut", searchAttributes);
    }

    /**
     * Unlike eventUseUber, this method also turns a distance of zero into "-1" because its test is
     * <= 0; the category key here is "Category", not "L2 Category".
     */
    public void eventBookATable(Business business) {
        Map<String, String> searchAttributes = new HashMap<String, String>();

        searchAttributes.put("Business Name", business.name);
        searchAttributes.put("YPID", business.impression.ypId);
        searchAttributes.put("Category", getLocalyticsString(business.headingText));
        searchAttributes.put("Heading Code", getLocalyticsHeadingCodeString(business));
        searchAttributes.put("Distance",
                business.distance <= 0 ? "-1" : Double.toString(business.distance));
    }

    /**
     * Same attributes and distance rule as eventBookATable.
     */
    public void eventOrderOnline(Business business) {
        Map<String, String> searchAttributes = new HashMap<String, String>();

        searchAttributes.put("Business Name", business.name);
        searchAttributes.put("YPID", business.impression.ypId);
        searchAttributes.put("Category", getLocalyticsString(business.headingText));
        searchAttributes.put("Heading Code", getLocalyticsHeadingCodeString(business));
        searchAttributes.put("Distance",
                business.distance <= 0 ? "-1" : Double.toString(business.distance));
    }

    /**
     * Same attributes and distance rule as eventBookATable.
     */
    public void eventMakeAppointment(Business business) {
        Map<String, String> searchAttributes = new HashMap<String, String>();

        searchAttributes.put("Business Name", business.name);
        searchAttributes.put("YPID", business.impression.ypId);
        searchAttributes.put("Category", getLocalyticsString(business.headingText));
        searchAttributes.put("Heading Code", getLocalyticsHeadingCodeString(business));
        searchAttributes.put("Distance",
                business.distance <= 0 ? "-1" : Double.toString(business.distance));
    }

    /**
     * Same attributes as eventBookATable, without the distance.
     */
    public void eventViewShowTimes(Business business) {
        Map<String, String> searchAttributes = new HashMap<String, String>();

        searchAttributes.put("Business Name", business.name);
        searchAttributes.put("YPID", business.impression.ypId);
        searchAttributes.put("Category", getLocalyticsString(business.headingText));
        searchAttributes.put("Heading Code", getLocalyticsHeadingCodeString(business));
    }

    /**
     * Both values are stored unchanged with no "N/A" substitution, so null or empty text passes
     * through.
     */
    public void eventCouponSearched(String searchValue,String searchCategory){
        Map<String,String> searchAttributes = new HashMap<>();
        searchAttributes.put("Search value",searchValue);
        searchAttributes.put("Search category",searchCategory);
    }

    /**
     * businessCoupon must be non-null; the cost comes from getDiscountPriceDollars.
     */
    public void eventCouponViewed(String couponCategory, BusinessCoupon businessCoupon){
        Map<String,String> searchAttributes = new HashMap<>();
        searchAttributes.put("Coupon category",couponCategory);
        searchAttributes.put("Coupon cost",businessCoupon.getDiscountPriceDollars());
    }

    /**
     * Adds the coupon's id and expiration date, unchanged, to the attributes that
     * eventCouponViewed builds.
     */
    public void eventCouponPurchased(String couponCategory, BusinessCoupon businessCoupon){
        Map<String,String> searchAttributes = new HashMap<>();
        searchAttributes.put("Coupon category",couponCategory);
        searchAttributes.put("Coupon id",businessCoupon.id);
        searchAttributes.put("Coupon cost",businessCoupon.getDiscountPriceDollars());
        searchAttributes.put("Coupon expiration date",businessCoupon.expirationDate);
    }

    /**
     * Same attributes as eventCouponPurchased.
     */
    public void eventCouponSaved(String couponCategory,BusinessCoupon businessCoupon){
        Map<String,String> searchAttributes = new HashMap<>();
        searchAttributes.put("Coupon category",couponCategory);
        searchAttributes.put("Coupon id",businessCoupon.id);
        searchAttributes.put("Coupon cost",businessCoupon.getDiscountPriceDollars());
        searchAttributes.put("Coupon expiration date",businessCoupon.expirationDate);
    }

    public void eventBuyMovieTickets(Business business) {
        Map<String, String> searchAttributes = new HashMap<String, String>();

        searchAttributes.put("Business Name", business.name);
        searchAttributes.put("YPID", business.impression.ypId);
        searchAttributes.put("Category", getLocalyticsString(business.headingText));
        searchAttributes.put("Heading Code", getLocalyticsHeadingCodeString(business));
    }

    /**
     * Returns the first non-empty heading code: the business's own, then its impression's, else
     * "N/A". Example: a business code of "" and an impression code of "123" give "123", and both
     * null or empty give "N/A".
     */
    private String getLocalyticsHeadingCodeString(Business business) {
        if (business.headingCode != null && !business.headingCode.isEmpty()) {
            return business.headingCode;
        }

        // The impression may be null here; a null impression goes straight to "N/A".
        BusinessImpression impression = business.impression;
        if (impression != null && impression.headingCode != null
                && !impression.headingCode.isEmpty()) {
            return business.impression.headingCode;
        }

        return "N/A";
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both become "N/A"; any other text, including
     * spaces, is returned as is.
     */
    private String getLocalyticsString(String string) {
        return TextUtils.isEmpty(string) ? "N/A" : string;
    }

    public static LocalyticsLogging getInstance() {
        return INSTANCE;
    }

    /**
     * Step 1 stamps setupTime. Step 2 stamps networkTime and turns setupTime into the time since
     * step 1. Step 3 stamps displayTime and turns networkTime into the time since step 2. Example:
     * steps at 1000, 1400 and 2600 ms give setupTime 400 and networkTime 1200. Other screen values
     * are ignored.
     */
    public void startTime(int screen) {
        // 1 = search setup starts, 2 = data fetch starts, 3 = listing display starts
        switch (screen) {
            case 1:
                setupTime = System.currentTimeMillis();
                break;
            case 2:
                networkTime = System.currentTimeMillis();
                setupTime = networkTime - setupTime;
                break;
            case 3:
                displayTime = System.currentTimeMillis();
                networkTime = displayTime - networkTime;
                break;
        }
    }

    /**
     * Must follow startTime(3): turns displayTime into the time since that step, for example 2900
     * - 2600 = 300, then adds the timing attributes.
     */
    public void stopDisplayTimeNLogPerformSearch() {
        displayTime = System.currentTimeMillis() - displayTime;
        eventPerformSearch();
    }
}
