/*
 * Draws a textured cube centred on its local origin, with edges of the given size. The constructor
 * builds 24 vertices, four per face so each face has its own texture coordinates, and 36 indices.
 * onCreate uploads these through the renderer's mesh loader, loads the texture and shader, and
 * looks up their uniforms. onDraw binds these and renders with alpha blending.
 */
package com.rallerex.android.graphics;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

class ESCubeObject extends ESRenderObject {
	protected short[] mIndices;
	protected float mSize;
	protected ESTextureLoader.Texture mTexture;
	protected int mTextureLoc;
	protected float[] mVerts;
	protected int mViewProjectionLoc;

	public ESCubeObject(ESRenderObject.Desc description) {
		this(description, 1.0f);
	}

	public ESCubeObject(ESRenderObject.Desc description, float size) {
		super(description);
		mSize = size;
		mVerts = createVertices();
		mIndices = createIndices();
	}

	/**
	 * Each face is two triangles, (0,1,3) and (1,2,3) offset by four per face, sharing the
	 * diagonal from corner 1 to corner 3.
	 */
	public short[] createIndices() {
		return new short[] {
			0,   1,  3,  1,  2,  3,
		    4,   5,  7,  5,  6,  7,
		    8,   9, 11,  9, 10, 11,
		    12, 13, 15, 13, 14, 15,
		    16, 17, 19, 17, 18, 19,
		    20, 21, 23, 21, 22, 23 };
	}

	/**
	 * Each vertex is x, y, z, then u, v, matching VF_3D_2T; with size 1 the corners sit at plus or
	 * minus 0.5.
	 */
	protected float[] createVertices() {
		float m = mSize / 2.0f;
		float n = -m;

		return new float[] {
			// top face
			n, m, m, 1, 0, //  0	
			n, m, n, 1, 1, //  1
			m, m, n, 0, 1, //  2
			m, m, m, 0, 0, //  3
			// bottom face
			n, n, m, 1, 0, //  4
			n, n, n, 1, 1, //  5
			m, n, n, 0, 1, //  6
			m, n, m, 0, 0, //  7				
			// west face
			n, n, n, 1, 0, //  8
			n, m, n, 1, 1, //  9
			n, m, m, 0, 1, // 10
			n, n, m, 0, 0, // 11
			// east face
			m, n, n, 1, 0, // 12
			m, m, n, 1, 1, // 13
			m, m, m, 0, 1, // 14
			m, n, m, 0, 0, // 15
			// north face			
			n, n, n, 1, 0, // 16
			n, m, n, 1, 1, // 17
			m, m, n, 0, 1, // 18
			m, n, n, 0, 0, // 19
			// south face			
			n, n, m, 1, 0, // 20
			n, m, m, 1, 1, // 21
			m, m, m, 0, 1, // 22
			m, n, m, 0, 0 }; // 23
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		ESMeshLoader.RawData data = new ESMeshLoader.RawData("CubeObject - size:" + String.valueOf(mSize),
				                                             FloatBuffer.wrap(mVerts),
				                                             ShortBuffer.wrap(mIndices),
				                                             ESMeshLoader.VertexFormat.VF_3D_2T,
				                                             4);
		
		mRenderDesc = getRenderer().getMeshLoader().LoadMesh(data);
		
		ESTextureLoader textureLoader = getRenderer().getTextureLoader();
		// A texture loads only for a nonzero resource id; onDraw binds mTexture without a check,
		// so the description must name one.
		if (mDescription.mTexture != 0) {
			mTexture = textureLoader.loadTextureFromResource(mDescription.mTexture);
		}
				
		ESPrograms programs = getRenderer().getPrograms();
		mShader = programs.loadProgramFromFiles(mDescription.mVertexShader, mDescription.mFragmentShader, mRenderDesc);
		// Uniform locations are looked up only for a built program; a zero program leaves both
		// locations at 0.
		if (mShader != 0) {			
			mViewProjectionLoc = GLES20.glGetUniformLocation(mShader, "worldViewProjection");
			mTextureLoc = GLES20.glGetUniformLocation(mShader, "tex1");
		}
	}

	@Override
	protected void onDraw() {		
		// Culling and depth testing are off and source-alpha blending is on, so every face draws
		// and blends over earlier output in index order.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glFrontFace(GLES20.GL_CW);
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	   	
		float[] worldTform = getWorldViewProjectionTransform();

		GLES20.glUseProgram(mShader);		
		GLES20.glUniformMatrix4fv(mViewProjectionLoc, 1, false, worldTform, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture.getGLName());
        GLES20.glUniform1i(mTextureLoc, 0);
        
		mRenderDesc.render();
	}
}
