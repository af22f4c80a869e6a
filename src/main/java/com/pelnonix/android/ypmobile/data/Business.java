/*
 * Turns one listing's JSON object into a Business, and stores that Business as bytes so it can be
 * passed along or kept. The static parse method reads top-level keys, plus the nested features,
 * media, personalization and similar objects, through small helpers; most helpers return null or
 * zero when their key is missing. parse then applies override steps in a fixed order, and these
 * can clear or replace values set earlier. marshall and unmarshall move the public fields through
 * a DataBlobStream under string keys that must match on both sides, and CREATOR rebuilds an
 * instance from a Parcel. Instances sort by distance through compareTo, or by name through
 * BusinessNameComparator.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is public and mutable: parse fills it from JSON and unmarshall fills it from bytes. A
 * new field must be added to parse, marshall and unmarshall, or it is lost when an instance is
 * turned into bytes and back.
 */
public class Business extends DataBlob implements Cloneable, Comparable<Business> {
    /**
     * This is the Parcelable factory Android uses. It makes an empty Business and lets the
     * inherited readFromParcel fill it from the parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Business createFromParcel(Parcel in) {
            Business business = new Business();
            business.readFromParcel(in);
            return business;
        }

        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }
    };
    /**
     * Compares names without regard to case by upper-casing both, so "apple" sorts before "Banana"
     * ("APPLE" against "BANANA" is negative). Both names must be non-null, or toUpperCase throws.
     */
    public static Comparator<Business> BusinessNameComparator = new Comparator<Business>() {
        @Override
        public int compare(Business business, Business business2) {
            return business.name.toUpperCase().compareTo(business2.name.toUpperCase());
        }
    };
    /**
     * Copied entry by entry from the accreditation array, as are brands from brands. Each stays
     * null when its array is missing or empty, never a zero-length array.
     */
    public String[] accreditation;
    /**
     * Holds the value string of each object in additional_emails. It is null when that array is
     * missing or empty.
     */
    public String[] additionalEmails;
    public String address;
    /**
     * Copied from syn_also_clicked. It is null when that array is missing or empty.
     */
    public String[] alsoClicked;
    public BusinessAmenities amenities;
    public BusinessAttribution attributions;
    /**
     * Read from average_rating with 0.0 as the default. It is kept apart from tripAdvisor.rating,
     * which comes from the features lists or the trip_advisor object.
     */
    public double averageRating;
    /**
     * The image string inside the graphic object, or null when there is no graphic object.
     */
    public String bannerImage;
    public String[] brands;
    /**
     * Each entry is swapped for the stored RatingAttribute with the same id when the database has
     * one.
     */
    public RatingAttribute[] businessRatingAttributes;
    public String chainId;
    /**
     * Set from collapsed_num, but reset to 0, with chainedValue reset to null, unless the JSON's
     * collapsed flag is true.
     */
    public int chainedNum;
    public String chainedValue;
    public String city;
    /**
     * The first entry of features.claimed kept as text. It differs from isClaimed, which is the
     * boolean is_claimed key.
     */
    public String claimed;
    /**
     * Holds a business_closed_ind value only if it is one of the accepted codes (1, 2, 3, 4, 6, 7,
     * 8, 12 or 13); any other value becomes 0.
     */
    public int closed;
    public FavoriteCategory[] collections;
    /**
     * True only when coupon_flag equals "Y" in either case. Otherwise it keeps its default of
     * false.
     */
    public boolean couponFlag;
    /**
     * Parsed from the coupons array, or from serp_coupons when the coupons key is absent.
     */
    public BusinessCoupon[] coupons;
    /**
     * Filled from media.covers as a side effect of parseMediaData, as logos is from media.logos.
     * Both stay null when there is no media object.
     */
    public MediaData coverPhoto;
    public Review currentReview;
    public String customLabel;
    public String customLink;
    public BusinessDescription description;
    public String[] displayCategories;
    /**
     * Read from distance with 0.0 as the default. It is zeroed again when the location is
     * discarded, so such listings sort first under compareTo.
     */
    public double distance;
    public BusinessEditorial editorial;
    /**
     * Kept only when use_external_url is true; otherwise parse sets it back to null.
     */
    public String externalUrl;
    /**
     * Like extraPhone and extraTollFreePhone, this holds only the value of the first entry in its
     * additional_phones array.
     */
    public String extraFax;
    public String extraPhone;
    public String extraTollFreePhone;
    public BusinessFeatures features;
    /**
     * True only when has_menu_text is the string "true" in any case. It gates whether menu and
     * menuAttribution are parsed at all.
     */
    public boolean hasMenu;
    /**
     * True when personalization.has_note is true or personalization.notes is non-empty. It is set
     * only when there is a personalization object.
     */
    public boolean hasNote;
    public String headingCode;
    public String headingText;
    /**
     * The codes from all_heading_codes, or null when that array is missing or empty.
     */
    public String[] headings;
    public Review[] highlightedReviews;
    public BusinessHours hours;
    public BusinessImpression impression;
    /**
     * The negation of itl_block, so a listing without that key is improvable.
     */
    public boolean improvable;
    public boolean inMyBook;
    public boolean isClaimed;
    /**
     * Read on its own from is_paid with false as the default. It can be true while listingType
     * holds text taken from listing_type, since each reads its own key.
     */
    public boolean isPaid;
    /**
     * Read from tier_fields.preferred. marshall does not write it, so it is false on an instance
     * rebuilt from bytes.
     */
    public boolean isPreferred;
    public boolean isReviewedByCurrentUser;
    public double latitude;
    /**
     * "advertiser" or "free" when is_paid exists; otherwise the raw listing_type string.
     */
    public String listingType;
    public MediaData logos;
    public double longitude;
    /**
     * Cleared to false whenever the location is discarded for assumed_geo or for the (-10, -10)
     * coordinates.
     */
    public boolean mappable;
    public MediaData mediaData;
    public Menu menu;
    public MenuAttribution menuAttribution;
    public String menuCategory;
    public String menuSnippet;
    public String name;
    public String nearbyCategory;
    public BusinessNote[] notes;
    /**
     * Like openNow, this is the raw string from the JSON and is empty when the key is missing.
     */
    public String open24Hours;
    public String openNow;
    public String phone;
    public BusinessPhoto[] photos;
    /**
     * False when opt_out_ind contains "4". photosUploadAllowed is also false for "3", so display
     * opt-out implies upload opt-out.
     */
    public boolean photosDisplayAllowed;
    public boolean photosUploadAllowed;
    public String primaryCollection;
    public String printAd;
    /**
     * True only for a rateable value of "true" (any case) or "1".
     */
    public boolean rateable;
    /**
     * Set only when promo_points is an object. Neither this field nor promoRatingInfo is written
     * by marshall, and parse never sets promoRatingInfo.
     */
    public PromoPoints promoPoints;
    public PromoRatingInfo promoRatingInfo;
    public int ratingCount;
    /**
     * parse never sets this field; it only moves through marshall and unmarshall.
     */
    public BusinessCoupon[] relatedCoupons;
    /**
     * The largest integer in features.restaurant_price_range, or 0.
     */
    public int restaurantPrice;
    public Review[] reviews;
    public int seniorityYears;
    public String state;
    public boolean suppressUber;
    public String theaterId;
    public int tier;
    /**
     * Built from the features review lists, or replaced by the trip_advisor object; null when
     * neither gives data.
     */
    public TripAdvisor tripAdvisor;
    public String videoId;
    public String videoImageUrl;
    public String yearEstablished;
    public String yextMessage;
    public String yextUrl;
    /**
     * Taken from tour_id, with an empty string turned into null so callers can test for null
     * alone.
     */
    public String yp360Id;
    public String zip;
    /**
     * Copied from media.total_count. It stays 0 when there is no media object.
     */
    public int media_total_count = 0;
    /**
     * Not set by parse and not written by marshall.
     */
    public SpannableString span = null;

    /**
     * Works in two phases: it first reads every field, then applies overrides that depend on
     * several keys (location clearing, collapse, external URL, omitted address and phone). Moving
     * an assignment after those overrides changes the result. A JSONException can escape from the
     * additional_emails loop.
     */
    public static Business parse(JSONObject json) throws JSONException {
        // Prefers coupons when that key exists, even if its value is not an array, and uses
        // serp_coupons only when it is absent. The array is parsed near the end of the method.
        JSONArray couponsArray = json.optJSONArray(!json.has("coupons") ? "serp_coupons" : "coupons");
        // These nested objects are fetched up front and used in the second phase. Each is null
        // when its key is missing or is not an object.
        JSONObject featuresJson = json.optJSONObject("features");
        JSONObject personalization = json.optJSONObject("personalization");
        JSONObject appearanceAttributes = json.optJSONObject("appearance_attributes");
        JSONObject descriptionJson = json.optJSONObject("description");
        JSONObject impressionData = json.optJSONObject("impression_data");
        JSONObject hoursJson = json.optJSONObject("hours");
        JSONObject amenitiesFlags = json.optJSONObject("amenities_flags");
        Business business = new Business();
        business.address = JSONUtil.optString(json, "address");
        business.averageRating = json.optDouble("average_rating", 0.0d);
        business.chainedNum = json.optInt("collapsed_num");
        business.isClaimed = json.optBoolean("is_claimed");
        // Each element must be an object carrying a value string; getJSONObject throws on any
        // other element, and parse passes that exception on.
        JSONArray values = json.optJSONArray("additional_emails");
        if (values != null && values.length() > 0) {
            business.additionalEmails = new String[values.length()];
            for (int i = 0; i < values.length(); i++) {
                business.additionalEmails[i] = values.getJSONObject(i).optString("value");
            }
        }
        values = json.optJSONArray("brands");
        if (values != null && values.length() > 0) {
            business.brands = new String[values.length()];
            for (int i = 0; i < values.length(); i++) {
                business.brands[i] = values.optString(i);
            }
        }
        values = json.optJSONArray("accreditation");
        if (values != null && values.length() > 0) {
            business.accreditation = new String[values.length()];
            for (int i = 0; i < values.length(); i++) {
                business.accreditation[i] = values.optString(i);
            }
        }
        business.bannerImage = parseBannerImageUrl(json);
        business.chainedValue = JSONUtil.optString(json, "collapsed_value");
        business.chainId = JSONUtil.optString(json, "chain_id");
        business.city = JSONUtil.optString(json, "city");
        business.claimed = parseClaimed(json);
        business.closed = parseIsClosed(json);
        business.collections = parseCollections(json);
        business.amenities = parseAmenities(amenitiesFlags);
        // Only "Y" in either case sets the flag; "N", "true" or a missing key leave it false.
        if ("Y".equalsIgnoreCase(JSONUtil.optString(json, "coupon_flag"))) {
            business.couponFlag = true;
        }
        if (json.has("current_user_review")) {
            business.currentReview = Review.parse(json.optJSONObject("current_user_review"));
        }
        // When present, custom_link is read as an object holding label and link.
        if (json.has("custom_link")) {
            JSONObject customLinkJson = json.optJSONObject("custom_link");
            business.customLabel = customLinkJson.optString("label");
            business.customLink = customLinkJson.optString("link");
        }
        business.displayCategories = parseDisplayCategories(json);
        // The helper writes the extra phone fields into the same instance and returns it, so the
        // reassignment keeps the same object.
        business = parseAdditionalPhones(business, json);
        business.distance = json.optDouble("distance", 0.0d);
        business.editorial = parseEditorial(json);
        business.externalUrl = parseExternalUrl(json);
        // optString gives "" for a missing key, so the equalsIgnoreCase call is always made on a
        // non-null string.
        if (json.optString("has_menu_text").equalsIgnoreCase("true")) {
            business.hasMenu = true;
        }
        business.headingText = json.optString("heading_text");
        business.improvable = !json.optBoolean("itl_block", false);
        business.latitude = json.optDouble("latitude", 0.0d);
        // is_paid takes priority over listing_type: is_paid true gives "advertiser", is_paid false
        // gives "free", and only without is_paid is listing_type copied.
        business.listingType = json.has("is_paid") ? json.optBoolean("is_paid") ? "advertiser" : "free" : json.optString("listing_type");
        business.longitude = json.optDouble("longitude", 0.0d);
        business.printAd = JSONUtil.optString(json, "print_ad");
        // mappable starts from the JSON boolean, then an omit_address of "N" or "false" forces it
        // to true. omit_address is read again later as a boolean to drop the address.
        business.mappable = json.optBoolean("mappable", false);
        String optString = json.optString("omit_address");
        if ("N".equalsIgnoreCase(optString)) {
            business.mappable = true;
        } else if ("false".equalsIgnoreCase(optString)) {
            business.mappable = true;
        }
        business.menuCategory = JSONUtil.optString(json, "menu_cat");
        // Besides returning the media.data list, this call writes media_total_count, coverPhoto
        // and logos on the business it is given.
        business.mediaData = parseMediaData(business, json);
        business.name = JSONUtil.optString(json, "name");
        business.nearbyCategory = JSONUtil.optString(json, "nearby_category");
        business.phone = JSONUtil.optString(json, "phone");
        business.photos = parsePhotos(json);
        business.photosDisplayAllowed = parsePhotosDisplayAllowed(json);
        business.photosUploadAllowed = parsePhotosUploadAllowed(json);
        business.primaryCollection = JSONUtil.optString(json, "primary_collection");
        // optString returns "" for a missing key, so a listing without rateable is not rateable.
        optString = json.optString("rateable");
        business.rateable = "true".equalsIgnoreCase(optString) || "1".equalsIgnoreCase(optString);
        if (json.optJSONObject("promo_points") != null) business.promoPoints = PromoPoints.parse(json.optJSONObject("promo_points"));
        // The array goes to parseRatingAttributes, which gives null for an empty array.
        if (json.has("rating_attributes")) {
            business.businessRatingAttributes = parseRatingAttributes(json.optJSONArray("rating_attributes"));
        }
        business.ratingCount = json.optInt("rating_count");
        // The JSON key ratings fills reviews, and highlighted_ratings fills highlightedReviews;
        // each is left null when its array is missing.
        JSONArray ratings = json.optJSONArray("ratings");
        if (ratings != null) {
            business.reviews = Review.parseArray(ratings);
        }
        ratings = json.optJSONArray("highlighted_ratings");
        if (ratings != null) {
            business.highlightedReviews = Review.parseArray(ratings);
        }
        business.restaurantPrice = parseRestaurantPrice(json);
        business.menuSnippet = parseMenuSnippet(json);
        business.state = JSONUtil.optString(json, "state");
        business.theaterId = parseTheaterId(json);
        business.tier = json.optInt("tier");
        business.videoImageUrl = parseVideoImageUrl(json);
        business.videoId = parseVideoId(json);
        business.yp360Id = JSONUtil.optString(json, "tour_id");
        if (business.yp360Id != null && business.yp360Id.isEmpty()) {
            business.yp360Id = null;
        }
        business.zip = JSONUtil.optString(json, "zip");
        business.isPaid = json.optBoolean("is_paid", false);
        // The menu and its attribution are only looked at for listings flagged by has_menu_text,
        // so they stay null otherwise even if menus exists.
        if (business.hasMenu) {
            business.menuAttribution = parseMenuAttribution(json);
            business.menu = parseMenu(json);
        }
        // With assumed_geo equal to "y" in either case, the location is not used: address,
        // distance, mappable and both coordinates are reset.
        if ("y".equalsIgnoreCase(JSONUtil.optString(json, "assumed_geo"))) {
            business.address = null;
            business.distance = 0.0d;
            business.mappable = false;
            business.latitude = 0.0d;
            business.longitude = 0.0d;
        }
        // (-10, -10) marks a listing without a real location
        if (Math.abs(business.latitude + 10.0d) < 1.0E-4d && Math.abs(business.longitude + 10.0d) < 1.0E-4d) {
            business.address = null;
            business.distance = 0.0d;
            business.mappable = false;
            business.latitude = 0.0d;
            business.longitude = 0.0d;
        }
        // A missing collapsed key counts as false, so collapsed_num and collapsed_value survive
        // only for a collapsed listing.
        if (!json.optBoolean("collapsed")) {
            business.chainedNum = 0;
            business.chainedValue = null;
        }
        // externalUrl is dropped unless use_external_url is true, even though parseExternalUrl
        // already read it.
        if (!json.optBoolean("use_external_url")) {
            business.externalUrl = null;
        }
        // Here omit_address is read as a boolean, so true or the string "true" nulls the address.
        // The "N" and "false" values were handled earlier by setting mappable.
        if (json.optBoolean("omit_address")) {
            business.address = null;
        }
        if (json.optBoolean("omit_phone")) {
            business.phone = null;
        }
        if (couponsArray != null) {
            business.coupons = BusinessCoupon.parseArray(couponsArray);
        }
        if (featuresJson != null) {
            business.features = BusinessFeatures.parse(featuresJson);
        }
        // appearance_attributes wins when present; otherwise the features object is used, and
        // attributions stays null when both are missing.
        if (appearanceAttributes != null) {
            business.attributions = BusinessAttribution.parse(appearanceAttributes);
        } else if (featuresJson != null) {
            business.attributions = BusinessAttribution.parse(featuresJson);
        }
        // Without a description object, the whole top-level JSON is handed to
        // BusinessDescription.parse. impression below falls back the same way.
        if (descriptionJson != null) {
            business.description = BusinessDescription.parse(descriptionJson);
        } else {
            business.description = BusinessDescription.parse(json);
        }
        if (impressionData != null) {
            business.impression = BusinessImpression.parse(impressionData);
        } else {
            business.impression = BusinessImpression.parse(json);
        }
        if (hoursJson != null) {
            business.hours = BusinessHours.parse(hoursJson);
        }
        business.openNow = json.optString("open_now");
        business.open24Hours = json.optString("open24_hours");
        business.seniorityYears = json.optInt("seniority_years", 0);
        business.yearEstablished = json.optString("year_established");
        // Without a personalization object, inMyBook, hasNote and notes keep their defaults.
        if (personalization != null) {
            business.inMyBook = personalization.optBoolean("in_my_book");
            boolean hasNoteFlag = personalization.optBoolean("has_note");
            JSONArray notesArray = personalization.optJSONArray("notes");
            // A note counts as present either through the has_note flag or through a non-empty
            // notes array.
            if (hasNoteFlag || (notesArray != null && notesArray.length() > 0)) {
                business.hasNote = true;
            } else {
                business.hasNote = false;
            }
            // notes is filled whenever the array exists, even when it is empty, though hasNote
            // stays false in that case.
            if (notesArray != null) {
                business.notes = BusinessNote.parseArray(notesArray);
            }
            personalization.optDouble("distance", 0.0d);
        }
        business.alsoClicked = parseAlsoClicked(json);
        business.headings = parseHeadings(json);
        // parseYextObject throws JSONException when the first special_offer entry is not JSON
        // text. The exception is caught here so parse goes on, and yextMessage and yextUrl stay
        // null.
        try {
            JSONObject yext = parseYextObject(json);
            if (yext != null) {
                business.yextMessage = JSONUtil.optString(yext, "message");
                business.yextUrl = JSONUtil.optString(yext, "url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        business.suppressUber = json.optBoolean("suppress_uber");
        JSONObject tierFields = json.optJSONObject("tier_fields");
        if (tierFields != null) {
            business.isPreferred = tierFields.optBoolean("preferred");
        }
        // Reads the first entries of the TripAdvisor lists in features. For example, a count of
        // "12 " and an average of "4.5" trim and parse to 12 and 4.5. Text that does not parse
        // counts as 0.
        int numberOfRatings;
        try {
            if (business.features != null && business.features.tripAdvisor_review_count != null
                    && business.features.tripAdvisor_review_count.length > 0) {
                numberOfRatings = Integer.parseInt(business.features.tripAdvisor_review_count[0].trim());
            } else {
                numberOfRatings = 0;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            numberOfRatings = 0;
        }
        double averageRating;
        try {
            if (business.features != null && business.features.tripAdvisor_avg_rating != null
                    && business.features.tripAdvisor_avg_rating.length > 0) {
                averageRating = Double.parseDouble(business.features.tripAdvisor_avg_rating[0].trim());
            } else {
                averageRating = 0.0d;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            averageRating = 0.0d;
        }
        // A TripAdvisor value is made only when either number is positive; a count of 0 and a
        // rating of 0.0 leave tripAdvisor null.
        if (numberOfRatings > 0 || averageRating > 0.0d) {
            business.tripAdvisor = new TripAdvisor();
            business.tripAdvisor.rating = averageRating;
            business.tripAdvisor.reviewCount = numberOfRatings;
        }
        // A trip_advisor object replaces any TripAdvisor built from the features lists.
        JSONObject tripAdvisorJson = json.optJSONObject("trip_advisor");
        if (tripAdvisorJson != null) {
            business.tripAdvisor = TripAdvisor.parse(tripAdvisorJson);
        }
        business.headingCode = json.optString("heading_code");
        business.isReviewedByCurrentUser = json.optBoolean("is_reviewed_by_current_user");
        return business;
    }

    /**
     * Each extra phone uses only the value of the first object in its array. If an entry is not a
     * JSONObject, the cast throws; the exception is swallowed, and phones not yet read stay null.
     */
    private static Business parseAdditionalPhones(Business business, JSONObject json) {
        JSONObject additionalPhones = json.optJSONObject("additional_phones");
        if (additionalPhones != null) {
            try {
                JSONArray phones = additionalPhones.optJSONArray("extra_phone");
                if (phones != null && phones.length() > 0) {
                    business.extraPhone = ((JSONObject) phones.get(0)).optString("value");
                }
                phones = additionalPhones.optJSONArray("extra_toll_free");
                if (phones != null && phones.length() > 0) {
                    business.extraTollFreePhone = ((JSONObject) phones.get(0)).optString("value");
                }
                phones = additionalPhones.optJSONArray("extra_fax");
                if (phones != null && phones.length() > 0) {
                    business.extraFax = ((JSONObject) phones.get(0)).optString("value");
                }
            } catch (Exception e) {
            }
        }
        return business;
    }

    /**
     * Returns null for a missing or empty array. If getString throws partway through, entries from
     * that index on stay null and the partly filled array is still returned.
     */
    private static String[] parseAlsoClicked(JSONObject json) {
        JSONArray alsoClicked = json.optJSONArray("syn_also_clicked");
        if (alsoClicked == null || alsoClicked.length() == 0) {
            return null;
        }
        String[] result = new String[alsoClicked.length()];
        try {
            for (int i = 0; i < alsoClicked.length(); i++) {
                result[i] = alsoClicked.getString(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each amenity is true only for the exact string "Yes"; "yes" or "Y" count as false. If
     * amenities_flags is absent, the first call throws on the null object, the exception is
     * swallowed, and a BusinessAmenities with its defaults is returned.
     */
    private static BusinessAmenities parseAmenities(JSONObject json) {
        BusinessAmenities businessAmenities = new BusinessAmenities();
        try {
            businessAmenities.setOutdoorSeating(json.optString("outdoor_seating").equals("Yes"));
            businessAmenities.setParking(json.optString("parking").equals("Yes"));
            businessAmenities.setGoodForGroups(json.optString("good_for_groups").equals("Yes"));
            businessAmenities.setWifis(json.optString("wifis").equals("Yes"));
            businessAmenities.setAlcohol(json.optString("alcohol").equals("Yes"));
            businessAmenities.setTakesReservations(json.optString("takes_reservations").equals("Yes"));
            businessAmenities.setGoodForFamily(json.optString("good_for_family").equals("Yes"));
            businessAmenities.setWheelchairAccessible(json.optString("wheelchair_accessible").equals("Yes"));
        } catch (Exception e) {
        }
        return businessAmenities;
    }

    /**
     * The result has one slot per element, and each element must be an object, since optJSONObject
     * gives null otherwise and parse then fails on it.
     */
    public static Business[] parseArray(JSONArray array) throws JSONException {
        Business[] businesses = new Business[array.length()];
        for (int i = 0; i < array.length(); i++) {
            businesses[i] = parse(array.optJSONObject(i));
        }
        return businesses;
    }

    public static String parseBannerImageUrl(JSONObject json) {
        JSONObject graphic = json.optJSONObject("graphic");
        return graphic != null ? JSONUtil.optString(graphic, "image") : null;
    }

    /**
     * Returns the first features.claimed entry as text, or null when features or that array is
     * missing or empty.
     */
    private static String parseClaimed(JSONObject json) {
        JSONObject featuresJson = json.optJSONObject("features");
        if (featuresJson == null) {
            return null;
        }
        JSONArray claimed = featuresJson.optJSONArray("claimed");
        if (claimed == null || claimed.length() <= 0) {
            return null;
        }
        return claimed.optString(0);
    }

    /**
     * Null when personalization or its collections array is missing; an empty array is still
     * handed to FavoriteCategory.parseArray.
     */
    private static FavoriteCategory[] parseCollections(JSONObject json) {
        JSONObject personalization = json.optJSONObject("personalization");
        if (personalization == null) {
            return null;
        }
        JSONArray collections = personalization.optJSONArray("collections");
        if (collections == null) {
            return null;
        }
        return FavoriteCategory.parseArray(collections);
    }

    /**
     * Looks only at the first object in media.data and returns the value under the given key. The
     * result is null when media, data or that first object is missing.
     */
    private static String parseData(JSONObject json, String key) {
        JSONObject media = json.optJSONObject("media");
        if (media != null) {
            JSONArray data = media.optJSONArray("data");
            if (data != null && data.length() > 0) {
                JSONObject first = data.optJSONObject(0);
                if (first != null) {
                    return JSONUtil.optString(first, key);
                }
            }
        }
        return null;
    }

    /**
     * Null for a missing or empty display_categories array; otherwise one string per element, in
     * order.
     */
    private static String[] parseDisplayCategories(JSONObject json) {
        JSONArray categories = json.optJSONArray("display_categories");
        if (categories == null || categories.length() == 0) {
            return null;
        }
        String[] result = new String[categories.length()];
        for (int i = 0; i < categories.length(); i++) {
            result[i] = categories.optString(i);
        }
        return result;
    }

    private static BusinessEditorial parseEditorial(JSONObject json) {
        JSONObject editorialJson = json.optJSONObject("editorial");
        if (editorialJson == null) {
            return null;
        }
        return BusinessEditorial.parse(editorialJson);
    }

    /**
     * Reads the url string of the external_url object. parse later drops it unless
     * use_external_url is true.
     */
    private static String parseExternalUrl(JSONObject json) {
        JSONObject externalUrlJson = json.optJSONObject("external_url");
        if (externalUrlJson == null) {
            return null;
        }
        return JSONUtil.optString(externalUrlJson, "url");
    }

    /**
     * Same shape as parseAlsoClicked, but for all_heading_codes; partial results survive a
     * getString failure.
     */
    private static String[] parseHeadings(JSONObject json) {
        JSONArray headingCodes = json.optJSONArray("all_heading_codes");
        if (headingCodes == null || headingCodes.length() == 0) {
            return null;
        }
        String[] result = new String[headingCodes.length()];
        try {
            for (int i = 0; i < headingCodes.length(); i++) {
                result[i] = headingCodes.getString(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only the listed codes pass through unchanged. For example, 7 gives 7, while 5, 9 or a
     * missing key give 0.
     */
    private static int parseIsClosed(JSONObject json) {
        int closedInd = json.optInt("business_closed_ind");
        if (closedInd == 1 || closedInd == 2 || closedInd == 3 || closedInd == 4 || closedInd == 6 || closedInd == 7 || closedInd == 8 || closedInd == 12 || closedInd == 13) {
            return closedInd;
        }
        return 0;
    }

    /**
     * Returns null for a missing or empty array, so callers never get a MediaData built from
     * nothing.
     */
    private static MediaData parseMediaByType(JSONObject json, String type) {
        JSONArray media = json.optJSONArray(type);
        if (media == null || media.length() <= 0) {
            return null;
        }
        return new MediaData(media);
    }

    /**
     * Has side effects as well as a return value: it sets media_total_count, coverPhoto and logos
     * on the given business before returning the media.data list.
     */
    private static MediaData parseMediaData(Business business, JSONObject json) {
        JSONObject media = json.optJSONObject("media");
        if (media == null) {
            return null;
        }
        business.media_total_count = media.optInt("total_count");
        if (media.has("covers")) {
            business.coverPhoto = parseMediaByType(media, "covers");
        }
        if (media.has("logos")) {
            business.logos = parseMediaByType(media, "logos");
        }
        return parseMediaByType(media, "data");
    }

    /**
     * Any failure in Menu.parse is logged and turned into null, so a bad menu does not stop the
     * listing from parsing.
     */
    private static Menu parseMenu(JSONObject json) {
        try {
            JSONObject menus = json.optJSONObject("menus");
            if (menus == null) {
                return null;
            }
            return Menu.parse(menus);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first features.menu_attribution entry is a JSON string that is parsed again into an
     * object. An empty array makes getString throw, and that case, like malformed JSON, ends in
     * null.
     */
    private static MenuAttribution parseMenuAttribution(JSONObject json) {
        try {
            JSONObject featuresJson = json.optJSONObject("features");
            if (featuresJson == null) {
                return null;
            }
            JSONArray attribution = featuresJson.optJSONArray("menu_attribution");
            if (attribution == null) {
                return null;
            }
            String attributionJson = attribution.getString(0);
            if (attributionJson != null) {
                if (attributionJson.length() != 0) {
                    return MenuAttribution.parse(new JSONObject(attributionJson));
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits each menu_text entry on "|", skips pieces that are exactly one space, trims the rest
     * and joins everything with " | ". For example, ["Pizza| |Pasta", "Salad"] gives "Pizza |
     * Pasta | Salad".
     */
    private static String parseMenuSnippet(JSONObject json) {
        JSONObject searchSnippet = json.optJSONObject("search_snippet");
        if (searchSnippet == null) {
            return null;
        }
        JSONArray menuText = searchSnippet.optJSONArray("menu_text");
        if (menuText == null || menuText.length() == 0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        int length = menuText.length();
        for (int i = 0; i < length; i++) {
            String[] split = menuText.optString(i).split("\\|");
            for (int j = 0; j < split.length; j++) {
                // Only a piece that is exactly " " is skipped; an empty piece from "a||b" is still
                // added, as an empty string between separators.
                if (!split[j].equals(" ")) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(" | ");
                    }
                    stringBuilder.append(split[j].trim());
                }
            }
        }
        return stringBuilder.toString();
    }

    private static BusinessPhoto[] parsePhotos(JSONObject json) {
        JSONArray imgPaths = json.optJSONArray("img_paths");
        if (imgPaths == null || imgPaths.length() == 0) {
            return null;
        }
        return BusinessPhoto.parseJSONArray(imgPaths);
    }

    /**
     * Display is refused when any opt_out_ind entry is "4"; a missing array allows it.
     */
    public static boolean parsePhotosDisplayAllowed(JSONObject json) {
        JSONArray optOut = json.optJSONArray("opt_out_ind");
        if (optOut == null) {
            return true;
        }
        int length = optOut.length();
        for (int i = 0; i < length; i++) {
            if ("4".equals(optOut.optString(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Upload is refused for "3" or "4", so ["3"] still allows display but blocks upload.
     */
    public static boolean parsePhotosUploadAllowed(JSONObject json) {
        JSONArray optOut = json.optJSONArray("opt_out_ind");
        if (optOut == null) {
            return true;
        }
        int length = optOut.length();
        for (int i = 0; i < length; i++) {
            String value = optOut.optString(i);
            if ("3".equals(value) || "4".equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for an empty array. Every element must be an object, or the has calls fail on
     * null.
     */
    private static RatingAttribute[] parseRatingAttributes(JSONArray array) {
        if (array.length() > 0) {
            RatingAttribute[] ratingAttributes = new RatingAttribute[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject attributeJson = array.optJSONObject(i);
                RatingAttribute ratingAttribute = new RatingAttribute();
                // The capitalized and lower-case keys are both accepted; when both are present,
                // the lower-case one is read second and wins.
                if (attributeJson.has("Name")) {
                    ratingAttribute.name = attributeJson.optString("Name");
                }
                if (attributeJson.has("name")) {
                    ratingAttribute.name = attributeJson.optString("name");
                }
                if (attributeJson.has("Id")) {
                    ratingAttribute.id = attributeJson.optInt("Id");
                }
                if (attributeJson.has("id")) {
                    ratingAttribute.id = attributeJson.optInt("id");
                }
                // Looks the id up in the local rating-attribute store, and a stored match replaces
                // the parsed object entirely, name included.
                RatingAttribute ratingAttributeById = Data.getAppDB().ratingAttributesDao().getRatingAttributeById(ratingAttribute.id);
                if (ratingAttributeById != null) {
                    ratingAttribute = ratingAttributeById;
                }
                ratingAttributes[i] = ratingAttribute;
            }
            return ratingAttributes;
        }
        return null;
    }

    /**
     * Keeps the largest integer seen; values at or below 0 never raise it. For example,
     * ["1","3","2"] gives 3, while ["2","x","4"] stops at "x" and returns 2.
     */
    public static int parseRestaurantPrice(JSONObject json) {
        int maxPrice = 0;
        try {
            JSONObject featuresJson = json.optJSONObject("features");
            if (featuresJson == null) {
                return 0;
            }
            JSONArray priceRange = featuresJson.optJSONArray("restaurant_price_range");
            if (priceRange == null) {
                return 0;
            }
            int length = priceRange.length();
            for (int i = 0; i < length; i++) {
                int price = Integer.parseInt(priceRange.getString(i));
                if (maxPrice < price) {
                    maxPrice = price;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return maxPrice;
    }

    /**
     * Returns the first tms_source_id entry, or null when features or that array is missing,
     * empty, or starts with a JSON null.
     */
    public static String parseTheaterId(JSONObject json) {
        JSONObject featuresJson = json.optJSONObject("features");
        if (featuresJson == null) {
            return null;
        }
        JSONArray sourceIds = featuresJson.optJSONArray("tms_source_id");
        return (sourceIds == null || sourceIds.length() == 0 || sourceIds.isNull(0)) ? null : sourceIds.optString(0);
    }

    /**
     * A video_ad object wins; otherwise the id of the first media.data entry is used.
     */
    public static String parseVideoId(JSONObject json) {
        JSONObject videoAd = json.optJSONObject("video_ad");
        if (videoAd != null) {
            return JSONUtil.optString(videoAd, "video_id");
        }
        return parseData(json, "id");
    }

    /**
     * With a video_ad object, only its image_url counts, and an empty value becomes null with no
     * fallback to media. Without one, the first media.data entry's video_image_path is tried, then
     * its video_thumbnail_path.
     */
    public static String parseVideoImageUrl(JSONObject json) {
        JSONObject videoAd = json.optJSONObject("video_ad");
        if (videoAd != null) {
            String imageUrl = JSONUtil.optString(videoAd, "image_url");
            if (imageUrl == null || !imageUrl.isEmpty()) {
                return imageUrl;
            }
            return null;
        }
        String imagePath = parseData(json, "video_image_path");
        if (imagePath != null) {
            return imagePath;
        }
        return parseData(json, "video_thumbnail_path");
    }

    /**
     * The first special_offer entry is itself JSON text; new JSONObject throws JSONException when
     * it is not, and parse catches that.
     */
    private static JSONObject parseYextObject(JSONObject json) throws JSONException {
        JSONObject featuresJson = json.optJSONObject("features");
        JSONObject yext = null;
        if (featuresJson == null) {
            return null;
        }
        JSONArray specialOffer = featuresJson.optJSONArray("special_offer");
        if (specialOffer == null || specialOffer.length() == 0) {
            return null;
        }
        String offer = specialOffer.optString(0);
        if (offer != null) {
            yext = new JSONObject(offer);
        }
        return yext;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Orders by distance, nearest first: 3.7 against 3.2 gives 1, 3.2 against 3.2 gives 0.
     */
    @Override
    public int compareTo(Business business) {
        // Double.compare gives a negative value when this listing is nearer. Listings whose
        // location was cleared have distance 0, so they come first.
        return Double.compare(this.distance, business.distance);
    }

    @Override
    public byte[] marshall() {
        // Every key written here must be read back by unmarshall under the same name and type.
        // isPreferred, promoPoints, promoRatingInfo and span are not written.
        DataBlobStream dataBlobStream = new DataBlobStream();
        dataBlobStream.write("address", this.address);
        dataBlobStream.write("attributions", this.attributions);
        dataBlobStream.write("averageRating", this.averageRating);
        dataBlobStream.write("amenities", this.amenities);
        dataBlobStream.write("bannerImage", this.bannerImage);
        dataBlobStream.write("chainedNum", this.chainedNum);
        dataBlobStream.write("chainedValue", this.chainedValue);
        dataBlobStream.write("chainId", this.chainId);
        dataBlobStream.write("city", this.city);
        dataBlobStream.write("claimed", this.claimed);
        dataBlobStream.write("isClaimed", this.isClaimed);
        dataBlobStream.write("closed", this.closed);
        dataBlobStream.write("collections", this.collections);
        dataBlobStream.write("couponFlag", this.couponFlag);
        dataBlobStream.write("coupons", this.coupons);
        dataBlobStream.write("relatedCoupons", this.relatedCoupons);
        dataBlobStream.write("coverPhoto", this.coverPhoto);
        dataBlobStream.write("currentReview", this.currentReview);
        dataBlobStream.write("customLabel", this.customLabel);
        dataBlobStream.write("customLink", this.customLink);
        dataBlobStream.write("description", this.description);
        dataBlobStream.write("displayCategories", this.displayCategories);
        dataBlobStream.write("distance", this.distance);
        dataBlobStream.write("externalUrl", this.externalUrl);
        dataBlobStream.write("editorial", this.editorial);
        dataBlobStream.write("features", this.features);
        dataBlobStream.write("hasMenu", this.hasMenu);
        dataBlobStream.write("hasNote", this.hasNote);
        dataBlobStream.write("headingText", this.headingText);
        dataBlobStream.write("hours", this.hours);
        dataBlobStream.write("impression", this.impression);
        dataBlobStream.write("improvable", this.improvable);
        dataBlobStream.write("inMyBook", this.inMyBook);
        dataBlobStream.write("latitude", this.latitude);
        dataBlobStream.write("listingType", this.listingType);
        dataBlobStream.write("logos", this.logos);
        dataBlobStream.write("longitude", this.longitude);
        dataBlobStream.write("mappable", this.mappable);
        dataBlobStream.write("menuSnippet", this.menuSnippet);
        dataBlobStream.write("menu", this.menu);
        dataBlobStream.write("menuAttribution", this.menuAttribution);
        dataBlobStream.write("menuCategory", this.menuCategory);
        dataBlobStream.write("name", this.name);
        dataBlobStream.write("nearbyCategory", this.nearbyCategory);
        dataBlobStream.write("notes", this.notes);
        dataBlobStream.write("phone", this.phone);
        dataBlobStream.write("photos", this.photos);
        // mediaData is stored under "media" and media_total_count under "mediaCount", so these
        // keys differ from the field names.
        dataBlobStream.write("media", this.mediaData);
        dataBlobStream.write("mediaCount", this.media_total_count);
        dataBlobStream.write("photosDisplayAllowed", this.photosDisplayAllowed);
        dataBlobStream.write("photosUploadAllowed", this.photosUploadAllowed);
        dataBlobStream.write("primaryCollection", this.primaryCollection);
        dataBlobStream.write("rateable", this.rateable);
        dataBlobStream.write("ratingCount", this.ratingCount);
        // reviews and highlightedReviews are stored under "ratings" and "highlightedRatings",
        // matching the JSON names rather than the fields.
        dataBlobStream.write("ratings", this.reviews);
        dataBlobStream.write("highlightedRatings", this.highlightedReviews);
        dataBlobStream.write("businessRatingAttributes", this.businessRatingAttributes);
        dataBlobStream.write("restaurantPrice", this.restaurantPrice);
        dataBlobStream.write("state", this.state);
        dataBlobStream.write("theaterId", this.theaterId);
        dataBlobStream.write("tier", this.tier);
        dataBlobStream.write("videoImageUrl", this.videoImageUrl);
        dataBlobStream.write("videoId", this.videoId);
        dataBlobStream.write("yp360Id", this.yp360Id);
        dataBlobStream.write("zip", this.zip);
        dataBlobStream.write("openNow", this.openNow);
        dataBlobStream.write("open24Hours", this.open24Hours);
        dataBlobStream.write("headingCode", this.headingCode);
        dataBlobStream.write("isPaid", this.isPaid);
        dataBlobStream.write("printAd", this.printAd);
        dataBlobStream.write("seniorityYears", this.seniorityYears);
        dataBlobStream.write("yearEstablished", this.yearEstablished);
        dataBlobStream.write("alsoClicked", this.alsoClicked);
        dataBlobStream.write("headings", this.headings);
        dataBlobStream.write("yextMessage", this.yextMessage);
        dataBlobStream.write("yextUrl", this.yextUrl);
        // These two keys use snake_case, unlike the rest, and unmarshall must use the same
        // spelling.
        dataBlobStream.write("suppress_uber", this.suppressUber);
        dataBlobStream.write("is_reviewed_by_current_user", this.isReviewedByCurrentUser);
        dataBlobStream.write("tripAdvisor", this.tripAdvisor);
        dataBlobStream.write("additionalEmails", this.additionalEmails);
        dataBlobStream.write("brands", this.brands);
        dataBlobStream.write("accreditation", this.accreditation);
        dataBlobStream.write("extraPhone", this.extraPhone);
        dataBlobStream.write("extraTollFreePhone", this.extraTollFreePhone);
        dataBlobStream.write("extraFax", this.extraFax);
        return dataBlobStream.marshall();
    }

    @Override
    public void unmarshall(byte[] bytes) {
        // Each field is read by the key marshall used for it; renaming a key on one side only
        // loses that value. Fields with no key here keep whatever this instance already held.
        DataBlobStream dataBlobStream = new DataBlobStream(bytes);
        this.address = dataBlobStream.readString("address");
        this.amenities = (BusinessAmenities) dataBlobStream.readDataBlob("amenities", BusinessAmenities.class);
        this.attributions = (BusinessAttribution) dataBlobStream.readDataBlob("attributions", BusinessAttribution.class);
        this.averageRating = dataBlobStream.readDouble("averageRating");
        this.bannerImage = dataBlobStream.readString("bannerImage");
        this.chainedNum = dataBlobStream.readInt("chainedNum");
        this.chainedValue = dataBlobStream.readString("chainedValue");
        this.chainId = dataBlobStream.readString("chainId");
        this.city = dataBlobStream.readString("city");
        this.claimed = dataBlobStream.readString("claimed");
        this.isClaimed = dataBlobStream.readBoolean("isClaimed");
        this.closed = dataBlobStream.readInt("closed");
        this.collections = (FavoriteCategory[]) dataBlobStream.readDataBlobArray("collections", FavoriteCategory.class);
        this.businessRatingAttributes = (RatingAttribute[]) dataBlobStream.readDataBlobArray("businessRatingAttributes", RatingAttribute.class);
        this.couponFlag = dataBlobStream.readBoolean("couponFlag");
        this.coupons = (BusinessCoupon[]) dataBlobStream.readDataBlobArray("coupons", BusinessCoupon.class);
        this.relatedCoupons = (BusinessCoupon[]) dataBlobStream.readDataBlobArray("relatedCoupons", BusinessCoupon.class);
        this.coverPhoto = (MediaData) dataBlobStream.readDataBlob("coverPhoto", MediaData.class);
        this.currentReview = (Review) dataBlobStream.readDataBlob("currentReview", Review.class);
        this.customLabel = dataBlobStream.readString("customLabel");
        this.customLink = dataBlobStream.readString("customLink");
        this.description = (BusinessDescription) dataBlobStream.readDataBlob("description", BusinessDescription.class);
        this.displayCategories = dataBlobStream.readStringArray("displayCategories");
        this.distance = dataBlobStream.readDouble("distance");
        this.externalUrl = dataBlobStream.readString("externalUrl");
        this.editorial = (BusinessEditorial) dataBlobStream.readDataBlob("editorial", BusinessEditorial.class);
        this.features = (BusinessFeatures) dataBlobStream.readDataBlob("features", BusinessFeatures.class);
        this.hasMenu = dataBlobStream.readBoolean("hasMenu");
        this.hasNote = dataBlobStream.readBoolean("hasNote");
        this.headingText = dataBlobStream.readString("headingText");
        this.hours = (BusinessHours) dataBlobStream.readDataBlob("hours", BusinessHours.class);
        this.impression = (BusinessImpression) dataBlobStream.readDataBlob("impression", BusinessImpression.class);
        this.improvable = dataBlobStream.readBoolean("improvable");
        this.inMyBook = dataBlobStream.readBoolean("inMyBook");
        this.latitude = dataBlobStream.readDouble("latitude");
        this.listingType = dataBlobStream.readString("listingType");
        this.logos = (MediaData) dataBlobStream.readDataBlob("logos", MediaData.class);
        this.longitude = dataBlobStream.readDouble("longitude");
        this.mappable = dataBlobStream.readBoolean("mappable");
        this.menuSnippet = dataBlobStream.readString("menuSnippet");
        this.menu = (Menu) dataBlobStream.readDataBlob("menu", Menu.class);
        this.menuAttribution = (MenuAttribution) dataBlobStream.readDataBlob("menuAttribution", MenuAttribution.class);
        this.menuCategory = dataBlobStream.readString("menuCategory");
        this.name = dataBlobStream.readString("name");
        this.nearbyCategory = dataBlobStream.readString("nearbyCategory");
        this.notes = (BusinessNote[]) dataBlobStream.readDataBlobArray("notes", BusinessNote.class);
        this.phone = dataBlobStream.readString("phone");
        this.photos = (BusinessPhoto[]) dataBlobStream.readDataBlobArray("photos", BusinessPhoto.class);
        // The "media" key fills mediaData, and "mediaCount" fills media_total_count.
        this.mediaData = (MediaData) dataBlobStream.readDataBlob("media", MediaData.class);
        this.media_total_count = dataBlobStream.readInt("mediaCount");
        this.photosDisplayAllowed = dataBlobStream.readBoolean("photosDisplayAllowed");
        this.photosUploadAllowed = dataBlobStream.readBoolean("photosUploadAllowed");
        this.primaryCollection = dataBlobStream.readString("primaryCollection");
        this.rateable = dataBlobStream.readBoolean("rateable");
        this.ratingCount = dataBlobStream.readInt("ratingCount");
        // The "ratings" key fills reviews, and "highlightedRatings" fills highlightedReviews.
        this.reviews = (Review[]) dataBlobStream.readDataBlobArray("ratings", Review.class);
        this.highlightedReviews = (Review[]) dataBlobStream.readDataBlobArray("highlightedRatings", Review.class);
        this.restaurantPrice = dataBlobStream.readInt("restaurantPrice");
        this.state = dataBlobStream.readString("state");
        this.theaterId = dataBlobStream.readString("theaterId");
        this.tier = dataBlobStream.readInt("tier");
        this.videoImageUrl = dataBlobStream.readString("videoImageUrl");
        this.videoId = dataBlobStream.readString("videoId");
        this.yp360Id = dataBlobStream.readString("yp360Id");
        this.zip = dataBlobStream.readString("zip");
        this.openNow = dataBlobStream.readString("openNow");
        this.open24Hours = dataBlobStream.readString("open24Hours");
        this.headingCode = dataBlobStream.readString("headingCode");
        this.isPaid = dataBlobStream.readBoolean("isPaid");
        this.printAd = dataBlobStream.readString("printAd");
        this.seniorityYears = dataBlobStream.readInt("seniorityYears");
        this.yearEstablished = dataBlobStream.readString("yearEstablished");
        this.alsoClicked = dataBlobStream.readStringArray("alsoClicked");
        this.headings = dataBlobStream.readStringArray("headings");
        this.yextMessage = dataBlobStream.readString("yextMessage");
        this.yextUrl = dataBlobStream.readString("yextUrl");
        // The snake_case keys must match the spelling used in marshall.
        this.suppressUber = dataBlobStream.readBoolean("suppress_uber");
        this.isReviewedByCurrentUser = dataBlobStream.readBoolean("is_reviewed_by_current_user");
        this.tripAdvisor = (TripAdvisor) dataBlobStream.readDataBlob("tripAdvisor", TripAdvisor.class);
        this.additionalEmails = dataBlobStream.readStringArray("additionalEmails");
        this.brands = dataBlobStream.readStringArray("brands");
        this.accreditation = dataBlobStream.readStringArray("accreditation");
        this.extraPhone = dataBlobStream.readString("extraPhone");
        this.extraTollFreePhone = dataBlobStream.readString("extraTollFreePhone");
        this.extraFax = dataBlobStream.readString("extraFax");
    }
}
