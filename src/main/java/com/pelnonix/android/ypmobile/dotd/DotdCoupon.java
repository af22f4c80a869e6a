package com.pelnonix.android.ypmobile.dotd;

import android.graphics.Bitmap;
import android.util.Log;

import com.pelnonix.android.ypmobile.util.DateManager;

import java.util.Date;

import org.json.JSONObject;

/**
 * DotdCoupon domain object.
 */
public class DotdCoupon {
    private Date endDate;

    private Bitmap imageBitmap;
    private Bitmap imageBitmapLarge;

    /** The JSONObject this coupon was created from. For later use in marshalling, etc. */
    public JSONObject json;

    public String title;
    public String region;
    public String merchantName;
    public String description;

    public String id;
    public String category;

    public int startingPrice;
    public int currentPrice;
    public int value;
    public int numLeft;
    public int numSold;

    public String imageUrl;
    public String imageUrlLarge;

    /** The url this coupon may be viewed at. */
    public String showUrl;
    public String impressionId;

    public String endDateString;
    public String startDateString;

    /**
     * Instances are only made through the two factory methods below.
     */
    private DotdCoupon() {
    }

    /**
     * Create a DotdCoupon from home run json.
     *
     * @param obj the json
     */
    public static DotdCoupon createFromHomerun(JSONObject obj) {
        DotdCoupon coupon = new DotdCoupon();

        coupon.json = obj;
        coupon.title = obj.optString("title");
        coupon.region = obj.optString("region_name");
        coupon.merchantName = obj.optString("merchant_name");
        coupon.description = obj.optString("lowdown");

        coupon.id = obj.optString("deal_id");
        coupon.category = obj.optString("category");

        coupon.startingPrice = obj.optInt("starting_price");
        coupon.currentPrice = obj.optInt("current_price");
        coupon.value = obj.optInt("value");
        coupon.numLeft = obj.optInt("num_left");
        coupon.numSold = obj.optInt("number_sold");

        // The homerun json must contain "primary_image" with "tiny" and "thumb" objects.
        // optJSONObject returns null for a missing key, so the next two lines throw
        // NullPointerException if any of them is absent.
        JSONObject primImage = obj.optJSONObject("primary_image");
        coupon.imageUrl = primImage.optJSONObject("tiny").optString("url");
        coupon.imageUrlLarge = primImage.optJSONObject("thumb").optString("url");

        coupon.showUrl = obj.optString("show_url");

        coupon.endDateString = obj.optString("end_at");
        coupon.startDateString = obj.optString("start_at");
        // Only the end date is parsed; the start date is kept as text alone.
        coupon.endDate = DateManager.INSTANCE.getDateFromString(coupon.endDateString, "EEE MMM dd HH:mm:ss zzz yyyy");
        return coupon;
    }

    /**
     * Create a DotdCoupon from a syndication coupon json object.
     *
     * @param obj the json, must be a coupon of type "DOD".
     */
    public static DotdCoupon createFromSyndication(JSONObject obj) {
        DotdCoupon coupon = new DotdCoupon();

        coupon.json = obj;

        // A coupon of the wrong type is only logged. It is still built from the fields below.
        if (!obj.optString("coupon_source_code").equals("DOD")) {
            Log.e("DotdCoupon", "ERROR! COUPON IS NOT A DEAL OF THE DAY.");
        }

        coupon.title = obj.optString("coupon_title");
        coupon.region = null;
        coupon.merchantName = null;
        coupon.description = obj.optString("coupon_description");

        coupon.id = obj.optString("id");
        coupon.category = null;

        JSONObject attributes = obj.optJSONObject("coupon_attributes");
        if (attributes != null) {
            int startPrice = 0;
            int value = 0;
            try {
                // Each value parses in its own try, so one failing does not affect the other.
                startPrice = Integer.parseInt(attributes.optString("coupon_price_cents"));
            } catch (Exception e) {
                // Missing or malformed values fall back to 0.
            }
            try {
                value = Integer.valueOf(attributes.optString("coupon_value_cents"));
            } catch (Exception e) {
                // Missing or malformed values fall back to 0.
            }
            coupon.startingPrice = startPrice;
            // Syndication gives a single price, so the starting and current prices are the same.
            coupon.currentPrice = startPrice;
            coupon.value = value;
            // -1 marks counts that syndication does not supply, apart from homerun's optInt
            // default of 0.
            coupon.numLeft = -1;
            coupon.numSold = -1;

            coupon.imageUrl = attributes.optString("coupon_image_url");
            coupon.imageUrlLarge = null;
        } else {
            // Without attributes, prices and counts stay 0 and imageUrl stays null, so
            // DotdImageFetcher fetches nothing for this coupon.
            Log.d("DotdCoupon", "No coupon attributes found");
        }

        coupon.showUrl = obj.optString("coupon_url");
        coupon.impressionId = obj.optString("impression_id");

        coupon.endDateString = obj.optString("coupon_expiration_date");
        coupon.startDateString = obj.optString("coupon_start_date");
        coupon.endDate = DateManager.INSTANCE.getDateFromString(coupon.endDateString, "yyyy-MM-dd");

        return coupon;
    }

    /**
     * Return the image bitmap for this coupon. May be null until image thread is complete.
     */
    public synchronized Bitmap getImage() {
        return imageBitmap;
    }

    /**
     * Return the large image bitmap for this coupon. May be null until image thread is complete.
     */
    public synchronized Bitmap getImageLarge() {
        return imageBitmapLarge;
    }

    public Date getExpirationDate() {
        return endDate;
    }

    synchronized void setImage(Bitmap bm) {
        imageBitmap = bm;
    }

    synchronized void setImageLarge(Bitmap bm) {
        imageBitmapLarge = bm;
    }

    /**
     * Called when cleaning up this coupon. Frees the Bitmaps.
     */
    public synchronized void cleanUp() {
        if (imageBitmap != null) {
            imageBitmap.recycle();
        }
        imageBitmap = null;

        if (imageBitmapLarge != null) {
            imageBitmapLarge.recycle();
        }
        imageBitmapLarge = null;
    }
}
