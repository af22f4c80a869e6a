/*
 * Drives each frame for a GLSurfaceView: it owns the shared texture, program and mesh loaders and
 * draws each initialized scene in the order added. When a surface is created it drops cached GL
 * data and asks each scene to create its objects; on resize it gives the new size to every scene's
 * camera. Picking works by color: each registered object can get a distinct key color from
 * getSelectionColorForObject. An offscreen copy of the first scene is then drawn, and the pixel
 * under the touch is read back and looked up in mInputColorKeys.
 */
package com.rallerex.android.graphics;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ESOpenGL2Renderer implements GLSurfaceView.Renderer
{
	/**
	 * Static so that ESMeshLoader can open raw resources without a renderer reference; it must be
	 * set before any resource mesh loads.
	 */
	public static Resources mResources;

	public ESOpenGL2Renderer()
    {
	}


	/* Public Functions */
	public void addScene( ESSceneRoot scene )
	{
		this.mScene.add( scene );
	}


	public void cleanup()
	{
		if ( this.mInputScene != null )
		{
			this.mInputScene.cleanup();
			this.mInputScene = null;
		}

		this.mTextureLoader.clearData();
		this.mMeshLoader.clearData();
		this.mPrograms.clearData();

		for ( ESSceneRoot scene : this.mScene )
		{ scene.invalidate(); }
	}


	public void createInputScene()
	{
		// Reuses the first scene's camera and root object, so addScene must have been called at
		// least once; the render buffer matches the camera viewport's width and height.
		ESSceneRoot rootScene = this.mScene.get( 0 );
		ESCamera camera = rootScene.getCamera();
		ESSceneObject rootObject = rootScene.getRootObject();

		//Create a render buffer for input scene to render off of
		int [] viewport = camera.getViewport();
		ESRenderBuffer renderBuffer = new ESRenderBuffer( viewport[2], viewport[3], null );
		this.mInputScene = new ESSceneRoot( this, camera, rootObject, renderBuffer );
		this.mInputScene.setDrawMode( ESSceneRoot.DrawMode.Simple );
	}


	public ESSceneRoot getCurrentlyRenderingScene()
	{
		return this.mCurrentlyRenderingScene;
	}


	public ESMeshLoader getMeshLoader()
	{
		return this.mMeshLoader;
	}


	public ESPrograms getPrograms()
	{
		return this.mPrograms;
	}


	public ESSceneObject getSelectedObject(float[] data)
	{
		if ( mSelectableObjects.isEmpty() )
		{ return null; }

		if ( this.mInputScene == null )
		{ createInputScene(); }

		//Build current frame color keys
		this.mInputColorKeys.clear();
		this.mInputScene.draw();

		//Read the frame back and get the color key under the given point
		this.mInputScene.getRenderBuffer().bind();
		int[] viewport = this.mInputScene.getCamera().getViewport();

		IntBuffer pixelBuffer = IntBuffer.allocate( viewport[2] * viewport[3] );
		GLES20.glReadPixels( 0, 0, viewport[2], viewport[3], GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer );
		// Discards one pending GL error flag.
		GLES20.glGetError();
		this.mInputScene.getRenderBuffer().unbind();

		// GL rows start at the bottom, so the touch's y is flipped: in a 100 by 50 viewport, point
		// (10, 0) reads index 10 + 49 * 100 = 4910. reverseBytes reorders the pixel to match the
		// big-endian byte order the key was split with.
		int intKey = Integer.reverseBytes( pixelBuffer.get( (int)( data[ 0 ] + ( (float)viewport[3] - data[ 1 ] - 1 ) * (float)viewport[2]) ) );

		// Returns null when the pixel's color is not a current key.
		return this.mInputColorKeys.get( intKey );
	}

	public float[] getSelectionColorForObject( ESSceneObject object )
	{
		// Stays all zero for unregistered objects, or once all 30 keys are in use.
		float[] color = { 0f, 0f, 0f, 0f };

		// 30 test colors
		final int testColors[] = {
				-1, -256, -65281, -65536, -16711681, -16711936,
				-16776961, -16777216, 16777215, 16776960, 16711935,
				16711680, 65535, 65280, 255, -286331154, -286331392, 
				-286392082, -286392320, -301928722, -301928960, -301989650,
				-301989888, 15658734, 15658496, 15597806, 15597568, 61166, 60928, 238 };

		// Check if contain object
		if ( this.mSelectableObjects.contains( object ) && this.mInputColorKeys.size() != 30 )
		{
			// Valid color not currently in the mInputColorKeys
			Random rnGen = new Random();
			int randColor = 0;

			do
			{
				// Draws again until a table entry comes up that is nonzero and not already a key.
				randColor = testColors[ rnGen.nextInt( 30 ) ];
			} while ( randColor == 0 || this.mInputColorKeys.get( randColor ) != null );

			// Store the object under its color key
			this.mInputColorKeys.put( randColor, object );

			// Assign the new color
			byte[] b = ByteBuffer.allocate(4).putInt( randColor ).array();
			// The key is split big-endian into R, G, B, A, so key 0x11223344 gives 17/255, 34/255,
			// 51/255 and 68/255.
			color[ 0 ] = ( ( (int) b[ 0 ] ) & 0xff ) / 255f;
			color[ 1 ] = ( ( (int) b[ 1 ] ) & 0xff ) / 255f;
			color[ 2 ] = ( ( (int) b[ 2 ] ) & 0xff ) / 255f;
			color[ 3 ] = ( ( (int) b[ 3 ] ) & 0xff ) / 255f;
		}

		return color;
	}


	public ESTextureLoader getTextureLoader()
	{
		return this.mTextureLoader;
	}


	public ESWorldMatrix getWorldMatrix()
	{
		return this.mWorldMatrix;
	}


	public boolean isInitialized()
	{
		return this.mInitialized;
	}	


	@Override
	public void onDrawFrame(GL10 unused)
	{
		//Clear the States
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );

		// Render all scenes that belong to the renderer
		for ( ESSceneRoot scene : this.mScene )
		{
			// Scenes not yet initialized are skipped for this frame.
			if ( scene.isInitialized() )
			{ scene.draw(); }
		}

        if ( this.mShowFPS )
        {
            ++this.mFrameCount;

            // The counter wraps every 50 frames and only advances while mShowFPS is set.
            if ( this.mFrameCount % 50 == 0 )
            {
                this.mFrameCount = 0;
            }
        }

        // @TODO TEMP error catchment
        GLES20.glGetError();
	}


    /*
     * Called when a surface needs to be resized
     *
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
     */
	@Override
    public void onSurfaceChanged(GL10 unused, int surfaceWidth, int surfaceHeight)
    {
        int[] viewport = { 0, 0, surfaceWidth, surfaceHeight };

        for ( ESSceneRoot scene : this.mScene )
        {
            scene.getCamera().setViewport( viewport );
        }

        if ( this.mInputScene != null )
        {
            // The input scene is rebuilt at the new size on the next pick by getSelectedObject.
            this.mInputScene.cleanup();
            this.mInputScene = null;
        }
    }


	/**
	 * A new surface means a new GL context, so cached GL names from the previous context are
	 * dropped before the scenes recreate theirs.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		//Always clear
		cleanup();

		this.mInitialized = true;

		for ( ESSceneRoot scene : this.mScene )
		{
			scene.create();
		}
	}


	public void registerSelectableObject( ESSceneObject object )
	{
		this.mSelectableObjects.add( object );
	}


	public void sceneActivationChanged( ESSceneRoot scene, boolean activated )
    {
    }


    public void setCurrentlyRenderingScene(ESSceneRoot scene)
    {
        this.mCurrentlyRenderingScene = scene;
    }


	public void unregisterSelectableObject( ESSceneObject object )
	{
		this.mSelectableObjects.remove( object );
	}


	private List<ESSceneRoot> mScene = new ArrayList<ESSceneRoot>();
	private List<ESSceneObject> mSelectableObjects = new ArrayList<ESSceneObject>();
	/**
	 * Maps each key color, as an int, to its object; cleared at the start of every pick.
	 */
	private SparseArray<ESSceneObject> mInputColorKeys = new SparseArray<ESSceneObject>();

	private boolean mInitialized = false;
	private ESSceneRoot mInputScene = null;
	private ESSceneRoot mCurrentlyRenderingScene = null;

	private ESTextureLoader mTextureLoader = new ESTextureLoader();
	private ESPrograms mPrograms = new ESPrograms();
	private ESMeshLoader mMeshLoader = new ESMeshLoader();
	private ESWorldMatrix mWorldMatrix = new ESWorldMatrix();

    private boolean mShowFPS = false;
    private int mFrameCount = 0;
}
