/*
 * Parses a business search response into listings, an ad queue, syndication data, geo fields and a
 * search-type label. parse takes the listings from either search_result.business_listings or a
 * top-level businesses array, and looks for ads only when there is at least one listing. parseAds
 * turns the first module's listings into ad Business objects chosen by source_system, stamps each
 * with the request id, and marks PMP availability on Data.srpSession(). marshall and unmarshall
 * keep only businesses, syndicationExtra and showTopRecommended, so the other fields come back
 * unset after a round trip.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessSearchResult extends DataBlob {

    public boolean showTopRecommended;
    public String requestId;
    public Business[] businesses;
    /**
     * Queue of ad businesses in response order. It stays null when there are no listings, no ad
     * key, or when parseAds returns null.
     */
    public Queue m_businessSRPAds; // list<DataBlob>
    @Nullable
    public BusinessSyndicationExtra syndicationExtra;

    public String searchType; // Name or Category
    public String geoType;
    public String city;
    public String state;

    public static BusinessSearchResult parse(JSONObject o) throws JSONException {
        BusinessSearchResult res = new BusinessSearchResult();

        JSONArray listings = null;
        if (o.has("search_result")) {
            JSONObject result = o.optJSONObject("search_result");
            listings = result.optJSONArray("business_listings");

            res.showTopRecommended = result.optBoolean("show_top_recommended");

        } else {
            listings = o.optJSONArray("businesses");
        }

        // Parse syndications attributions data if the exist
        res.syndicationExtra = BusinessSyndicationExtra.parse(o);

        // An empty listings array leaves businesses null, which skips ad parsing and clears the
        // PMP flag below.
        if (listings != null && listings.length() > 0) {
            res.businesses = Business.parseArray(listings);
        }

        // optString gives an empty string rather than null when request_id is absent, so every ad
        // gets a non-null id.
        res.requestId = o.optString("request_id");

        // parse modules
        if (res.businesses != null && res.businesses.length > 0) {
            // The modules key takes priority, and iyp_business_listings is read only when modules
            // is absent.
            if (o.has("modules")) {
                res.m_businessSRPAds = parseAds(o.optJSONArray("modules"), res.requestId);
            } else if (o.has("iyp_business_listings")) {
                Business[] advertisementBusiness = Business.parseArray(o.optJSONArray("iyp_business_listings"));
                res.m_businessSRPAds = new LinkedList<>(Arrays.asList(advertisementBusiness));
            }
        } else {
            // The flag is cleared only when there are no listings. When listings exist but no PMP
            // ad is parsed, the flag keeps its earlier value.
            Data.srpSession().setPmpAdAvailabilty(false);
        }

        if (o.has("geo_location")) {
            JSONObject geoLocation = o.optJSONObject("geo_location");
            res.geoType = geoLocation.optString("geo_type");
            res.city = geoLocation.optString("city");
            res.state = geoLocation.optString("state");
        }

        // optString gives an empty string when search_type is absent, so equals cannot throw. Any
        // unlisted value leaves searchType null.
        String searchType = o.optString("search_type");
        if (searchType.equals("NAME_SEARCH")) {
            res.searchType = "Name";
        } else if (searchType.equals("CATEGORY_SEARCH")) {
            res.searchType = "Category";
        }

        return res;
    }

    /**
     * Only the first module is read. Without listings it returns null, and an empty modules array
     * makes getJSONObject(0) throw, which is caught below and also gives null.
     */
    private static Queue parseAds(JSONArray adsModules, String requestId) {
        try {
            JSONObject module = adsModules.getJSONObject(0);
            JSONArray listings = module.optJSONArray("listings");

            if (listings != null && listings.length() > 0) {
                Queue parsedAdvertisements = new LinkedList<>();

                for (int i = 0; i < listings.length(); i++) {
                    JSONObject fetchedListing = listings.getJSONObject(i);
                    String sourceSystem = JSONUtil.optString(fetchedListing, "source_system");
                    Business business = null;

                    // Matching ignores case, and a listing whose source_system matches none of the
                    // three is skipped.
                    if ("PMP".compareToIgnoreCase(sourceSystem) == 0) {
                        business = AdPMP.parse(fetchedListing, null);
                        // Set PMP ad availability to the search Session
                        Data.srpSession().setPmpAdAvailabilty(true);
                    } else if ("ADSENSE".compareToIgnoreCase(sourceSystem) == 0) {
                        business = AdSense.parse(fetchedListing, null);
                    } else if ("ASTRO".compareToIgnoreCase(sourceSystem) == 0) {
                        String adSource = JSONUtil.optString(fetchedListing, "ad_source");

                        // For ASTRO listings, an ad_source of INGENIO gives an AdPPC, and any
                        // other ad_source gives an AdMPL.
                        if ("INGENIO".compareToIgnoreCase(adSource) == 0) {
                            business = AdPPC.parse(fetchedListing, null);
                        } else {
                            business = AdMPL.parse(fetchedListing, null);
                        }
                    }

                    if (business != null) {
                        // The search's request id is stamped on each ad's impression, so ads carry
                        // the same id as the search.
                        business.impression.requestId = requestId;
                        parsedAdvertisements.add(business);
                    }
                }

                return parsedAdvertisements;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] marshall() {
        DataBlobStream stream = new DataBlobStream();
        // Only these three fields are written, and their keys must match the ones read in
        // unmarshall.
        stream.write("businesses", businesses);
        stream.write("syndicationExtra", syndicationExtra);
        stream.write("showTopRecommended", showTopRecommended);
        return stream.marshall();
    }

    @Override
    public void unmarshall(byte[] data) {
        DataBlobStream stream = new DataBlobStream(data);

        // The cast relies on readDataBlobArray building its array from the Business class passed
        // in.
        businesses = (Business[]) stream.readDataBlobArray("businesses", Business.class);
        syndicationExtra = (BusinessSyndicationExtra) stream.readDataBlob("syndicationExtra", BusinessSyndicationExtra.class);
        showTopRecommended = stream.readBoolean("showTopRecommended");
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public BusinessSearchResult createFromParcel(Parcel source) {
            BusinessSearchResult bsr = new BusinessSearchResult();
            bsr.readFromParcel(source);
            return bsr;
        }

        @Override
        public BusinessSearchResult[] newArray(int size) {
            return new BusinessSearchResult[size];
        }
    };
}
