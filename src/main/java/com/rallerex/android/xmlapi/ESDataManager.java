package com.rallerex.android.xmlapi;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.rallerex.android.cache.ESURLCache;
import com.rallerex.android.entity.ESPOI;
import com.rallerex.android.entity.ESPanorama;
import com.rallerex.android.entity.ESPanoramaInternal;
import com.rallerex.android.entity.ESTour;

import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Provides the methods for retrieving, storing, and managing entities (Panoramas, POIs and Tours).
 * 
 * <p>
 * ESDataManager is a subclass of Android's {@link Handler}. Completed and failed API requests arrive as messages
 * and are passed on to the shared data manager.
 * </p>
 */
public abstract class ESDataManager extends Handler {

	/**
	 * what codes for this handler. Success carries the ESAPIRequest as obj; failure carries a Map
	 * holding "apiRequest" and "exception".
	 */
	public static final int DownloadAndParseSuccess = 1001;
	public static final int DownloadAndParseFailed = 1002;
	
	/**
	 * Keys for recording when a request was submitted, when its response arrived, and when parsing
	 * started and finished.
	 */
	public static final String ESDataManagerRequestSubmittedAtKey = "submittedAt";
	public static final String ESDataManagerResponseReceivedAtKey = "receivedAt";
	public static final String ESDataManagerResponseParsingStartedAtKey = "startedParsingAt";
	public static final String ESDataManagerResponseParsingFinishedAtKey = "finishedParsingAt";
	
	public static final int ESPanoramaViewModelDidMorphNotification = 2001;
	
	/**
	 * The URL cache used by the data manager.
	 */
	private ESURLCache _urlCache;
	
	/**
	 * Returns the shared ESDataManager instance.
	 * 
 	 * @return An instance of ESDataManager
 	 */
	public static ESDataManager sharedDataManager() {
		// Messages received by any ESDataManager are dispatched to this shared instance.
		return ESDataManagerInMemory.sharedInstance();
	}
	
	/**
	 * Called from handleMessage on the thread of the Looper of the handler that received the
	 * message.
	 */
	public abstract void apiRequestCompleted(ESAPIRequest request);

	/**
	 * The exception is null if the failure map had no "exception" entry.
	 */
	public abstract void apiRequestFailed(ESAPIRequest request, Exception exception);

	/**
	 * Creates a new POI object.
	 * 
	 * @param poiId The id of the POI
	 * @return An instance of ESPOI 
	 */
	public abstract ESPOI createNewPOI(long poiId);


	/**
	 * Creates a new panorama object.
	 * 
	 * @param panoId The panoramaId for the model
	 * @return An instance of ESPanoramaInternal 
	 */
	public abstract ESPanoramaInternal createNewPanorama(long panoId);

	/**
	 * Creates a new Tour object.
	 * 
	 * @param tourId The videoScapeId that uniquely identifies the Tour
	 * @return An instance of ESTour 
	 */
	public abstract ESTour createNewTour(long tourId);

	public abstract void flush();
	
	/**
	 * Returns the URL cache used by the data manager.
	 * 
	 * @return The currently assigned URL cache, or null if none has been set
	 */
	public ESURLCache getURLCache() {
		// Null until setURLCache is called.
		return this._urlCache;
	}

	@Override
	public void handleMessage(Message aMessage) {
		Object object = aMessage.obj;
		// The shared manager handles the message, even when another ESDataManager instance
		// received it.
		ESDataManager manager = ESDataManager.sharedDataManager();
		super.handleMessage(aMessage);
		
		switch (aMessage.what) {
		case DownloadAndParseSuccess:
			// A success message whose obj is not an ESAPIRequest is dropped without a call.
			if (object instanceof ESAPIRequest) {
				manager.apiRequestCompleted((ESAPIRequest) aMessage.obj);
			}
			break;
		case DownloadAndParseFailed:
			// a failed request carries the request and its exception in a map
			if (object instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) object;
				// A missing key yields null. A value of the wrong type throws ClassCastException
				// here.
				manager.apiRequestFailed((ESAPIRequest) map.get("apiRequest"), (Exception) map.get("exception"));
			}
			break;
		default:
			break;
		}
		// Also removes every other pending message with the same what and obj from this handler's queue.
		// Those messages are never dispatched. A null obj is skipped, as removeMessages would take it
		// to mean every message with that what.
		if (object != null) {
			removeMessages(aMessage.what, object);
		}
	}

	/**
	 * Returns the panorama network for the given panorama.
	 * 
	 * @param panoramaId The panorama id
	 * @return the panorama
	 */
	public abstract ESPanorama networkForPanorama(long panoramaId);

	/**
	 * Returns the tour network for the given tour.
	 * 
	 * @param tourId The tour id
	 * @return the tour
	 */
	public abstract ESTour networkForTour(long tourId);

	/**
	 * Saves any changes
	 * 
	 * @return whether saving succeeded
	 */
	 public abstract boolean save();
	 
	/**
	 * Sets the current cache being used by the DataManager
	 * 
	 * @param theUrlCache The actual URL cache
	 */
	public void setURLCache(ESURLCache theUrlCache) {
		// Null is accepted and clears the cache.
		_urlCache = theUrlCache;
	}

	/**
	 * Returns the shared ESDataManager object
	 * 
	 * @return The shared ESDataManager object
	 */
	public ESDataManager sharedManager() {
		// Returns the same object as the static sharedDataManager, whichever instance this is
		// called on.
		return ESDataManagerInMemory.sharedInstance();
	}

	/**
	 * Starts a request to retrieve the one specified panorama.
	 * 
	 * @param panoId The globally unique Panorama Identifier used for searching
	 * @param options Dictionary with options for loading
	 * @param completionListener Handles the response from the data manager
	 * @return Returns an instance of an {@link ESAPIRequest}
	 */
	public abstract ESAPIRequest startGetPanoramaById(long panoId,
			Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);

	/**
	 * Starts a request to retrieve the series of Panoramas specified by panoIds.
	 * 
	 * @param panoIds list of panoramaIds
	 * @param options Options for loading
	 * @param completionListener Handles the response from the data manager
	 * @return Returns an instance of an {@link ESAPIRequest} object
	 */
	public abstract  ESAPIRequest startGetPanoramasByIds(List<Long> panoIds, Dictionary<String, Object> options,
			ESAPIRequestDataListener completionListener);

	/**
	 * Starts a request to retrieve the one specified tour.
	 * 
	 * @param tourId The Tour id
	 * @param options Options for loading
	 * @param completionListener Handles the calls after the request information is retrieved
	 * @return Returns an instance of an {@link ESAPIRequest} object
	 */
	public abstract ESAPIRequest startGetTourById(long tourId, Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);

	/**
	 * Starts a request to retrieve the tours specified by idArray.
	 * 
	 * @param idArray the list of videoScapeIds that will be processed
	 * @param options Options for loading
	 * @param completionListener Handles the calls after the request information is retrieved
	 * @return Returns an instance of an {@link ESAPIRequest} object
	 */
	public abstract ESAPIRequest startGetToursByIds(List<Long> idArray,	Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);

	/**
	 * Starts a request to retrieve the panorama node network of the POI of the ID specified.
	 * 
	 * @param poiId The poiId of the panorama Node network that we wish to obtain
	 * @param options Options for loading
	 * @param completionListener Handles the result completion after the network for the POI is retrieved
	 */
	public abstract void startNetworkForPOI(long poiId,	Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);

	/**
	 * Starts a request to retrieve the specified POI.
	 * 
	 * @param poiId Id of the POI
	 * 
	 * @param options An optional dictionary of supplementary data for convenience.
	 * @param completionListener Handles the result completion after the POI is called
	 */
	public abstract void startPOIByID(long poiId,Dictionary<String, Object> options,
			ESAPIRequestDataListener completionListener);

	/**
	 * Starts a request to retrieve the POIs specified by the series of POI IDs.
	 * 
	 * @param poiIds an array of POI ids that we wish to return
	 * @param options Options for loading
	 * @param completionListener Handles the callback
	 */
	public abstract void startPOIsByIDs(List<Long> poiIds, Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);

	/**
	 * Searches for POIs using location as the central search point.
	 * 
	 * @param tourList tour list
	 * @param name the POI name to search for 
	 * @param location the center of the search
	 * @param distance the maximum distance from location POIs returned may be
	 * @param quality the quality of the pois to search for
	 * @param price the prices of the pois to search for
	 * @param maxPoIs the maximum number of POIs returned
	 * @param pageIndex the skip value used in the search
	 * @param options an optional dictionary of supplementary data for convenience.
	 * @param completionListener Handles the callback
	 */
	public abstract void startSearchForPOIs(List<String> tourList, String name, Location location, float distance, HashSet<Integer> quality, HashSet<Integer> price, int maxPoIs, int pageIndex, Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);

	/**
	 * Searches for POIs using a location description as the central search point.
	 * 
	 * @param tourList tour list
	 * @param name the POI name
	 * @param locationDescription the centre of the search
	 * @param quality the quality of the pois to search for
	 * @param price the price range of the pois to search for
	 * @param maxResults the maximum number of results that will be returned
	 * @param pageIndex the skip value used in the search
	 * @param options an optional dictionary of supplementary data for convenience.
	 * @param completionListener Handles the callback
	 */
	public abstract void startSearchForPOIs(List<String> tourList, String name, String locationDescription, HashSet<Integer> quality, HashSet<Integer> price, int maxResults, int pageIndex, Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);

	/**
	 * Searches for POIs based on a location description.
	 * 
	 * @param locale the locale to be searched for
	 * @param locationDescription the location of the search
	 * @param sortBy the property name to sort results by
	 * @param startAt the skip value used in the search
	 * @param recordCount the maximum number of results that will be returned
	 * @param options An optional dictionary of supplementary data for convenience.
	 * @param domains the domains to search in
	 * @param completionListener Handles the callback
	 */
	public abstract void startSearchForPOIsByLocation(String locale, String locationDescription, String sortBy, int startAt, int recordCount, Dictionary<String, Object> options, List<String>domains, ESAPIRequestDataListener completionListener);

	/**
	 * Searches for POIs using location as search point.
	 * 
	 * @param location the location of the search
	 * @param maxResults the maximum number of results that will be returned
	 * @param startAt the skip value used in the search
	 * @param distance the maximum distance from location
	 * @param options An optional dictionary of supplementary data for convenience.
	 * @param completionListener Handles the callback
	 */
	public abstract void startSearchForPOIsByLocation(Location location, int maxResults, int startAt, int distance, Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);

	/**
	 * Searches for POIs using location as search point and a search query.
	 * 
	 * @param location the location of the search
	 * @param distance the maximum distance from location
	 * @param POIsearchQuery query used for the POI search
	 * @param maxResults the maximum number of results that will be returned
	 * @param startAt the skip value used in the search
	 * @param options An optional dictionary of supplementary data for convenience.
	 * @param completionListener Handles the callback
	 */
	public abstract void startSearchForPOIsByLocation(Location location, int distance, String POIsearchQuery, int maxResults, int startAt, Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);

	/**
	 * Starts a request to fetch the Tour with the given videoScapeId from the server.
	 * 
	 * @param videoScapeId the videoScapeId of the tour we wish to obtain
	 * @param options Options for loading
	 * @param completionListener Handles the callback
	 * @return Returns an instance of an {@link ESAPIRequest} object
	 */
	public abstract ESAPIRequest startTourByVideoScapeID(long videoScapeId, Dictionary<String, Object> options, ESAPIRequestDataListener completionListener);
	
	/**
	 * Returns the POI corresponding to the globally unique ID poiId.
	 * @param poiId The POI Id that you wish to retrieve a POI on
	 * @return POI for the given poiId
	 */
	public abstract ESPOI retrievePOI(long poiId);
	
}
