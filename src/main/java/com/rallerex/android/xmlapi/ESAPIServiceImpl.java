package com.rallerex.android.xmlapi;

import android.location.Location;

import com.rallerex.android.base.ESConstants;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The ESAPIService class is responsible for generating URLs for HTTP requests to the API, and the media and thumbnail servers which deliver images to a device. The ESAPIService class
 * also encodes the parameters per the API specs, replacing spaces with %20, and so on.<br/>
 * The API server is chosen according to ESConstants.environment (DEV, CONTENT_DEV or PROD).
 */
class ESAPIServiceImpl extends ESAPIService {
	public static final String s_v2_api_domains_Everything = "Everything";
	public static final String s_v2_api_json_UrlPrefix = "/V2/API.SVC/JSON/";
	public static final String s_v2_api_xml_UrlPrefix = "/V2/API.SVC/XML/";

	private static ESAPIServiceImpl _instance;

	/**
	 * Creates the instance on first call. If the constructor throws (an unrecognised environment
	 * or a malformed server URL), the exception is dropped, null is returned and the next call
	 * tries again.
	 */
	public static ESAPIServiceImpl sharedService() {
		if (_instance == null) {
			try {
				_instance = new ESAPIServiceImpl();
			} catch (Exception e) {
				// ignore
			}
		}
		return _instance;
	}

	/**
	 * Public and mutable: each construction overwrites it with the server for the current
	 * environment.
	 */
	public static String ESAPIServiceDefaultAPIServer = "https://api.panoservice.example";				// Default value -- replaced by the constructor according to the environment.

	public static final String s_authToken = "authToken";
	/**
	 * Used without the V2 prefix or any apiKey or authToken parameter; the id is substituted with
	 * %d.
	 */
	public static final String s_getPanoNetworkForPoiUrl = "/XMLAPI/MOBILE.SVC/XML/GETPANONETWORKFORPOI?poiId=%d";
	/**
	 * Formatted with String.format only: NAME is inserted as given, so it must already be in
	 * URL-safe form.
	 */
	public static final String s_getTinyPoiSetUrl = "/XMLAPI/MOBILE.SVC/XML/GETTINYPOISET?NAME=%s&STARTAT=%d&COUNT=%d";
	/**
	 * With media server S and path p this yields "S/MOBILE/p"; p is not encoded.
	 */
	public static final String s_textureServerFormat = "%s/MOBILE/%s";
	public static final String s_thumbnailServerFormat = "%s/IMAGES/%s";
	public static final String s_v2_api_apiKey = "apiKey";
	public static final String s_v2_api_detailLevel = "detailLevel";
	public static final String s_v2_api_domains = "domains";
	public static final String s_v2_api_get_ids = "ids";
	/**
	 * For id 42 this gives "panorama:42"; appendUrlParameter keeps the colon literal, so it is
	 * sent as written.
	 */
	public static final String s_v2_api_get_pano_id_format =  "panorama:%d";
	public static final String s_v2_api_get_pano_tourPanoramas = "tourPanoramas";
	public static final String s_v2_api_get_pano_includeRelatedContent = "includeRelatedContent";
	/**
	 * Sent as one parameter value. The comma becomes %2C, because appendUrlParameter restores only
	 * ( ) = and :.
	 */
	public static final String s_v2_api_get_pano_transitionPanos_Hotspots = "transitionPanoramas,hotspots";
	public static final String s_v2_api_method_get = "GET";
	public static final String s_v2_api_method_search = "SEARCH";
	public static final String s_v2_api_get_poi_id_format =  "poi:%d";
	public static final String s_v2_api_get_tour_id_format = "tour:%d";
	public static final String s_v2_api_get_videoscape_id_format =  "videoscape:%d";
	public static final String s_v2_api_locale = "locale";
	public static final String s_v2_api_search_filters = "filters";
	public static final String s_v2_api_search_location = "location";
	public static final String s_v2_api_search_query = "query";
	public static final String s_v2_api_search_recordCount = "recordCount";
	public static final String s_v2_api_search_sortBy = "sortBy";
	public static final String s_v2_api_search_startAt = "startAt";
	
	public enum DegreesType {
		DegreesTypeLatitude,
		DegreesTypeLongitude
	}
	
	/**
	 * Selects the URL prefix in getV2apiURL; any value other than XML gives the JSON prefix.
	 */
	enum ServiceType {
		XML,
		JSON
	}
	
	protected static String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	protected static DateFormat s_DateFormat;
	protected static DateFormat createDateFormat() {
		// English locale keeps the digits ASCII and GMT keeps the text independent of the device's
		// time zone.
		DateFormat df = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.ENGLISH);
		df.setTimeZone(s_gmtTimeZone);
		return df;
	}
	/**
	 * Created on first use, not in a static initializer. s_gmtTimeZone is declared below, so an
	 * initializer placed above it would call setTimeZone while that field is still null.
	 */
	protected static DateFormat getDateFormat() {
		if (s_DateFormat == null) {
			s_DateFormat = createDateFormat();
		}
		return s_DateFormat;
	}
	protected static TimeZone s_gmtTimeZone = TimeZone.getTimeZone("GMT");
	
	private URL _apiServer;
	/**
	 * Null until setApiKey is called. While null, getV2apiURL omits the apiKey parameter entirely.
	 */
	private String _apiKey;
	/**
	 * Starts empty rather than null, so requests that pass it still send "authToken=" with no
	 * value; appendUrlParameter skips only null values.
	 */
	private String _authToken = "";
	private String _mediaServer;
	
	// private constructor to force use of shared instance
	private ESAPIServiceImpl() throws Exception {
		// Any environment other than these three throws, which makes sharedService return null.
		String server = null;
		switch (ESConstants.environment) {
		case DEV:
			server = "https://api.dev.panoservice.example";
			break;
		case CONTENT_DEV:
			server = "https://api.contentdev.panoservice.example";
			break;
		case PROD:
			server = "https://api.panoservice.example";
			break;
		default:
			throw new Exception("Invalid environment " + ESConstants.environment.name());
		}

		// Overwrites the public static default so it matches the server this instance uses.
		ESAPIServiceDefaultAPIServer = server;
		// The server URL has no trailing slash. Every suffix appended in _APIURL starts with "/".
		setAPIServer(new URL(ESAPIServiceDefaultAPIServer));
		setMediaServer(DEFAULT_MEDIA_SERVER);
	}
	
	private URL _APIURL(String urlSuffix) {
		// Returns null when the combined string is not a valid URL, and every public URL builder
		// passes that null on.
		try {
			return new URL(this.getAPIServer() + urlSuffix); 
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	private String _descriptionWithLocation(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// Decimal degrees with an English "." separator, joined as "latitude,longitude". The search
		// overloads use descriptionWithLocation instead.
		DecimalFormat degreesFormat = new DecimalFormat("###.#####", new DecimalFormatSymbols(Locale.ENGLISH));
		String latitudeString = degreesFormat.format(latitude);
		String longitudeString = degreesFormat.format(longitude);
		String description = String.format(Locale.ENGLISH, "%s,%s", latitudeString, longitudeString);
		return description;
	}

	/**
	 * An empty list gives "" and a single item is returned with no joiner. A null element is
	 * appended as the text "null".
	 */
	private String componentsJoinedByString(List<String> list, String joiner) {
		StringBuffer buff = new StringBuffer();
    	for (int i=0; i < list.size(); i++) {
    		if (i > 0) {
    			buff.append(joiner);
    		}
    		buff.append(list.get(i));
    	}
    	return buff.toString();
	}
	
	private String descriptionWithLocation(Location location) {
		// %s on a double prints Double.toString, so 40.5 and -73.25 give "40.5,-73.25" with full
		// precision and a "." separator.
		return String.format(Locale.ENGLISH, "%s,%s", location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * Returns null for an empty set. Otherwise it returns "(3,5)" for {3,5}, with elements in the
	 * set's iteration order. Callers check size first, so they never append the null.
	 */
	private String newDescriptionOfIndexSet(HashSet<Integer> indexSet) {
		StringBuffer buf = null;
		if (indexSet.size() > 0) {
			buf = new StringBuffer();
			buf.append("(");
			HashSet<Integer> indexSetCopy = new LinkedHashSet<Integer>(indexSet);
			Iterator<Integer> it = indexSetCopy.iterator();
			int itemCount = 0;
			while (it.hasNext()) {
				Integer index = it.next();
				if (itemCount > 0) {
					buf.append(",");
				}
				buf.append(String.format(Locale.ENGLISH, "%d", index));
				itemCount++;
			}
			buf.append(")");
		}
		String retrunValue = null;
		if (buf != null) {
			retrunValue = buf.toString();
		}
		return retrunValue;
	}
	
	private String newIdValue(long id, String format) {
		return String.format(Locale.ENGLISH, format, id);
	}
	
	/**
	 * An empty list gives "". With the POI format, [7, 9] gives "poi:7,poi:9".
	 */
	private String newIdsValue(List<Long> ids, String format) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ids.size(); i++) {
			long id = ids.get(i);
			String idValue = String.format(Locale.ENGLISH, format, id);
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append(idValue);
		}
		return buf.toString();
	}
	
	private String newPOIidsValue(List<Long> ids) {
		return newIdsValue(ids, s_v2_api_get_poi_id_format);
	}
	
	private String newPanoIdsValue(List<Long> ids) {
		return newIdsValue(ids, s_v2_api_get_pano_id_format);
	}
	
	private String newTourIdsValue(List<Long> ids) {
		return newIdsValue(ids, s_v2_api_get_tour_id_format);
	}
	
	// ////////////////////////////////////////////////
	// ESAPIService implementation
	// ////////////////////////////////////////////////
	
    /**
     * Returns a URL with the correct parameters to find a POI by ID.
     *
     * @param poiId The POI ID being searched for.
     * @return the URL
     */
    public URL POIByIDURL(long poiId) {
		// detailLevel is the first parameter after apiKey, locale and domains. Its commas are sent
		// as %2C and its colons as literal colons.
		String [] values = new String [] {"full,address:short,pmedia:android", newIdValue(poiId, s_v2_api_get_poi_id_format)};
		String [] keys = new String [] {s_v2_api_detailLevel, s_v2_api_get_ids};
		// Locale is fixed to "en", and the request always goes to the XML service.
		String urlSuffix = getV2apiURL(s_v2_api_method_get, "en", new String [] {s_v2_api_domains_Everything}, keys, values, ServiceType.XML);
		return _APIURL(urlSuffix);			
    }

    /**
     * Returns a URL with the correct parameters to find a set of POIs by IDs.
     *
     * @param poiIds The POI IDs being searched for.
     * @return the URL
     */
    public URL POIsByIDsURL(List<Long> poiIds) {
		String [] values = new String [] {"full,address:short,pmedia:android", newPOIidsValue(poiIds)};
		String [] keys = new String [] {s_v2_api_detailLevel, s_v2_api_get_ids};
		String urlSuffix = getV2apiURL(s_v2_api_method_get, "en", new String [] {s_v2_api_domains_Everything}, keys, values, ServiceType.XML);
		URL url = _APIURL(urlSuffix);
	    return url;
    }
    
    /**
     * Returns a URL which can be used to return a panorama by ID.
     *
     * @param panoramaId The panorama ID requested.
     * @return the URL
     */
    public URL PanoramaByIDURL(long panoramaId) {
    	// A single id goes through the list version, so one panorama and many panoramas are
    	// requested with identical parameters.
    	List<Long> panoramaIds = new ArrayList<Long>();
    	panoramaIds.add(panoramaId);
    	return PanoramasByIDsURL(panoramaIds);
    }

    /**
     * Returns a URL which can be used to return a series of panoramas by their IDs.
     *
     * @param panoramaIds A list of panorama IDs for each panorama.
     * @return the URL
     */
    public URL PanoramasByIDsURL(List<Long> panoramaIds) {
		// keys and values are parallel arrays. Each value must sit at its key's index, and the
		// array order sets the parameter order in the query string.
		String [] values = new String [] {"full,address:short,pmedia:android", s_v2_api_get_pano_transitionPanos_Hotspots, newPanoIdsValue(panoramaIds)};
		String [] keys = new String [] {s_v2_api_detailLevel, s_v2_api_get_pano_includeRelatedContent, s_v2_api_get_ids};
		String urlSuffix = getV2apiURL(s_v2_api_method_get, "en", new String [] {s_v2_api_domains_Everything}, keys, values, ServiceType.XML);
		return _APIURL(urlSuffix);
    }

    /**
     * Returns the URL for getting a tour by ID.
     *
     * @param videoScapeId The ID of the tour to be returned.
     * @return the URL
     */
    public URL TourByVideoScapeIDURL(long videoScapeId) {
		String [] values = new String [] {"full,address:short,pmedia:android", newIdValue(videoScapeId, s_v2_api_get_videoscape_id_format), s_v2_api_get_pano_tourPanoramas};
		// Here ids comes before includeRelatedContent, so the values array follows that same
		// order.
		String [] keys = new String [] {s_v2_api_detailLevel, s_v2_api_get_ids, s_v2_api_get_pano_includeRelatedContent};
		String urlSuffix = getV2apiURL(s_v2_api_method_get, "en", new String [] {s_v2_api_domains_Everything}, keys, values, ServiceType.XML);	
		return _APIURL(urlSuffix);
    }
    
    /**
     * Returns a URL which can be be used to retrieve a series of tours by their IDs.
     *
     * @param videoScapeIds A list of tour IDs.
     * @return the URL
     */
    public URL ToursByIDsURL(List<Long> videoScapeIds) {
		String [] values = new String [] {"full,address:short,pmedia:android", newTourIdsValue(videoScapeIds)};
		String [] keys = new String [] {s_v2_api_detailLevel, s_v2_api_get_ids};
		String urlSuffix = getV2apiURL(s_v2_api_method_get, "en", new String [] {s_v2_api_domains_Everything}, keys, values, ServiceType.XML);
		return _APIURL(urlSuffix);
    }

    /**
     * Nothing, not even the key, is written when buff or value is null. An empty string still
     * writes "key=". "&" goes in only when something is already in the buffer.
     */
    public void appendUrlParameter(StringBuffer buff, String key, Object value) {
    	if ((buff == null) || (value == null)) {
    		return;
    	}
    	if (buff.length() > 0) {
    		buff.append("&");
    	}
    	try {
    		buff.append(URLEncoder.encode(key, "UTF-8"));
    		buff.append("=");
        	String valueString;
        	if (value instanceof List)
        	{	
        		// Elements must be Strings; the joined text is encoded as one value.
        		valueString = componentsJoinedByString((List<String>)value, ",");
        	} else if (value instanceof String[]) {
        		String[] strings = (String[]) value;
        		List<String> array = new ArrayList<String>();
        		for (String s : strings) {
        			array.add(s);
        		}
        		valueString = componentsJoinedByString(array, ",");
        	} else {
        		valueString = value.toString();
        	}
    		// Encoding goes through UTF-8, a charset every Java platform must support, so the
    		// catch below does not run in practice.
    		String built = URLEncoder.encode(valueString, "UTF-8");
    		// This must run on the encoder's output. A literal "+" in the input is already %2B
    		// there, so every "+" left here stands for a space.
    		String preferred = built.replace("+", "%20");
    		// A literal "%" in the input is encoded as %25, so these replacements affect only
    		// characters the encoder itself produced. For example, "quality in (1,2)" becomes
    		// "quality%20in%20(1%2C2)".
    		preferred = preferred.replace("%28", "(");
    		preferred = preferred.replace("%29", ")");
    		preferred = preferred.replace("%3D", "=");
    		preferred = preferred.replace("%3A", ":");
    		buff.append(preferred);
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	return;
    }

    /**
     * Returns a string for a point on the earth as decimal degrees, formatted as "latitude,longitude".
     *
     * @param coordinate The current coordinate.
     * @return the string
     */
    public String descriptionOfCoordinate(Location coordinate) {
		return _descriptionWithLocation(coordinate);
	}

    /**
	 * @return the API server
	 */
	public String getAPIServer() {
		// Throws if _apiServer is null. The constructor always sets it, but both setters accept
		// null.
		return _apiServer.toString();
	}

	/**
     * Returns the API Key
     *
     * @return The API key
     */
    public String getApiKey() {
		return _apiKey;
	}
	
	/**
	 * @return the API Server
	 */
	public URL getApiServer() {
		return _apiServer;
	}

	/**
	 * @return the _mediaServer
	 */
	public String getMediaServer() {
		return _mediaServer;
	}
	
	/**
	 * Returns the API URL for a given method
	 *
	 * @param method The method called by the service.
	 * @param locale The locale.
	 * @param domains The domains.
	 * @param keys The keys used in the URL.
	 * @param values The values which are used in the URL.
	 * @param serviceType The type of service.
	 * @return the URL
	 */
    public String getV2apiURL(String method, String locale, String[] domains, String[] keys, String[] values, ServiceType serviceType) {
    	StringBuffer buff = new StringBuffer();
    	// Returns only the path and query, with no host. For example:
    	// "/V2/API.SVC/XML/GET?apiKey=K&locale=en&domains=Everything&detailLevel=…". _APIURL adds
    	// the server.
    	String urlPrefix = (serviceType == ServiceType.XML) ? s_v2_api_xml_UrlPrefix : s_v2_api_json_UrlPrefix;
    	buff.append(urlPrefix);
    	buff.append(method);
    	StringBuffer q = new StringBuffer();
    	// Parameter order is fixed: apiKey, locale, domains, then keys in array order. A null
    	// entry at any of these points is left out.
    	appendUrlParameter(q, s_v2_api_apiKey, _apiKey);
    	appendUrlParameter(q, s_v2_api_locale, locale);
    	appendUrlParameter(q, s_v2_api_domains, domains);
    	// values must be at least as long as keys, or this throws ArrayIndexOutOfBoundsException.
    	// Extra values are ignored.
    	int len = keys.length;
    	for (int i = 0; i < len; i++) {
    		String key = keys[i];
    		String value = values[i];
    		appendUrlParameter(q, key, value);
    	}
    	
    	// "?" is added only when at least one parameter was written.
    	if (q.length() > 0) {
    		buff.append("?");
    		buff.append(q);
    	}
    	return buff.toString();
    }
    
    /**
     * Returns a URL which will initiate merging of guest content in a DeviceID with a User's Content.
     *
     * @param deviceId The device ID to be merged.
     * @return the URL
     */
    public URL mergeContentOwnershipURL(String deviceId) {
		String [] keys = new String [] {"deviceId", s_authToken};
		// The device id and the current token are sent as they are. An unset token is sent as an
		// empty value.
		String [] values = new String [] {deviceId, _authToken};
		String urlSuffix = getV2apiURL("merge_content_ownership", "en", new String [] { s_v2_api_domains_Everything }, keys, values, ServiceType.XML);
		return _APIURL(urlSuffix);        
    }
    
    /**
     * Builds the filter string for use in search requests.
     *
     * @param distance	The maximum distance away from location for POIs returned.
     * @param quality	A set of quality ratings from which POIs must be chosen.
     * @param price	A set of price ratings from which POIs must be chosen.
     * @return	the string.
     */
    public String newFiltersWithDistance(float distance, HashSet<Integer> quality, HashSet<Integer> price) {
    	StringBuffer buf = new StringBuffer();
    	// A distance of zero, a negative distance or NaN adds no clause. %f always prints six
    	// decimals.
    	if (distance > 0) {
    		String distanceClause = String.format(Locale.ENGLISH, "distance < %f", distance);
    		buf.append(distanceClause);
    	}
    	// Each clause after the first is joined with " AND ". For example, 2, {3,4} and {1} give
    	// "distance < 2.000000 AND quality in (3,4) AND price in (1)". With nothing set, the
    	// result is "".
    	if ((quality != null) && (quality.size() > 0)) {
    		if (buf.length() > 0) { buf.append(" AND "); }
    		buf.append("quality in ");
    		String qc = newDescriptionOfIndexSet(quality);
    		buf.append(qc);
    	}
    	if ((price != null) && (price.size() > 0)) {
    		if (buf.length() > 0) { buf.append(" AND "); }
    		buf.append("price in ");
    		String pc = newDescriptionOfIndexSet(price);
    		buf.append(pc);
    	}
    	String results = buf.toString();
    	return results;
    }

    /**
     * Returns a URL for a poiId with the XML formatted response.
     *
     * @param poiId The POI ID.
     * @return the URL
     */
    public URL panoNetworkForPOIURL(long poiId) {
		String queryString = String.format(Locale.ENGLISH, s_getPanoNetworkForPoiUrl, poiId);
		return _APIURL(queryString);
    }

    /**
     * Returns a URL which can be used to search for updated data for the content which is uploaded by the user.
     *
     * @param  synchDate The oldest date for which the search returns results. If the synchDate is null, then all of the user's content is returned.
     * @return the URL, or null if it could not be built
     */
    public URL searchForOwnedContentModifiedSinceURL(Date synchDate) {
    	// Stays null, and null is returned, if anything below throws or the URL cannot be built.
    	URL url = null;
    	try {
    		String filterString = null;
    		if (synchDate != null) {
    			String dateString = null;
    			DateFormat df = getDateFormat();
    			// The DateFormat is shared across callers and SimpleDateFormat is not thread-safe,
    			// so formatting is done under its lock.
    			synchronized(df) {
    				dateString = df.format(synchDate);
    				// The formatted time is always GMT, and " z" is appended after it.
    				dateString = dateString + " z";
    			}    			
			    filterString = String.format("contentType in (4) and owner = on and lastSynch = %s", dateString);
		    } else {
		        // Without a date there is no lastSynch clause, so the request covers all of the
		        // user's content of that type.
		        filterString = "contentType in (4) and owner = on";
		    }
		    String [] keys = new String [] {"forceMixedContentSearch", s_v2_api_search_filters, s_v2_api_detailLevel, s_authToken};
		    String [] values = new String [] {"true", filterString, "editor", _authToken};
		    String query = getV2apiURL(s_v2_api_method_search, "en", new String[] { ESAPIServiceImpl.s_v2_api_domains_Everything }, keys, values, ServiceType.XML);
		    url = _APIURL(query);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return url;
    }

    /**
     * Returns URL which searches for POIs, Tours, or Panos matching the locale/domain specified and matching the query, location, and filters criteria.
     *
     * @param locale The language in which the results should be returned.
     * @param domains 	A list of domains constraining the search to POIs, Tours, or Panos.
     * @param detailLevel	The level of detail returned for the POIs, Tours, or Panos.
     * @param recordCount	The maximum number of results returned.
     * @param startAt  The index of the first result.
     * @param sortBy	A string to specify the string by which you want to sort.
     * @param query	The text query that must be matched.
     * @param location	The point around which the search is performed.
     * @param filters	The criteria based on which the result set should be constrained.
     * @return the URL
     */
    URL searchURL(String locale, List<String> domains, String detailLevel, Integer recordCount, Integer startAt, String sortBy, String query, String location, String filters) {
    	// domains must be non-null. Null sortBy and query are sent as empty parameters, while null
    	// location and filters are left out.
    	String [] domainsArray = domains.toArray(new String[0]);
	    String [] keys =  new String [] { s_v2_api_detailLevel,  s_v2_api_search_recordCount,  s_v2_api_search_startAt, s_v2_api_search_sortBy , s_v2_api_search_query, s_v2_api_search_location, s_v2_api_search_filters };
	    String sortByString = (sortBy == null) ? "" : sortBy;
	    String queryString = (query == null) ? "" : query;
	    String [] values = new String [] {detailLevel,  String.valueOf(recordCount), String.valueOf(startAt), sortByString, queryString, location, filters};
	    String urlSuffix = getV2apiURL(s_v2_api_method_search, locale, domainsArray, keys, values, ServiceType.XML);
	    URL url = _APIURL(urlSuffix);
	    return url;
	}

    /**
     * Unlike the overload above, a null sortBy or query is passed on as null here, so that
     * parameter is left out. location must be non-null.
     */
    public URL searchURL(String locale, String[] domains, String detailLevel, int recordCount, int startAt, String sortBy, String query, Location location, String filters) {
	    String [] keys =  new String [] { s_v2_api_detailLevel,  s_v2_api_search_recordCount,  s_v2_api_search_startAt, s_v2_api_search_sortBy , s_v2_api_search_query, s_v2_api_search_location, s_v2_api_search_filters };
	    String sortByString = (sortBy == null) ? null : sortBy;
	    String queryString = (query == null) ? null : query;
	    String [] values = new String [] {detailLevel,  String.valueOf(recordCount), String.valueOf(startAt), sortByString, queryString, descriptionWithLocation(location), filters};
	    String urlSuffix = getV2apiURL(s_v2_api_method_search, locale, domains, keys, values, ServiceType.XML);
	    URL url = _APIURL(urlSuffix);
	    return url;
	}

    /**
	 * @param server the API server to set
	 */
	public void setAPIServer(URL server) {
		_apiServer = server;
	}

	/**
	 * @param apiKey the API key to set
	 */
	public void setApiKey(String apiKey) {
		this._apiKey = apiKey;
	}
	
	/**
	 * @param serverBaseURL the API server to set
	 */
	public void setApiServer(URL serverBaseURL) {
		this._apiServer = serverBaseURL;
	}
	
	/**
	 * @param _authToken the _authToken to set
	 */
	public void setAuthToken(String _authToken) {
		this._authToken = _authToken;
	}
	
	/**
	 * @param _mediaServer the _mediaServer to set
	 */
	public void setMediaServer(String _mediaServer) {
		this._mediaServer = _mediaServer;
	}
		
	/**
	 * Returns the texture URL.
	 * @param path The URL path of the texture.
	 * @return the texture URL
	 */
	public String textureURL(String path) {
		// The media server and path are joined as given; path is not encoded.
		return String.format(Locale.ENGLISH, s_textureServerFormat, this.getMediaServer(), path);
	}
	
	/**
	 * Returns the thumbnail URL
	 * @param path The URL path of the thumbnail.
	 * @return the thumbnail URL
	 */
	public String thumbnailURL(String path) {
		return String.format(Locale.ENGLISH, s_thumbnailServerFormat, this.getMediaServer(), path);
	}

    /**
     * Returns a URL with the correct parameters to find the TinyPOIs of a named set.
     *
     * @param setName The String input being searched for.
     * @param startAt Starting number of POIs from list.
     * @param count Number of POIs required from list.
     * @return the URL
     */
    public URL tinyPOISetURL(String setName, int startAt, int count) {
		// setName goes in as given. startAt and count are formatted with the English locale, so
		// the digits stay ASCII.
		String queryString = String.format(Locale.ENGLISH, s_getTinyPoiSetUrl, setName, startAt, count);
		return _APIURL(queryString);
    }
 }
