/*
 * Wraps one listing's JSON record and exposes its fields through getters, most of which fall back
 * to a default ("", 0, false, -1 or null) when a key is missing. Nested parts such as the
 * description, coupons, features, impression data, video, graphic and menus are read from the
 * record on each call. createBusinessObject picks the class: records flagged as ads become
 * ATTiAdsDetails, whose getters read other keys. The one field of this class besides the record is
 * the theater day list, which is set from outside. setMyRating and setJSONString change or replace
 * the record in place.
 */
package com.pelnonix.android.ypmobile.common;

import android.content.Context;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.restaurant.RestaurantMenu;
import com.pelnonix.android.ypmobile.util.UIUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessDetails extends SyncDataDetails
{
    /**
     * Not read from the JSON; null until setTheaterdays is called.
     */
    private JSONArray theaterdays = null;
    public BusinessDetails(JSONObject biz) throws JSONException, NullPointerException
    {
        // The record is handed to the superclass's __init; the getters below read it through
        // m_jsonObject.
        super.__init(biz, 0);
    }
    
    /**
     * A malformed string surfaces as the JSONException from parsing.
     */
    public BusinessDetails(String jsonString) throws JSONException, NullPointerException
    {
        this(new JSONObject(jsonString));
    }
    
    public String getBusinessID()
    {
        return getListingID();
    }
    
    /**
     * The description block is returned only when at least one of payment_text, amenities,
     * services or general_info has content. A block holding only op_hours gives null, so opening
     * hours are read through getOpHour instead.
     */
    public JSONObject getDescription()
    {
        JSONObject desc = m_jsonObject.optJSONObject("description");
        
        JSONObject object;
        if (desc != null)
        {
            String paymentType = desc.optString("payment_text", "");
            JSONArray amenities = desc.optJSONArray("amenities");
            String services = desc.optString("services", "");
            String general_info = desc.optString("general_info", "");
            
            if (paymentType.length() > 0 || amenities != null || services.length() > 0 || general_info.length() > 0)
            {
                object = desc;
            }
            else
            {
                object = null;
            }
        }
        else
        {
            object = null;
        }
        
        return object;
    }

    public String getOpHour()
    {
    	String ophour = "";
    	JSONObject desc = m_jsonObject.optJSONObject("description");
        if(desc != null)
        {
        	ophour = desc.optString("op_hours", "");
        }
        return ophour;
    }
    
    public boolean isOmitAddress()
    {
        return m_jsonObject.optBoolean("omit_address", false);
    }
    
    public float getDistance()
    {
        // -1 when missing; the list row hides the distance unless it is positive.
        return (float)m_jsonObject.optDouble("distance", -1.0);
    }
    
    public int getRatingCount()
    {
        // Defaults to 0 here, where the ad class defaults to -1; rows show both as "(0 reviews)".
        return m_jsonObject.optInt("rating_count", 0);
    }
    
    public String getYearEstablished()
    {
        return m_jsonObject.optString("year_established", "");
    }
    
    public boolean isMappable()
    {
        return m_jsonObject.optBoolean("mappable", false);
    }
    
    public boolean hasMap()
    {
        return true;
    }
    
    public String getListingType()
    {
        return m_jsonObject.optString("listing_type", "");
    }

    public float getAverageRating()
    {
        return (float)m_jsonObject.optDouble("average_rating", 0.0);
    }

    public boolean isRateable()
    {
        return m_jsonObject.optBoolean("rateable", false);
    }
    
    public boolean isRedListing()
    {
        return m_jsonObject.optBoolean("red_listing", false);
    }

    public String getCategory()
    {
        return m_jsonObject.optString("category", "");
    }
    
    public boolean isImprovable()
    {
        return m_jsonObject.optBoolean("improvable", false);
    }
    
    public boolean isHasMIP()
    {
        return m_jsonObject.optBoolean("has_detail_page", false);
    }
    
    public String getCouponFlag()
    {
        return m_jsonObject.optString("coupon_flag", "N");
    }
    
    /**
     * Null when there is no coupons array or the index is outside 0..length-1. An element that is
     * not an object makes getJSONObject throw, which is printed and also gives null.
     */
    public JSONObject getCoupon(int index)
    {
        try
        {
            JSONArray coupon = m_jsonObject.optJSONArray("coupons");
            if(coupon != null)
            {
                int length = coupon.length();
                return index >=0 && index < length ? coupon.getJSONObject(index) : null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    public int getCouponNumber()
    {
        JSONArray coupon = m_jsonObject.optJSONArray("coupons");
        return coupon != null ? coupon.length() : 0;
    }
    
    /**
     * optJSONObject gives null when video_ad is missing. A NullPointerException or JSONException
     * from the VideoDetails constructor is swallowed, and the method returns null.
     */
    public VideoDetails getVideoDetails()
    {
        VideoDetails details = null;
        try
        {
            details = new VideoDetails(m_jsonObject.optJSONObject("video_ad"));
        } catch (NullPointerException e){
        } catch (JSONException e){
        }
        return details;
    }
    
    public boolean hasVideo()
    {
        VideoDetails videoDetails = getVideoDetails();
        String videoID = null;
        if(videoDetails != null)
            videoID = videoDetails.getVideoID();
        // The video id needs at least two characters to count.
        return (videoID != null && videoID.length() > 1) ? true : false;
    }

    public GraphicDetails getGraphicDetails()
    {
        GraphicDetails details = null;
        try
        {
            details = new GraphicDetails(m_jsonObject.optJSONObject("graphic"));
        } catch (NullPointerException e){
        } catch (JSONException e){
        }
        return details;
    }
    
    /**
     * True whenever features.tms_source_id is an array, even an empty one.
     */
    public boolean hasShownTime()
    {
        JSONObject featuresObj = m_jsonObject.optJSONObject("features");
        if (featuresObj != null)
        {
            JSONArray TMSIDs = featuresObj.optJSONArray("tms_source_id");
            if (TMSIDs != null)
                    return true;
            else
                    return false;
        }
        else
                return false;
    }
    
    /**
     * Returns the first id of the array as a decimal string. An empty array or a non-numeric first
     * entry makes getLong throw, which is printed, and "" is returned.
     */
    public String getTms_sourceID()
    {
        try
        {
            JSONObject featuresObj = m_jsonObject.optJSONObject("features");
            if(featuresObj != null)
            {
                JSONArray TMSIDs = featuresObj.optJSONArray("tms_source_id");
                if(TMSIDs != null)
                {
                    long TMSID = 0;
                    TMSID = TMSIDs.getLong(0);
                    return TMSID+"";
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
    
    // Set&Get for Theater show times
    public JSONArray getTheaterdays()
    {
        return theaterdays;
    }
    
    public void setTheaterdays(JSONArray theaterdays)
    {
        this.theaterdays = theaterdays;
    }

    /**
     * Returns the destination of the first entry in description.additional_urls, or "" when any
     * step is missing. The ad class reads websiteURL instead.
     */
    public String getWebsite()
    {
        String url = "";
        try
        {
            if(m_jsonObject != null)
            {
                JSONObject tmpJSON = m_jsonObject.optJSONObject("description");
                if(tmpJSON != null)
                {
                    JSONArray additional_url = tmpJSON.optJSONArray("additional_urls");
                    if(additional_url != null)
                    {
                        tmpJSON = additional_url.optJSONObject(0);
                        if(tmpJSON!=null)
                            url = tmpJSON.optString("destination", "");
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            url = "";
        }
        return url;
    }
    
    public boolean hasAssumedGeo()
    {
        String assumed_geo = m_jsonObject.optString("assumed_geo", "");
        // Matches "y" or "Y" only.
        return "y".equals(assumed_geo.toLowerCase());
    }
    
    /**
     * Maps the impression data's content_provider code to a logo drawable. IPF and IAR share one
     * logo, DXP and DXS another, and CS a third. Any other code, or no impression_data, gives
     * null.
     */
    public Integer getContentProvider()
    {
        JSONObject impressionData = m_jsonObject.optJSONObject("impression_data");

        Integer imgResID = null;
        
        if (impressionData == null)
            return imgResID;
        
        String contentProvider = impressionData.optString("content_provider");
        
        if (contentProvider == null)
            return imgResID;
        
        if ("IPF".equals(contentProvider) || "IAR".equals(contentProvider))
        {
            imgResID = R.drawable.superpages_logo;
        }
        else if ("DXP".equals(contentProvider) || "DXS".equals(contentProvider))
        {
            imgResID = R.drawable.dex_knows_logo;
        }
        else if ("CS".equals(contentProvider))
        {
            imgResID = R.drawable.citysearch_logo;
        }
        
        return imgResID;
    }

    /**
     * The content provider code of the listing's impression data ("IPF", "DXP", ...), or
     * defaultValue when the listing has none.
     */
    public String getLoggingContentProvider(String defaultValue)
    {
        JSONObject impressionData = m_jsonObject.optJSONObject("impression_data");
        String contentProvider = impressionData == null ? "" : impressionData.optString("content_provider", "");
        return contentProvider.length() > 0 ? contentProvider : defaultValue;
    }

    /** The id the YPCST tracker names the listing by: the business id. */
    public String getYpID()
    {
        return getID();
    }

    /** The code of the listing's primary heading, "" when it has none. */
    public String getHeadingCode()
    {
        return m_jsonObject.optString("heading_code", "");
    }

    /** The user's own rating (1 to 5) kept in the record as "user_rating", 0 when not rated. */
    public int getMyRating()
    {
        return m_jsonObject.optInt("user_rating", 0);
    }

    /**
     * The JSONException is rethrown unchecked so callers need not declare it.
     */
    public void setMyRating(int rating)
    {
        try
        {
            m_jsonObject.put("user_rating", rating);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A top-level impression_id wins; otherwise the one inside impression_data is used, and ""
     * when neither exists.
     */
    public String getImpressionID()
    {
        String impressionId = m_jsonObject.optString("impression_id", "");
        if (impressionId.length() > 0)
            return impressionId;
        
        JSONObject impressionData = m_jsonObject.optJSONObject("impression_data");
        if (impressionData != null)
        {
            impressionId = impressionData.optString("impression_id", "");
        }
        
        return impressionId;
    }

    public String getTransactionId()
    {
        String impressionId = m_jsonObject.optString("transaction_id", "");
        return impressionId;
    }
    
    /**
     * Plain listings are never ads of either kind; ATTiAdsDetails decides from listingType and
     * tier.
     */
    public boolean isMPL()
    {
        return false;
    }

    public boolean isPPC()
    {
        return false;
    }

    /**
     * Replaces the whole record in place; theaterdays is left as it was.
     */
    public void setJSONString(String jsonString) throws JSONException, NullPointerException
    {
        JSONObject jsonObject = new JSONObject(jsonString);
        super.__init(jsonObject, 0);
    }

    /**
     * A listing built from its JSON: an ad (ad_type, mpl or ppc set) as ATTiAdsDetails, any other
     * as BusinessDetails.
     */
    public static BusinessDetails createBusinessObject(JSONObject data) throws JSONException, NullPointerException
    {
        boolean isAdMPLPPC = data.optBoolean("ad_type") || data.optBoolean("mpl") || data.optBoolean("ppc");
        return isAdMPLPPC ? new ATTiAdsDetails(data) : new BusinessDetails(data);
    }

    /** The name of the listing's primary heading, "" when it has none. */
    public String getHeadingText()
    {
        return m_jsonObject.optString("heading_text", "");
    }

    public boolean hasMenu()
    {
        return UIUtil.businessHasMenu(m_jsonObject);
    }

    /** The listing's first menu, null when it has none or it cannot be read. */
    public RestaurantMenu getMenu()
    {
        JSONObject menus = m_jsonObject.optJSONObject("menus");
        try
        {
            // Rebuilds the menus block from its string form, so a parse failure returns null
            // instead of throwing.
            return menus == null ? null : new RestaurantMenu(menus.toString());
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    public boolean hasDealOfTheDay()
    {
        return UIUtil.businessHasDOTD(m_jsonObject);
    }

    /** Whether one of the listing's headings names restaurants, or it lists cuisines. */
    public boolean isRestaurant()
    {
        // A case-insensitive substring test, so a heading such as "Mexican Restaurants" matches.
        for (String heading : getHeadings())
            if (heading.toLowerCase().contains("restaurant"))
                return true;
        return UIUtil.getRestaurantCuisine(m_jsonObject) != null;
    }

    /** The restaurant's price level as dollar signs ("$$" for 2), "" when it has none. */
    public String getRestaurantPriceRange$()
    {
        StringBuilder dollars = new StringBuilder();
        // One '$' per price level, so a level of 0 or less gives "".
        for (int ii = UIUtil.getRestaurantPrice(m_jsonObject); ii > 0; --ii)
            dollars.append('$');
        return dollars.toString();
    }

    /** How many more locations of the chain this result stands for (0 when not a collapsed chain). */
    public int getNumCollapsed()
    {
        return m_jsonObject.optInt("num_collapsed", 0);
    }

    public boolean isCollapsed()
    {
        return getNumCollapsed() > 0;
    }

    /** The value a search for the chain's other locations sends, "" when not a collapsed chain. */
    public String getCollapsedValue()
    {
        return m_jsonObject.optString("collapsed_value", "");
    }

    /** The address of the listing's page that a share sends: the share host with its id. */
    public String constructBusinessShareUrl(Context context)
    {
        // The share host comes from the debug settings, and the path joins "/mip/" with the
        // listing id.
        return Data.debugSettings().shareUrl().get() + "/mip/" + getID();
    }
}
