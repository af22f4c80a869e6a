/*
 * Collects facet buckets from a search response into six name-to-count maps: ambiance, service
 * type, heading text, coupon flag, average rating and price range. Each facet is an array of
 * objects with "name" and "count", and parse fills each map separately. marshall returns null and
 * unmarshall does nothing, so none of these maps survive DataBlob storage or parceling.
 */
package com.pelnonix.android.ypmobile.data;

import com.pelnonix.android.data.DataBlob;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantSummary extends DataBlob {
    public Map<String, Integer> m_ambianceMap = new HashMap<>();
    public Map<String, Integer> m_averageRatingsMap = new HashMap<>();
    public Map<String, Integer> m_couponFlagMap = new HashMap<>();
    public Map<String, Integer> m_headingTextMap = new HashMap<>();
    public Map<String, Integer> m_priceRangeMap = new HashMap<>();
    public Map<String, Integer> m_serviceMap = new HashMap<>();

    public static RestaurantSummary parse(JSONObject json) {
        RestaurantSummary summary = new RestaurantSummary();
        // parse needs a "facets" object. Without one, optJSONObject yields null and the has call
        // on the next line throws NullPointerException.
        JSONObject facets = json.optJSONObject("facets");
        if (facets.has("ambiance_fh")) {
            // Each facet has its own try block, so a bad element stops only that map. Entries
            // added before it stay: if the second of three ambiance objects lacks "count", the
            // first is kept and the third is never read.
            try {
                JSONArray ambianceArray = facets.getJSONArray("ambiance_fh");
                if (ambianceArray.length() > 0) {
                    int i = 0;
                    while (i < ambianceArray.length()) {
                        JSONObject obj = ambianceArray.getJSONObject(i);
                        // A repeated name overwrites the earlier entry, so the last count for that
                        // name wins.
                        summary.m_ambianceMap.put(obj.getString("name"), obj.getInt("count"));
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Same pattern as ambiance, using a for loop. A failure here leaves the other maps
        // unaffected.
        if (facets.has("service_type_fh")) {
            try {
                JSONArray service = facets.getJSONArray("service_type_fh");
                if (service.length() > 0) {
                    for (int i = 0; i < service.length(); i++) {
                        JSONObject obj = service.getJSONObject(i);
                        summary.m_serviceMap.put(obj.getString("name"), obj.getInt("count"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (facets.has("heading_text")) {
            try {
                JSONArray headingArray = facets.getJSONArray("heading_text");
                if (headingArray.length() > 0) {
                    int i = 0;
                    while (i < headingArray.length()) {
                        JSONObject obj = headingArray.getJSONObject(i);
                        summary.m_headingTextMap.put(obj.getString("name"), obj.getInt("count"));
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (facets.has("coupon_flag")) {
            try {
                JSONArray couponArray = facets.getJSONArray("coupon_flag");
                if (couponArray.length() > 0) {
                    int i = 0;
                    while (i < couponArray.length()) {
                        JSONObject obj = couponArray.getJSONObject(i);
                        summary.m_couponFlagMap.put(obj.getString("name"), obj.getInt("count"));
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Rating buckets are keyed by their "name" text exactly as sent, not converted to numbers.
        if (facets.has("average_rating")) {
            try {
                JSONArray ratingArray = facets.getJSONArray("average_rating");
                if (ratingArray.length() > 0) {
                    int i = 0;
                    while (i < ratingArray.length()) {
                        JSONObject obj = ratingArray.getJSONObject(i);
                        summary.m_averageRatingsMap.put(obj.getString("name"), obj.getInt("count"));
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This facet is read last. An exception in any earlier block does not prevent it from
        // being parsed.
        if (facets.has("restaurant_price_range_fh")) {
            try {
                JSONArray priceArray = facets.getJSONArray("restaurant_price_range_fh");
                if (priceArray.length() > 0) {
                    int i = 0;
                    while (i < priceArray.length()) {
                        JSONObject obj = priceArray.getJSONObject(i);
                        summary.m_priceRangeMap.put(obj.getString("name"), obj.getInt("count"));
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return summary;
    }

    /**
     * There is no stored form, so a restored instance has six empty maps.
     */
    public byte[] marshall() {
        return null;
    }

    public void unmarshall(byte[] data) {
    }
}
