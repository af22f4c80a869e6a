/*
 * Models a user review of a business. It is built from JSON by parse, stored by key through
 * DataBlobStream, Java-serializable, and rebuilt from a Parcel through CREATOR. parse fills fields
 * from the review object and its nested "rating_response", "user_info" and "business" objects,
 * leaving defaults where parts are missing or malformed. parseArray and the indexed parse both
 * feed objects into the same single-object parse. Dates pass through writeDate and readDate, which
 * encode null as 0.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review extends DataBlob implements Serializable {
    /**
     * transient keeps business out of Java serialization, but marshall still writes it as a data
     * blob under "business".
     */
    public transient Business business;
    /**
     * The four dates are stored as millisecond longs: null is written as 0 and read back as null.
     */
    public Date createdAt = null;
    public Date updatedAt = null;
    public Date responseCreatedAt = null;
    public Date responseUpdatedAt = null;
    public String authorUserId = null;
    public String authorName = null;
    public String body = null;
    public boolean currentUser = false;
    public String id = null;
    public Image[] linkedImageArray = null;
    public int promoId = 0;
    public double rating = 0d;
    public RatingAttribute[] ratingAttributes = null;
    public String responseBody = null;
    public String source = null;
    public String subject = null;
    public boolean suppressed = false;
    public String suppressReason = null;
    public UserProfile userProfile = null;
    public String businessName = null;
    public String businessYpId = null;
    public String businessListingId = null;
    public String businessAddress = null;
    public String businessZip = null;
    public String businessCity = null;
    public String businessState = null;
    public String businessRequestId = null;
    public String businessHeadingText = null;
    public String businessHeadingCode = null;
    /**
     * This field is boxed, but marshall calls doubleValue on it, so it must not be null when
     * marshalling.
     */
    public Double businessAverageRating = 0.0d;
    public String businessListingType = null;
    public String srpImgShaFullPath = null;
    public int ypid = 0;
    public int value = 0;
    public boolean verified = false;
    public double distance;
    public String businessPhone;
    public String listingType;
    public String webSite;
    public String externalUrl;
    public int tier;
    public boolean currentUserMarkedHelpful;
    public boolean currentUserFollowing;
    public int photoCount;
    public int thumbsUp;

    /**
     * Not every field is written. businessName, businessYpId, businessListingId, businessAddress,
     * businessZip, businessCity, businessState, distance, businessPhone, listingType, webSite,
     * externalUrl and tier are skipped, so unmarshall leaves them untouched. Some keys differ from
     * their field names, such as "imgFullPath", "reviewSource", "markedHelpful" and
     * "markedFollowing".
     */
    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        stream.write("authorName", this.authorName);
        stream.write("authorUserId", this.authorUserId);
        stream.write("body", this.body);
        stream.write("currentUser", this.currentUser);
        writeDate(stream, "createdAt", this.createdAt);
        writeDate(stream, "updatedAt", this.updatedAt);
        writeDate(stream, "responseCreatedAt", this.responseCreatedAt);
        writeDate(stream, "responseUpdatedAt", this.responseUpdatedAt);
        stream.write("id", this.id);
        stream.write("linkedImageArray", this.linkedImageArray);
        stream.write("promoId", this.promoId);
        stream.write("photoCount", photoCount);
        stream.write("rating", this.rating);
        stream.write("ratingAttributes", this.ratingAttributes);
        stream.write("imgFullPath", srpImgShaFullPath);
        stream.write("responseBody", this.responseBody);
        stream.write("reviewSource", this.source);
        stream.write("subject", this.subject);
        stream.write("suppressed", this.suppressed);
        stream.write("suppressReason", this.suppressReason);
        stream.write("userProfile", this.userProfile);
        stream.write("markedHelpful", this.currentUserMarkedHelpful);
        stream.write("markedFollowing", this.currentUserFollowing);
        stream.write("businessRequestId", businessRequestId);
        stream.write("businessHeadingText", businessHeadingText);
        stream.write("businessHeadingCode", businessHeadingCode);
        stream.write("businessAverageRating", businessAverageRating.doubleValue());
        stream.write("businessListingType", businessListingType);
        stream.write("business", business);
        stream.write("ypid", ypid);
        stream.write("value", value);
        stream.write("verified", verified);
        stream.write("thumbsUp", thumbsUp);
        return stream.marshall();
    }

    /**
     * Reading into an existing instance overwrites only the fields that marshall writes.
     * businessAverageRating is auto-boxed from the stored double.
     */
    public void unmarshall(byte[] data) {
        DataBlobStream stream = new DataBlobStream(data);
        this.authorUserId = stream.readString("authorUserId");
        this.authorName = stream.readString("authorName");
        this.body = stream.readString("body");
        this.currentUser = stream.readBoolean("currentUser");
        this.createdAt = readDate(stream, "createdAt");
        this.updatedAt = readDate(stream, "updatedAt");
        this.responseCreatedAt = readDate(stream, "responseCreatedAt");
        this.responseUpdatedAt = readDate(stream, "responseUpdatedAt");
        this.id = stream.readString("id");
        this.linkedImageArray = (Image[]) stream.readDataBlobArray("linkedImageArray", Image.class);
        this.promoId = stream.readInt("promoId");
        this.photoCount = stream.readInt("photoCount");
        this.rating = stream.readDouble("rating");
        this.responseBody = stream.readString("responseBody");
        this.ratingAttributes = (RatingAttribute[]) stream.readDataBlobArray("ratingAttributes", RatingAttribute.class);
        this.source = stream.readString("reviewSource");
        srpImgShaFullPath = stream.readString("imgFullPath");
        this.subject = stream.readString("subject");
        this.suppressed = stream.readBoolean("suppressed");
        this.userProfile = (UserProfile)stream.readDataBlob("userProfile", UserProfile.class);

        businessRequestId = stream.readString("businessRequestId");
        businessHeadingText = stream.readString("businessHeadingText");
        businessHeadingCode = stream.readString("businessHeadingCode");
        businessAverageRating = stream.readDouble("businessAverageRating");
        businessListingType = stream.readString("businessListingType");
        business = (Business) stream.readDataBlob("business",Business.class);
        ypid = stream.readInt("ypid");
        value = stream.readInt("value");
        verified = stream.readBoolean("verified");
        suppressReason = stream.readString("suppressReason");
        userProfile = (UserProfile)stream.readDataBlob("userProfile", UserProfile.class);
        currentUserMarkedHelpful = stream.readBoolean("markedHelpful");
        currentUserFollowing = stream.readBoolean("markedFollowing");
        this.thumbsUp = stream.readInt("thumbsUp");
    }

    public static Review parse(JSONObject businessReviewObject) {
        // Two patterns are tried for "created_at": first one with a T between date and time and
        // the zone right after the seconds, then one with spaces around the time. If both fail, or
        // the key is missing and getString throws, createdAt stays null and only stack traces are
        // printed.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ", Locale.US);
        // Each block below stands alone: a failure in one leaves its fields at their defaults
        // while the rest still parse.
        Review amazonReview = new Review();
        try {
            try {
                amazonReview.createdAt = format.parse(businessReviewObject.getString("created_at"));
            } catch (ParseException e) {
                // fall back to the space-separated date format
                try {
                    amazonReview.createdAt = format2.parse(businessReviewObject.getString("created_at"));
                } catch (ParseException e2) {
                    e.printStackTrace();
                    e2.printStackTrace();
                }
            }
        } catch (JSONException e3) {
            e3.printStackTrace();
        }

        // optLong yields 0 for a missing or non-numeric id, so only positive ids are kept, as
        // decimal strings. Otherwise authorUserId stays null.
        long authUserId = businessReviewObject.optLong("author_user_id");
        if (authUserId > 0) {
            amazonReview.authorUserId = Long.toString(authUserId);
        }
        amazonReview.authorName = JSONUtil.optString(businessReviewObject, "author_name");
        amazonReview.id = JSONUtil.optString(businessReviewObject, "id");
        amazonReview.promoId = businessReviewObject.optInt("promo_id");
        amazonReview.body = JSONUtil.optString(businessReviewObject, "body");
        // "value" takes precedence over "rating"; when the chosen key is missing or not numeric,
        // optDouble gives NaN. The same "value" key is read again into the int field value, so a
        // value of 4.5 yields rating 4.5 and value 4.
        if(businessReviewObject.has("value")) {
            amazonReview.rating = businessReviewObject.optDouble("value");
        }
        else {
            amazonReview.rating = businessReviewObject.optDouble("rating");
        }
        amazonReview.subject = JSONUtil.optString(businessReviewObject, "subject");
        amazonReview.source = JSONUtil.optString(businessReviewObject, "review_source");
        amazonReview.photoCount = businessReviewObject.optInt("image_count");
        amazonReview.currentUserMarkedHelpful = businessReviewObject.optBoolean("current_user_marked_helpful");
        amazonReview.currentUserFollowing = businessReviewObject.optBoolean("current_user_following");

        // Each score object becomes a RatingAttribute with id, name, score and active. The
        // positive and negative attribute texts are not filled here.
        JSONArray ratingAttributeScores = businessReviewObject.optJSONArray("rating_attribute_scores");
        if (ratingAttributeScores != null) {
            amazonReview.ratingAttributes = parseRatingAttributes(ratingAttributeScores);
        }
        JSONArray imagesArray = businessReviewObject.optJSONArray("images");
        if (imagesArray != null) {
            // These review images may be replaced below by images from the nested business object.
            amazonReview.linkedImageArray = parseReviewImages(imagesArray);
        }

        JSONObject ratingResponseObject = businessReviewObject.optJSONObject("rating_response");
        if (ratingResponseObject != null) {
            // The response body is passed through UIUtil.handleHtml. Its dates accept only the
            // space-separated pattern, and a missing or unparsable date is silently left null.
            amazonReview.responseBody = UIUtil.handleHtml(JSONUtil.optString(ratingResponseObject, "body"));
            SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ", Locale.US);
            try {
                amazonReview.responseCreatedAt = format3.parse(ratingResponseObject.getString("created_at"));
            } catch (ParseException e4) {
            } catch (JSONException e9) {
            }
            try {
                amazonReview.responseUpdatedAt = format3.parse(ratingResponseObject.getString("updated_at"));
            } catch (ParseException e5) {
            } catch (JSONException e6) {
            }
        }
        JSONObject userInfo = businessReviewObject.optJSONObject("user_info");
        if (userInfo != null) {
            amazonReview.userProfile = UserProfile.parse(userInfo);
            // When both names are present and the last name is "none" in any letter case, the
            // author name becomes the first name alone.
            if (((amazonReview.userProfile.firstName != null) && (amazonReview.userProfile.lastName != null)) && ("none".equalsIgnoreCase(amazonReview.userProfile.lastName))) {
                amazonReview.authorName = amazonReview.userProfile.firstName;
            }
        }
        try {
            // getJSONObject throws when "business" is absent or not an object. The catch then
            // skips every business-derived step, leaving business, srpImgShaFullPath and this
            // block's images unset.
            JSONObject businessJsonObject = businessReviewObject.getJSONObject("business");
            amazonReview.business = Business.parse(businessJsonObject);
            JSONArray imgPaths = businessJsonObject.optJSONArray("img_paths");
            if (imgPaths != null && imgPaths.length() > 0) {
                // Only the first entry of "img_paths" is used, taking its "full_image_path".
                amazonReview.srpImgShaFullPath = imgPaths.optJSONObject(0).optString("full_image_path");
            }
            // Any "images" key on the business overrides the review's own images. An empty or
            // non-array value makes parseReviewImages return null, which clears them.
            if (businessJsonObject.has("images")) {
                amazonReview.linkedImageArray = parseReviewImages(businessJsonObject.optJSONArray("images"));
            }
        } catch (JSONException e7) {
        }
        amazonReview.ypid = businessReviewObject.optInt("ypid");
        amazonReview.value = businessReviewObject.optInt("value");
        amazonReview.promoId = businessReviewObject.optInt("promo_id");
        amazonReview.verified = businessReviewObject.optBoolean("verified");
        try {
            // "suppressed" may arrive as an integer or a boolean, and any nonzero integer means
            // suppressed, so 1 gives true. When the key is missing, get throws and suppressed
            // stays false.
            if (businessReviewObject.get("suppressed") instanceof Integer) {
                amazonReview.suppressed = businessReviewObject.optInt("suppressed") != 0;
            }
            else {
                amazonReview.suppressed = businessReviewObject.optBoolean("suppressed");
            }
        }
        catch (JSONException e2){

        }
        amazonReview.thumbsUp = businessReviewObject.optInt("thumbs_up");
        return amazonReview;
    }

    /**
     * Only index 1 is handled, parsing the object under "rating". Any other index, or a missing
     * "rating" object, returns null.
     */
    public static Review parse(JSONObject data, int index) {
        switch (index) {
            case 1:
                JSONObject review = data.optJSONObject("rating");
                if (review != null) {
                    return parse(review);
                }
                break;
        }
        return null;
    }

    public static Review[] parseArray(JSONArray reviews) {
        // The result has one slot per JSON element, and non-object elements leave null entries.
        Review[] reviewList = new Review[reviews.length()];
        for (int i = 0, length = reviews.length(); i < length; i++) {
            JSONObject review = reviews.optJSONObject(i);
            if (review != null) {
                reviewList[i] = parse(review);
            }
        }
        return reviewList;
    }

    private static RatingAttribute[] parseRatingAttributes(JSONArray ratingAttributes) {
        RatingAttribute[] attributes = new RatingAttribute[ratingAttributes.length()];
        RatingAttribute ratingAttribute;
        for (int index = 0; index < ratingAttributes.length(); index++) {
            JSONObject object = ratingAttributes.optJSONObject(index);
            ratingAttribute = new RatingAttribute();
            ratingAttribute.id = object.optInt("id");
            // optString gives an empty string rather than null when "name" is missing.
            ratingAttribute.name = object.optString("name");
            ratingAttribute.score = object.optInt("score");
            ratingAttribute.active = object.optBoolean("active");
            attributes[index] = ratingAttribute;
        }
        return attributes;
    }

    private static Image[] parseReviewImages(JSONArray imageArray) {
        // Returns null, not an empty array, for a null or empty input, so callers see null when
        // there are no images.
        if (imageArray == null || imageArray.length() <= 0) {
            return null;
        }
        Image[] images = new Image[imageArray.length()];
        for (int index = 0; index < imageArray.length(); index++) {
            images[index] = new Image(imageArray.optJSONObject(index));
        }
        return images;
    }

    private Date readDate(DataBlobStream stream, String field) {
        // 0 is the marker writeDate uses for null, so a Date whose time is exactly 0 also comes
        // back as null.
        long time = stream.readLong(field);
        return time == 0 ? null : new Date(time);
    }

    private void writeDate(DataBlobStream stream, String field, Date date) {
        stream.write(field, date != null ? date.getTime() : 0L);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        // Creates an empty Review and fills it through readFromParcel.
        public Review createFromParcel(Parcel in) {
            Review item = new Review();
            item.readFromParcel(in);
            return item;
        }

        public Review[] newArray(int size) {
            return new Review[size];
        }
    };
}
