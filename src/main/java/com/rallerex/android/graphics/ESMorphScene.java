/*
 * Sets up a transition layer: an orthographic scene that clears to red on each draw and whose root
 * is an ESTransitionObject. The scene switches itself off once that object's alpha reaches zero or
 * below.
 */
package com.rallerex.android.graphics;

import com.rallerex.android.R;

class ESMorphScene extends ESSceneRoot
{
	public ESMorphScene( ESOpenGL2Renderer renderer )
    {
		super( renderer );
		
		setClearsOnDraw( true );
		setClearColor( 1f, 0f, 0f, 1f );
		
		ESCamera camera = getCamera();
		camera.setProjectionType( ESCamera.ProjectionType.Orthographic );

		int vertexShader = R.raw.transition_vs;
		int fragmentShader = R.raw.transition_fs;
		int test = R.raw.test;
		ESRenderObject.Desc desc = new ESRenderObject.Desc( renderer, vertexShader, fragmentShader, test, null, null );
		
		// Apply a root object
		mRootObject = new ESTransitionObject( desc );
	}
	
	
	@Override
	public void draw()
	{
		super.draw();
		
		// Checked after drawing, so the frame at alpha 0 is still drawn before the scene
		// deactivates.
		if ( isActive() && getTransitionObject().getCurrentAlphaValue() <= 0f )
		{ setActive( false ); }
	}
	
	
	public ESTransitionObject getTransitionObject()
	{
		return (ESTransitionObject) mRootObject;
	}	
}
