package com.rallerex.android.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import com.rallerex.android.base.ESConstants;
import com.rallerex.android.base.ESGeometry;
import com.rallerex.android.cache.ESURLCache;
import com.rallerex.android.entity.ESCoordinateSystem;
import com.rallerex.android.entity.ESLookDirection;
import com.rallerex.android.entity.ESMediaResource;
import com.rallerex.android.entity.ESMediaResourceType;
import com.rallerex.android.entity.ESPanorama;
import com.rallerex.android.entity.ESPanoramaInternal;
import com.rallerex.android.xmlapi.ESAPIService;
import com.rallerex.android.xmlapi.ESDataManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ESDownloadManager {
	
	private static final String LOG_TAG = "ESDownloadManager";
	/**
	 * Number of items to be included in compound dictionary
	 */
	public static int kESDownloadManagerUserInfoNumberOfItems = 3;	
	
	/**
	 * Key of the request data in the compound user dictionary
	 */
	static public final String ESDownloadManagerUserInfoRequestKey = "request";
	
	/**
	 * Key of the user data in the compound user dictionary
	 */
	static public final String ESDownloadManagerUserInfoUserDataKey = "userData";
	
	/**
	 * Key of the download request object itself in the compound user dictionary
	 */
	static public final String ESDownloadManagerUserInfoDownloadRequestKey = "downloadRequest";
	
	static public final String ESDownloadManagerUserInfoStatusKey = "status";
	
	static public final String ESDownloadManagerUserInfoViewKey = "view";
	
	/**
	 * Production media server URL
	 */
	static final public String PROD_MEDIA_SERVER = "http://media.cdn.example/";
	/**
	 * Development server URL
	 */
	static final String DEFAULT_SERVER = "http://192.168.15.103/~devuser/";
	
	/**
	 * Default field of view, in degrees, to use for thumbnails
	 */
	static final public int DEFAULT_THUMBNAIL_CAMERA_FOV = 40;
	
	/** The url cache of the downloaded content locally. */
	protected ESURLCache _urlCache;
	
	/** Singleton of the download manager. */
	private static ESDownloadManager _shareManager = new ESDownloadManager();
	
	public static final String ESDownloadManagerStartedDownloadingNotification =  "ESDownloadManagerStartedDownloading";
	public static final String ESDownloadManagerFinishedDownloadingNotification = "ESDownloadManagerFinishedDownloading";
	static final public String ESDownloadManagerUserInfoRequestMethodKey = "method";
	static final public String ESDownloadManagerUserInfoRequestPanoramaIDKey = "panoramaId";
	static final public String ESDownloadManagerUserInfoRequestPanoramaTypeKey = "type";
	static final public String ESDownloadManagerUserInfoRequestTourIDKey = "tourId";
	static final public String ESDownloadManagerUserInfoRequestTileXIndexKey = "x";
	static final public String ESDownloadManagerUserInfoRequestTileYIndexKey = "y";
	
	public enum PanoramaFormatType
	{
		Sphere("S"),
		SphereCompressed("T"),
		SphereUncompressed("U"),
		Preview("R"),
		PreviewCompressed("Q");
		
		private final String name;

		private PanoramaFormatType(final String name) {
		    this.name = name;
		}
		
		@Override
		public String toString() {
		    return name;
		}

		public static final boolean isValidType(String string) {
			boolean isValid = false;
			for (PanoramaFormatType type : PanoramaFormatType.values()) {
				// Matching is case-insensitive, and a null code never matches.
				if(type.name.equalsIgnoreCase(string)) {
					isValid = true;
					break;
				}
			}
			return isValid;
		}
	}
	
	private static final String previewImageCode = "Q77";
	private static final String panoramaImageCode = "UA8";
	
	/** The preview image quality. */
	private String _previewQuality;
	private String _tileQuality;
	private int _numTilesHeight;

	// Private Member Variable
	private Set<ESDownloadRequest> _activeRequests = new HashSet<ESDownloadRequest>();
	
	private void _removeRequestAndCheckIfDone(ESDownloadRequest request)
	{
		// Removing a request that is not in the set does nothing, so repeated calls are harmless.
		synchronized(_activeRequests)
		{
			_activeRequests.remove(request);
		}
	}
	
	// Private Member Function
	private ESDownloadRequest _requestUrl(String url, Dictionary<String, Object> userInfo, Dictionary<String, Object> reqData, Object listener)
	{
		// Any other listener, including null, yields null and no request.
		if (!(listener instanceof ESDownloadManagerImageListener) && !(listener instanceof ESDownloadManagerTextureListener))
		{
			// As the listener checks, it should be either image listener or texture listener.
			return null;
		}
		
		// The request is registered before starting, so the completion, failure and cancel
		// callbacks always find it to remove.
		ESDownloadRequest request = new ESDownloadRequest(url, this, userInfo, reqData, listener);
		synchronized(_activeRequests)
		{
			_activeRequests.add(request);
		}
		
		File cacheFileHandle = null;
		if (_urlCache != null) {
			try {
				cacheFileHandle = _urlCache.getFile(new URL(url));
			} catch (Exception e) {
				Log.d(LOG_TAG, "Malformed url: " + url);
			}
		}
		
		if (cacheFileHandle == null)
		{
			request.startRequest();
		}
		else
		{
			request.setDownloadData(cacheFileHandle.getPath());
			// A cached result is never delivered inside this call. It is posted to the view's
			// thread when a View is given, otherwise it runs on a new thread.
			DownloadRequestCompletedRunnable dcr = new DownloadRequestCompletedRunnable(request);
			
			// Deliver the cached result on the view's thread if a view was given
			Object root = null;
			if (userInfo != null) {
				root = userInfo.get(ESDownloadManagerUserInfoViewKey);
			}
			if (root instanceof android.view.View) {
				android.view.View view = (android.view.View) root;
				view.post(dcr);
			} else {
				new Thread(dcr).start();
			}
			
		}
		
		return request;
		
	}
	
	protected class DownloadRequestCompletedRunnable implements Runnable
	{
		private ESDownloadRequest _dr;
		
		public DownloadRequestCompletedRunnable(ESDownloadRequest dr)
		{
			_dr = dr;
		}
		
		@Override
		public void run() {
			downloadRequestCompleted(_dr);
		}
	}
	
	/**
	 * This method assumes the paths array is already fully escaped as it puts them all together with
	 * "/" and returns the URL.  If you use normal strings, you must escape them manually!
	 */
	private static String convertArrayToPath(ArrayList<String> paths) {
		StringBuffer joinedPath = new StringBuffer();
		for( String path : paths) {
			if( path != null && path.length() > 0 ){
				joinedPath.append("/" + path);
			}
		}
		// The leading "/" is dropped. If every element is null or empty, the buffer is empty and
		// substring(1) throws StringIndexOutOfBoundsException.
		return joinedPath.toString().substring(1);
	}

	private URL getBaseURLForFullResolutionTextures(long panoramaId, String code) {
		URL url = null;
		String urlStr = null;
		ESMediaResource mediaResource = this.getPanoramaMediaResource(panoramaId, ESMediaResourceType.Pano_PvrFormat1, code);
		if (mediaResource != null) {
			url = mediaResource.getUrl();
			urlStr = url.toString();
			// The trailing separator makes new URL(base, "T_01_01.JPG") resolve inside this
			// directory instead of replacing the last path segment.
			urlStr += File.separator;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		if (url == null) 
		{
			ArrayList<String> a;
			// fall back to the hashed texture path of the panorama
			a = new ArrayList<String>(_getHashComponentsForPanoramaId(panoramaId));
			a.add(String.format("%d", panoramaId));
			a.add(_tileQuality);
			
			urlStr = convertArrayToPath(a);
			urlStr = ESAPIService.sharedService().textureURL(urlStr);
			urlStr += File.separator; 
			
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		return url;
	}
	
	private ESPanoramaInternal getPanoramaInternal(long panoramaId)
	{
		ESPanorama pano = ESDataManager.sharedDataManager().networkForPanorama(panoramaId);
		ESPanoramaInternal retPano = null;
		if (pano instanceof ESPanoramaInternal) {
			retPano = (ESPanoramaInternal) pano;
		}
		return retPano;
	}

	private ESMediaResource getPanoramaMediaResource(long panoramaId, ESMediaResourceType type, String mediaSubType) 
	{
		ESMediaResource retValue = null;
		ESPanoramaInternal pano = getPanoramaInternal(panoramaId);
		if (pano != null) {
			
			List<ESMediaResource> mediaResource = pano.getMediaResources(type); 
			if (mediaResource != null) {
				for (ESMediaResource r : mediaResource) {
					if (mediaSubType == null 	
							|| r.getMediaSubType().equalsIgnoreCase(mediaSubType)) {
						retValue = r;
						break;
					}
				}
			}
		}
		return retValue;
	}

	private static boolean isValidPanoramaTileCode(String code)
	{
		if( code == null )
		{
			return false;
		}
		if( code.length() != 3 )
		{
			return false;
		}
		// Verify F S L
		// ^ ^ ^
		// | | |
		// | | ------ Tile size level.
		// | ---------- Panorama size level
		// ------------ Panorama format type
		String formatCode = code.substring(0, 1); 
		// Only the length and the format letter are checked here. The size levels are
		// range-checked in setPanoramaPreviewQuality, and only for the quality code.
		if (!PanoramaFormatType.isValidType(formatCode))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Constructor
	 */
	private ESDownloadManager() {
		
		try {
			// Both default codes pass validation, so the exception is never reached with these
			// values.
			this.setPanoramaPreviewQuality(previewImageCode, panoramaImageCode);
		} catch (Exception e) {
			// the default codes are valid
		}
	}
	
	/**
	 * Get the shared download manager instance.
	 * @return the Download Manager instance.
	 */
	public static ESDownloadManager sharedManager()
	{
		return _shareManager;	
	}
	
	public static URL URLForThumbnailOfPanorama(double panoramaId, float lookYaw, float lookPitch, int line, int tile)
	{
		// The id is truncated to a long, so fractional ids lose their fraction.
		return URLForThumbnailOfPanorama((long)panoramaId, lookYaw, lookPitch, line, tile, DEFAULT_THUMBNAIL_CAMERA_FOV);
	}
	
	protected static URL URLForThumbnailOfPanorama(long panoramaId, float lookYaw, float lookPitch, int line, int tile, float hFOV)
	{
		ArrayList<String> urlPaths = _getHashComponentsForPanoramaId(panoramaId);
		
		urlPaths.add(String.format("%d", panoramaId));
		
		ESLookDirection lookDirection = new ESLookDirection(lookYaw, lookPitch, ESCoordinateSystem.ES_CS_Client_Mobile);
		lookDirection.convertToCoordinateSystem(ESCoordinateSystem.ES_CS_Server);
		lookYaw = lookDirection.getYaw();
		lookPitch = lookDirection.getPitch();

		// trim yaw
		int lookYawTrim = (int)Math.floor(ESGeometry.esCanonicalYaw((float)(lookYaw + 0.5)));
		// trim pitch and shift it by 90
		int lookPitchTrim = (int)Math.floor((float)(lookPitch + 0.5)) + 90;
		// trim FOV
		int hFOVTrim = (int)Math.floor((float)(hFOV + 0.5));
		
		// Example: yaw 12.6, pitch -10.4 and FOV 40 round half up to 13, 80 and 40, giving
		// "013080040".
		String dirToFile = String.format("%03d%03d%03d", lookYawTrim, lookPitchTrim, hFOVTrim);
		urlPaths.add(dirToFile);
		
		// Example: line 1, tile 2 give "00010002.JPG".
		String file = String.format("%04d%04d.JPG", line, tile);
		urlPaths.add(file);
		
		String path = convertArrayToPath(urlPaths);
		String urlStr = ESAPIService.sharedService().thumbnailURL(path);
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
		}
		
		return url;
	}
	
	static public ArrayList<String> _getHashComponentsForPanoramaId(long panoramaId)
	{
		// base32 alphabet used to encode the panorama id
		final char HashCharacters[] = {
		    'A', 'B', 'C', 'D', 'E',
		    'F', 'G', 'H', 'I', 'J',
		    'K', 'L', 'M', 'N', 'O',
		    'P', 'Q', 'R', 'S', 'T',
		    'U', 'V', 'W', 'X', 'Y',
		    'Z', '2', '3', '4', '5',
		    '6', '7'
		  };

		String hashPath = "";
		while( panoramaId > 0L ) {
			// Each pass takes the low 5 bits as one base32 character and prepends it, so the most
			// significant character ends up first. Ids of 0 or below skip the loop and give an
			// empty string.
			Character curHash = HashCharacters[(int)panoramaId & 0x1F];
			
			String curHashString = new String();
			curHashString = curHashString.concat(curHash.toString());
			
			hashPath = curHashString.concat(hashPath);
			panoramaId >>= 5;
		}
		// pad to at least 6 characters
		if( hashPath.length() < 6 ) {
			// 'A' encodes zero, so left padding keeps the value. For example, id 33 gives "BB",
			// which is padded to "AAAABB".
			hashPath = "AAAAAA".substring(0, 6 - hashPath.length()) + hashPath;
		}
		ArrayList<String> paths = new ArrayList<String>();
		int sliceLength;
		while (!hashPath.equals("")) {
			sliceLength = Math.min(2, hashPath.length());
			paths.add(hashPath.substring(0, sliceLength));
			hashPath = hashPath.substring(sliceLength, hashPath.length());
		} 
		// Padding guarantees at least three slices, so removing the last one never fails. The
		// dropped slice holds the lowest bits. For example, "AAAABB" gives ["AA","AA"].
		paths.remove(paths.size() - 1); // remove last element
		return paths;
	}
	
	static public String _getHashDirectoryForPanoramaId(long panoramaId)
	{
		return convertArrayToPath(_getHashComponentsForPanoramaId(panoramaId));
	}

	public void cancelAllPendingDownloads()
	{
		// The set lock is held while every request is cancelled.
		synchronized(_activeRequests) {
			Iterator<ESDownloadRequest> itor = _activeRequests.iterator();
			while (itor.hasNext()) {
				ESDownloadRequest request = itor.next();
				request.cancelRequest();
			}
		}
	}

	public int countActiveDownloads()
	{
		synchronized(_activeRequests)
		{
			return _activeRequests.size();
		}
	}

	/** Requests every tile of the full-resolution panorama.
	 *  
	 */
	public List<ESDownloadRequest> downloadFullResolutionPanorama(long panoramaId, 
			ESDownloadManagerTextureListener listener, Dictionary<String, Object> userInfo)
	{
		List<ESDownloadRequest> requests = new ArrayList<ESDownloadRequest>();
		
		// Line:(1->numLines)
		// Tile:(1->numTiles*2)
		URL ptfBaseURL = getBaseURLForFullResolutionTextures(panoramaId, this._tileQuality);
		// Lines run 1..N and tiles run 1..2N. The tile index goes under the x key and the line
		// index under the y key.
		for (int i=1; i <= this._numTilesHeight; ++i)
		{
			for (int j=1; j <= this._numTilesHeight*2; ++j)
			{
				//Create a request
				URL ptfURL = null;

				String imgName = String.format("T_%02d_%02d.JPG", i, j);
				try {
					ptfURL = new URL(ptfBaseURL, imgName);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				String urlStr = null;
				if (ptfURL != null) {
					urlStr = ptfURL.toString();

					Dictionary<String, Object> reqInfo = new Hashtable<String, Object>();
					reqInfo.put(this.ESDownloadManagerUserInfoRequestMethodKey, "downloadFullResolutionPanorama");
					reqInfo.put(this.ESDownloadManagerUserInfoRequestPanoramaIDKey, panoramaId);
					reqInfo.put(this.ESDownloadManagerUserInfoRequestPanoramaTypeKey, "full");
					reqInfo.put(this.ESDownloadManagerUserInfoRequestTileXIndexKey, j);
					reqInfo.put(this.ESDownloadManagerUserInfoRequestTileYIndexKey, i);
					// A null from _requestUrl is added to the list as is.
					requests.add(this._requestUrl(urlStr, userInfo, reqInfo, listener));				
				}
			}
		}

		return requests;
	}

	
	/**
	 * Returns the URL of the preview.jpg stored next to the HTML5 tile resource of the panorama,
	 * or null if there is none.
	 */
	private String getHtml5CubePreviewTextureUrl(long panoramaId)
	{
		String previewImagePrefix = null;
		ESMediaResource mediaResource = this.getPanoramaMediaResource(panoramaId, ESMediaResourceType.Pano_Html5Tile, null);
		if (mediaResource != null) {
			URL retURL = mediaResource.getUrl();
			String path = retURL.getPath();
			File file = new File(path);
			String filePath = file.getParent();
			File previewFile = new File(filePath, "preview.jpg");
			filePath = previewFile.getPath();
			URL url = null;
			try {
				// Protocol, host, port and the new path are kept; any query or user info of the
				// resource URL is dropped.
				url = new URL(retURL.getProtocol(), retURL.getHost(), retURL.getPort(), filePath);
			} catch (MalformedURLException e) {
			}
			if (url != null) {
				previewImagePrefix = url.toString();
			}
		}
		
		return previewImagePrefix;
	}
	
	/** Download the preview of the current panorama.
	 * It will get the url from the cache (memory and file system).
	 * If it is not available in the cache, then it will find the URL and download the remote tile from the found URL.
	 */
	public ESDownloadRequest downloadPreviewForPanorama(long panoramaId, ESDownloadManagerTextureListener listener, Dictionary<String, Object> userInfo)
	{
		String urlStr = getHtml5CubePreviewTextureUrl(panoramaId);
		String filename = null;

		if (urlStr == null) {
			// The tour id must be stored as a Long; any other type throws ClassCastException.
			Long t = userInfo != null ? (Long)userInfo.get(ESDownloadManagerUserInfoRequestTourIDKey) : null;
			if (t != null) {
				// the panorama is part of a tour, point to the tour's preview
				long tourId = t;
				ArrayList<String> urlElements = new ArrayList<String>();
				urlElements.add("TOURX");
				// Example: tour 12345 and panorama 99 give TOURX/345/12345/99.tiles/preview.jpg on
				// the media server.
				urlElements.add(Long.toString(tourId % 1000));
				urlElements.add(Long.toString(tourId));
				String scapeTileDir = Long.toString(panoramaId) + ".tiles";
				urlElements.add(scapeTileDir);
				urlElements.add("preview.jpg");
				urlStr = PROD_MEDIA_SERVER + convertArrayToPath(urlElements);
			}
			else
			{
				ArrayList<String> components = _getHashComponentsForPanoramaId(panoramaId);
				String panoStr = String.valueOf(panoramaId);
				components.add(panoStr);
				components.add(this._previewQuality);

				// The file name depends on the compressed texture type. ATI gets no file name, so
				// its URL ends at the quality directory.
				if( ESConstants.defaultType == ESConstants.TextureCompressedType.ETC )
				{
					filename = "2--FWS.pkm";
					components.add(filename);
				}
				else if (ESConstants.defaultType != ESConstants.TextureCompressedType.ATI)
				{
					filename = "T_01_01.PVR";
					components.add(filename);
				}
				urlStr = convertArrayToPath(components);
				urlStr = ESAPIService.sharedService().textureURL(urlStr);
			}
		}

		// Update user data
		Dictionary<String, Object> reqInfo = new Hashtable<String, Object>();
		reqInfo.put(this.ESDownloadManagerUserInfoRequestMethodKey, "downloadPreviewForPanorama");
		reqInfo.put(this.ESDownloadManagerUserInfoRequestPanoramaIDKey, panoramaId);
		reqInfo.put(this.ESDownloadManagerUserInfoRequestPanoramaTypeKey, "preview");
		return this._requestUrl(urlStr, userInfo, reqInfo, listener);
	}
	
	protected ESDownloadRequest downloadThumbnailForPanorama(long panoramaId, float lookYaw, float lookPitch, int line, int tile, float hFOV, ESDownloadManagerImageListener listener, Dictionary<String, Object> userInfo)
	{
		URL url = URLForThumbnailOfPanorama(panoramaId, lookYaw, lookPitch, line, tile, hFOV);
		
		Dictionary<String, Object> reqData = new Hashtable<String, Object>();
		reqData.put(this.ESDownloadManagerUserInfoRequestMethodKey, "downloadThumbnailForPanorama");
		
		return _requestUrl(url.toString(), userInfo, reqData, listener);
	}

	public ESDownloadRequest downloadThumbnailForPanorama(long panoramaId, float lookYaw, float lookPitch, int line, int tile, ESDownloadManagerImageListener listener, Dictionary<String, Object> userInfo)
	{
		return downloadThumbnailForPanorama(panoramaId, lookYaw, lookPitch, line, tile, DEFAULT_THUMBNAIL_CAMERA_FOV, listener, userInfo);
	}



	/** Notifies the download manager that a download request has been cancelled.
     *          	 
     * @param request The download request.
     */
    @SuppressWarnings("unchecked")
	public void downloadRequestCancelled( final ESDownloadRequest request)
    {
		Dictionary<String, Object> aUserData = this.createCompoundUserDictionary(request);
		Object listener = request.getListener();
		if (listener instanceof ESDownloadManagerListener) {
			ESDownloadManagerListener l = (ESDownloadManagerListener) listener;
			l.downloadManagerCancelled(this, aUserData);
		}
    	// Unlike completion, the listener is told before removal, so the request still counts as
    	// active inside the callback.
    	this._removeRequestAndCheckIfDone(request);
    }
    
	/** So far, only the method will be used to distinguish where the call back should be made upon.
	 * 
	 * @param request The download request.
	 */
    @SuppressWarnings("unchecked")
	public void downloadRequestCompleted(final ESDownloadRequest request)
    {
		if( request == null ) {
			return;
		}
		
		// The request is removed before the listener runs, so countActiveDownloads no longer
		// counts it inside the callback.
		this._removeRequestAndCheckIfDone(request);
    	
		Dictionary<String, Object> aUserData = createCompoundUserDictionary(request);
		
		// Every request built in this class carries the method key; a null method throws
		// NullPointerException here.
		String methodStr = (String)request.getReqData().get(this.ESDownloadManagerUserInfoRequestMethodKey);
		if (request.getListener() instanceof ESDownloadManagerImageListener &&
				methodStr.equalsIgnoreCase("downloadThumbnailForPanorama")) {
			
			String urlStr = request.getDownloadData();
			if (urlStr != null) {
				// The download data is read as a local file path. If it can not be opened, the
				// request is reported as failed.
				try (FileInputStream fis = new FileInputStream(urlStr))
				{
					Bitmap bitmap = null;
					// decodeStream returns null for undecodable data, and that null is passed on
					// to the listener.
					bitmap = BitmapFactory.decodeStream(new BufferedInputStream(fis));
					((ESDownloadManagerImageListener)request.getListener()).finishedLoadingImage(this, bitmap, aUserData);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.downloadRequestFailed(request);
				}
			}
		} else if (request.getListener() instanceof ESDownloadManagerTextureListener && 
				(methodStr.equalsIgnoreCase("downloadFullResolutionPanorama") ||
				methodStr.equalsIgnoreCase("downloadPreviewForPanorama") )) {
			
			((ESDownloadManagerTextureListener)request.getListener()).finishedLoadingTexture(this, request.getDownloadData(), aUserData);
		}
    }
    
	/** Notifies the download manager that a download request has failed.
     *          	 
     * @param request The download request.
     */
    @SuppressWarnings("unchecked")
	public void downloadRequestFailed( final ESDownloadRequest request)
    {
		Dictionary<String, Object> aUserData = this.createCompoundUserDictionary(request);
		Object listener = request.getListener();
		if (listener instanceof ESDownloadManagerListener) {
			((ESDownloadManagerListener)listener).downloadManagerFailed(this, aUserData, request.getError());
		}

		// The request is removed after notifying, so it still counts as active inside the
		// listener.
		this._removeRequestAndCheckIfDone(request);
    }
    

	/**
	@return a ESURLCache
	*/
	public ESURLCache getURLCache()
	{
		return _urlCache;
	}
	
	
    /** Set the url cache of the downloaded content locally.
     *          	 
     * @param value The Url cache.
     */
    public void setURLCache(ESURLCache value)
    {
    	_urlCache = value;
    }
    

	public void setPanoramaPreviewQuality(String preview, String quality) throws Exception
	{
		int intestedQuality = 16;
        if( !isValidPanoramaTileCode(preview) ) 
        {
        	throw new Exception("invalid preview code " + preview);
        }

        // Verify F S L
        // ^ ^ ^
        // | | |
        // | | ------ Tile size level.
        // | ---------- Panorama size level
        // ------------ Panorama format type
        if( !isValidPanoramaTileCode(quality) ) 
        {
        	throw new Exception("invalid panorama tile code " + quality);
        }
        
    	// Valid range : 5 - 12
        int panoLevel = Integer.parseInt(quality.substring(1, 2), intestedQuality);
        if (panoLevel < 5 || panoLevel > 12)
        {
        	throw new Exception("invalid panorama size level " + panoLevel);
        }

        // Determine the number of height tiles
    	// Valid range : 5 - 10
        int tileSizeLevel = Integer.parseInt(quality.substring(2, 3), intestedQuality);
        if (tileSizeLevel < 5 || tileSizeLevel > 10)
        {
        	throw new Exception("invalid tile size level " + tileSizeLevel);
        }

        // store texture quality description
        _tileQuality = quality;
        _previewQuality = preview;
        // Fields are assigned only after every check passes, so a rejected call keeps the previous
        // settings. "UA8" gives 2^(10-8) = 4 lines of 8 tiles each. A tile level above the
        // panorama level truncates to 0, and no tiles are requested.
        _numTilesHeight = (int)Math.pow(2.0, panoLevel - tileSizeLevel);
	}

	// Create a compound dictionary with all the information from the request.
	private Dictionary<String, Object> createCompoundUserDictionary(ESDownloadRequest request)
	{
		if (request == null) {
			return null;
		}
		// Hashtable rejects null values, so a missing request or user dictionary is left out
		// rather than put. The capacity matches the three possible keys.
		Dictionary<String, Object> compoundUserInfo = new Hashtable<String, Object>(kESDownloadManagerUserInfoNumberOfItems);
		Dictionary<String, Object> requestInfo = request.getReqData();
		if(requestInfo != null) {
			compoundUserInfo.put (ESDownloadManagerUserInfoRequestKey, requestInfo);
		}
		
		Dictionary<String, Object> userInfo = request.getUserInfo();
		if(null != userInfo) {
			compoundUserInfo.put (ESDownloadManagerUserInfoUserDataKey, userInfo);
		}
		compoundUserInfo.put(ESDownloadManagerUserInfoDownloadRequestKey, request);
		
		return compoundUserInfo;
	}
}
