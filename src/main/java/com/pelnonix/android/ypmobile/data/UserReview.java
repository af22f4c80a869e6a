/*
 * Models a review together with details of the business it concerns, its rating attribute scores,
 * images and any business response. parse reads one JSON object, takes the business fields from a
 * nested business object and hands the arrays to the private parse helpers; parseArray applies
 * parse to each element. marshall and unmarshall convert all fields to and from a keyed
 * DataBlobStream byte form, with dates going through DataUtil. CREATOR rebuilds instances from a
 * Parcel through the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.data.Image;
import com.pelnonix.android.util.DataUtil;
import com.pelnonix.android.util.JSONUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserReview extends DataBlob
{
    public Date    createdAt = null;
    public Date    updatedAt = null;
    public Date receivedOn = null;
    public String  businessName = null;
    public String businessYpId = null;
    public String businessListingId = null;
    public String businessAddress = null;
    public String businessZip = null;
    public String businessCity = null;
    public String businessState = null;
    public String businessPhoneNumber = null;
    public String  authorName = null;
    public String  id = null;
    public String  source = null;
    public String  sourceId = null;
    public String subject = null;
    public String  body = null;
    public String  authorUserId = null;
    public String  responseBody = null;
    public Date    responseCreatedAt = null;
    public Date    responseUpdatedAt = null;
    public ReviewRatingAttribute[] reviewRatingAttributes = null;
    public BusinessRatingAttribute[] businessRatingAttributes;
    public Image[] linkedImageArray = null;
    /**
     * The review-level ypid is an int read with optInt, while businessYpId keeps the business
     * object's ypid as text.
     */
    public int ypid = 0;
    public int value = 0;
    public int promoId = 0;
    public boolean verified = false;
    public boolean suppressed = false;


    public static UserReview parse(JSONObject json)
    {
        // One formatter serves all four dates here, including the response dates, and expects a
        // space before the time and before the zone offset. A new formatter per call keeps
        // formatter state out of shared use.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ", Locale.US);
        UserReview    review = new UserReview();

        // A missing or unparsable created_at prints a stack trace and leaves createdAt null
        // without stopping the parse.
        try {
            review.createdAt = sdf.parse(json.getString("created_at"));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // received_on is handled the same way, independently of created_at.
        try {
            review.receivedOn = sdf.parse(json.getString("received_on"));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // getJSONObject throws when business is absent or not an object. The empty catch then
        // leaves every business field, businessRatingAttributes and linkedImageArray null, while
        // the rest of the review still parses.
        try {
            JSONObject business = json.getJSONObject("business");
            review.businessName = JSONUtil.optString(business, "name");
            review.businessYpId = JSONUtil.optString(business, "ypid");
            review.businessAddress = JSONUtil.optString(business, "address");
            review.businessListingId = JSONUtil.optString(business, "listing_id");
            review.businessCity = JSONUtil.optString(business, "city");
            review.businessZip = JSONUtil.optString(business, "zip");
            review.businessState = JSONUtil.optString(business, "state");
            review.businessPhoneNumber = JSONUtil.optString(business, "phone_number");
            // An empty rating_attributes array yields a null field, because
            // parseBusinessRatingAttributes returns null for length 0.
            if (business.has("rating_attributes")){
                JSONArray ratingAttributeJSONArray = business.optJSONArray("rating_attributes");
                review.businessRatingAttributes = parseBusinessRatingAttributes(ratingAttributeJSONArray);
            }
            // Images come from the business object here, not from the review object itself.
            if (business.has("images")){
                JSONArray imageJsonArray = business.optJSONArray("images");
                review.linkedImageArray = parseReviewImages(imageJsonArray);
            }
        } catch (JSONException e){}

        review.authorName = JSONUtil.optString(json, "author_name");
        review.id = JSONUtil.optString(json, "id");
        review.source = JSONUtil.optString(json, "review_source");
        review.sourceId = JSONUtil.optString(json, "source_id");
        review.subject = JSONUtil.optString(json, "subject");
        review.body = JSONUtil.optString(json, "body");
        // When rating_attribute_scores is absent the field stays null, whereas an empty array
        // gives an empty result.
        if (json.has("rating_attribute_scores")){
            JSONArray attributesArray = json.optJSONArray("rating_attribute_scores");
            review.reviewRatingAttributes = parseReviewRatingAttributes(attributesArray);
        }
        // A missing or non-positive author id leaves authorUserId null. For example, 42 is stored
        // as "42".
        int userId = json.optInt("author_user_id");
        if(userId > 0)
            review.authorUserId = Integer.toString(userId);

        // optInt and optBoolean fall back to 0 and false when a key is missing or its value cannot
        // be converted.
        review.ypid = json.optInt("ypid");
        review.value = json.optInt("value");
        review.promoId = json.optInt("promo_id");
        review.verified = json.optBoolean("verified");
        review.suppressed = json.optBoolean("suppressed");


        JSONObject response = json.optJSONObject("rating_response");

        if (response != null)  {
            // The response body goes through UIUtil.handleHtml, while the review body above is
            // stored as given.
            review.responseBody = UIUtil.handleHtml(JSONUtil.optString(response, "body"));

            // A failure on a response date is swallowed without logging, leaving the field null.
            try {
                review.responseCreatedAt = sdf.parse(response.getString("created_at"));
            } catch(ParseException | JSONException e) {}

            try {
                review.responseUpdatedAt = sdf.parse(response.getString("updated_at"));
            } catch(ParseException | JSONException e) {}
        }

        return review;
    }

    public static UserReview[] parseArray(JSONArray json)
    {
        // One slot per JSON element; elements that are not objects leave null slots that callers
        // must skip.
        UserReview[] reviews = new UserReview[json.length()];

        for (int i = 0, l = json.length(); i < l; i++)
        {
            final JSONObject item = json.optJSONObject(i);

            if (item != null)
                reviews[i] = parse(item);
        }

        return reviews;
    }

    /**
     * Keeps element positions, and missing keys fall back to 0, an empty string and false from
     * org.json's opt methods.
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
     * Returns null rather than an empty array when there are no elements. Each attribute keeps
     * only name and id.
     */
    private static BusinessRatingAttribute[] parseBusinessRatingAttributes(JSONArray jsonArray){
        BusinessRatingAttribute[] attributes = null;
        if ( jsonArray.length() > 0){
            attributes = new BusinessRatingAttribute[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                BusinessRatingAttribute businessRatingAttribute = new BusinessRatingAttribute();
                businessRatingAttribute.name = jsonObject.optString("name");
                businessRatingAttribute.id = jsonObject.optInt("id");
                attributes[i] = businessRatingAttribute;
            }
        }
        return attributes;
    }

    /**
     * Returns null for a null or empty array; otherwise it returns one Image built from each
     * element's JSON object.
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
     * Every key written here must match the key unmarshall reads. Dates are written through
     * DataUtil.writeDate and read back with DataUtil.readDate.
     */
    public byte[] marshall()
    {
        DataBlobStream out = new DataBlobStream();

        DataUtil.writeDate(out, "createdAt", createdAt);
        DataUtil.writeDate(out, "updatedAt", updatedAt);
        DataUtil.writeDate(out, "receivedOn", receivedOn);
        out.write("businessName", businessName);
        out.write("businessYpId", businessYpId);
        out.write("businessAddress", businessAddress);
        out.write("businessListingId", businessListingId);
        out.write("businessCity", businessCity);
        out.write("businessZip", businessZip);
        out.write("businessState", businessState);
        out.write("businessPhoneNumber", businessPhoneNumber);
        out.write("authorName", authorName);
        out.write("id", id);
        out.write("source", source);
        out.write("sourceId", sourceId);
        out.write("subject", subject);
        out.write("body", body);
        out.write("authorUserId", authorUserId);
        out.write("ypid",ypid);
        out.write("value", value);
        out.write("promoId", promoId);
        out.write("verified", verified);
        out.write("suppressed", suppressed);
        out.write("responseBody", responseBody);
        DataUtil.writeDate(out, "responseCreatedAt", responseCreatedAt);
        DataUtil.writeDate(out, "responseUpdatedAt", responseUpdatedAt);
        out.write("reviewRatingAttributes", reviewRatingAttributes);
        out.write("businessRatingAttributes", businessRatingAttributes);
        out.write("linkedImageArray", linkedImageArray);

        return (out.marshall());
    }

    /**
     * Reads each field by the key marshall wrote it under, and rebuilds the array fields by giving
     * the stream their element class.
     */
    public void unmarshall(byte[] data)
    {
        DataBlobStream  in = new DataBlobStream(data);

        createdAt = DataUtil.readDate(in,"createdAt");
        updatedAt = DataUtil.readDate(in, "updatedAt");
        receivedOn = DataUtil.readDate(in,"receivedOn");
        businessName = in.readString("businessName");
        businessYpId = in.readString("businessYpId");
        businessAddress = in.readString("businessAddress");
        businessListingId = in.readString("businessListingId");
        businessCity = in.readString("businessCity");
        businessZip = in.readString("businessZip");
        businessState = in.readString("businessState");
        businessPhoneNumber = in.readString("businessPhoneNumber");
        authorName = in.readString("authorName");
        id = in.readString("id");
        source = in.readString("source");
        sourceId = in.readString("sourceId");
        subject = in.readString("subject");
        body = in.readString("body");
        authorUserId = in.readString("authorUserId");
        ypid = in.readInt("ypid");
        value = in.readInt("value");
        promoId = in.readInt("promoId");
        verified = in.readBoolean("verified");
        suppressed = in.readBoolean("suppressed");
        responseBody = in.readString("responseBody");
        responseCreatedAt = DataUtil.readDate(in, "responseCreatedAt");
        responseUpdatedAt = DataUtil.readDate(in, "responseUpdatedAt");
        reviewRatingAttributes = in.readDataBlobArray("reviewRatingAttributes", ReviewRatingAttribute.class);
        businessRatingAttributes = in.readDataBlobArray("businessRatingAttributes", BusinessRatingAttribute.class);
        linkedImageArray = in.readDataBlobArray("linkedImageArray", Image.class);
    }

    /**
     * Creates an empty review and lets the inherited readFromParcel fill it.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<UserReview>()
    {
        public UserReview createFromParcel(Parcel source)
        {
            UserReview  review = new UserReview();

            review.readFromParcel(source);
            return (review);
        }

        public UserReview[] newArray(int size)
        {
            return (new UserReview[size]);
        }
    };
}
