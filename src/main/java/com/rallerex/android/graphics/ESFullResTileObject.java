/*
 * Draws one tile of a shared full-resolution mesh as eight triangle strips. Its vertex data comes
 * from three float arrays copied into one direct buffer and loaded without indices. onCreate then
 * limits drawing to this tile's range of vertices. The object stays inactive until setTexture
 * supplies a texture, and it draws with depth testing on.
 */
package com.rallerex.android.graphics;

import android.opengl.GLES20;

import com.rallerex.android.base.textdata.S_32_1;
import com.rallerex.android.base.textdata.S_32_2;
import com.rallerex.android.base.textdata.S_32_3;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

class ESFullResTileObject extends ESRenderObject {
	int mTileIndex;
	private int mTextureLoc;
	private int mViewProjectionLoc;
	private ESTextureLoader.Texture mTexture;

	public ESFullResTileObject(ESRenderObject.Desc desc, int tileIndex) {
		super(desc);
		mTileIndex = tileIndex;
	}
	
	private FloatBuffer getFullResVertices()	{	
		
		// 4608 vertices of five floats (x, y, z, u, v) at four bytes each make 92,160 bytes.
		int number_of_vertices = 4608;
		
		int size_of_all_vertex_buffers = 4 * 5 * number_of_vertices ;

		ByteBuffer vb = ByteBuffer.allocateDirect(size_of_all_vertex_buffers);
		// GL reads direct buffers in native byte order; the position is reset after the copies so
		// the mesh loader reads from the first float.
		vb.order(ByteOrder.nativeOrder());
		FloatBuffer tempBuffer = vb.asFloatBuffer();
		tempBuffer.put(S_32_1.s_32_1);
		tempBuffer.put(S_32_2.s_32_2);
		tempBuffer.put(S_32_3.s_32_3);
		
		((Buffer) tempBuffer).position(0);
		
		return tempBuffer;
	}	

	@Override
	protected void onCreate() {
		super.onCreate();

		FloatBuffer verts = getFullResVertices();
		
		ESMeshLoader.RawData data = new ESMeshLoader.RawData("FullResTiles",
				                                             verts,
				                                             null,
				                                             ESMeshLoader.VertexFormat.VF_3D_2T,
				                                             0);
		
		mRenderDesc = getRenderer().getMeshLoader().LoadMesh(data);

		ArrayList<ESMeshLoader.RenderModel.RenderPass> passes = new ArrayList<ESMeshLoader.RenderModel.RenderPass>();
		// Each tile spans 144 vertices, eight strips of 18; tile 2 starts at 288, with strips at
		// 288, 306 and so on up to 414. Indices 0 to 31 keep every strip within the 4608 vertices.
		int startPos = 144 * mTileIndex;
		for (int i = 0 ; i < 8 ; i++) {
			passes.add( new ESMeshLoader.RenderModel.RenderPass(GLES20.GL_TRIANGLE_STRIP, startPos + i * 18, 18));
		}
		
		mRenderDesc.setRenderPasses(passes); 
		// The object starts inactive, so nothing is drawn before a texture has been set.
		setActive(false);

		ESPrograms programs = getRenderer().getPrograms();
		mShader = programs.loadProgramFromFiles(mDescription.mVertexShader, mDescription.mFragmentShader, mRenderDesc);
		if (mShader != 0) {			
			mViewProjectionLoc = GLES20.glGetUniformLocation(mShader, "worldViewProjection");
			mTextureLoc = GLES20.glGetUniformLocation(mShader, "tex1");
		}
	}

	@Override
	protected void onDraw() {		
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		// Unlike the cube, depth testing stays on here, so overlapping tile strips hide each other
		// by depth.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
		float[] worldTform = getWorldViewProjectionTransform();

		GLES20.glUseProgram(mShader);
		GLES20.glUniformMatrix4fv(mViewProjectionLoc, 1, false, worldTform, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture.getGLName());
        GLES20.glUniform1i(mTextureLoc, 0);
        
        mRenderDesc.render();
	}
	
	public void setTexture(ESTextureLoader.Texture texture) {
		mTexture = texture;
		// Active only while a texture is set, as onDraw binds it.
		setActive(mTexture != null);
	}
}
