/*
 * Declares what a panorama renderer provides: loading and clearing preview textures for a source
 * and a destination panorama, loading tile textures by latitude and longitude index, creating and
 * deleting GL buffers and textures, and setting tile quality.
 */
package com.rallerex.android.panoramaui;

import javax.microedition.khronos.opengles.GL10;

public interface ESPanoramaRenderer {
	/**
	 * Interface fields are implicitly public, static and final, so model is always null and
	 * viewport is always 0 for every implementation.
	 */
	public ESPanoramaViewModel model = null;
	public Integer viewport = 0;

	public abstract void loadPreviewTexture(GL10 gl, String url);
	public abstract void loadDstPreviewTexture(GL10 gl, String url);
	public abstract void clearLoadedSrcPanorama(GL10 gl);
	public abstract void clearLoadedDstPanorama(GL10 gl);
	public abstract void loadFullTileTexture(String ESConstants_TILE_TEXTURE_FILE_PATH, int latitudeTile,
			int longitudeTile);
	public abstract boolean initializeBuffers(GL10 gl) ;
	public abstract void initializeTextures(GL10 gl);
	public abstract void deleteBuffers(GL10 gl) ;
	public abstract void deleteTextures(GL10 gl) ;
	public abstract void setTileQuality(int quality) ;
}
