package com.rallerex.android.graphics;

import com.rallerex.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ESPanoSphere composes the various types of spheres involved in the rendering
 * of a full panorama, and provides APIs to access, activate/deactivate each of 
 * those spheres.
 * 
 * The objects used in rendering panoramas:
 * 
 * Generic unloaded pano sphere --
 * Shown while nothing else has been loaded yet.
 * 
 * Preview cube --
 * Renders the cubemap-like preview image. Face dimensions are computed
 * assuming a 1536x256 total length texture. It holds a reference to a
 * texture owned by the texture loader.
 * 
 * Preview sphere --
 * Similar to Preview cube but renders a sphere instead.
 * 
 * Full resolution tile objects --
 * One object per full-resolution tile of the sphere.
 */

class ESPanoSphere extends ESRenderObject {
	
	private int mTilesWide = 8;
	private int mTilesHigh = 4;
	/**
	 * Computed once from the defaults above, so 8 x 4 gives 32 tiles; changing mTilesWide or
	 * mTilesHigh later does not change this count.
	 */
	private int mTilesTotal = mTilesWide * mTilesHigh;	
	
	private ESUnloadedPanoSphereObject mUnloadedPanoSphere;
	private ESPreviewTexturesCubeObject mPreviewCube;
	private ESPreviewSphereObject mPreviewSphere;
	private List<ESFullResTileObject> mFullResTiles;

	public ESPanoSphere(ESRenderObject.Desc description) {
		super(description);
	}

	private void setFullResTiles(List<ESFullResTileObject> tiles) {
		mFullResTiles = tiles;
	}
	
	
	/**
	 * Sets up the interactive elements (slinks, world tags, etc).
	 * 
	 * @param elements The set of interactive elements owned by this object.
	 */
	public void addInteractiveElements(List<ESInteractiveElement> elements) {
		// Each element is both registered for picking and added as a child;
		// removeInteractiveElements undoes both.
		for (ESInteractiveElement i : elements) {
			getRenderer().registerSelectableObject(i);
			addChild(i);
		}
	}
	
	/**
	 * Clears the current preview and full-res tiles. None of the child sceneobjects will
	 * be removed, but will instead be set inactive.
	 */
	public void clearPreviewAndTiles() {
		
		// Clear out the render items
		removeInteractiveElements();
		
		// mFullResTiles and mUnloadedPanoSphere are only set in onCreate, so calling this earlier
		// throws.
		for (ESFullResTileObject tile : mFullResTiles) {
			tile.setActive(false);
		}
		// mPreviewSphere is never created in onCreate, so it may be null here.
		if (null != mPreviewCube) {
			mPreviewCube.setActive(false);
		}
		if (null != mPreviewSphere) {
			mPreviewSphere.setActive(false);
		}
		// Falls back to the placeholder sphere so something is still drawn once the preview and
		// tiles are off.
		mUnloadedPanoSphere.setActive(true);
	}
	
	public List<ESFullResTileObject> getFullResTiles() {
		return mFullResTiles;
	}

	public ESPreviewTexturesCubeObject getPreviewCube() {
		return mPreviewCube;
	}
	
	public ESPreviewSphereObject getPreviewSphere() {
		return mPreviewSphere;
	}

	public int getTilesHigh() {
		return mTilesHigh;
	}

	public int getTilesWide() {
		return mTilesWide;
	}
	
	public ESUnloadedPanoSphereObject getUnloadPanoSphere() {
		return mUnloadedPanoSphere;
	}

	@Override
	protected void onCreate() {
		super.onCreate();		
		
		ESOpenGL2Renderer renderer = getRenderer();
		int unloadedPanoProgram = R.raw.solidcolor_vs;
		int unloadedPanoFragmentProgram = R.raw.solidcolor_fs;
		int unloadedPanoTexture = R.raw.test;
		
		// Create a sphere for use until the real one is ready
		ESRenderObject.Desc unloadedPanoDescription = new ESRenderObject.Desc(renderer, unloadedPanoProgram, unloadedPanoFragmentProgram, unloadedPanoTexture, null, null);
		ESUnloadedPanoSphereObject unloadedPanoSphere = new ESUnloadedPanoSphereObject(unloadedPanoDescription);
		addChild(unloadedPanoSphere);
		// Active from the start so the panorama shows something before any preview or tile texture
		// arrives.
		unloadedPanoSphere.setActive(true);
		mUnloadedPanoSphere = unloadedPanoSphere;

		renderer = getRenderer();
		int previewProgram = R.raw.shader_vs;
		int previewFragmentProgram = R.raw.shader_fs;
		// No texture yet, so the cube stays inactive until setTexture gives it one.
		int previewTexture = 0;
		
		// Create a preview cube for use until the real one is ready
		ESRenderObject.Desc previewCubeDescription = new ESRenderObject.Desc(renderer, previewProgram, previewFragmentProgram, previewTexture, null, null);
		ESPreviewTexturesCubeObject previewCube = new ESPreviewTexturesCubeObject(previewCubeDescription);
		addChild(previewCube);
		previewCube.setActive(false);
		mPreviewCube = previewCube;

		ESOpenGL2Renderer fullres_renderer = getRenderer();
		int fullres_program = previewProgram;
		int fullres_fragmentProgram = previewFragmentProgram;
		int fulllres_texture = R.raw.test;
		
		// Create full res tile sphere objects once. We'll use them appropriately
		// throughout the use of the panosphere.
		ESRenderObject.Desc fullres_tileDescription = new ESRenderObject.Desc(fullres_renderer, fullres_program, fullres_fragmentProgram, fulllres_texture, null, null);
		List<ESFullResTileObject> fullResTiles = new ArrayList<ESFullResTileObject>();
		// Tile i stands at index i, which the renderer computes as tileX + tileY * tilesWide. For
		// example, tile (3, 2) is 3 + 2 * 8 = 19.
		for (int i = 0; i < mTilesTotal; i++) {
			// All tiles share one description; each is told apart only by its index.
			ESFullResTileObject tile = new ESFullResTileObject(fullres_tileDescription, i);
			addChild(tile);
			fullResTiles.add(tile);
		}
		
		setFullResTiles(fullResTiles);

	}
	
	public abstract class CollectSlinksRunnable extends ESSceneObject.Runnable {
		
		public Collection<ESSceneObject> slinkChildren = new ArrayList<ESSceneObject>();
		
		public void handleSlinkObject(ESInteractiveElement slinkObject) {
			this.slinkChildren.add(slinkObject);
		}
	}
	
	/**
	 * Iterates through the interactive element children, flagging the renderer and
	 * deactivating/removing them.
	 */
	public void removeInteractiveElements() {
		// Iterate through all the children
		CollectSlinksRunnable collectSlinks = new CollectSlinksRunnable() {
			public void handleSlinkObject(ESInteractiveElement slinkObject) {
				super.handleSlinkObject(slinkObject);
				
				// Turn off picking
				ESSceneObject slink = slinkObject;
				// The renderer must stop picking the element before it is removed, or it keeps a
				// registration for a detached object.
				ESPanoSphere.this.getRenderer().unregisterSelectableObject((ESInteractiveElement) slink);
			}
			
			public void run() {
				ESSceneObject object = getSceneObject();
				if (object instanceof ESInteractiveElement) {
					handleSlinkObject((ESInteractiveElement) object);
				}
			}
		};
		// Elements are collected during the walk and removed only afterwards, so the child list is
		// not changed while it is being iterated.
		iterateOverChildren(collectSlinks);
		removeChildren(collectSlinks.slinkChildren);	
	}
}
