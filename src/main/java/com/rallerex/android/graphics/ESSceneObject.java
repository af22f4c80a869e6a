package com.rallerex.android.graphics;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.rallerex.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Container for an object within a scene
 */
public class ESSceneObject {
	
	/**
	 * List of child object added to this container
	 */
	private List<ESSceneObject> mChildren;
	
	/**
	 * Renderer reference
	 */
	private ESOpenGL2Renderer mRenderer;
	
	/**
	 * true if this object will render or not
	 */
	private boolean mActive;
	
	/**
	 * true if the object has been initialized
	 */
	private boolean mInitialized;
	
	protected int mShader;
	
	private int mInputDetectionShader;
	private int mInputDetectionViewProjectionLoc;
	private int mInputDetectionColorLoc;
	
	/**
	 * Holds zeros until the first draw or drawSimple, so a ray test made before then sees the
	 * sphere centre at the origin.
	 */
	private float[] mLastTransformation;
	
	private ESTransformQueue mModelSpaceTransform;
	
	/**
	 * Information to draw the object
	 */
	protected ESMeshLoader.RenderModel mRenderDesc;
	
	/**
	 * Constructor
	 */
	protected ESSceneObject(ESOpenGL2Renderer renderer)
	{
		mChildren = new ArrayList<ESSceneObject>();
		mActive = true;
		mInitialized = false;
		mRenderer = renderer;
		mLastTransformation = new float[16];
		
		mModelSpaceTransform = new ESTransformQueue();
	}
	
	/**
	 * Add a child to this containers list of objects - it is added at the end of the list
	 * @param object
	 */
	public void addChild(ESSceneObject object)
	{
		// If the renderer is already initialized, the child is created immediately, outside the
		// lock. Otherwise it is created when this object's create runs.
		if( mRenderer.isInitialized() == true )
		{
			object.create();
		}
		
		// The same lock guards iterateOverChildren. Adding or removing a child from inside an
		// iteration callback on this object throws ConcurrentModificationException.
		synchronized (mChildren)
		{
			mChildren.add(object);
		}
	}
	
	/**
	 * Add a transform to this object's transform queue.
	 * @param transform
	 */
	public void addTransform(ESTransform transform)
	{
		synchronized (mModelSpaceTransform)
		{
			mModelSpaceTransform.add(transform);
		}
	}
	
	/**
	 * Add a transform at the given index of the transform queue
	 * @param index
	 * @param transform
	 */
	public void addTransform(int index, ESTransform transform)
	{
		synchronized (mModelSpaceTransform)
		{
			mModelSpaceTransform.add(index, transform);
		}
	}
	
	/**
	 * Removes all transforms from the queue
	 */
	public void removeAllTransforms()
	{
		synchronized (mModelSpaceTransform) 
		{
			mModelSpaceTransform.clear();
		}
	}
	
	/**
	 * Removes all transforms of given type from the queue
	 * @param t Type of transform to remove
	 */
	public void removeTransformsOfType(Class<? extends ESTransform> t)
	{
		ArrayList<ESTransform> tmp = new ArrayList<ESTransform>();
		synchronized (mModelSpaceTransform) 
		{
			Iterator<ESTransform> itr = mModelSpaceTransform.iterator();
			while(itr.hasNext())
			{
				ESTransform tr = itr.next();
				// isInstance also matches subclasses of t. Matches are collected first and then
				// removed in one call, after the scan.
				if(t.isInstance(tr))
				{
					tmp.add(tr);
				}
			}
			
			mModelSpaceTransform.removeAll(tmp);
		}
	}
	
	
	/**
	 * Initialize this object, and all its children
	 */
	public void create()
	{
		// Runs only once until invalidate clears the flag. onCreate runs first, so it can set
		// mRenderDesc before the selection shader is loaded.
		if( mInitialized == false )
		{
			// call custom method
			onCreate();
			
			if( mRenderDesc != null )
			{
				// load the basic shader for input detection
				mInputDetectionShader = getRenderer().getPrograms().loadProgramFromFiles(R.raw.selectioncolor_vs, R.raw.selectioncolor_fs, mRenderDesc);
				// If the program fails, the uniform locations stay at 0.
				if( mInputDetectionShader != 0 )
				{
					// set shader vars
					mInputDetectionViewProjectionLoc = GLES20.glGetUniformLocation(mInputDetectionShader, "worldViewProjection");
					mInputDetectionColorLoc = GLES20.glGetUniformLocation(mInputDetectionShader, "drawColor");
				}
			}
			
			iterateOverChildren(new Runnable() {
				@Override
				public void run() 
				{
					getSceneObject().create();
				}
			});
			
			mInitialized = true;
		}
	}
	
	/**
	 * Draw this object and all its children
	 */
	public void draw()
	{
		if( mActive == true )
		{
			
			ESWorldMatrix worldMatrix = getRenderer().getWorldMatrix();
			
			// make sure we have the world space in place
			worldMatrix.pushMatrix();
			worldMatrix.applyModelViewTransform(mModelSpaceTransform.getResultantTransform());
			
			// call custom draw method
			onDraw();
			
			// draw all the children
			iterateOverChildren(new Runnable() {
				@Override
				public void run()
				{
					getSceneObject().draw();
				}
			});
			
			// copy last transformation matrix for bounding calculations
			mLastTransformation = worldMatrix.currentMatrix().clone();
			
			// pop the world space back off
			worldMatrix.popMatrix();
		}
	}
	
	/**
	 * draw a simple version of this object, called from the renderer
	 */
	public void drawSimple()
	{
		if( mActive == true )
		{
			
			ESWorldMatrix worldMatrix = getRenderer().getWorldMatrix();
			
			// make sure we have the world space in place
			worldMatrix.pushMatrix();
			worldMatrix.applyModelViewTransform(mModelSpaceTransform.getResultantTransform());
			
			// call custom draw method
			if( mRenderDesc != null )
			{
				onDrawSimple();
			}
			
			// draw all the children
			iterateOverChildren(new Runnable() {
				@Override
				public void run()
				{
					getSceneObject().drawSimple();
				}
			});
			
			// copy last transformation matrix for bounding calculations
			mLastTransformation = worldMatrix.currentMatrix().clone();
			
			// pop the world space back off
			worldMatrix.popMatrix();
		}
	}
	
	public ESOpenGL2Renderer getRenderer()
	{
		return mRenderer;
	}

	/**
	 * Only valid while an ESSceneRoot is drawing, because the current scene is null outside
	 * ESSceneRoot.draw. Result = viewProjection * world.
	 */
	protected float[] getWorldViewProjectionTransform()
	{
		ESOpenGL2Renderer renderer = getRenderer();
		ESSceneRoot currentScene = renderer.getCurrentlyRenderingScene();
		float[] matrix = new float[16];
		
		// get the scene view projection transform
		float[] sceneTransform = currentScene.getViewProjectionMatrix();
		float[] objectTransform = renderer.getWorldMatrix().currentMatrix();
		
		// apply the object transform to the render space transform
		Matrix.multiplyMM(matrix, 0, sceneTransform, 0, objectTransform, 0);
		
		return matrix;
	}
	
	/**
	 * Marks this object and all its children as uninitialized, so they are created again
	 */
	public void invalidate()
	{
		mInitialized = false;
		iterateOverChildren(new Runnable() {
			@Override
			public void run() {
				getSceneObject().invalidate();
			}
		});
	}
	
	/**
	 * True if this container is active
	 * @return boolean
	 */
	public boolean isActive()
	{
		return mActive;
	}
	
	/**
	 * True if this object has been initialized
	 */
	public boolean isInitialized()
	{
		return mInitialized;
	}
	
	/**
	 * Iterate over all the children for this container and run the given callback on each one
	 * @param callback
	 */
	public void iterateOverChildren(Runnable callback)
	{
		// One callback instance is reused for every child. setSceneObject must come before run,
		// and the callback must not be shared across threads.
		synchronized (mChildren) 
		{
			for(ESSceneObject object : mChildren)
			{
				callback.setSceneObject(object);
				callback.run();
			}
		}
		
	}
	
	/**
	 * Abstract class to allow for passing quick runnables
	 *
	 */
	public static abstract class Runnable implements java.lang.Runnable
	{
		protected ESSceneObject mSceneObject;
		
		public ESSceneObject getSceneObject() {
			return mSceneObject;
		}

		public void setSceneObject(ESSceneObject so) {
			mSceneObject = so;
		}
	}
	
	protected void onCreate() {}
	protected void onDraw() {}
	/**
	 * Culling is off so back faces also take the selection colour. Blending is off so the colour
	 * is written unchanged.
	 */
	protected void onDrawSimple()
	{
		// disable face culling
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		
		// depth testing on for this
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_BLEND);
				
		// get the render space transformation matrix
		float[] matrix = getWorldViewProjectionTransform();
		float[] selectionColor = getRenderer().getSelectionColorForObject(this);
		
		// load the program
		GLES20.glUseProgram(mInputDetectionShader);
		
		// set the transformation matrix
		GLES20.glUniformMatrix4fv(mInputDetectionViewProjectionLoc, 1, false, matrix, 0);
		
		// set the input detection color, based on the object
		GLES20.glUniform4f(mInputDetectionColorLoc, selectionColor[0], selectionColor[1], selectionColor[2], selectionColor[3]);
		
		// render the object
		mRenderDesc.render();
	}
	
	/**
	 * Returns true if a ray intersects the bounding sphere of the object's mesh
	 * @param ray
	 * @param length the length of the ray
	 * @return boolean, true if it was hit
	 */
	public boolean rayInterects(Ray ray, Float length)
	{
		// Needs mRenderDesc. Only the centre is transformed and the radius is kept, so scale
		// transforms do not grow the sphere. multiplyMV reads four floats from mPosition.
		Sphere sphere = mRenderDesc.getMesh().getBoundingSphere();
		float[] position = sphere.mPosition.clone();
		Matrix.multiplyMV(position, 0, mLastTransformation, 0, sphere.mPosition, 0);
		
		sphere = new Sphere(position, sphere.mRadius);
		
		return sphere.intersects(ray, length);
	}
	
	/**
	 * Set if this object will render or not
	 * @param active
	 */
	public void setActive(boolean active)
	{
		mActive = active;
	}

	/**
	 * Remove a child object from this conatiner
	 * @param object
	 * @return boolean, true if the item was found and removed
	 */	
	public boolean removeChild(ESSceneObject object)
	{
		synchronized (mChildren) 
		{
			// Returns false if the object is not a child. removeChildren returns true if any were
			// removed.
			return mChildren.remove(object);
		}
	}
	
	/**
	 * Remove a collection of children
	 * @param objects
	 */
	public boolean removeChildren(Collection<ESSceneObject> objects)
	{
		synchronized (mChildren) 
		{
			return mChildren.removeAll(objects);
		}
	}
}
