package com.rallerex.android.xmlapi;

import android.location.Location;

import com.rallerex.android.base.ESConstants;

import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * A protocol for request URL generation for XML API endpoints.
 * Declares methods to return requests for content and update classes that are
 * populated with data from XML API responses.
 * 
 */
public abstract class ESAPIService {

	/**
	 * Status codes for XML API requests.
	 */
	public static enum ESAPIRequestStatus {

		/**
		 * The XML API request has not been called to update data for local
		 * objects.
		 */
		kESAPIRequestNotCalled,

		/**
		 * The XML API request has been called, the response to the request is
		 * not yet available.
		 */
		kESAPIRequestPending,

		/**
		 * The XML API request has been called and successfully finished.
		 */
		kESAPIRequestSuccess,

		/** The XML API request failed. */
		kESAPIRequestFailed,
	}

	public static final String TEST_API_KEY = "1234";

	/** Name of the default POI set */
	public static String DEFAULT_POI_SET_NAME = "BOSTONRESTAURANTGUIDE";

	/**
	 * The default media server, chosen by the current environment.
	 */
	public static String DEFAULT_MEDIA_SERVER = "http://media.panoramas.example";

	public static final String DEFAULT_LOCALE = "en";

	/**
	 * Default detail level for objects fetched by id.
	 */
	public static final String DEFAULT_DETAIL_LEVEL = "full,address:short,pmedia:android";

	/**
	 * Returns the shared instance of this singleton class.
	 */
	public static ESAPIService sharedService() {
		return ESAPIServiceImpl.sharedService();
	}

	/**
	 * Each construction rewrites the static DEFAULT_MEDIA_SERVER and DEFAULT_POI_SET_NAME. Code
	 * that reads them before any instance exists gets the field initializer values. Code that
	 * reads them afterwards gets the value chosen from ESConstants.environment at the last
	 * construction.
	 */
	public ESAPIService() {

		ESConstants.ESEnvironment environment = null;
		try {
			environment = ESConstants.environment;
		} catch (Exception e) {
			e.printStackTrace();
		}

		String mediaServer;
		// DEV and CONTENT_DEV point at the dynamic XML API path on their own hosts. Every other
		// environment uses the plain media host.
		switch (environment) {
		case DEV:
			mediaServer = "http://api.dev.panoramas.example/xmlapi/DYN";
			break;
		case CONTENT_DEV:
			mediaServer = "http://api.contentdev.panoramas.example/xmlapi/DYN";
			break;
		default:
			mediaServer = "http://media.panoramas.example";
			break;
		}

		DEFAULT_MEDIA_SERVER = mediaServer;

		// Any value assigned to DEFAULT_POI_SET_NAME elsewhere is replaced here each time an
		// instance is constructed.
		DEFAULT_POI_SET_NAME = "BOSTONRESTAURANTGUIDE";

	}

	/**
	 * Returns a textual description of the given location.
	 */
	public abstract String descriptionOfCoordinate(Location bounds);

	/**
	 * Retrieve the canonical URL of the XML API service for which requests
	 * provided by this protocol class will be generated.
	 */
	public abstract String getAPIServer();

	/**
	 * @return the apiKey
	 */
	public abstract String getApiKey();

	/**
	 * Retrieve the canonical URL of the media server from which media elements
	 * will be downloaded.
	 */
	public abstract String getMediaServer();

	/**
	 * @param authToken
	 */
	public abstract URL mergeContentOwnershipURL(String authToken);

	/**
	 * Returns a new filter string with a "geo" clause specifying the search
	 * radius, expressed in meters, around the search center.
	 * 
	 * @param radiusInMeter
	 */
	public abstract String newFiltersWithDistance(float radiusInMeter,
			HashSet<Integer> aList, HashSet<Integer> aList2);

	/**
	 * Returns an XML API request URL for the panorama network of a POI.
	 * 
	 * @param poiId
	 */
	public abstract URL panoNetworkForPOIURL(long poiId);

	/**
	 * Returns a URL for XML API retrieving a list of content created by a
	 * content provider using it's credentials and modified since a given date
	 * @param aTimestamp
	 */
	public abstract URL searchForOwnedContentModifiedSinceURL(Date aTimestamp);

	/**
	 * Returns a URL for an XML API search endpoint.
	 */
	abstract URL searchURL(String locale, List<String> domains,
			String detailLevel, Integer recordCount, Integer startAt,
			String sortBy, String query, String location, String filters);

	/**
	 * Sets the server to which requests are made.
	 * 
	 * @param mAPIServer
	 *            URL of XML API server
	 */
	public abstract void setAPIServer(URL mAPIServer);

	/**
	 * @param apiKey
	 *            the apiKey to set
	 */
	public abstract void setApiKey(String apiKey);

	/**
	 * Set the canonical URL of the media server from which media elements will
	 * be downloaded.
	 */
	public abstract void setMediaServer(String mMediaServer);

	/**
	 * Returns a URL for an XML API panoId retrieval endpoint.
	 * 
	 * @param panoId
	 */
	public abstract URL PanoramaByIDURL(long panoId);

	/**
	 * Returns a URL for an XML API tour retrieval endpoint for a tour retrieved
	 * from the tour server
	 * 
	 * @param aTourID
	 */
	public abstract URL TourByVideoScapeIDURL(long aTourID);

	/**
	 * Returns a URL for an XML API POI retrieval endpoint.
	 * 
	 * @param poiId
	 */
	public abstract URL POIByIDURL(long poiId);

	/**
	 * Returns a URL for an XML API POI retrieval endpoint that retrieves a
	 * collection of POIs.
	 * 
	 * @param poiIds
	 */
	public abstract URL POIsByIDsURL(List<Long> poiIds);

	public abstract URL PanoramasByIDsURL(List<Long> aPanoIds);

	/**
	 * Returns a URL for an XML API thumbnail retrieval endpoint for a content
	 * type.
	 * 
	 * @param size
	 */
	public abstract String thumbnailURL(String size);

	/**
	 * Returns a URL for an XML API texture retrieval endpoint for a texture
	 * type.
	 * 
	 * @param textureFormat
	 */
	public abstract String textureURL(String textureFormat);

	/**
	 * Returns the URL of a POI set bundle.
	 * 
	 * @param key
	 *            identifies the particular bundle to load
	 * @param width
	 * @param height
	 */
	public abstract URL tinyPOISetURL(String key, int width, int height);

	/**
	 * Returns a URL for an XML API tour retrieval endpoint that retrieves a
	 * collection of tours.
	 * 
	 * @param aPoisIds
	 */
	public abstract URL ToursByIDsURL(List<Long> aPoisIds);

	public abstract void setAuthToken(String authToken);

}
