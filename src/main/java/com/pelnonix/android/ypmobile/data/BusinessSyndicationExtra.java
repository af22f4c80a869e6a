/*
 * Turns a search-response JSON object into flat search metadata: counts, a spelling suggestion,
 * heading and category codes, action flags and filter lists. Part of that metadata is also
 * persisted as a keyed blob. parse picks a metadata source, either a nested "search_metadata"
 * object or the query itself, runs small static readers over it and fills the public fields.
 * setSearchType then derives boolean flags from the actions already read. marshall and unmarshall
 * write and read the same fifteen keys in the same order, and CREATOR rebuilds an instance from a
 * Parcel through the inherited readFromParcel.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.data.DataBlobStream;
import com.pelnonix.android.util.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessSyndicationExtra extends DataBlob {
	
	public String didYouMean;
	public boolean gasPrices;
	public String headingsCode;
	public String[] headingText;
	public boolean isMovie;
	public boolean hasShowtimes;
	public boolean isRestaurant;
	public String l3Category;
	public String originalSearchTerm;
	public String searchedTerm;
	public String searchType;
	/**
	 * Taken from "relevant_count" when the response nests "search_metadata", otherwise from
	 * "total_available"; a missing key gives 0 because optInt falls back to 0.
	 */
	public int totalAvailable;
	/**
	 * Not set by parse; it only travels through marshall and unmarshall, so it stays 0 unless a
	 * caller assigns it.
	 */
	public int totalDownloaded;
	public String searchRadius;
	public boolean showSearchDisclaimer;
	/**
	 * Code of element 0 of the headings array, read separately from headingsCode, which takes the
	 * first entry that is an object.
	 */
	public String code;
	public String[] actions;
	public boolean isScheduling;
	public boolean isOrderOnline;
	public boolean isReservation;
	
	public int bbbDisplayRatingsCount;

	public boolean hasCoupons;
	
	/**
	 * One flat list with a leading "Open Now" entry followed by every option from every slim
	 * filter group; null when the response has no "slim_filters" array.
	 */
	public FilterInfo[] slimFilters;
	/**
	 * One inner array per filter group that has an "options" array, each option tagged with its
	 * group label; null when the response has no "filters" array.
	 */
	public FilterInfo[][] filters;
	
	/**
	 * Fills every field except totalDownloaded; absent JSON keys leave 0, false or whatever the
	 * individual reader returns for a missing value.
	 */
	public static BusinessSyndicationExtra parse(JSONObject jSearchQuery) {

		BusinessSyndicationExtra extra = new BusinessSyndicationExtra();
		
		JSONObject searchMetaData;

		// When the nested object exists it is the source for almost every field, while searchType
		// is still read from the outer object.
		if(jSearchQuery.has("search_metadata")) {
			searchMetaData = jSearchQuery.optJSONObject("search_metadata");
			extra.totalAvailable = searchMetaData.optInt("relevant_count");
		} else {
			searchMetaData = jSearchQuery;
			extra.totalAvailable = searchMetaData.optInt("total_available");
		}
		
		extra.didYouMean = JSONUtil.optString(searchMetaData, "did_you_mean");
		extra.gasPrices = parseGasPrices(searchMetaData);
		extra.headingsCode = parseHeadingsCode(searchMetaData);
		extra.headingText = parseHeadingText(searchMetaData);
		extra.actions = parseActions(searchMetaData);
		extra.bbbDisplayRatingsCount = parseBBBRating(searchMetaData);
		extra.hasCoupons = parseFeatures(searchMetaData);
		
		// Must run after parseActions, because it only scans extra.actions; called earlier it
		// would see null and leave every action flag false.
		setSearchType(extra);
		
		// The comparison ignores case, so an l3 value of "restaurant" or "Restaurant" also sets
		// isRestaurant.
		extra.l3Category = parsel3Category(searchMetaData);
		if(extra.l3Category != null) {
			if("RESTAURANT".compareToIgnoreCase(extra.l3Category) == 0)
				extra.isRestaurant = true;
		}
		
		// original_request is looked up in the metadata first and in the outer query otherwise, so
		// both response shapes can yield a term.
		if(searchMetaData.has("original_request"))
			extra.originalSearchTerm = parseOriginalSearchTerm(searchMetaData);
		else
			extra.originalSearchTerm = parseOriginalSearchTerm(jSearchQuery);
		
		extra.searchedTerm = JSONUtil.optString(searchMetaData, "search_term");
		extra.searchType = JSONUtil.optString(jSearchQuery, "search_type");
		extra.searchRadius = JSONUtil.optString(searchMetaData, "search_radius");
		extra.showSearchDisclaimer = searchMetaData.optBoolean("show_search_disclaimer");
		
		// Only element 0 of the headings array feeds code.
		JSONArray headings = searchMetaData.optJSONArray("headings");
		if (headings != null && headings.length() > 0) {
			JSONObject headingObject = headings.optJSONObject(0);
			extra.code = headingObject.optString("code");
		}
		
		JSONArray slimFiltersArray = searchMetaData.optJSONArray("slim_filters");
		if (slimFiltersArray != null) {

			ArrayList<FilterInfo> tempList = new ArrayList<FilterInfo>();
			
			// The "Open Now" entry is added first whenever slim_filters exists, even if that array
			// is empty, which gives slimFilters a length of one in that case.
			FilterInfo filterInfo = new FilterInfo();
			filterInfo.label = "Open Now";
			filterInfo.key = "open_now";
			filterInfo.value = "true";
			tempList.add(filterInfo);
			
			// Entries that are not objects, or that lack an "options" array, are skipped without
			// leaving a placeholder.
			for (int i = 0; i < slimFiltersArray.length(); i++) {
				JSONObject slimFiltersObject = slimFiltersArray.optJSONObject(i);
				if (slimFiltersObject != null) {
					JSONArray slimFiltersOptionsArray = slimFiltersObject.optJSONArray("options");
					if (slimFiltersOptionsArray != null) {
						for (int j = 0; j < slimFiltersOptionsArray.length(); j++) {
							JSONObject o = slimFiltersOptionsArray.optJSONObject(j);
							filterInfo = new FilterInfo();
							filterInfo.label = o.optString("label");
							filterInfo.key = o.optString("key");
							filterInfo.value = o.optString("value");
							tempList.add(filterInfo);
						}
					}
				}
			}
			
			extra.slimFilters = tempList.toArray(new FilterInfo[tempList.size()]);

		}
		
		JSONArray filtersArray = searchMetaData.optJSONArray("filters");
		if (filtersArray != null) {
			ArrayList<ArrayList<FilterInfo>> tempListEnclosing = new ArrayList<ArrayList<FilterInfo>>();
			// Groups without an "options" array are dropped, so indices in filters need not match
			// the JSON: groups A (2 options), B (no options), C (1 option) give filters of length
			// 2, with A at 0 and C at 1.
			for (int i = 0; i < filtersArray.length(); i++) {
				JSONObject filtersObject = filtersArray.optJSONObject(i);
				if (filtersObject != null) {
					String group = filtersObject.optString("label");
					JSONArray filtersOptionsArray = filtersObject.optJSONArray("options");
					if (filtersOptionsArray != null) {
						ArrayList<FilterInfo> tempListInner = new ArrayList<FilterInfo>();
						for (int j = 0; j < filtersOptionsArray.length(); j++) {
							JSONObject o = filtersOptionsArray.optJSONObject(j);
							FilterInfo filterInfo = new FilterInfo();
							filterInfo.label = o.optString("label");
							filterInfo.key = o.optString("key");
							filterInfo.value = o.optString("value");
							filterInfo.group = group;
							tempListInner.add(filterInfo);
						}
						tempListEnclosing.add(tempListInner);
					}
				}
			}
			// Copies each inner list into an exact-size array, keeping group order and option
			// order.
			extra.filters = new FilterInfo[tempListEnclosing.size()][];
			for (int i = 0; i < tempListEnclosing.size(); i++) {
				ArrayList<FilterInfo> tempListInner = tempListEnclosing.get(i);
				extra.filters[i] = tempListInner.toArray(new FilterInfo[tempListInner.size()]);
			}
		}
		
		return extra;
	}

	/**
	 * Returns the named array under "facets", or null when "facets" or the array is missing or
	 * empty, so callers treat an empty facet like an absent one.
	 */
	private static JSONArray getJsonArrayFromFacet(JSONObject searchMetaData,
			String facetName) {
		JSONObject facets = searchMetaData.optJSONObject("facets");
		if(facets == null) return null;
		
		JSONArray jArray = facets.optJSONArray(facetName);
		if(jArray == null || jArray.length() == 0)
			return null;
		
		return jArray;
	}

	/**
	 * True once any heading object carries the fixed code compared below; entries that are not
	 * objects are skipped, and an absent or empty headings array gives false.
	 */
	private static boolean parseGasPrices(JSONObject searchMetaData) {
		JSONArray jHeadings = searchMetaData.optJSONArray("headings");
		
		if(jHeadings == null || jHeadings.length() <= 0) return false;
		
		for(int i=0; i<jHeadings.length(); i++) {
			JSONObject jObject = jHeadings.optJSONObject(i);
			
			if(jObject == null)
				continue;
			
			if(jObject.optString("code").equals("8006937"))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the "code" of the first heading entry that is an object; optString yields "" when
	 * that object has no code.
	 */
	private static String parseHeadingsCode(JSONObject searchMetaData) {
		JSONArray jHeadings = searchMetaData.optJSONArray("headings");
		
		if(jHeadings == null || jHeadings.length() <= 0) return null;
		
		for(int i=0; i<jHeadings.length(); i++) {
			JSONObject jObject = jHeadings.optJSONObject(i);
			
			if(jObject == null)
				continue;
			
			return jObject.optString("code");
		}
		
		return null;
	}

	/**
	 * Keeps one slot per facet entry, so an entry that is not an object leaves null at its index;
	 * an empty or absent facet gives null, not an empty array.
	 */
	private static String[] parseHeadingText(JSONObject searchMetaData)
	{
		JSONArray jArray = getJsonArrayFromFacet(searchMetaData, "heading_text");
		if(jArray == null) return null;
		
		String s[] = new String[jArray.length()];
		JSONObject jObject;
		for(int i=0; i<jArray.length(); i++) {
			jObject = jArray.optJSONObject(i);
			if(jObject == null)
				continue;
			s[i] = jObject.optString("name");
		}
		
		return s;
	}
	
	/**
	 * Same shape as parseHeadingText but for the "actions" facet; setSearchType compares these
	 * names to set the action flags.
	 */
	private static String[] parseActions(JSONObject searchMetaData)
	{
		JSONArray jArray = getJsonArrayFromFacet(searchMetaData, "actions");
		if(jArray == null) return null;
		
		String s[] = new String[jArray.length()];
		JSONObject jObject;
		for(int i=0; i<jArray.length(); i++) {
			jObject = jArray.optJSONObject(i);
			if(jObject == null)
				continue;
			s[i] = jObject.optString("name");
		}
		
		return s;
	}

	/**
	 * Returns the "count" of the entry whose name is "1"; if several entries match, the last one
	 * wins, and no match gives 0.
	 */
	private static int parseBBBRating(JSONObject searchMetaData) {
		JSONArray jArray = getJsonArrayFromFacet(searchMetaData, "bbb_grade_display");
		if(jArray == null) return 0;
		
		int bbbFacetCount = 0; 
		
		JSONObject jObject;
		for(int i=0; i<jArray.length(); i++) {
			jObject = jArray.optJSONObject(i);
			if(jObject == null)
				continue;
			if(jObject.optString("name") != null && jObject.optString("name").equals("1")) {
				bbbFacetCount = jObject.optInt("count");
			}
		}
		
		return bbbFacetCount;
	}
	
	/**
	 * True only for a "COUPON" entry with a count above 0; a COUPON entry with count 0 does not
	 * end the loop, so a later one can still match.
	 */
	private static boolean parseFeatures(JSONObject searchMetaData) {
		JSONArray jArray = getJsonArrayFromFacet(searchMetaData, "features");
		if(jArray == null) return false;
		
		JSONObject jObject;
		for(int i=0; i<jArray.length(); i++) {
			jObject = jArray.optJSONObject(i);
			if(jObject == null)
				continue;
			if(jObject.optString("name") != null && jObject.optString("name").equals("COUPON")) {
				if(jObject.optInt("count") > 0)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Prefers the first element of "uc"; a blank first element, or an absent or empty "uc" array,
	 * falls back to "q". Example: uc ["  "] with q "pizza" gives "pizza". With no original_request
	 * the result is null.
	 */
	private static String parseOriginalSearchTerm(JSONObject jSearchQuery)
	{
		JSONObject jOriginalRequest = jSearchQuery.optJSONObject("original_request");
		if(jOriginalRequest == null)
			return null;

		JSONArray jUC = jOriginalRequest.optJSONArray("uc");
		if(jUC != null && jUC.length() > 0) {
			String searchTerm = jUC.optString(0);
			
			if(searchTerm == null || searchTerm.trim().isEmpty()) {
				searchTerm = jOriginalRequest.optString("q");
			}
			
			return searchTerm;
		}
		else
			return jOriginalRequest.optString("q");
	}
	
	/**
	 * Reads "l3" from the first classification only; an absent or empty list, or a first entry
	 * that is not an object, gives null.
	 */
	private static String parsel3Category(JSONObject jSearchQuery)
	{
		
		JSONArray jCategoryClassifications = jSearchQuery.optJSONArray("category_classifications");
		if(jCategoryClassifications == null || jCategoryClassifications.length() == 0)
			return null;
		
		JSONObject jCategoryClassification = jCategoryClassifications.optJSONObject(0);
		if(jCategoryClassification == null)
			return null;
		
		return jCategoryClassification.optString("l3");
	}
		
	/**
	 * Each recognised action name switches on its own flag, and several flags can be set at once;
	 * unknown names are ignored, and no flag is reset to false here.
	 */
	private static void setSearchType(BusinessSyndicationExtra extra) {
		if(extra.actions != null && extra.actions.length > 0) {
			String s[] = extra.actions;
			for(String x : s) {
				if("scheduling".equals(x))
					extra.isScheduling = true;
				if("movie_ticketing".equals(x))
					extra.isMovie = true;
				if("movie_times".equals(x))
					extra.hasShowtimes = true;
				if("order_online".equals(x))
					extra.isOrderOnline = true;
				if("reservations".equals(x))
					extra.isReservation = true;
			}
		}
	}
	
	/**
	 * These are blob keys, not JSON keys; marshall and unmarshall must use the same key for each
	 * field, and a renamed key no longer matches data written under the old one.
	 */
	private static final String DID_YOU_MEAN_KEY = "didYouMean";
	private static final String GAS_PRICES_KEY = "gasPrices";
	private static final String HEADINGS_CODE_KEY = "headingsCode";
	private static final String HEADINGS_TEXT_KEY = "headingText";
	private static final String IS_MOVIE_KEY = "isMovie";
	private static final String HAS_SHOWTIME_KEY = "hasShowtime";
	private static final String IS_RESTAURANT_KEY = "isRestaurant";
	private static final String L3_CATEGORY_KEY = "l3Category";
	private static final String ORIGINAL_SEARCH_TERM_KEY = "originalSearchTerm";
	private static final String SEARCHED_TERM_KEY = "searchedTerm";
	private static final String SEARCH_TYPE_KEY = "searchType";
	private static final String SEARCH_RADIUS_KEY = "searchRadius";
	private static final String SHOW_SEARCH_DISCLAIMER_KEY = "showSearchDisclaimer";
	private static final String TOTAL_AVAILABLE_KEY = "totalAvailable";
	private static final String TOTAL_DOWNLOADED_KEY = "totalDownloaded";

	/**
	 * Writes fifteen fields; actions, code, isScheduling, isOrderOnline, isReservation,
	 * hasCoupons, bbbDisplayRatingsCount, slimFilters and filters are not written, so they come
	 * back as defaults after unmarshall.
	 */
	@Override
	public byte[] marshall()
	{
		DataBlobStream stream = new DataBlobStream();
		stream.write(DID_YOU_MEAN_KEY, this.didYouMean);
		stream.write(GAS_PRICES_KEY, this.gasPrices);
		stream.write(HEADINGS_CODE_KEY, this.headingsCode);
		stream.write(HEADINGS_TEXT_KEY, this.headingText);
		stream.write(IS_MOVIE_KEY, this.isMovie);
		stream.write(HAS_SHOWTIME_KEY, this.hasShowtimes);
		stream.write(IS_RESTAURANT_KEY, this.isRestaurant);
		stream.write(L3_CATEGORY_KEY, this.l3Category);
		stream.write(ORIGINAL_SEARCH_TERM_KEY, this.originalSearchTerm);
		stream.write(SEARCHED_TERM_KEY, this.searchedTerm);
		stream.write(SEARCH_TYPE_KEY, this.searchType);
		stream.write(SEARCH_RADIUS_KEY, this.searchRadius);
		stream.write(SHOW_SEARCH_DISCLAIMER_KEY, this.showSearchDisclaimer);
		stream.write(TOTAL_AVAILABLE_KEY, this.totalAvailable);
		stream.write(TOTAL_DOWNLOADED_KEY, this.totalDownloaded);
		
		return stream.marshall();
	}

	/**
	 * Reads the same keys with matching readers, so each field written as a boolean, int, String
	 * or String array is read back with the reader of that type.
	 */
	@Override
	public void unmarshall(byte[] bytes)
	{
		DataBlobStream stream = new DataBlobStream(bytes);
		this.didYouMean = stream.readString(DID_YOU_MEAN_KEY);
		this.gasPrices = stream.readBoolean(GAS_PRICES_KEY);
		this.headingsCode = stream.readString(HEADINGS_CODE_KEY);
		this.headingText = stream.readStringArray(HEADINGS_TEXT_KEY);
		this.isMovie = stream.readBoolean(IS_MOVIE_KEY);
		this.hasShowtimes = stream.readBoolean(HAS_SHOWTIME_KEY);
		this.isRestaurant = stream.readBoolean(IS_RESTAURANT_KEY);
		this.l3Category = stream.readString(L3_CATEGORY_KEY);
		this.originalSearchTerm = stream.readString(ORIGINAL_SEARCH_TERM_KEY);
		this.searchedTerm = stream.readString(SEARCHED_TERM_KEY);
		this.searchType = stream.readString(SEARCH_TYPE_KEY);
		this.searchRadius = stream.readString(SEARCH_RADIUS_KEY);
		this.showSearchDisclaimer = stream.readBoolean(SHOW_SEARCH_DISCLAIMER_KEY);
		this.totalAvailable = stream.readInt(TOTAL_AVAILABLE_KEY);
		this.totalDownloaded = stream.readInt(TOTAL_DOWNLOADED_KEY);		
	}
	

    /**
     * Creates an empty instance and fills it with the inherited readFromParcel; newArray sizes
     * arrays for Parcel use.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public BusinessSyndicationExtra createFromParcel(Parcel in) {
        	BusinessSyndicationExtra blob = new BusinessSyndicationExtra();
        	blob.readFromParcel(in);
        	return blob;
        }

        public BusinessSyndicationExtra[] newArray(int size) {
            return new BusinessSyndicationExtra[size];
        }
    };
}
