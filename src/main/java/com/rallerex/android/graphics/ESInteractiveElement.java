/*
 * Renders a flat textured square of side mSize as a selectable scene element carrying an id and a
 * Type. onCreate builds the quad mesh through the renderer's mesh loader and loads the shader
 * named in the description. onDraw then binds that shader, the current world-view-projection
 * matrix and the texture set by setTextureToResource, and draws the quad with alpha blending.
 * setTextureToResource has to run before the first onDraw, because onDraw reads mTexture's GL
 * name.
 */
package com.rallerex.android.graphics;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class ESInteractiveElement extends ESRenderObject
{
    public static enum Type
    {
        Other,
        Slink,
        WorldTag_Photo,
        WorldTag_Video
    }

    public ESInteractiveElement( ESRenderObject.Desc description, float size, int elementId, Type elementType )
    {
        super( description );
        this.mSize = size;
        this.mElementId = elementId;
        this.mType = elementType;
    }

    public int getElementId()
    {
        return this.mElementId;
    }

    public Type getType()
    {
        return this.mType;
    }

    /*
     * Initialize rendering pieces
     */
    @Override
    protected void onCreate()
    {
        super.onCreate();

        // A sharable quad
        float rad = mSize / 2.0f;
        // Each vertex is five floats, x, y, z, u, v, matching VF_3D_2T; with mSize 2 the corners
        // sit at plus or minus 1 and all share a z of -0.9, ordered so that a triangle strip
        // covers the square.
        float vertices[] = { -rad, -rad, -0.900000f, 1f, 1f, -rad, rad, -0.900000f, 1f, 0f, rad, -rad, -0.900000f, 0f, 1f, rad, rad, -0.900000f, 0f, 0f };
        FloatBuffer vertBuffer = FloatBuffer.wrap( vertices );
        // The mesh cache is keyed on this string, so every element of the same size reuses one GPU
        // mesh; the null index buffer makes the loader generate indices 0 to 3.
        ESMeshLoader.RawData rawPlaneData = new ESMeshLoader.RawData( "ESSlinkObject - size:" + String.valueOf( this.mSize ), vertBuffer, null, ESMeshLoader.VertexFormat.VF_3D_2T, GLES20.GL_TRIANGLE_STRIP );
        this.mRenderDesc = getRenderer().getMeshLoader().LoadMesh( rawPlaneData );
        this.mShader = getRenderer().getPrograms().loadProgramFromFiles( this.mDescription.mVertexShader, this.mDescription.mFragmentShader, mRenderDesc );

        // If the program fails to load, both uniform locations keep their default of 0.
        if ( this.mShader != 0 )
        {
            // Local Uniform binding locations
            this.mViewProjectionLoc = GLES20.glGetUniformLocation( this.mShader, "worldViewProjection" );
            this.mTextureLoc = GLES20.glGetUniformLocation( this.mShader, "tex1" );
        }
    }

    /*
     * Specific drawing requirements
     */
    @Override
    protected void onDraw()
    {
        // Quick and dirty blending
        GLES20.glDisable( GLES20.GL_CULL_FACE );
        // With depth testing off, the quad is drawn over whatever is already in the frame,
        // whatever its depth.
        GLES20.glDisable( GLES20.GL_DEPTH_TEST );
        GLES20.glEnable( GLES20.GL_BLEND );
        GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );

        float[] viewProjection = getWorldViewProjectionTransform();

        // Bind the current shader
        GLES20.glUseProgram( this.mShader );

        // Set the transform matrix for both the model and the camera
        GLES20.glUniformMatrix4fv( this.mViewProjectionLoc, 1, false, viewProjection, 0 );

        // Set the texture
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTexture.getGLName() );
        // Points the tex1 sampler at unit 0, the unit made active just above.
        GLES20.glUniform1i( this.mTextureLoc, 0 );

        // Render off the polys
        this.mRenderDesc.render();
    }

    public void removeBounce()
    {
        removeTransformsOfType( ESBobbingAnimation.class );
    }

    public void setTextureToResource( int resourceId )
    {
        mTexture = getRenderer().getTextureLoader().loadTextureFromResource( resourceId );
    }

    public void setType( Type type )
    {
        this.mType = type;
    }

    private float mSize = 1f;
    private int mTextureLoc;
    private int mViewProjectionLoc;
    private ESTextureLoader.Texture mTexture;
    private Type mType = Type.Other;
    private int mElementId = 0;
}
