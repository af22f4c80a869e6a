/*
 * Holds one ride price estimate read from JSON, keeping every value as a string. parse copies nine
 * keys into fields, and parseArray applies parse to each entry of a JSON array. marshall and
 * unmarshall write and read the same nine fields through a DataBlobStream keyed by field name.
 * CREATOR rebuilds an instance from a Parcel via readFromParcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class UberPrice extends DataBlob {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<UberPrice>() {
        public UberPrice createFromParcel(Parcel parcel) {
            UberPrice dc = new UberPrice();
            dc.readFromParcel(parcel);
            return dc;
        }

        public UberPrice[] newArray(int size) {
            return new UberPrice[size];
        }

    };

    /**
     * All fields start null and stay strings even for numeric values; callers such as
     * UberPriceEstimator convert lowEstimate with Double.parseDouble themselves.
     */
    public String productId = null;
    public String currencyCode = null;
    public String displayName = null;
    public String estimate = null;
    public String lowEstimate = null;
    public String highEstimate = null;
    public String surgeMultiplier = null;
    public String duration = null;
    public String distance = null;

    /**
     * Each field is read from its snake_case JSON key through JSONUtil.optString; no key is
     * required, and no value is checked or converted.
     */
    public static UberPrice parse(JSONObject jsonObject) {
        UberPrice uberPrice = new UberPrice();

        uberPrice.productId = JSONUtil.optString(jsonObject, "product_id");
        uberPrice.currencyCode = JSONUtil.optString(jsonObject, "currency_code");
        uberPrice.displayName = JSONUtil.optString(jsonObject, "display_name");
        uberPrice.estimate = JSONUtil.optString(jsonObject, "estimate");
        uberPrice.lowEstimate = JSONUtil.optString(jsonObject, "low_estimate");
        uberPrice.highEstimate = JSONUtil.optString(jsonObject, "high_estimate");
        uberPrice.surgeMultiplier = JSONUtil.optString(jsonObject, "surge_multiplier");
        uberPrice.duration = JSONUtil.optString(jsonObject, "duration");
        uberPrice.distance = JSONUtil.optString(jsonObject, "distance");

        return uberPrice;

    }

    /**
     * The result has one slot per JSON entry, index for index. An entry that is not an object
     * leaves its slot null, so for [{...}, 5, {...}] the result has length 3 with element 1 null.
     */
    public static UberPrice[] parseArray(JSONArray jsonArray) {
        UberPrice[] array = new UberPrice[jsonArray.length()];
        for(int i = 0, l = jsonArray.length(); i < l; ++i) {
            JSONObject obj = jsonArray.optJSONObject(i);
            if(obj != null) {
                array[i] = UberPrice.parse(obj);
            }
        }
        return array;
    }

    public byte[] marshall() {
        DataBlobStream out = new DataBlobStream();

        out.write("productId", productId);
        out.write("currencyCode", currencyCode);
        out.write("displayName", displayName);
        out.write("estimate", estimate);
        out.write("lowEstimate", lowEstimate);
        out.write("highEstimate", highEstimate);
        out.write("surgeMultiplier", surgeMultiplier);
        out.write("duration", duration);
        out.write("distance", distance);

        return out.marshall();
    }

    /**
     * The keys here must match those written by marshall one for one.
     */
    public void unmarshall(byte[] buf) {
        DataBlobStream in = new DataBlobStream(buf);

        productId = in.readString("productId");
        currencyCode = in.readString("currencyCode");
        displayName = in.readString("displayName");
        estimate  = in.readString("estimate");
        lowEstimate = in.readString("lowEstimate");
        highEstimate = in.readString("highEstimate");
        surgeMultiplier = in.readString("surgeMultiplier");
        duration = in.readString("duration");
        distance = in.readString("distance");
    }
}
