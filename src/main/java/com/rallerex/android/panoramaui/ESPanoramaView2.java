package com.rallerex.android.panoramaui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallerex.android.base.ESError;
import com.rallerex.android.base.datatype.ESVector3f;
import com.rallerex.android.download.ESDownloadManager;
import com.rallerex.android.download.ESDownloadManagerTextureListener;
import com.rallerex.android.download.ESDownloadRequest;
import com.rallerex.android.download.ESHttpClientProvider;
import com.rallerex.android.entity.ESPanorama;
import com.rallerex.android.entity.ESPanoramaInternal;
import com.rallerex.android.entity.ESWorldTag;
import com.rallerex.android.graphics.ESInteractiveElement;
import com.rallerex.android.graphics.ESPanoramaOpenGL2Renderer;
import com.rallerex.android.graphics.ESSceneObject;
import com.rallerex.android.xmlapi.ESAPIRequestDataListener;
import com.rallerex.android.xmlapi.ESDataManager;

import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This panorama viewer uses OpenGL 2.0.
 * 
 *
 */
public class ESPanoramaView2 extends GLSurfaceView implements
		GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener,
		ESDownloadManagerTextureListener, ESAPIRequestDataListener {

	/** Key used in the userData dictionary passed to callback delegates. The value indicates the calling context. **/
	public static final String kContext = "context";
	
	/**
	 * The action string for an intent to be broadcasted when the user taps a
	 * video worldtag.<br>
	 * The intent should contain the following extras:<br>
	 * <ul>
	 * <li>{@link ESPanoramaView2#EXTRA_WORLDTAG_URL}</li>
	 * <li>{@link ESPanoramaView2#EXTRA_WORLDTAG_TITLE}</li>
	 * <li>{@link ESPanoramaView2#EXTRA_WORLDTAG_CATEGORY}</li>
	 * </ul>
	 */
	public static final String ACTION_WORLDTAG_VIDEO = "com.rallerex.uscapeit.espanoramaview2.ACTION_WORLDTAG_VIDEO";

	/**
	 * The action string for an intent to be broadcasted when the user taps a
	 * photo worldtag.<br>
	 * The intent should contain the following extras:<br>
	 * <ul>
	 * <li>{@link ESPanoramaView2#EXTRA_WORLDTAG_URL}</li>
	 * <li>{@link ESPanoramaView2#EXTRA_WORLDTAG_TITLE}</li>
	 * <li>{@link ESPanoramaView2#EXTRA_WORLDTAG_CATEGORY}</li>
	 * </ul>
	 */
	public static final String ACTION_WORLDTAG_PHOTO = "com.rallerex.uscapeit.espanoramaview2.ACTION_WORLDTAG_PHOTO";

	/**
	 * The extra key for the URL for a world tag's media content (e.g. photo or
	 * video)
	 */
	public static final String EXTRA_WORLDTAG_URL = "worldtag_url";

	/** The extra key for the title of a world tag */
	public static final String EXTRA_WORLDTAG_TITLE = "worldtag_title";

	/** The extra key for the category of a world tag */
	public static final String EXTRA_WORLDTAG_CATEGORY = "worldtag_category";
	
	/** The extra key ID of a world tag */
	public static final String EXTRA_WORLDTAG_ID = "worldtag_id";

	/** Delay between attempts to queue rendering-related events **/
	private static long RETRY_DELAY_MS = 50;

	/**
	 * Sets up a new instance with the given context.
	 * 
	 * @param context
	 */
	public ESPanoramaView2(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * Sets up a new instance with the given context and attributes.
	 * 
	 * @param context
	 * @param attrs
	 */
	public ESPanoramaView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	protected synchronized boolean isPaused(){
		return _paused;
	}
	
	protected synchronized void setPaused(boolean paused){
		_paused = paused;
	}
	
	/**
	 * Cancels all pending downloads and jumps to the given panorama. If the panorama's data is already fully defined,
	 * its preview is downloaded right away; otherwise the panorama's meta data is requested first.
	 * @param pId The panorama id to jump to
	 * @param yawDegrees The camera yaw in degrees.
	 * @param pitchDegrees The camera pitch in degrees.
	 * 
	 * */
	public void jumpToPanorama(long pId, float yawDegrees, float pitchDegrees) {
		_showedFailure = false;
		
		ESDownloadManager manager = ESDownloadManager.sharedManager();
		mRenderer.clearLoadedSrcPanorama();
		// The new id is set before pending downloads are cancelled, so any result for the old
		// panorama that still arrives fails the id check in finishedLoadingTexture.
		mModel.setCurrentPanoramaId(pId);
		mModel.setCameraYaw(yawDegrees, pitchDegrees, 70.0f);
		cancelDownloadRequests();
		String key1 = "context", value1 = "jump";

		Dictionary<String, Object> userData = new Hashtable<String, Object>();
		userData.put(key1, value1);

		boolean fullyDefined = false;
		ESDataManager dataManager = ESDataManager.sharedDataManager();
		ESPanorama pano = dataManager.networkForPanorama(pId);

		if (pano instanceof ESPanoramaInternal) {
			ESPanoramaInternal internalpano = (ESPanoramaInternal)pano;
			fullyDefined = internalpano.isFullyDefined() ? true : false;
		}
		
		// While paused, nothing is queued to the GL thread and no download or metadata request
		// starts. onResume repeats the jump.
		removeSlinks();
		if(!isPaused()){
			userData.put("view", this);
			// With full metadata the preview is fetched at once. Otherwise the metadata comes
			// first, and handleRequestMethod_GetPanorama starts the preview once it arrives.
			if(pano != null && fullyDefined){
				ESDownloadRequest previewRequest = manager.downloadPreviewForPanorama(pId,this,userData);
				addDownloadRequest(previewRequest);
				mModel.setSlinksForPanorama(pano);
				mModel.setWorldTagsForPanorama(pano);
			}else{
				dataManager.startGetPanoramaById(pId, userData, this);
			}
		}
	}
		
	/**
	 * Prepares this view to transition to the given panorama.
	 * @param pId The id of the panorama to transition to.
	 */
	public void transitionToPanorama(long pId) {
		_showedFailure = false;

		ESDownloadManager manager = ESDownloadManager.sharedManager();
		cancelDownloadRequests();
		mRenderer.clearLoadedDstPanorama();
		removeSlinks();
		
		// Unlike a jump, the current panorama id is left alone here. _viewStoppedMorphing switches
		// it once the morph ends.
		String key1 = "context", value1 = "morph";

		Dictionary<String, Object> userData = new Hashtable<String, Object>();
		userData.put(key1, value1);

		boolean fullyDefined = false;
		ESDataManager dataManager = ESDataManager.sharedDataManager();
		ESPanorama pano = dataManager.networkForPanorama(pId);

		if (pano instanceof ESPanoramaInternal) {
			ESPanoramaInternal internalpano = (ESPanoramaInternal)pano;
			fullyDefined = internalpano.isFullyDefined() ? true : false;
		}
		if(!isPaused()){
			userData.put("view", this);
			if(pano != null && fullyDefined){
				ESDownloadRequest previewRequest = manager.downloadPreviewForPanorama(pId,this,userData);
				addDownloadRequest(previewRequest);
				mModel.setSlinksForPanorama(pano);
				mModel.setWorldTagsForPanorama(pano);
			}else{
				dataManager.startGetPanoramaById(pId, userData, this);
			}
		}
	}

	protected void initialize(Context context) {
		ESHttpClientProvider.setApplicationContext(context.getApplicationContext());
		// The GL version must be set before setRenderer. setRenderer also fills mRenderer, which
		// the lines below use.
		setEGLContextClientVersion(2);
		setRenderer(new ESPanoramaOpenGL2Renderer());

		// In the layout editor mModel stays null, so every later use of the model has to allow for
		// that.
		if (!isInEditMode()) {
			mModel = new ESPanoramaViewModel(context);
			mRenderer.setModel(mModel);
		}
		mRenderer.setTileQuality(32);
		initializeScene();
		mDownloadRequests = new ArrayList<ESDownloadRequest>();
		// Static field: the resources of the most recently built view are the ones all renderers
		// use.
		ESPanoramaOpenGL2Renderer.mResources = context.getResources();
	}

	protected void initializeScene() {
		if (!isInEditMode()) {
			mTapDetector = new GestureDetector(getContext(), this);
			mTapDetector.setIsLongpressEnabled(false);

			mScaleDetector = new ScaleGestureDetector(getContext(), this);
		}
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		// Only this renderer type is kept. Any other type leaves mRenderer unset.
		if (renderer instanceof ESPanoramaOpenGL2Renderer)
			mRenderer = (ESPanoramaOpenGL2Renderer) renderer;
	}

	public ESPanoramaViewModel getModel() {
		return mModel;
	}

	public ESPanoramaOpenGL2Renderer getRenderer() {
		return mRenderer;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		final float dx = distanceX;
		final float dy = distanceY;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				ESPanoramaViewModel model = getModel();
				if (model != null) {
					float yaw = model.getCameraYaw(), pitch = model
							.getCameraPitch();

					// Distances are in pixels. With the default sensitivity of 0.2, a 10 px drag
					// turns the camera 2 degrees.
					yaw += dx * mPanningSensitivity;
					pitch -= dy * mPanningSensitivity;

					model.setCameraYaw(yaw);
					model.setCameraPitch(pitch);
				}
			}
		});
		// Stamped on the calling thread so onSingleTapUp can hold off taps right after a drag.
		mLastNonTapTouchEventTimeNS = System.nanoTime();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Returning false when disabled lets the gesture detector treat the tap as not handled.
		if (!isTapDetectionEnabled())
			return false;
		
		// If this occurs too soon after any other touch event, treat this as a
		// non-tap
		// to prevent accidental taps after a swipe, scale, etc.
		if ((System.nanoTime() - mLastNonTapTouchEventTimeNS) / 1000000000.0f < 0.3)
			return true;

		// The point is copied into a final array because the lookup runs later on the GL thread.
		final float point[] = { Math.round(e.getX()), Math.round(e.getY()) };

		// Queue to take place on the OpenGL rendering thread
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// Runs on the GL thread, so the slink and world tag handlers below are called from
				// that thread too.
				ESSceneObject so = mRenderer.getSelectedObject(point);
				if (so != null) {
					if (so instanceof ESInteractiveElement) {
						ESInteractiveElement element = (ESInteractiveElement) so;
						ESInteractiveElement.Type elementType = element
								.getType();
						switch (elementType) {
						case Slink:
							onSlinkTapped(element);
							break;

						case WorldTag_Photo:
						case WorldTag_Video:
							onWorldTagTapped(element, point);
							break;
						}
					}
				}
			}
		});
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors get every event. Returning true keeps the rest of the gesture coming to
		// this view.
		mScaleDetector.onTouchEvent(event);
		mTapDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// The span change since the last callback is captured now, before mLastSpan moves on.
		final float amount = (detector.getCurrentSpan() - mLastSpan);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				ESPanoramaViewModel model = getModel();
				if (model != null) {
					// Spreading the fingers narrows the field of view: a 40 px wider span takes
					// off 2 degrees.
					model.setCameraFov(model.getCameraFov() - amount / 20.0f);
				}
			}
		});
		mLastSpan = detector.getCurrentSpan();
		mLastNonTapTouchEventTimeNS = System.nanoTime();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mLastSpan = detector.getCurrentSpan();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// Nothing to do
	}

	/**
	 * Sets the panning rate in degrees of heading and pitch per pixel moved on
	 * the screen.
	 */
	public void setPanningSensitivity(float sensitivity) {
		mPanningSensitivity = sensitivity;
	}

	/**
	 * Enables or disabled tap detection and selection of view objects.
	 */
	public void setTapDetectionEnabled(boolean enabled) {
		mTapDetectionEnabled = enabled;
	}

	public boolean isTapDetectionEnabled() {
		return mTapDetectionEnabled;
	}

	/**
	 * Queues events to be processed on the OpenGL rendering thread.
	 * Will wait until the surface has been created before queueing the events.
	 */
	public void maybeQueueEvent(Runnable r) {
		// Events are queued at once only after the renderer's surface exists. Before that they
		// wait on the UI thread.
		if (mRenderer.isSurfaceCreated()) {
			queueEvent(r);
		} else {
			RetriableRunnable retriableRunnable = new RetriableRunnable(r);
			retriableRunnable.run();
		}
	}

	/**
	 * Only intended for use when the surface is not available.  Runnable given will be repeatedly retried after
	 * a delay until it succeeds in execution.  
	 *
	 */
	public class RetriableRunnable implements Runnable {

		private Runnable _originalRunnable;

		public RetriableRunnable(Runnable originalRunnable) {
			_originalRunnable = originalRunnable;
		}

		@Override
		public void run() {
			ESPanoramaView2 parentView = ESPanoramaView2.this;
			if (parentView.mRenderer.isSurfaceCreated()) {
				parentView.queueEvent(_originalRunnable);
			} else {
				// Reposts itself every RETRY_DELAY_MS with no retry limit until the surface is
				// created.
				parentView.postDelayed(this, RETRY_DELAY_MS);
			}
		}

	}

	public void removeSlinks() {
		if(!isPaused()){
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.removeInteractiveElements();
				}
			});
		}
	}

	private void onSlinkTapped(ESInteractiveElement slinkElement) {
		int slinkIndex = slinkElement.getElementId();
		// Slink data is read by position: entries 0 to 2 give the target location and entry 4 the
		// relative heading, so at least five values are needed.
		float dstPanoData[] = mModel.slinkDataAtIndex(slinkIndex);
		mModel.setSelectedSlinkIndex(slinkIndex);
		mModel.setMorphDstId(mModel.getSelectedDstId());
		mModel.setMorphDstRelativeHeading(dstPanoData[4]);
		mModel.setMorphDstLocation(new ESVector3f(dstPanoData[0], dstPanoData[1], dstPanoData[2]));
		// WAITING_TO_MORPH is set before the transition starts. Download and metadata failures set
		// it back to PANNING.
		mModel.setState(ESPanoramaViewModel.ViewState.WAITING_TO_MORPH);

		transitionToPanorama(mModel.getMorphDstId());
	}

	/**
	 * Handles what happens when user taps on a world tag.
	 * 
	 * @param element - interactive element that was tapped
	 * @param point - 2D plane coordinates for the hit object
	 */
	private void onWorldTagTapped(ESInteractiveElement element, float[] point) {
		// Broadcasts the world tag's media, or shows a toast if the tag has no media
		ESWorldTag worldTag = mModel.getWorldTags().get(element.getElementId());
		String category = worldTag.getCategory();
		String title = worldTag.getTitle();
		URL mediaUrl = worldTag.getMediaUrl();
		String action = null;

		// A missing or empty title falls back to the tag's name for both the toast and the
		// broadcast.
		if (title == null || title.length() == 0) title = worldTag.getName();

		if (element.getType() == ESInteractiveElement.Type.WorldTag_Photo) {
			action = ACTION_WORLDTAG_PHOTO;
		}
		else if (element.getType() == ESInteractiveElement.Type.WorldTag_Video) {
			action = ACTION_WORLDTAG_VIDEO;
		}

		// A tag with no media URL shows the toast whatever its type is.
		if (mediaUrl == null) {
			String toastMessage = String.format("No media to display for hotspot: %s", title);
			// This code runs on the GL thread, so the toast is posted to the UI thread.
			post(new ShowToastMessageRunnable(toastMessage));
		}
		else if (action == null) {
			Log.w("ESPanoramaView2", String.format("Unsupported world tag type: %s", 
					worldTag.getTagType().name()));
		}
		else {
			Intent i = new Intent(action);
			i.putExtra(EXTRA_WORLDTAG_URL, mediaUrl.toString());
			i.putExtra(EXTRA_WORLDTAG_TITLE, title);
			i.putExtra(EXTRA_WORLDTAG_CATEGORY, category);
			i.putExtra(EXTRA_WORLDTAG_ID, String.valueOf(worldTag.getId()));
			// sendBroadcastSync runs the receivers before it returns, here on the GL thread.
			LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(i);
		}
	}

	/** Shows the given string as a Toast Android UI message **/
	protected void showToastMessage(String msg) {
		showToastMessage(msg, Toast.LENGTH_LONG);
	}
	
	/** Shows the given string as a Toast Android UI message with the given duration */
	protected void showToastMessage(String msg, int duration) {
		Context context = getContext();
		Toast.makeText(context, msg, duration).show();
	}

	public void updateSlinks() {
		if(!isPaused()){
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.updateSlinks();
				}
			});
		}
	}

	@Override
	public void downloadManagerCancelled(ESDownloadManager manager,
		Dictionary<String, Object> userData)
	{
		ESDownloadRequest request = (ESDownloadRequest) userData.get("downloadRequest");
		removeDownloadRequest(request);
	}

	@Override
	public void downloadManagerFailed(ESDownloadManager manager,
		Dictionary<String, Object> userData, ESError error)
	{
		// At most one failure toast appears per jump or transition, since both reset this flag.
		if (!_showedFailure) {
			showToastMessage("Picture download Failed", Toast.LENGTH_SHORT);
			_showedFailure = true;
		}
		
		if (mModel.getViewState() == ESPanoramaViewModel.ViewState.WAITING_TO_MORPH) {
			mModel.setState(ESPanoramaViewModel.ViewState.PANNING);
			updateSlinks();
		}
		
		ESDownloadRequest request = (ESDownloadRequest) userData.get("downloadRequest");
		removeDownloadRequest(request);
	}

	@Override
	public void finishedLoadingTexture(ESDownloadManager manager, String path,
			Dictionary<String, Object> userData) {
		Dictionary<String, Object> request = (Dictionary<String, Object>) userData.get("request");
		String type = (String) request.get("type");
		Dictionary<String, Object> userDict = (Dictionary<String, Object>) userData.get("userData");
		String context = (String) userDict.get(kContext);
		long reqPanoId = (Long) request.get("panoramaId");

		// Every callback for one of this view's downloads is handled here. The request dictionary
		// carries "type", "panoramaId" and, for full tiles, "x" and "y". The "userData" entry is
		// the dictionary this view passed in, so kContext tells a jump from a morph.
		if(context.equalsIgnoreCase("jump")){
			// Jump results for any panorama other than the current one are ignored, so tiles from
			// an earlier jump that finish late are never drawn.
			if(reqPanoId == mModel.getCurrentPanoramaId()){
				if(type.equalsIgnoreCase("preview")){
					mRenderer.loadPreviewTexture(path);
					maybeQueueEvent(new Runnable() {
						@Override
						public void run() {
							mRenderer.processPreviewTexture();
							mRenderer.updateSlinks();
						}
					});
					requestFullPanoramaTextures(reqPanoId);
				}else if(type.equalsIgnoreCase("full")){
					int colOffset = (Integer) request.get("x");
					int rowOffset = (Integer) request.get("y");
					// Tile offsets arrive one-based and the renderer takes zero-based ones, so
					// x=1, y=1 becomes column 0, row 0.
					mRenderer.updateFullTileTexture(path, colOffset - 1, rowOffset - 1);
					queueProcessFullTileTexture();
				}
			}
		}else{
			if(type.equalsIgnoreCase("preview")){
				mRenderer.loadPreviewTexture(path);
				queueProcessDestPreviewTextureAndStartTransition();
			}
		}

		// The request leaves the tracked list in every branch, including ignored results, so later
		// cancels skip finished work.
		ESDownloadRequest dRequest = (ESDownloadRequest) userData.get("downloadRequest");
		removeDownloadRequest(dRequest);
	}

	/**
	 * Requests full resolution textures for the panorama corresponding to the given id.
	 * 
	 * @param panoId - The panorama id
	 */
	public void requestFullPanoramaTextures(long panoId){
		// Posted to the UI thread, so it can be called from the GL thread or from download
		// callbacks.
		post(new RequestFullResPanoTexturesRunnable(panoId));
	}

	private void _requestFullPanoramaTextures(long panoId){
		// Full tiles are tagged "jump" so their results pass the current panorama check in
		// finishedLoadingTexture.
		String key1 = "context", value1 = "jump";

		Dictionary<String, Object> userData = new Hashtable<String, Object>();
		userData.put(key1, value1);

		if(!isPaused()){
			addAllDownloadRequests(ESDownloadManager.sharedManager().downloadFullResolutionPanorama(panoId, this, userData));
		}
	}

	private void queueProcessDestPreviewTextureAndStartTransition(){
		if(!isPaused()){
			queueEvent(new Runnable() {
				@Override
				public void run() {
					// Order matters: the target preview is processed, the transition starts, and
					// then the source sphere is reset to the destination.
					mRenderer.processDstPreviewTexture();
					mRenderer.startTransition();
					mRenderer.resetSrcPanoSphereAsDest();
				}
			});
		}
	}

	private void queueProcessFullTileTexture(){
		if(!isPaused()){
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.processFullTileTexture();
				}
			});
		}
	}
	
	@Override
	public void onPause()
	{
		// Marked paused before GL rendering stops, so callbacks stop queueing events from here on.
		setPaused(true);
		super.onPause();
	}

	@Override
	 public void onResume()
	{
		// Unpaused first, because jumpToPanorama does nothing while paused.
		setPaused(false);
		super.onResume();
		ESPanoramaViewModel model = getModel();
		if (model == null) {
			return;
		}

		long jumpPanoId = model.getCurrentPanoramaId();
		// An id of 0 or below means no panorama has been shown yet, so there is nothing to reload.
		if (jumpPanoId > 0) {
			jumpToPanorama(jumpPanoId, model.getCameraYaw(), model.getCameraPitch());
		}
		
		// Runs after any jump and resets a morph that was interrupted by the pause.
		model.setState(ESPanoramaViewModel.ViewState.PANNING);
	}

	private synchronized void addDownloadRequest(ESDownloadRequest download){
		mDownloadRequests.add(download);
	}
	
	private synchronized void addAllDownloadRequests(List<ESDownloadRequest> downloads){
		mDownloadRequests.addAll(downloads);
	}
	
	private synchronized void removeDownloadRequest(ESDownloadRequest download){
		mDownloadRequests.remove(download);
	}
	
	/**
	 * Copies the list under the lock and cancels outside it, because a cancel can report back
	 * through downloadManagerCancelled, whose removeDownloadRequest would otherwise change the
	 * list while this loop walks it.
	 */
	private void cancelDownloadRequests() {
		ArrayList<ESDownloadRequest> downloadRequests = null;
		if (mDownloadRequests instanceof ArrayList<?>) {
			synchronized(this){
				downloadRequests = (ArrayList<ESDownloadRequest>) ((ArrayList<ESDownloadRequest>)mDownloadRequests).clone();
			}	
		}
		if (downloadRequests != null) {
			for (Iterator<ESDownloadRequest> iterator = downloadRequests.iterator(); iterator.hasNext();) {
				ESDownloadRequest request = iterator.next();
				request.cancelRequest();
			}
		}
	}
	
	protected Map<String,Object> getRequestMap(Map<String,Object> data) {
		if (data != null) {
			Object requestData = data.get("request");
			if (requestData instanceof Map<?,?>) {
				return (Map<String,Object>)requestData;
			}
		}
		return null;
	}
	
	private Dictionary<String,Object> getUserData(Map<String,Object> data) {
		if (data != null) {
			Object userData = data.get("userData");
			if (userData instanceof Dictionary<?,?>) {
				return (Dictionary<String,Object>)userData;
			}
		}
		return null;
	}

	protected Map<String,Object> getResponseMap(Map<String,Object> data) {
		if (data != null) {
			Object dataObj = data.get("response");
			if (dataObj instanceof Map<?,?>) {
				return (Map<String,Object>)dataObj;
			}
		}
		return null;
	}
	
	protected String getRequestMethod(Map<String,Object> requestMap) {
		return requestMap != null ? (String)requestMap.get("method") : null;
	}

	protected Map<Long, ESPanorama> getResponsePanoramas(Map<String,Object> responseMap) {
		if (responseMap != null) {
			Object panoramas = responseMap.get("panoramas");
			if (panoramas instanceof Map<?,?>) {
				return (Map<Long, ESPanorama>)panoramas;
			}
		}
		return null;
	}

	protected void handleRequestMethod_GetPanorama(Map<String,Object> data) {
		Map<String,Object> requestMap = getRequestMap(data);
		Dictionary<String,Object> userData = getUserData(data);
		
		final String key_context = "context";
		final String value_context_morph = "morph";
		final String value_context_jump = "jump";

		boolean jump = false;
		boolean morph = false;

		// userData is non-null whenever jump or morph is set, so the put below has a dictionary to
		// write to.
		if (userData != null) {
			String context = (String)userData.get(key_context);
			if (context != null) {
				if (context.equals(value_context_jump)) jump = true;
				else if (context.equals(value_context_morph)) morph = true;
			}
		}

		long requestPanoId = getRequestPanoramaId(requestMap);
		if ((jump || morph) && requestPanoId > 0) {
			ESDownloadManager manager = ESDownloadManager.sharedManager();
			if (!isPaused()) {
				userData.put("view", this);
				ESDownloadRequest previewRequest = manager
						.downloadPreviewForPanorama(requestPanoId, this,
								userData);
				addDownloadRequest(previewRequest);
			}
		}
		
		// When the metadata shows up only now, slinks and world tags are filled in here, and only
		// for the current panorama.
		if (jump) {
			// make sure to add the slinks if the data returned has JUST NOW become available
			Map<Long, ESPanorama> panos = getResponsePanoramas(getResponseMap(data));
			for (Long panoId : panos.keySet()) {
				if (panoId == mModel.getCurrentPanoramaId()) {
					ESPanorama pano = panos.get(panoId);
					mModel.setSlinksForPanorama(pano);
					mModel.setWorldTagsForPanorama(pano);
					return;
				}
			}
		}
	}

	/**
	 * Obtains the panorama ID from the given request.
	 * If the request contains a single panorama ID for the key "panoramaId" it will be used. 
	 * If the request contains a list of panorama IDs, the first one will be used.
	 * If no valid panorama ID is found then 0 will be returned.
	 * 
	 * @param requestMap
	 * @return
	 */
	private long getRequestPanoramaId(final Map<String, Object> requestMap)
	{
		// The single id takes priority. For {"panoramaIds": [7, 9]} the result is 7. An id that is
		// not a Long gives 0.
		final String key_request_panoramaId_single = "panoramaId";
		final String key_request_panoramaId_multiple = "panoramaIds";

		if (requestMap != null)
		{
			Object idObj = requestMap.get(key_request_panoramaId_single);

			// Check for a list of panorama IDs if a single ID was not found
			if (idObj == null)
			{
				Object idListObj = requestMap.get(key_request_panoramaId_multiple);
				if (idListObj instanceof List<?>)
				{
					List<?> idList = (List<?>) idListObj;
					if (idList.size() > 0)
					{
						idObj = idList.get(0);
					}
				}
			}

			if (idObj instanceof Long)
			{
				return (Long) idObj;
			}
		}
		return 0;
	}

	protected boolean maybeShowFailureFromAPIRequest(Map<String,Object> data, String message) {
		// The first error in the status replaces the default message. The flag is not changed
		// here, and its value is returned.
		if (!_showedFailure) {
			Object status = data.get("status");
						
			if (status instanceof Map) {
				Object errObj = ((Map<?,?>) status).get("errors");
				if (errObj instanceof List<?>) {
					List<Exception> errors = (List<Exception>) errObj;
					if (errors != null && errors.size() > 0) message = getExceptionMessage(errors.get(0));
				}
			}
			
			post(new ShowToastMessageRunnable(message));
		}
		return _showedFailure;
	}
	
	// Get a user-friendly error message from the exception
	protected String getExceptionMessage(Exception e) {
		String msg = e.getLocalizedMessage();
		
		// Handle a few special cases for known exceptions
		if (e instanceof UnknownHostException) {
			try {
				boolean hasInternet = false;
				ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo network = cm.getActiveNetworkInfo();
				if (network != null) {
					hasInternet = network.isConnectedOrConnecting();
				}
				if (!hasInternet) {
					// TODO: localize
					msg = "No internet connection available";
				} else {
					// TODO: localize
					msg = String.format(Locale.ENGLISH, "%s: %s", e.getClass().getSimpleName(), msg);
				}
			} catch (SecurityException se) {
				// Failed to get network info
				Log.w("View", "Failed to determine if internet connection is available", se);
				// Network state could not be read, so no connection is assumed.
				msg = "No internet connection available";
			}
		}
		
		return msg;
	}

	@Override
	public void requestCompleted(Map<String, Object> data) {
		if (data == null) return;

		Map<String, Object> requestMap = getRequestMap(data);
		// Only GetPanorama responses are handled. All others are ignored.
		if ("GetPanorama".equals(getRequestMethod(requestMap))) {
			handleRequestMethod_GetPanorama(data);
		}
	}

	@Override
	public void requestFailed(Map<String, Object> data) {
		if (data == null) return;
		
		Map<String, Object> requestMap = getRequestMap(data);
		String method = getRequestMethod(requestMap);
		if (method != null && method.equals("GetPanorama")){
			// A morph whose target metadata failed drops back to panning and shows the slinks
			// again.
			if (mModel.getViewState() == ESPanoramaViewModel.ViewState.WAITING_TO_MORPH) {
				mModel.setState(ESPanoramaViewModel.ViewState.PANNING);
				updateSlinks();
			}
			
			maybeShowFailureFromAPIRequest(data, "Failed to obtain panorama meta data");
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Receivers exist only while the view is attached to a window. There are none in the
		// layout editor, where there is no model.
		if (mModel != null) registerReceivers(getModel().getLocalBroadcastManager());
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mModel != null) unregisterReceivers(getModel().getLocalBroadcastManager());
	}
	
	protected void registerReceivers(LocalBroadcastManager localBroadcastManager) {
		// One receiver is created and reused across attach cycles, so unregistering always gets
		// the same instance.
		if (_viewDidMorphReceiver == null) {
			_viewDidMorphReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					_viewStoppedMorphing();
				}
			};
		}
		
		IntentFilter filter = new IntentFilter("com.rallerex.android.panoramaui.ESPanoramaViewModel.ACTION_DID_MORPH");
		localBroadcastManager.registerReceiver(_viewDidMorphReceiver, filter);
	}
	
	protected void unregisterReceivers(LocalBroadcastManager localBroadcastManager) {
		localBroadcastManager.unregisterReceiver(_viewDidMorphReceiver);
	}
	
	/**
	 * Called once the model reports a finished morph. It adopts the target's heading and id and
	 * clears the selection with -1.
	 */
	public void _viewStoppedMorphing() {
		ESPanoramaViewModel model = getModel();
		model.setCameraYaw(model.getMorphDstRelativeHeading());
		mModel.setCurrentPanoramaId(mModel.getMorphDstId());
		mModel.setSelectedSlinkIndex(-1);

		long pId = mModel.getCurrentPanoramaId();
		if (!isPaused()) {
			// The preview was loaded for the morph, so the full-resolution tiles for the new
			// current panorama come next.
			requestFullPanoramaTextures(pId);

			ESDataManager dataManager = ESDataManager.sharedDataManager();
			
			ESPanorama pano = dataManager.networkForPanorama(pId);
			mModel.setSlinksForPanorama(pano);
			mModel.setWorldTagsForPanorama(pano);

			updateSlinks();
		}
	}
	
	/**
	 * Runnable for showing a Toast message on the main Android thread via post().
	 */
	protected class ShowToastMessageRunnable implements Runnable {
		
		private String _msg;
		
		public ShowToastMessageRunnable(String toastMessage) {
			_msg = toastMessage;
		}
		
		@Override
		public void run() {
			showToastMessage(_msg);
		}
	}
	
	private class RequestFullResPanoTexturesRunnable implements Runnable{
		
		private long _panoId;
		
		public RequestFullResPanoTexturesRunnable(long panoId) {
			_panoId = panoId;
		}
		
		@Override
		public void run() {
			_requestFullPanoramaTextures(_panoId);
		}
	}
	
	// UI stuff
	private ESPanoramaViewModel mModel;
	private ESPanoramaOpenGL2Renderer mRenderer;
	
	/**
	 * Tap listener.
	 */
	private GestureDetector mTapDetector;

	/**
	 * Detects pinch gestures used for zooming.
	 */
	private ScaleGestureDetector mScaleDetector;

	/**
	 * Holds last span value.
	 */
	private float mLastSpan = 0.f;

	/**
	 * System.nanotime of the last motion event (which isn't necessarily a tap).
	 */
	private long mLastNonTapTouchEventTimeNS = 0L;
	/**
	 * mLastNonTapTouchEventTimeNS starts at 0, so the first tap is never held off.
	 */
	private boolean mTapDetectionEnabled = true;
	private float mPanningSensitivity = 0.2f;
	private boolean _paused;
	protected boolean _showedFailure;
	/**
	 * Guarded by this view's monitor. It is only read or changed through the synchronized helpers
	 * or under synchronized(this).
	 */
	private List<ESDownloadRequest> mDownloadRequests;
	protected BroadcastReceiver _viewDidMorphReceiver;
}
