/*
 * Keeps POIs, panoramas and tours in memory, in Hashtables keyed by id, and builds the remote API
 * requests that fill them. Each start method puts a "method" name and its parameters in a request
 * dictionary, gets a URL from ESAPIService, and wraps both in an ESAPIRequest. That request names
 * this manager as its callback and a response parser by class name, and it is kept in
 * _activeRequests. Response parsers use the createNew, networkFor and retrievePOI methods to add
 * objects to the store or read them back. apiRequestCompleted and apiRequestFailed pack status,
 * request data, response data and user info into one map for the listener, then drop the request
 * from the active set.
 */
package com.rallerex.android.xmlapi;

import android.location.Location;

import com.rallerex.android.entity.ESPOI;
import com.rallerex.android.entity.ESPOIInmemory;
import com.rallerex.android.entity.ESPanorama;
import com.rallerex.android.entity.ESPanoramaInMemory;
import com.rallerex.android.entity.ESPanoramaInternal;
import com.rallerex.android.entity.ESTour;

import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A subclass of ESDataManger for maintaining an in-memory store of POIs and Panoramas.<br>
 * <br>
 * All data is lost when the app terminates.<br>
 * <br>
 *
 */
class ESDataManagerInMemory extends ESDataManager 
{
    /**
     * Single instance, created on the first sharedInstance call.
     */
    private static ESDataManagerInMemory _sharedManager = null;

	/**
	 * Holds each issued request until apiRequestCompleted or apiRequestFailed removes it.
	 */
	private Set<ESAPIRequest> _activeRequests = new HashSet<ESAPIRequest>(64);

	/**
	 * Panoramas by id, filled by createNewPanorama and read by networkForPanorama.
	 */
	private Dictionary<Long, ESPanorama> _panoramaDict = new Hashtable<Long, ESPanorama>();
	
	/**
	 * Tours by id; only flushTours clears this table.
	 */
	private Dictionary<Long, ESTour> _tourDict = new Hashtable<Long, ESTour>();

	/**
	 * POIs by id; both flushPOIs and flushPanoramas clear it.
	 */
	private Dictionary<Long, ESPOI> _poiDict = new Hashtable<Long, ESPOI>();

	/** The list of domains to search for by default */
	List<String> _defaultDomains;

	private ESDataManagerInMemory()
	{
		// Domain list used by the two location search overloads that take no domain argument.
		_defaultDomains = new ArrayList<String>();
		_defaultDomains.add("2010_sidewalks");
		_defaultDomains.add("Project_SOHO");
		_defaultDomains.add("Project_LA");
		_defaultDomains.add("Project_DC");
		_defaultDomains.add("Project_SanFran");
		_defaultDomains.add("Project_NY");
		_defaultDomains.add("Project_Seattle");
		_defaultDomains.add("Project_Portland");
		_defaultDomains.add("Project_Chicago");
	}
    
    public static ESDataManager sharedInstance()
    {
        // Lazy creation: the first call builds the manager and later calls return the same object.
        if (_sharedManager == null)
            _sharedManager = new ESDataManagerInMemory();
        
        return _sharedManager;
    }
    
    /**
     * Search around a Location with a radius. The two overloads that use _defaultDomains end here;
     * the overloads that take a location string go to the public method further down instead.
     */
    private void startSearchForPOIsByLocation(Location location,
			int radius_in_meters,
			String query,
			int startIndex,
			int resultsPerPage,
			Dictionary<String, Object> userInfo,
			List<String> domains,
			ESAPIRequestDataListener listener)
	{
    	ESAPIService apiService = ESAPIService.sharedService();
    	// Distance-only filter string with no icon or tag sets. It is kept under "filters" in the
    	// request data below.
    	String filters = apiService.newFiltersWithDistance(radius_in_meters, null, null);
    	String location_str = apiService.descriptionOfCoordinate(location);
    	String fields = "full,address:short,pmedia:android";
    	// The last argument is built from the radius: 500 gives "distance < 500". The null sits in
    	// the slot between the start index and the query.
    	URL request_url = ESAPIService.sharedService().searchURL("en", domains, fields, resultsPerPage, startIndex, null, query, location_str, String.format("distance < %d", radius_in_meters));
        
        // Request data records the coordinates, radius and paging, so the listener can tell which
        // search a response answers.
        Dictionary<String, Object> request_dict = new Hashtable<String, Object>();
        request_dict.put("latitude",location.getLatitude());
        request_dict.put("longitude",location.getLongitude());
        request_dict.put("distance", radius_in_meters);
        request_dict.put("startAt", startIndex);
        request_dict.put("count", resultsPerPage);
        request_dict.put("method", "searchForPOIsByLocation");
        request_dict.put("domains", domains);

        // Hashtable rejects null values, so optional entries are only added when present.
        if (query != null)
        {
            request_dict.put("query", query);
        }

        if (filters != null)
        {
            request_dict.put("filters", filters);
        }
        
        ESAPIRequest api_request = new ESAPIRequest(request_url, 
        		this, 
        		ESPOIResponseParser.class.getName(), 
        		listener, 
        		request_dict, 
        		userInfo);
        
        this._activeRequests.add(api_request);
	}

	@Override
	public void apiRequestCompleted(ESAPIRequest request) 
	{
		// A null request has no listener to notify, so nothing is done.
		if (request == null)
		{
			return;
		}
		
		// The listener map has up to five keys: status, request, response, userData and
		// apiRequest. A part that is null is left out, because Hashtable throws on null values.
		Map<String, Object> response = new Hashtable<String, Object>();

		ESAPIResponseStatus status = request.getResponseStatus();
		if (status != null)
		{
			Dictionary<String, Object> dict = status.getStatus();
			if (dict != null)
				response.put("status", dict);
		}

		Dictionary<String, Object> request_data = request.getRequestData();
        if (request_data != null)
            response.put("request", request_data);
        
        Dictionary<String, Object> response_data = request.getResponseData();
        if (response_data != null)
            response.put("response", response_data);

        Dictionary<String, Object> user_data = request.getUserInfo();
        if (user_data != null)
            response.put("userData", user_data);

        response.put("apiRequest", request);
        
        ESAPIRequestDataListener listener = request.getListener(); 
        // The listener is told before the request leaves _activeRequests.
        if (listener != null)
            listener.requestCompleted(response);
        
        _activeRequests.remove(request);
	}

	@Override
	public void apiRequestFailed(ESAPIRequest request, Exception e) 
	{
		if (request == null)
		{
			return;
		}
		
		Map<String, Object> response = new Hashtable<String, Object>();
		ESAPIResponseStatus status = request.getResponseStatus();
		// The exception is added to the status first, so the status sent under "status" includes
		// this failure.
		if (e != null)
			status.addError(e);
		
		// Unlike the completion path, status and request data are stored without null checks.
		response.put("status", status.getStatus());

	    Dictionary<String, Object> requestData = request.getRequestData();
	    response.put("request", requestData);

	    Dictionary<String, Object> responseData = request.getResponseData();
        if (responseData != null) 
        {
            response.put("response", responseData);
        }

        if (request.getUserInfo() != null) 
        {
            response.put("userData", request.getUserInfo());
        }

        response.put("apiRequest", request);
        request.getListener().requestFailed(response);
        _activeRequests.remove(request);
	}

	@Override
	public ESPOI createNewPOI(long poiId) 
	{
		// Registers the new POI under its id, so later retrievePOI(poiId) finds it. An earlier POI
		// with the same id is replaced.
		ESPOI poi = new ESPOIInmemory();
		poi.setPoiId(poiId);
		this._poiDict.put(poiId, poi);
		return poi;
	}

	@Override
	public ESPanoramaInternal createNewPanorama(long panoramaId) 
	{
		// Same registration rule as createNewPOI, but in the panorama table.
		ESPanoramaInMemory panorama = new ESPanoramaInMemory();
		panorama.setPanoramaId(panoramaId);
		this._panoramaDict.put(panoramaId, panorama);

		return panorama;
	}
	
	@Override
	public ESTour createNewTour(long tourId) 
	{
		// Same registration rule as createNewPOI, but in the tour table.
		ESTour tour = new ESTour();
		tour.setTourId(tourId);
		this._tourDict.put(tourId, tour);

		return tour;
	}

	@Override
	public void flush() 
	{
		// Empties panoramas and POIs; tours stay until flushTours is called.
		flushPanoramas();
		flushPOIs();
	}

	public void flushPOIs() 
	{
		((Hashtable<Long, ESPOI>) this._poiDict).clear();		
	}

	public void flushPanoramas() 
	{
		((Hashtable<Long, ESPanorama>) this._panoramaDict).clear();
		((Hashtable<Long, ESPOI>) this._poiDict).clear();
	}
	
	public void flushTours() 
	{
		((Hashtable<Long, ESTour>) this._tourDict).clear();		
	}

	@Override
	public ESPanorama networkForPanorama(long panoramaId) 
	{
		// Returns null when no panorama with this id is stored. The long id is boxed to a Long
		// key.
		return this._panoramaDict.get(panoramaId);
	}

	@Override
	public ESTour networkForTour(long tourId) 
	{
		return this._tourDict.get(tourId);
	}
	
	@Override
	public ESPOI retrievePOI(long poiId) 
	{
		return this._poiDict.get(poiId);
	}

	@Override
	public boolean save() 
	{
		// There is no backing store, so there is nothing to write and success is reported.
		return true;
	}

	@Override
	public ESAPIRequest startGetPanoramaById(long panoramaId,
			Dictionary<String, Object> userInfo,
			ESAPIRequestDataListener listener)
	{

		Dictionary<String, Object> request_data = 
			new Hashtable<String, Object>();
		// Shares the "GetPanorama" method name with the multi-id call; only the key, panoramaId or
		// panoramaIds, differs.
		request_data.put("panoramaId", panoramaId);		
		request_data.put("method", "GetPanorama");
		URL request_url;
		String parser_name;

		request_url = ESAPIService.sharedService().PanoramaByIDURL(panoramaId);
		parser_name = ESPanoramaResponseParser.class.getName();

		ESAPIRequest api_request = new ESAPIRequest(request_url, 
				this, parser_name, listener, 
				request_data, userInfo);

		// The request is returned as well as tracked, so the caller can keep a handle to it.
		this._activeRequests.add(api_request);

		return api_request;

	}

	@Override
	public ESAPIRequest startGetPanoramasByIds(List<Long> panoramaIds,
			Dictionary<String, Object> userInfo,
			ESAPIRequestDataListener listener)
	{

		Dictionary<String, Object> request_data = 
			new Hashtable<String, Object>();
		request_data.put("panoramaIds", panoramaIds);		
		request_data.put("method", "GetPanorama");
		URL request_url;
		String parser_name;

		request_url = ESAPIService.sharedService().PanoramasByIDsURL(panoramaIds);
		parser_name = ESPanoramaResponseParser.class.getName();

		ESAPIRequest api_request = new ESAPIRequest(request_url, 
				this, parser_name, listener, 
				request_data, userInfo);

		this._activeRequests.add(api_request);

		return api_request;

	}
	
	@Override
	public ESAPIRequest startGetTourById(long tourId,
			Dictionary<String, Object> userInfo,
			ESAPIRequestDataListener listener)
	{
		// A single id is wrapped in a one-element list, so its request data holds "tourIds" with
		// one entry.
		List<Long> tourIds = new ArrayList<Long>();
		tourIds.add(tourId);
		return this.startGetToursByIds(tourIds, userInfo, listener);
	}

	@Override
	public ESAPIRequest startGetToursByIds(List<Long> tourIds,
			Dictionary<String, Object> userInfo,
			ESAPIRequestDataListener listener)
	{
		Dictionary<String, Object> request_data = 
			new Hashtable<String, Object>();
		request_data.put("tourIds", tourIds);		
		request_data.put("method", "GetTour");
		URL request_url;
		String parser_name;

		request_url = ESAPIService.sharedService().ToursByIDsURL(tourIds);
		parser_name = ESTourResponseParser.class.getName();

		ESAPIRequest api_request = new ESAPIRequest(request_url, 
				this, parser_name, listener, 
				request_data, userInfo);

		this._activeRequests.add(api_request);

		return api_request;
	}

	@Override
	@Deprecated
	public void startNetworkForPOI(long poiId,
			Dictionary<String, Object> userInfo,
			ESAPIRequestDataListener listener)
	{
        Dictionary<String, Object> request_data = new Hashtable<String, Object>();
        request_data.put("poiId", poiId);
        request_data.put("method", "networkForPOI");
        // Request data holds the POI id and the "networkForPOI" method name. The response goes to
        // ESNetworkForPOIResponseParser.
        URL request_url = ESAPIService.sharedService().panoNetworkForPOIURL(poiId);;
        String parser_name = ESNetworkForPOIResponseParser.class.getName();

        ESAPIRequest api_request = new ESAPIRequest(request_url, this, parser_name, listener, request_data, userInfo);
        this._activeRequests.add(api_request);
	}

	public void startNetworkForPOI(long poiId, Object listener)
	{
		Hashtable<String, Object> requestData = new Hashtable<String, Object>();
		requestData.put("poiId", (double) poiId);
		requestData.put("method", "networkForPOI");
	}

	@Override
	public void startPOIByID(long poiId,
			Dictionary<String, Object> userData,
			ESAPIRequestDataListener listener) 
	{
        Dictionary<String, Object> request_data = new Hashtable<String, Object>();
        request_data.put("poiId", poiId);
        request_data.put("method", "POIByID");
        URL request_url = ESAPIService.sharedService().POIByIDURL(poiId);
        String parser_name = ESPOIResponseParser.class.getName();
        ESAPIRequest api_request = new ESAPIRequest(request_url, this, parser_name, listener, request_data, userData);
        this._activeRequests.add(api_request);
	}
	
	@Override
	public void startPOIsByIDs(List<Long> poiIds,
			Dictionary<String, Object> userInfo,
			ESAPIRequestDataListener listener) 
	{
        Dictionary<String, Object> request_data = new Hashtable<String, Object>();
        request_data.put("poiIds", poiIds);
        // Uses the same "POIByID" method name as startPOIByID; the "poiIds" key tells the two
        // apart.
        request_data.put("method", "POIByID");
        URL request_url = ESAPIService.sharedService().POIsByIDsURL(poiIds);
        String parser_name = ESPOIResponseParser.class.getName();
        ESAPIRequest api_request = new ESAPIRequest(request_url, this, parser_name, listener, request_data, userInfo);
        this._activeRequests.add(api_request);		
	}
	
	@Override
	public void startSearchForPOIs(List<String> domainList,
			String searchString,
			Location location,
			float radiusInMeters,
			HashSet<Integer> iconIds,
			HashSet<Integer> excludeTagIds,
			int startAt,
			int pageSize,
			Dictionary<String, Object> userInfo,
			ESAPIRequestDataListener listener) 
	{
		ESAPIService apiService = ESAPIService.sharedService();
		// The Location becomes a description string and the radius, icons and excluded tags become
		// a filter string. The string-based search overload then builds the request.
		String location_str = apiService.descriptionOfCoordinate(location);
		String filters = apiService.newFiltersWithDistance(radiusInMeters, iconIds, excludeTagIds);
		startSearchForPOIsByLocation(location_str, filters, searchString, startAt, pageSize, userInfo, domainList, listener);
	}
	
	@Override
	public void startSearchForPOIs(List<String> domainList,
			String searchString,
            String locationDescriptionString,
            HashSet<Integer> iconIds,
            HashSet<Integer> tagFilters,
            int startAt,
            int pageSize,
            Dictionary<String, Object> userInfo,
            ESAPIRequestDataListener listener)
	{
		ESAPIService apiService = ESAPIService.sharedService();
		// Only a location description is given, so 0 is passed as the radius when the icon and tag
		// filters are built.
		String filters = apiService.newFiltersWithDistance(0.0F, iconIds, tagFilters);
		startSearchForPOIsByLocation(locationDescriptionString,
				filters,
				searchString, 
				startAt, 
				pageSize, 
				userInfo, 
				domainList, 
				listener);		
	}

	@Override
	public void startSearchForPOIsByLocation(Location location,
			int radius_in_meters, 
			int startIndex, 
			int resultsPerPage, 
			Dictionary<String, Object> userInfo, 
			ESAPIRequestDataListener listener) 
	{
		// Search with no text query over the default domains.
		startSearchForPOIsByLocation(location,
				radius_in_meters,
				null,
				startIndex,
				resultsPerPage,
				userInfo,
				_defaultDomains, 
				listener);
	}
	
	@Override
	public void startSearchForPOIsByLocation(Location location,
			int radius_in_meters, 
			String query, 
			int startIndex, 
			int resultsPerPage, 
			Dictionary<String, Object> userInfo, 
			ESAPIRequestDataListener listener) 
	{
		// Same as the overload above, but with a text query.
		startSearchForPOIsByLocation(location,
				radius_in_meters,
				query,
				startIndex,
				resultsPerPage,
				userInfo,
				_defaultDomains,
				listener);
	}

	/**
	 * Common end point for searches that use a location string. The location string and filter
	 * string go into the URL unchanged.
	 */
	@Override
	public void startSearchForPOIsByLocation(String locationDescriptionString,
			String filtersString,
			String query,
			int startIndex,
			int resultsPerPage,
			Dictionary<String, Object> userInfo,
			List<String> domains,
			ESAPIRequestDataListener listener) 
	{
		ESAPIService apiService = ESAPIService.sharedService();
		String fields = "full,address:short,pmedia:android";
		URL request_url = apiService.searchURL("en", 
				domains, 
				fields, 
				resultsPerPage, 
				startIndex, 
				null,
				query,
				locationDescriptionString,
				filtersString);

		Dictionary<String, Object> request_data = new Hashtable<String, Object>();
		// Stores the location description instead of latitude and longitude. The method name
		// matches the Location-based path, so listeners see "searchForPOIsByLocation" either way.
		request_data.put("location", locationDescriptionString);
		request_data.put("startAt", startIndex);
		request_data.put("count", resultsPerPage);
		request_data.put("method", "searchForPOIsByLocation");
		request_data.put("domains", domains);
		if (query != null) 
		{
			request_data.put("query", query);
		}
		if (filtersString != null) 
		{
			request_data.put("filters", filtersString);
		}
		ESAPIRequest api_request = new ESAPIRequest(request_url, this, ESPOIResponseParser.class.getName(), listener, request_data, userInfo);
		this._activeRequests.add(api_request);
	}
	
	@Override
	public ESAPIRequest startTourByVideoScapeID(long tourId,
			Dictionary<String, Object> userInfo,
			ESAPIRequestDataListener listener) {
		Dictionary<String, Object> request_data = 
			new Hashtable<String, Object>();
		// The id is stored under "videoScapeId". The reply is parsed by the same tour parser that
		// GetTour uses.
		request_data.put("videoScapeId", tourId);		
		request_data.put("method", "TourByVideoScapeID");
		URL request_url;
		String parser_name;

		request_url = ESAPIService.sharedService().TourByVideoScapeIDURL(tourId);
		parser_name = ESTourResponseParser.class.getName();

		ESAPIRequest api_request = new ESAPIRequest(request_url, 
				this, parser_name, listener, 
				request_data, userInfo);

		this._activeRequests.add(api_request);
		return api_request;
	}
}
