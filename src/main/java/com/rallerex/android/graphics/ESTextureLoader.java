package com.rallerex.android.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads images to GL textures and keeps them by name until clearData. Every method makes GLES20
 * calls, so it must run on the thread that holds the GL context.
 */
class ESTextureLoader {

	/** A GL texture name. */
	public static class Texture {
		private final int mGLName;

		Texture(int glName) {
			mGLName = glName;
		}

		public int getGLName() {
			return mGLName;
		}
	}

	/** How image files are decoded: a sample size of 2 keeps every second pixel in each direction. */
	public static class Config {
		public final int mSampleSize;

		public Config(int sampleSize) {
			mSampleSize = sampleSize;
		}
	}

	private final Map<String, Texture> mTextures = new HashMap<String, Texture>();

	/** An empty RGBA texture, e.g. a render target; a second call with the same name reuses it. */
	public Texture createBlankTexture(String name, int width, int height) {
		String key = "blank:" + name + ":" + width + "x" + height;
		Texture texture = mTextures.get(key);
		if (texture == null) {
			int glName = generateTexture();
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			texture = new Texture(glName);
			mTextures.put(key, texture);
		}
		return texture;
	}

	/** Deletes every texture this loader made. */
	public void clearData() {
		if (mTextures.isEmpty()) {
			return;
		}
		int[] names = new int[mTextures.size()];
		int i = 0;
		for (Texture texture : mTextures.values()) {
			names[i++] = texture.getGLName();
		}
		GLES20.glDeleteTextures(names.length, names, 0);
		mTextures.clear();
	}

	public Texture loadTextureFromFile(String category, String path) {
		return loadTextureFromFile(category, path, new Config(1));
	}

	/**
	 * Textures are kept per category and path, so a file loaded again under the same category is
	 * not decoded again. Returns null if the file is missing or not an image.
	 */
	public Texture loadTextureFromFile(String category, String path, Config config) {
		String key = category + ":" + path;
		Texture texture = mTextures.get(key);
		if (texture == null && path != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = Math.max(1, config.mSampleSize);
			texture = upload(key, BitmapFactory.decodeFile(path, options));
		}
		return texture;
	}

	/** Any image resource (drawable or raw); null if the renderer has no resources or it is no image. */
	public Texture loadTextureFromResource(int resourceId) {
		String key = "resource:" + resourceId;
		Texture texture = mTextures.get(key);
		if (texture == null && ESOpenGL2Renderer.mResources != null) {
			texture = upload(key, BitmapFactory.decodeResource(ESOpenGL2Renderer.mResources, resourceId));
		}
		return texture;
	}

	private int generateTexture() {
		int[] names = new int[1];
		GLES20.glGenTextures(1, names, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return names[0];
	}

	private Texture upload(String key, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int glName = generateTexture();
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		Texture texture = new Texture(glName);
		bitmap.recycle();
		mTextures.put(key, texture);
		return texture;
	}
}
