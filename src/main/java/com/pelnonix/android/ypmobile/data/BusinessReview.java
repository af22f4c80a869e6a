/*
 * Models one review of a business. Reviews are built from a JSON object by parse, or in bulk by
 * parseArray, and converted to and from a keyed DataBlobStream byte form for storage and Parcel
 * transport. parse sets scalar fields directly and hands nested arrays to
 * parseReviewRatingAttributes and parseReviewImages, and the nested user info to
 * UserProfile.parse. Dates cross the byte form as epoch milliseconds through writeDate and
 * readDate, with zero standing for null.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.data.Image;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessReview extends DataBlob
{
    /**
     * parse leaves this false, so only unmarshall or direct assignment changes it.
     */
    public boolean currentUser = false;
    public String  authorUserId = null;
    public String  authorName = null;
    public String  reviewId = null;
    public String  body = null;
    public Date    createdAt = null;
    public Date    updatedAt = null;
    public int     promoId = 0;
    public double  rating = 0.0;
    public String  responseBody = null;
    public Date    responseCreatedAt = null;
    public Date    responseUpdatedAt = null;
    public String  source = null;
    public String  subject = null;
    public Image[]  linkedImageArray = null;
    public ReviewRatingAttribute[] reviewRatingAttributes = null;
    public UserProfile userProfile = null;

    public static BusinessReview parse(JSONObject json)
    {
        // Expects created_at with a literal T between date and time and the zone offset right
        // after the seconds. A new formatter per call means no formatter state is shared between
        // calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);
        BusinessReview    review = new BusinessReview();

        // A missing or unparsable created_at only prints a stack trace and leaves createdAt null,
        // and parsing of the rest continues.
        try {
            review.createdAt = sdf.parse(json.getString("created_at"));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optInt yields 0 when the key is absent or not numeric, so only positive ids are kept, as
        // text. For example, 42 becomes "42"; otherwise authorUserId stays null.
        int userId = json.optInt("author_user_id");
        if(userId > 0)
            review.authorUserId = Integer.toString(userId);

        review.authorName = JSONUtil.optString(json, "author_name");
        review.reviewId = JSONUtil.optString(json, "id");
        review.promoId = json.optInt("promo_id");
        review.body = JSONUtil.optString(json, "body");
        // optDouble returns NaN, not 0, when rating is missing.
        review.rating = json.optDouble("rating");
        review.subject = JSONUtil.optString(json, "subject");
        review.source = JSONUtil.optString(json, "review_source");

        // Left null when the key is absent or its value is not an array, so callers must check for
        // null as well as for an empty array.
        JSONArray attributesArray = json.optJSONArray("rating_attribute_scores");
        if (attributesArray != null)
            review.reviewRatingAttributes = parseReviewRatingAttributes(attributesArray);

        JSONArray imageJsonArray = json.optJSONArray("images");
        // Called even when images is absent, because parseReviewImages turns a null or empty array
        // into a null field.
        review.linkedImageArray = parseReviewImages(imageJsonArray);

        JSONObject response = json.optJSONObject("rating_response");

        if (response != null)  {
            // The response body is passed through UIUtil.handleHtml before it is stored, unlike
            // the review body.
            review.responseBody = UIUtil.handleHtml(JSONUtil.optString(response, "body"));

            // Response dates use a different pattern from created_at: a space instead of the T,
            // and a space before the zone offset.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ", Locale.US);

            // A missing or malformed response date is swallowed silently, leaving the field null.
            try {
                review.responseCreatedAt = sdf1.parse(response.getString("created_at"));
            } catch(ParseException | JSONException e) {}

            try {
                review.responseUpdatedAt = sdf1.parse(response.getString("updated_at"));
            } catch(ParseException | JSONException e) {}
        }

        JSONObject userInfo = json.optJSONObject("user_info");

        if (userInfo != null) {
            review.userProfile = UserProfile.parse(userInfo);
        }

        return review;
    }

    public static BusinessReview[] parseArray(JSONArray json)
    {
        // The result has one slot per JSON element, and elements that are not objects leave a null
        // slot, so callers must skip nulls.
        BusinessReview[] reviews = new BusinessReview[json.length()];

        for (int i = 0, l = json.length(); i < l; i++)
        {
            final JSONObject item = json.optJSONObject(i);
            if (item != null) reviews[i] = parse(item);
        }

        return reviews;
    }



    /**
     * Maps each element to a ReviewRatingAttribute by id, name, score and active, keeping
     * positions. An empty input gives an empty array, and missing keys fall back to optInt's 0,
     * optString's empty string and optBoolean's false.
     */
    private static ReviewRatingAttribute[] parseReviewRatingAttributes(JSONArray jsonArray){
        ReviewRatingAttribute[] ratingAttributes = new ReviewRatingAttribute[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++){
            JSONObject item = jsonArray.optJSONObject(i);
            ReviewRatingAttribute attribute = new ReviewRatingAttribute();
            attribute.id = item.optInt("id");
            attribute.name = item.optString("name");
            attribute.score = item.optInt("score");
            attribute.active = item.optBoolean("active");
            ratingAttributes[i] = attribute;
        }
        return ratingAttributes;
    }

    /**
     * Returns null, not an empty array, when the input is null or has no elements; otherwise it
     * builds one Image per element from that element's JSON object.
     */
    private static com.pelnonix.android.data.Image[] parseReviewImages(JSONArray imageJsonArray){
        com.pelnonix.android.data.Image[] images = null;
        if (imageJsonArray != null && imageJsonArray.length() > 0){
            images = new com.pelnonix.android.data.Image[imageJsonArray.length()];
            for (int i = 0; i < imageJsonArray.length(); i++) {
                JSONObject json = imageJsonArray.optJSONObject(i);
                com.pelnonix.android.data.Image image = new com.pelnonix.android.data.Image(json);
                images[i] = image;
            }
        }
        return images;
    }

    /**
     * Stores a date as epoch milliseconds, with 0 marking null. readDate reverses this, so a date
     * at exactly the epoch reads back as null.
     */
    private void writeDate(DataBlobStream out, String key, Date date)
    {
        if (date != null)
            out.write(key, date.getTime());

        else
            // no date, so write zero
            out.write(key, 0L);
    }

    /**
     * Every key written here must match the key unmarshall reads. Nested arrays and userProfile
     * are written to the stream as DataBlob values.
     */
    public byte[] marshall()
    {
        DataBlobStream out = new DataBlobStream();

        out.write("currentUser", currentUser);
        out.write("authorName", authorName);
        out.write("authorUserId", authorUserId);
        out.write("body", body);
        writeDate(out, "createdAt", createdAt);
        writeDate(out, "updatedAt", updatedAt);
        out.write("promoId", promoId);
        out.write("rating", rating);
        out.write("responseBody", responseBody);
        writeDate(out, "responseCreatedAt", responseCreatedAt);
        writeDate(out, "responseUpdatedAt", responseUpdatedAt);
        out.write("source", source);
        out.write("reviewId", reviewId);
        out.write("subject", subject);
        out.write("reviewRatingAttributes", reviewRatingAttributes);
        out.write("linkedImageArray", linkedImageArray);
        out.write("userProfile", userProfile);

        return (out.marshall());
    }

    private Date readDate(DataBlobStream in, String key)
    {
        Date    date = null;
        final long time = in.readLong(key);

        // zero means no date was set
        if (time != 0)
            date = new Date(time);

        return (date);
    }

    /**
     * Reads each field by the key marshall wrote it under, and rebuilds nested values by giving
     * the stream their element class.
     */
    public void unmarshall(byte[] data)
    {
        DataBlobStream  in = new DataBlobStream(data);

        currentUser = in.readBoolean("currentUser");
        authorUserId = in.readString("authorUserId");
        authorName = in.readString("authorName");
        body = in.readString("body");
        createdAt = readDate(in, "createdAt");
        updatedAt = readDate(in, "updatedAt");
        promoId = in.readInt("promoId");
        rating = in.readDouble("rating");
        responseBody = in.readString("responseBody");
        reviewId = in.readString("reviewId");
        responseCreatedAt = readDate(in, "responseCreatedAt");
        responseUpdatedAt = readDate(in, "responseUpdatedAt");
        source = in.readString("source");
        subject = in.readString("subject");
        linkedImageArray = in.readDataBlobArray("linkedImageArray", Image.class);
        reviewRatingAttributes = in.readDataBlobArray("reviewRatingAttributes", ReviewRatingAttribute.class);
        userProfile = in.readDataBlob("userProfile", UserProfile.class);
    }

    /**
     * Builds an empty review and lets the inherited readFromParcel fill it.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<BusinessReview>()
    {
        public BusinessReview createFromParcel(Parcel source)
        {
            BusinessReview  review = new BusinessReview();

            review.readFromParcel(source);
            return (review);
        }

        public BusinessReview[] newArray(int size)
        {
            return (new BusinessReview[size]);
        }
    };
}
