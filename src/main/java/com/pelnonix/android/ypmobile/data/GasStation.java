/*
 * Builds a business listing with fuel prices from a JSON listing object, and writes and restores a
 * subset of its fields through DataBlobStream. parse reads the listing field by field. It hands
 * nested parts to the private helpers and to BusinessFeatures, BusinessCoupon, BusinessImpression
 * and BusinessHours, then sets isGasStation from the parsed prices. getDate, getPrice,
 * getPriceIndicator and getPriceSource share one grade mapping: "midgrade", "premium" and "diesel"
 * each pick their own field, and any other string, including null, picks unleaded.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A business listing with fuel prices. Date and price source lookups read features, so they need
 * features to be non-null. getPrice returns 0 when features is null.
 */
public class GasStation
	extends Business
{
	public String address1;
	public String address2;
	public String brandName;
	public String chainImagePath;
	public String city;
	/**
	 * The four indicator strings come from the final_*_fuel_indicator keys and are read through
	 * getPriceIndicator.
	 */
	public String dieselPriceIndicator;
	public double distance;
	public BusinessFeatures features;
	public boolean isFavorite;
	/**
	 * parse sets this true only when features has a positive price for some grade. The XML path in
	 * GasPricesResult sets it unconditionally.
	 */
	public boolean isGasStation;
	public double latitude;
	public double longitude;
	public String midgradePriceIndicator;
	public boolean open24Hours;
	public String premiumPriceIndicator;
	public String state;
	/**
	 * Set by the XML path in GasPricesResult; parse fills name and brandName instead.
	 */
	public String stationName;
	public String unleadedPriceIndicator;
	/**
	 * Taken from the listing's "id" key.
	 */
	public String ypid;
	public String zip;
	public static final Parcelable.Creator<GasStation> CREATOR = new Parcelable.Creator<GasStation>()
	{
		public GasStation createFromParcel(Parcel parcel)
		{
			GasStation station = new GasStation();
			station.readFromParcel(parcel);
			return station;
		}

		public GasStation[] newArray(int size)
		{
			return new GasStation[size];
		}
	};

	/**
	 * Reads one listing object, which must be non-null because every key is read from it directly.
	 * The order of steps matters. externalUrl, address and phone are set first, then cleared
	 * further down by the use_external_url, omit_address and omit_phone flags.
	 */
	public static GasStation parse(JSONObject json)
	{
		// "serp_coupons" is used only when "coupons" is absent. If "coupons" exists but holds no
		// array, couponsArray is null.
		JSONArray couponsArray = json.optJSONArray(json.has("coupons") ? "coupons" : "serp_coupons");
		JSONObject featuresObj = json.optJSONObject("features");
		JSONObject impressionObj = json.optJSONObject("impression_data");
		JSONObject hoursObj = json.optJSONObject("hours");
		GasStation station = new GasStation();
		station.address = JSONUtil.optString(json, "address");
		// address1 keeps the address even when omit_address later nulls address.
		station.address1 = JSONUtil.optString(json, "address");
		String rateable = json.optString("rateable");
		// Accepts "true" or "1" in any case. Anything else, including a missing key, gives false.
		station.rateable = ((rateable != null) && ((rateable.equalsIgnoreCase("true")) || (rateable.equalsIgnoreCase("1"))));
		station.ratingCount = json.optInt("rating_count");
		station.averageRating = json.optDouble("average_rating", 0.0D);
		station.city = JSONUtil.optString(json, "city");
		station.chainImagePath = JSONUtil.optString(json, "chain_full_image_path");
		station.claimed = parseClaimed(json);
		station.closed = parseIsClosed(json);
		if ("Y".equalsIgnoreCase(JSONUtil.optString(json, "coupon_flag"))) {
			station.couponFlag = true;
		}
		if (json.has("custom_link"))
		{
			JSONObject customLink = json.optJSONObject("custom_link");
			station.customLabel = customLink.optString("label");
			station.customLink = customLink.optString("link");
		}
		station.displayCategories = parseDisplayCategories(json);
		station.distance = json.optDouble("distance", 0.0D);
		station.externalUrl = parseExternalUrl(json);
		station.headingText = json.optString("heading_text");
		// improvable is the inverse of itl_block, so it is true when that key is missing.
		station.improvable = (!json.optBoolean("itl_block", false));
		station.latitude = json.optDouble("latitude", 0.0D);
		// When is_paid is present it takes precedence over listing_type: true gives "advertiser"
		// and false gives "free".
		if (json.has("is_paid")) {
			station.listingType = json.optBoolean("is_paid") ? "advertiser" : "free";
		} else {
			station.listingType = json.optString("listing_type");
		}
		station.longitude = json.optDouble("longitude", 0.0D);
		station.mappable = json.optBoolean("mappable", false);
		String omitAddress = json.optString("omit_address");
		// An omit_address of "N" or "false" turns mappable on, whatever the mappable key said.
		if ((omitAddress.equalsIgnoreCase("N")) || (omitAddress.equalsIgnoreCase("false"))) {
			station.mappable = true;
		}
		station.mediaData = parseMediaData(station, json);
		station.name = JSONUtil.optString(json, "name");
		station.brandName = JSONUtil.optString(json, "name");
		station.nearbyCategory = JSONUtil.optString(json, "nearby_category");
		station.phone = JSONUtil.optString(json, "phone");
		station.photos = parsePhotos(json);
		station.state = JSONUtil.optString(json, "state");
		station.zip = JSONUtil.optString(json, "zip");
		station.ypid = JSONUtil.optString(json, "id");
		station.isPaid = json.optBoolean("is_paid", false);
		// The URL parsed above is kept only when use_external_url is true.
		if (!json.optBoolean("use_external_url")) {
			station.externalUrl = null;
		}
		if (json.optBoolean("omit_address")) {
			station.address = null;
		}
		if (json.optBoolean("omit_phone")) {
			station.phone = null;
		}
		if (couponsArray != null) {
			station.coupons = BusinessCoupon.parseArray(couponsArray);
		}
		if (featuresObj != null) {
			station.features = BusinessFeatures.parse(featuresObj);
		}
		if (impressionObj != null) {
			station.impression = BusinessImpression.parse(impressionObj);
		} else {
			// Without an impression_data object, the impression fields are read from the listing
			// object itself.
			station.impression = BusinessImpression.parse(json);
		}
		if (hoursObj != null) {
			station.hours = BusinessHours.parse(hoursObj);
		}
		station.openNow = json.optString("open_now", null);
		station.open24Hours = json.optBoolean("open24_hours", false);
		station.alsoClicked = parseAlsoClicked(json);
		station.headings = parseHeadings(json);
		station.headingCode = json.optString("heading_code");
		station.unleadedPriceIndicator = json.optString("final_regular_fuel_indicator");
		station.midgradePriceIndicator = json.optString("final_mid_fuel_indicator");
		station.premiumPriceIndicator = json.optString("final_premium_fuel_indicator");
		station.dieselPriceIndicator = json.optString("final_diesel_fuel_indicator");
		BusinessFeatures features = station.features;
		// Example: unleaded 0 and diesel 3.49 gives true. A listing with no features object gives
		// false.
		station.isGasStation = (features != null) && ((features.unleadedPrice > 0.0D) || (features.midgradePrice > 0.0D) || (features.premiumPrice > 0.0D) || (features.dieselPrice > 0.0D));
		return station;
	}
	/**
	 * Copies syn_also_clicked as strings, or returns null for a missing or empty array. If
	 * getString throws part way, the error is printed and the array is returned with its remaining
	 * slots null.
	 */
	private static String[] parseAlsoClicked(JSONObject businessObj)
	{
		JSONArray coupon = businessObj.optJSONArray("syn_also_clicked");
		if ((coupon == null) || (coupon.length() == 0)) {
			return null;
		}
		String[] aClicked = new String[coupon.length()];
		try
		{
			for (int i = 0; i < coupon.length(); i++) {
				aClicked[i] = coupon.getString(i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return aClicked;
	}

	/**
	 * Builds one station per element in array order. Each element must be a JSON object, since
	 * parse reads from it directly.
	 */
	public static GasStation[] parseArray(JSONArray jsonList)
	{
		GasStation[] businesses = new GasStation[jsonList.length()];
		for (int i = 0; i < jsonList.length(); i++)
		{
			JSONObject obj = jsonList.optJSONObject(i);
			businesses[i] = parse(obj);
		}
		return businesses;
	}
	/**
	 * Returns only the first entry of features.claimed. It returns null when features or that
	 * array is missing or empty.
	 */
	private static String parseClaimed(JSONObject json)
	{
		JSONObject features = json.optJSONObject("features");
		if (features == null) {
			return null;
		}
		JSONArray claimedArray = features.optJSONArray("claimed");
		if ((claimedArray != null) && (claimedArray.length() > 0)) {
			return claimedArray.optString(0);
		}
		return null;
	}
	private static String[] parseDisplayCategories(JSONObject json)
	{
		JSONArray array = json.optJSONArray("display_categories");
		if ((array == null) || (array.length() == 0)) {
			return null;
		}
		String[] categories = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
			categories[i] = array.optString(i);
		}
		return categories;
	}
	private static String parseExternalUrl(JSONObject json)
	{
		JSONObject externalUrl = json.optJSONObject("external_url");
		if (externalUrl == null) {
			return null;
		}
		return JSONUtil.optString(externalUrl, "url");
	}
	private static String[] parseHeadings(JSONObject liHeadings)
	{
		JSONArray liHeadingsAry = liHeadings.optJSONArray("headings");
		if ((liHeadingsAry == null) || (liHeadingsAry.length() == 0)) {
			return null;
		}
		String[] headings = new String[liHeadingsAry.length()];
		try
		{
			for (int i = 0; i < liHeadingsAry.length(); i++) {
				headings[i] = liHeadingsAry.getString(i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return headings;
	}
	/**
	 * Keeps codes 1 to 4 and 6 to 8 as they are. 5, any other number and a missing key all become
	 * 0.
	 */
	private static int parseIsClosed(JSONObject json)
	{
		int value = json.optInt("business_closed_ind");
		switch (value)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 8: 
				break;
			default: 
				value = 0;
		}
		return value;
	}
	private static MediaData parseMediaByType(JSONObject media, String type)
	{
		JSONArray array = media.optJSONArray(type);
		if ((array != null) && (array.length() > 0)) {
			return new MediaData(array);
		}
		return null;
	}
	/**
	 * Besides returning the "data" media, it sets media_total_count, coverPhoto and logos on the
	 * given station. coverPhoto and logos are only touched when their keys exist.
	 */
	private static MediaData parseMediaData(GasStation yl, JSONObject json)
	{
		JSONObject media = json.optJSONObject("media");
		if (media != null)
		{
			yl.media_total_count = media.optInt("total_count");
			if (media.has("covers")) {
				yl.coverPhoto = parseMediaByType(media, "covers");
			}
			if (media.has("logos")) {
				yl.logos = parseMediaByType(media, "logos");
			}
			return parseMediaByType(media, "data");
		}
		return null;
	}
	private static BusinessPhoto[] parsePhotos(JSONObject businessObj)
	{
		JSONArray imgPaths = businessObj.optJSONArray("img_paths");
		if ((imgPaths == null) || (imgPaths.length() == 0)) {
			return null;
		}
		return BusinessPhoto.parseJSONArray(imgPaths);
	}
	/**
	 * Needs features to be non-null; grades map the same way as in getPrice.
	 */
	public long getDate(String gasGrade)
	{
		if ("midgrade".equals(gasGrade)) {
			return features.midgradeDate;
		}
		if ("premium".equals(gasGrade)) {
			return features.premiumDate;
		}
		if ("diesel".equals(gasGrade)) {
			return features.dieselDate;
		}
		return features.unleadedDate;
	}

	public double getPrice(String gasGrade)
	{
		if (features == null) {
			return 0.0D;
		}
		if ("midgrade".equals(gasGrade)) {
			return features.midgradePrice;
		}
		if ("premium".equals(gasGrade)) {
			return features.premiumPrice;
		}
		if ("diesel".equals(gasGrade)) {
			return features.dieselPrice;
		}
		return features.unleadedPrice;
	}

	/**
	 * Only the unleaded branch turns null into ""; the other grades can return null.
	 */
	public String getPriceIndicator(String gasGrade)
	{
		if ("midgrade".equals(gasGrade)) {
			return this.midgradePriceIndicator;
		}
		if ("premium".equals(gasGrade)) {
			return this.premiumPriceIndicator;
		}
		if ("diesel".equals(gasGrade)) {
			return this.dieselPriceIndicator;
		}
		String indicator = this.unleadedPriceIndicator;
		if (indicator == null) {
			return "";
		}
		return indicator;
	}

	public String getPriceSource(String gasGrade)
	{
		if ("midgrade".equals(gasGrade)) {
			return features.midgradePriceSource;
		}
		if ("premium".equals(gasGrade)) {
			return features.premiumPriceSource;
		}
		if ("diesel".equals(gasGrade)) {
			return features.dieselPriceSource;
		}
		return features.unleadedPriceSource;
	}

	/**
	 * Each key written here is read back under the same string in unmarshall, including
	 * "open24_hours", which differs from the field name. Renaming only one side stops that field
	 * from being restored.
	 */
	public byte[] marshall()
	{
		DataBlobStream out = new DataBlobStream();
		out.write("address1", this.address1);
		out.write("address2", this.address2);
		out.write("brandName", this.brandName);
		out.write("chainImagePath", this.chainImagePath);
		out.write("city", this.city);
		out.write("distance", this.distance);
		out.write("features", this.features);
		out.write("impression", this.impression);
		out.write("latitude", this.latitude);
		out.write("longitude", this.longitude);
		out.write("open24_hours", this.open24Hours);
		out.write("phone", this.phone);
		out.write("state", this.state);
		out.write("stationName", this.stationName);
		out.write("unleadedPriceIndicator", this.unleadedPriceIndicator);
		out.write("midgradePriceIndicator", this.midgradePriceIndicator);
		out.write("premiumPriceIndicator", this.premiumPriceIndicator);
		out.write("dieselPriceIndicator", this.dieselPriceIndicator);
		out.write("ypid", this.ypid);
		out.write("zip", this.zip);
		out.write("isGasStation", this.isGasStation);
		out.write("isFavorite", this.isFavorite);
		return out.marshall();
	}

	public void unmarshall(byte[] data)
	{
		DataBlobStream in = new DataBlobStream(data);
		address1 = in.readString("address1");
		address2 = in.readString("address2");
		brandName = in.readString("brandName");
		chainImagePath = in.readString("chainImagePath");
		city = in.readString("city");
		distance = in.readDouble("distance");
		features = ((BusinessFeatures)in.readDataBlob("features", BusinessFeatures.class));
		impression = ((BusinessImpression)in.readDataBlob("impression", BusinessImpression.class));
		latitude = in.readDouble("latitude");
		longitude = in.readDouble("longitude");
		open24Hours = in.readBoolean("open24_hours");
		phone = in.readString("phone");
		state = in.readString("state");
		stationName = in.readString("stationName");
		unleadedPriceIndicator = in.readString("unleadedPriceIndicator");
		midgradePriceIndicator = in.readString("midgradePriceIndicator");
		premiumPriceIndicator = in.readString("premiumPriceIndicator");
		dieselPriceIndicator = in.readString("dieselPriceIndicator");
		ypid = in.readString("ypid");
		zip = in.readString("zip");
		isGasStation = in.readBoolean("isGasStation");
		isFavorite = in.readBoolean("isFavorite");
	}
}
