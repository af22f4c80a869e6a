package com.rallerex.android.graphics;

import com.rallerex.android.R;
import com.rallerex.android.entity.ESWorldTag;
import com.rallerex.android.entity.ESWorldTagType;
import com.rallerex.android.panoramaui.ESPanoramaRenderer;
import com.rallerex.android.panoramaui.ESPanoramaViewModel;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * ESPanoramaOpenGL2Renderer is the concrete implementation of the 
 * ESPanoramaRenderer interface. It has two panospheres, a src and
 * a dst, used during morphs. 
 */
public class ESPanoramaOpenGL2Renderer extends ESOpenGL2Renderer implements ESPanoramaRenderer {
	
	
	// ----------------------------------------------------
	// 						Private data 
	// ----------------------------------------------------
	
	private ESPanoramaViewModel		 _model;
	 
	// Panosphere and scenes
	private ESPanoSphere 			 mSrcPanoSphere; 
	private ESSceneRoot 			 mSrcScene;
	private ESPanoSphere 			 mDstPanoSphere;
	private ESSceneRoot 			 mDstScene;
	private ESMorphScene 			 mMorphScene;
	
	// Preview and tile loading variables
	public static final String SRC_PREV_CATEGORY	= "srcPrev";
	public static final String DEST_PREV_CATEGORY	= "dstPrev";
	public static final String FULL_RES_CATEGORY	= "fullRes";
	
	/**
	 * Producers append under the list's own lock, and the process methods take from the front, so
	 * entries are handled first in, first out.
	 */
	private ArrayList<TileInfo> 	previewTileQueue = new ArrayList<TileInfo>();
	private ArrayList<TileInfo> 	flltileQueue = new ArrayList<TileInfo>();
	private GL10 					 _gl;
	private boolean 				 _isCanceled = false; 
	
	
	private class TileInfo {
		/**
		 * The fourth argument is ignored and is never stored.
		 */
		public TileInfo(String string, int tilex, int tiley, String string2) {
			this.texName = string;
			tileX = tilex;
			tileY = tiley;
		}
		
		public String texName;
		public int tileX;
		public int tileY;
	}

	
	/**
	 * Constructor
	 */
	public ESPanoramaOpenGL2Renderer() 
	{
		// Create the panospheres
		ESRenderObject.Desc sphereDescription = new ESRenderObject.Desc(this, R.raw.solidcolor_vs, R.raw.solidcolor_fs, R.raw.test, null, null);
		mSrcPanoSphere = new ESPanoSphere(sphereDescription);
		mSrcScene = new ESSceneRoot(this, new ESCamera(), mSrcPanoSphere);
		mDstPanoSphere = new ESPanoSphere(sphereDescription);
		mDstScene = new ESSceneRoot(this, new ESCamera(), mDstPanoSphere);
		mDstScene.setActive(false);
		mMorphScene = new ESMorphScene(this);
		mMorphScene.setActive(false);
		
		// Add the scenes
		this.addScene(mSrcScene);
		this.addScene(mDstScene);
		this.addScene(mMorphScene);
	}
	
	public void clearLoadedDstPanorama()
	{
		// The GL handle is unused by the overload. _model must have been set through setModel, or
		// this throws.
		clearLoadedDstPanorama(null);
		_model.setAreConnectionsLoaded(false);
	}
	
	/**
	 * Clears all of the per-scene memory associated with the dst object.  Will reset the dst pano and the previews. 
	 * gl could be null here
	 */
	@Override
	public void clearLoadedDstPanorama(GL10 gl)
	{
		// The sphere's tiles and placeholder exist only once it has been created, so clearing is
		// skipped before then.
		if(mDstPanoSphere.isInitialized())
		{
			mDstPanoSphere.clearPreviewAndTiles();
		}
	}
	
	public void clearLoadedSrcPanorama()
	{
		clearLoadedSrcPanorama(null);
		_model.setAreConnectionsLoaded(false);		
	}
	
	/**
	 * Clears all of the per-scene memory associated with the src object.  Will reset the src pano and the previews. 
	 * gl could be null here
	 */
	@Override
	public void clearLoadedSrcPanorama(GL10 gl)
	{
		if(mSrcPanoSphere.isInitialized())
		{
			mSrcPanoSphere.clearPreviewAndTiles();
		}
	}
	
	@Override
	public void deleteBuffers(GL10 gl)
	{
	}
	
	@Override
	public void deleteTextures(GL10 gl)
	{
		getTextureLoader().clearData();
	}
	
	public ESPanoramaViewModel getModel()
	{
		return _model;
	}
	

	
	@Override
	public boolean initializeBuffers(GL10 gl)
	{
        return false;
    }
	
	@Override
	public void initializeTextures(GL10 gl)
	{
		
	}
	
	public boolean isSurfaceCreated()
	{
		return (_gl != null);
	}

	@Override
	public void loadDstPreviewTexture(GL10 gl, String texName) 
	{
		ESPreviewTexturesCubeObject previewCube = mDstPanoSphere.getPreviewCube();
		if (null == previewCube) {
			return;
		}

		// A null result leaves the cube unchanged and the placeholder still visible.
		ESTextureLoader.Texture texture = getTextureLoader().loadTextureFromFile(DEST_PREV_CATEGORY, texName);
		if (null != texture) {
			previewCube.setTexture(texture);
			mDstPanoSphere.getUnloadPanoSphere().setActive(false);
		}
		
	}

	@Override
	public void loadFullTileTexture(String texName, int tileX, int tileY) 
	{
		// Row-major tile index. For example, tileX 3 and tileY 2 on an 8-wide grid give 19.
		// Indices at or beyond the tile count are ignored.
		int tileIndex = tileX + tileY * mSrcPanoSphere.getTilesWide();
		List<ESFullResTileObject> tiles = mSrcPanoSphere.getFullResTiles();
		if (null != tiles && tileIndex < tiles.size()) {
			ESFullResTileObject tile = tiles.get(tileIndex);
			
			ESTextureLoader.Config config = new ESTextureLoader.Config(2);
			ESTextureLoader.Texture texture = getTextureLoader().loadTextureFromFile(FULL_RES_CATEGORY,texName, config);
			if (null != texture) {
				tile.setTexture(texture);
				mSrcPanoSphere.getUnloadPanoSphere().setActive(false);
			}
		}
	}

	public void loadPreviewTexture(String texName) 
	{
		// Preview entries are not tiles, so -1 marks their coordinates.
		TileInfo ti = new TileInfo(texName, -1, -1, "preview");
		
		synchronized (previewTileQueue) {
			// processPreviewTexture and processDstPreviewTexture both consume this queue, so each
			// entry goes to whichever runs first.
			previewTileQueue.add(ti);
		}
	}
	
	@Override
	public void loadPreviewTexture(GL10 gl, String texName) 
	{
		ESPreviewTexturesCubeObject previewCube = mSrcPanoSphere.getPreviewCube();
		if (null == previewCube) {
			return;
		}
		ESTextureLoader.Texture texture = getTextureLoader().loadTextureFromFile(SRC_PREV_CATEGORY, texName);
		if (null != texture) {
			previewCube.setTexture(texture);
			mSrcPanoSphere.getUnloadPanoSphere().setActive(false);
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		super.onSurfaceCreated(gl, config);
		// Kept for the process methods, which pass it on to the load methods.
		_gl = gl;		
	}
	
	/**
	 * Takes the next queued preview texture and loads it into the dst panosphere.
	 */
	public void processDstPreviewTexture() 
	{
		TileInfo ti;

		synchronized (previewTileQueue) {
			if (previewTileQueue.isEmpty()) {
				return;
			}
			
			ti = previewTileQueue.get(0);
			// The entry is taken under the lock so no two consumers get it. The load runs outside
			// the lock, so producers are not blocked during file loading.
			previewTileQueue.remove(0);
		}
				
		loadDstPreviewTexture(_gl, ti.texName);
	}

	/**
	 * Main entry point for full tile processing. Takes the next queued tile and loads it.
	 */
	public void processFullTileTexture() 
	{
		TileInfo ti;

		synchronized(flltileQueue) {
			if (flltileQueue.isEmpty()) {
				return;
			}

			ti = flltileQueue.get(0);
			flltileQueue.remove(0);
		}

		// A cancelled entry is still dequeued, so it is dropped rather than deferred.
		if (!_isCanceled) {			
			loadFullTileTexture(ti.texName, ti.tileX, ti.tileY);
		} 
	}

	/**
	 * Main entry point for preview texture processing. Takes the next queued preview texture
	 * and loads it into the src panosphere.
	 */
	public void processPreviewTexture() 
	{
		TileInfo ti;

		synchronized (previewTileQueue) {
			if (previewTileQueue.isEmpty()) {
				return;
			}
			
			ti = previewTileQueue.get(0);
			previewTileQueue.remove(0);
		}
		
		if (!_isCanceled) {			
			loadPreviewTexture(_gl, ti.texName);
		}		
	}
	
	/**
	 * Creates the slinks and world tags for the render.
	 */
	public void reloadInteractiveElements()
	{
		// Create slink objects
		ESRenderObject.Desc slinkDescription = new ESRenderObject.Desc(this, R.raw.shader_vs, R.raw.shader_fs, 0, null, null);

		List<ESInteractiveElement> elements = new ArrayList<ESInteractiveElement>();
		
		for(int i = 0; i < _model.getCountSlinks(); i++)
		{
			float heading = _model.slinkDataAtIndex(i)[5];

			// Slink ids are their model index, while tags below restart at 0, so ids overlap
			// between the two kinds and only Type tells them apart.
			ESInteractiveElement slinkObject = new ESInteractiveElement(slinkDescription, 0.15f, i, ESInteractiveElement.Type.Slink);
			slinkObject.setTextureToResource(R.raw.slink);

			// Rotate and animate bobbing
			ESRotateTransform rotateTransform = new ESRotateTransform(heading, -13.0f, 0.0f);
			ESBobbingAnimation bobAmination = new ESBobbingAnimation(-0.01f, 0.01f);
			slinkObject.addTransform(rotateTransform);
			slinkObject.addTransform(bobAmination);
			
			elements.add(slinkObject);
		}

		// Create world tag objects.
		int index = 0;
		for (ESWorldTag w : _model.getWorldTags()) {
			ESInteractiveElement.Type type = ESInteractiveElement.Type.Other;
			ESWorldTagType wt = w.getTagType();
			if (wt == ESWorldTagType.Photo) {
				type = ESInteractiveElement.Type.WorldTag_Photo;
			} else if (wt == ESWorldTagType.Video) {
				type = ESInteractiveElement.Type.WorldTag_Video;
			}
			
			// Add an object specific to the index in the array. The yaw is negated.
			ESInteractiveElement tagObject = new ESInteractiveElement(slinkDescription, 0.1f, index++, type);
			tagObject.setTextureToResource(R.drawable.hotspot);
			// Pitch is offset by the same -13 as the slinks, while yaw has the opposite sign from
			// the model value.
			ESRotateTransform rotateTransform = new ESRotateTransform(-w.getYaw(), w.getPitch() - 13, 0);
			tagObject.addTransform(rotateTransform);
			elements.add(tagObject);
		}

		// Add interactive elements (slinks, world tags, etc)
		mSrcPanoSphere.addInteractiveElements(elements);
		

	}
	
	public void removeInteractiveElements()
	{
		mSrcPanoSphere.removeInteractiveElements();
	}
		
	/**
	 * Deactivates the src full-res tiles and gives the src preview cube the dst preview texture.
	 */
	public void resetSrcPanoSphereAsDest()
	{
		List<ESFullResTileObject> tiles = mSrcPanoSphere.getFullResTiles();
		for (ESFullResTileObject tile : tiles) 
		{
			tile.setActive(false);
		}
		
		// Copy the dst preview cube texture to the src preview cube.
		ESTextureLoader.Texture swapTexture = mDstPanoSphere.getPreviewCube().getTexture();
		mSrcPanoSphere.getPreviewCube().setTexture(swapTexture);
	}
	
	@Override
	public void sceneActivationChanged(ESSceneRoot scene, boolean isActive) 
	{
		if(!isActive && scene instanceof ESMorphScene) {
			// We have just deactivated the morph scene. Re-activate the src scene.
			mSrcScene.setActive(true);
			
			// Only MORPHING moves to PANNING; any other state set during the morph is left alone.
			if(_model!=null && _model.getViewState() == ESPanoramaViewModel.ViewState.MORPHING)
			{
				_model.setState(ESPanoramaViewModel.ViewState.PANNING);
			}
		}			
	}
	
	public void setModel(ESPanoramaViewModel model) 
	{
		_model = model;

		// The view model also serves as the src scene's camera, so model must not be null.
		mSrcScene.setCamera(_model);
	}
	
	@Override
	public void setTileQuality(int qualityLevel) 
	{
	}
	
	/**
	 * Sets up the morph rendering.  Captures the current and dest camera and turns dest off.  Sets up the transition mesh.
	 */
	public void startTransition() 
	{
		/*------------- Capture Start Scene ----------*/
		// Capture the src and dst scenes to two textures at the same resolution as the screen.
		int width = mSrcScene.getCamera().getViewport()[2];
		// Viewport elements 2 and 3 are its width and height, so both captures match the screen
		// size.
		int height = mSrcScene.getCamera().getViewport()[3];

		// Setting up the main camera parameters
		ESPanoramaViewModel camera = getModel();
		
		float SRCcameraFov = camera.getCameraFov();
		float angleLeftToFront = camera.getMorphDstRelativeHeading();		
		
		ESTextureLoader.Texture startTexture = getTextureLoader().createBlankTexture("transitionStart", width, height);
		ESTextureLoader.Texture endTexture = getTextureLoader().createBlankTexture("transitionEnd", width, height);
		
		// Create a render target, ask the source scene to render to it.
		ESRenderBuffer startBuffer = new ESRenderBuffer(width, height, startTexture);
		mSrcScene.setRenderBuffer(startBuffer);

		// Render the source scene and stop backing to the render buffer
		mSrcScene.draw();
		// Detached after the single draw so later frames go to the screen again.
		mSrcScene.setRenderBuffer(null);	
		
		// Set up the dst camera parameters
		ESCamera DSTCamera = mDstScene.getCamera();
		// The dst is captured at twice the src field of view. For example, 60 becomes 120.
		DSTCamera.setFieldOfView(SRCcameraFov * 2);
		DSTCamera.setYaw(angleLeftToFront);

		// Create a render target, and asks the DST scene to render to it
		ESRenderBuffer endBuffer = new ESRenderBuffer(width, height, endTexture);

		// Render DST
		mDstScene.setActive(true);
		// The dst scene is active only for this one capture draw.
		mDstScene.setRenderBuffer(endBuffer);
		mDstScene.draw();
		mDstScene.setRenderBuffer(null);
		mDstScene.setActive(false);
		
		// Activate the morph scene and deactivate the src scene
		mMorphScene.setActive(true);
		mSrcScene.setActive(false);
		
		/*------------- Capture End Scene ----------*/		
		
		// Pass the source and dst textures to the transition object
		mMorphScene.getTransitionObject().startWithTexture(startTexture, endTexture);
		
		// Clear up the buffer
		startBuffer.cleanup();
		endBuffer.cleanup();
		
		// Scale the transition object by the morph camera's aspect ratio.
		ESCamera morphCamera = mMorphScene.getCamera();
		ESSceneObject morphObject = mMorphScene.getTransitionObject();		
		ESScaleTransform scaleTransform = new ESScaleTransform(morphCamera.getAspectRatio(), 1, 1);
		// Cleared first so repeated transitions do not stack their scales.
		morphObject.removeAllTransforms();
		morphObject.addTransform(scaleTransform);
		
		// We are morphing
		camera.setState(ESPanoramaViewModel.ViewState.MORPHING);
		// Each morph restarts from stage 0.
		camera.setMorphStage(0);
	}

	/**
	 * Main entry point for full sphere tile processing. Queue the tile for processing
	 * @param texName name of the texture
	 * @param tileX x tile position
	 * @param tileY y tile position
	 */
	public void updateFullTileTexture(String texName, int tileX, int tileY) 
	{
		TileInfo ti = new TileInfo(texName, tileX, tileY, "full");
		
		synchronized (flltileQueue) {
			flltileQueue.add(ti);
		}
	}
	
	/**
	 * Rebuild all of the slinks.
	 */
	public void updateSlinks()
	{
		// Remove current slinks
		removeInteractiveElements();
		
		// Reload slinks
		reloadInteractiveElements();
	}
}
