package com.rallerex.android.graphics;

import android.opengl.GLES20;

import com.rallerex.android.base.ESConstants;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/*
 * ESPreviewSphereObject
 * 
 * An ESPreviewSphereObject is a sphere object that renders a texture.
 * The implementation is a preview texture sphere.
 */

class ESPreviewSphereObject extends ESRenderObject {
	
	private ESMeshLoader.RenderModel mRenderDesc;
	
	private int mShader;
	private int mViewProjectionLoc;
	private int mTextureLoc;
	private ESTextureLoader.Texture mTexture;
	
	public ESPreviewSphereObject(Desc description) {

		super(description);
	}

	@Override
	protected void onCreate() 
	{
		super.onCreate();

		// The sphere mesh comes from static constant data.
		ESMeshLoader.RawData data = new ESMeshLoader.RawData("PreviewSphere", 
															FloatBuffer.wrap(ESConstants.s_previewTexturePoints), null,
															ESMeshLoader.VertexFormat.VF_3D_2T, 0);
		mRenderDesc = getRenderer().getMeshLoader().LoadMesh(data);
		ArrayList<ESMeshLoader.RenderModel.RenderPass> passes = new ArrayList<ESMeshLoader.RenderModel.RenderPass>();
		// The mesh is drawn as 16 equal triangle strips
		int verticesPerPass = mRenderDesc.getMesh().getNumVertices() / 16;
		for (int i = 0; i < 16; ++i) {
			passes.add(new ESMeshLoader.RenderModel.RenderPass(GLES20.GL_TRIANGLE_STRIP, i * verticesPerPass, verticesPerPass));
		}
		mRenderDesc.setRenderPasses(passes);
		// Stays hidden until a non-null texture is set.
		setActive(false);

		// Set up our shader.
		ESPrograms programs = getRenderer().getPrograms();
		mShader = programs.loadProgramFromFiles(mDescription.mVertexShader, mDescription.mFragmentShader, mRenderDesc);
		
		// Uniform locations are looked up only for a linked program; otherwise they stay 0.
		if (mShader != 0)
		{
			mViewProjectionLoc = GLES20.glGetUniformLocation(mShader, "worldViewProjection");
			mTextureLoc = GLES20.glGetUniformLocation(mShader, "tex1");
		}       
	}

	@Override
	protected void onDraw() 
	{
		// Disable face culling
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		
		// Enable depth testing
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		
		// Compute our transforms.
		float[] worldViewProjection = getWorldViewProjectionTransform();
		GLES20.glUseProgram(mShader);
		
		GLES20.glUniformMatrix4fv(mViewProjectionLoc, 1, false, worldViewProjection, 0);
		
		// Bind our texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		
		// Draw relies on mTexture being set. Only a non-null setTexture activates this object.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture.getGLName());
		
		// The sampler reads unit 0, matching the glActiveTexture call above.
		GLES20.glUniform1i(mTextureLoc, 0);
		
		mRenderDesc.render();	
	}
	
	public void setTexture(ESTextureLoader.Texture texture) {
		mTexture = texture;
		setActive(null != texture);
	}
}
