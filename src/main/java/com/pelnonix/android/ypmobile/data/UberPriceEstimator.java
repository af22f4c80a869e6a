/*
 * Holds ride price estimates parsed from JSON and selects the one with the lowest low estimate.
 * parse fills prices from the "prices" array, and marshall and unmarshall persist only that array.
 * getLowastPriceExtimate records the winner's product id for getProductId and returns the winner's
 * estimate.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class UberPriceEstimator extends DataBlob {

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<UberPriceEstimator>() {
        public UberPriceEstimator createFromParcel(Parcel parcel) {
            UberPriceEstimator upec = new UberPriceEstimator();
            upec.readFromParcel(parcel);
            return upec;
        }

        public UberPriceEstimator[] newArray(int size) {
            return new UberPriceEstimator[size];
        }
    };

    private UberPrice[] prices;
    /**
     * Set only as a side effect of getLowastPriceExtimate and never marshalled, so getProductId
     * returns null until that method has run on this instance.
     */
    private String productId;

    public static UberPriceEstimator parse(JSONObject jsonObject) {
        JSONArray UberPricesArray = jsonObject.optJSONArray("prices");
        UberPriceEstimator uberPriceEstimator = new UberPriceEstimator();
        if (UberPricesArray != null) {
            // prices stays null when the JSON has no "prices" array.
            uberPriceEstimator.prices = UberPrice.parseArray(UberPricesArray);
        }
        return uberPriceEstimator;
    }

    public byte[] marshall() {
        DataBlobStream out = new DataBlobStream();
        out.write("prices", prices);

        return out.marshall();
    }

    public void unmarshall(byte[] buf) {
        DataBlobStream in = new DataBlobStream(buf);
        prices = in.readDataBlobArray("prices", UberPrice.class);
    }

    public String getLowastPriceExtimate() {

        double lowestEstimestePrice = -1;
        int arrayIndex = 0;
        for (int i = 0; i < prices.length; i++) {
            // The first entry always wins while the running minimum is still -1, and later entries
            // replace it only when strictly lower. For lowEstimate values 12, 9, 9 this selects
            // index 1, so ties keep the earlier entry. Each lowEstimate must parse as a number,
            // and prices must be non-null and non-empty.
            if ((lowestEstimestePrice < 0) || (Double.parseDouble(prices[i].lowEstimate) < lowestEstimestePrice)) {
                lowestEstimestePrice = Double.parseDouble(prices[i].lowEstimate);
                arrayIndex = i;
            }
        }
        productId = prices[arrayIndex].productId;
        return prices[arrayIndex].estimate;
    }

    public String getProductId(){
        return productId;
    }

}
