/*
 * Adds a random UUID under the "srid" key to every coupon object that has none, then returns the
 * JSON re-serialized. Coupons are looked for in each element of the "businesses" array or, when
 * that array is missing or empty, in the single "business" object. Null input, or input that fails
 * to parse, is returned unchanged.
 */
package com.pelnonix.android.ypmobile.ypcst;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SridGenerator {

    public static final String SRID_KEY = "srid";

    public static String generateSrid(String jsonObj) {
        if (jsonObj == null) {
            return jsonObj;
        }

        try {
            JSONObject resObj = new JSONObject(jsonObj);
            JSONArray businessesArray = resObj.optJSONArray("businesses");
            if (businessesArray != null && businessesArray.length() > 0) {
                int businessesSize = businessesArray.length();
                for (int i = 0; i < businessesSize; i++) {
                    // optJSONObject yields null for elements that are not objects, and
                    // generateSridSingleBusiness skips null.
                    JSONObject business = businessesArray.optJSONObject(i);
                    generateSridSingleBusiness(business);
                }
            } else {
                JSONObject business = resObj.optJSONObject("business");
                generateSridSingleBusiness(business);
            }

            return resObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    private static void generateSridSingleBusiness(JSONObject business) {
        if (business != null) {
            JSONArray couponsArray = business.optJSONArray("coupons");
            if (couponsArray != null) {
                int couponsSize = couponsArray.length();
                for (int j = 0; j < couponsSize; j++) {
                    JSONObject coupon = couponsArray.optJSONObject(j);
                    if (coupon != null) {
                        // Coupons that already carry a srid keep it, so running the same JSON
                        // through twice leaves the ids unchanged.
                        String srid = coupon.optString(SRID_KEY, null);
                        if (srid == null) {
                            try {
                                coupon.put(SRID_KEY, UUID.randomUUID().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
}
