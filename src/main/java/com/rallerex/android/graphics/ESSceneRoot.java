/*
 * Ties a camera, a root object and an optional render buffer into one drawable scene. draw
 * registers this scene with the renderer, binds the buffer if there is one, clears when asked, and
 * walks the object tree in Normal or Simple mode. It then unbinds and clears the registration.
 * create and invalidate forward to the root object, and setActive also tells the renderer.
 */
package com.rallerex.android.graphics;

import android.opengl.GLES20;

class ESSceneRoot 
{
	public enum DrawMode
	{
		Normal,
		Simple,
	}
	
	protected ESOpenGL2Renderer mRenderer;
	protected ESCamera mCamera;
	protected ESSceneObject mRootObject;
	
	private ESRenderBuffer mRenderBuffer;
	private DrawMode mDrawMode;
	private float[] mClearColor;
	private boolean mClearsOnDraw;
	private boolean mActive;
	
	public ESSceneRoot(ESOpenGL2Renderer renderer,
						ESCamera camera, 
						ESSceneObject rootObject, 
						ESRenderBuffer renderBuffer)
	{
		// Defaults are set first and the arguments overwrite them, so a member not supplied stays
		// null, clears to transparent black, uses Normal mode, clears on draw and is active.
		mRenderer = null;
		mCamera = null;
		mRootObject = null;
		mRenderBuffer = null;
		mDrawMode = DrawMode.Normal;
		mClearColor = new float[] {0,0,0,0};
		mClearsOnDraw = true;
		mActive = true;
		
		mRenderer = renderer;
		setCamera(camera);
		mRootObject = rootObject;
		mRenderBuffer = renderBuffer;
	}
	
	public ESSceneRoot(ESOpenGL2Renderer renderer,
			ESCamera camera, 
			ESSceneObject rootObject)
	{
		mRenderer = null;
		mCamera = null;
		mRootObject = null;
		mRenderBuffer = null;
		this.mDrawMode = DrawMode.Normal;
		mClearColor = new float[] {0,0,0,0};
		mClearsOnDraw = true;
		mActive = true;
		
		mRenderer = renderer;
		setCamera(camera);
		mRootObject = rootObject;
	}
	
	public ESSceneRoot(ESOpenGL2Renderer renderer)
	{
		mRenderer = null;
		mCamera = null;
		mRootObject = null;
		mRenderBuffer = null;
		this.mDrawMode = DrawMode.Normal;
		mClearColor = new float[] {0,0,0,0};
		mClearsOnDraw = true;
		mActive = true;

		mRenderer = renderer;
		// A fresh camera keeps getViewProjectionMatrix usable, but with no root object,
		// isInitialized returns false and draw skips the tree.
		setCamera(new ESCamera());
	}
	
	public void cleanup()
	{
		if( mRenderBuffer != null )
		{
			mRenderBuffer.cleanup();
		}
	}
	
	public void create()
	{
		if( mRootObject != null )
		{
			mRootObject.create();
		}
	}
	
	public void draw()
	{
		if( mActive == false )
		{
			return;
		}
		
		// This must come before any drawing, because ESSceneObject.getWorldViewProjectionTransform
		// reads this scene's view-projection matrix through the renderer.
		mRenderer.setCurrentlyRenderingScene(this);
		
		if( mRenderBuffer != null )
		{
			mRenderBuffer.bind();
		}
		
		if( mClearsOnDraw == true )
		{
			GLES20.glClearColor(mClearColor[0], mClearColor[1], mClearColor[2], mClearColor[3]);
			// Depth is cleared with colour so values left from the last frame cannot reject new
			// fragments.
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		}
		
		if( mRootObject != null )
		{
			switch (mDrawMode) {
			case Normal:
				mRootObject.draw();
				break;
			case Simple:
				// Simple mode draws each object with its selection colour for input detection.
				mRootObject.drawSimple();
				break;

			default:
				break;
			}
		}
		
		if( mRenderBuffer != null )
		{
			mRenderBuffer.unbind();
		}
		
		mRenderer.setCurrentlyRenderingScene(null);
	}
	
	public ESCamera getCamera()
	{
		return mCamera;
	}
	
	public boolean getClearsOnDraw()
	{
		return mClearsOnDraw;
	}
	
	public DrawMode getDrawMode()
	{
		return mDrawMode;
	}
	
	public ESRenderBuffer getRenderBuffer()
	{
		return mRenderBuffer;
	}

	public ESSceneObject getRootObject() 
	{
		return mRootObject;
	}
	
	public float[] getViewProjectionMatrix()
	{
		// This requires a camera; after setCamera(null), this call throws a NullPointerException.
		return mCamera.getViewProjectionMatrix();
	}
	
	public void invalidate()
	{
		if( mRootObject != null )
		{
			mRootObject.invalidate();
		}
	}
	
	public boolean isActive()
	{
		return mActive;
	}
	
	public boolean isInitialized()
	{
		if( mRootObject == null )
		{
			return false;
		}
		
		return mRootObject.isInitialized();
	}
	
	public void setActive(boolean active)
	{
		mActive = active;
		mRenderer.sceneActivationChanged(this, active);
	}
	
	public void setCamera(ESCamera camera)
	{
		mCamera = camera;
	}
	
	public void setClearColor(float red, float green, float blue, float alpha)
	{
		// The values are written into the existing array, so the next draw picks them up.
		mClearColor[0] = red;
		mClearColor[1] = green;
		mClearColor[2] = blue;
		mClearColor[3] = alpha;
	}
	
	public void setClearsOnDraw(boolean doesClearOnDraw)
	{
		mClearsOnDraw = doesClearOnDraw;
	}
	
	public void setDrawMode(DrawMode mode)
	{
		mDrawMode = mode;
	}
	
	public void setRenderBuffer(ESRenderBuffer renderBuffer)
	{
		mRenderBuffer = renderBuffer;
	}
	
}
