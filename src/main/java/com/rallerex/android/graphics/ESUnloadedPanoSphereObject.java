/*
 * Loads the shared placeholder point sphere from ESConstants as a mesh when the object is created.
 * Each draw binds the program, sets the world-view-projection matrix and a fixed colour, and
 * renders the points.
 */
package com.rallerex.android.graphics;

import android.opengl.GLES20;

import com.rallerex.android.base.ESConstants;

import java.nio.FloatBuffer;

/**
 * Grey points on a sphere around the camera, shown until a preview or tile texture has loaded.
 * Its shader takes the uniforms worldViewProjection and drawColor.
 */
class ESUnloadedPanoSphereObject extends ESRenderObject {
	private static final float[] POINT_COLOR = { 0.5f, 0.5f, 0.5f, 1.0f };

	private int mViewProjectionLoc;
	private int mColorLoc;

	public ESUnloadedPanoSphereObject(Desc description) {
		super(description);
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		// VF_3D matches the three floats per point in s_unloadedTexturePoints; no index data is
		// given.
		ESMeshLoader.RawData data = new ESMeshLoader.RawData("UnloadedPanoSphere",
				FloatBuffer.wrap(ESConstants.s_unloadedTexturePoints), null,
				ESMeshLoader.VertexFormat.VF_3D, GLES20.GL_POINTS);
		mRenderDesc = getRenderer().getMeshLoader().LoadMesh(data);

		mShader = getRenderer().getPrograms().loadProgramFromFiles(mDescription.mVertexShader, mDescription.mFragmentShader, mRenderDesc);
		// The uniform locations are looked up once here and reused by every draw.
		if (mShader != 0) {
			mViewProjectionLoc = GLES20.glGetUniformLocation(mShader, "worldViewProjection");
			mColorLoc = GLES20.glGetUniformLocation(mShader, "drawColor");
		}
	}

	@Override
	protected void onDraw() {
		// The camera sits inside the sphere, so culling and the depth test are turned off to keep
		// every point visible whatever its winding or depth.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		GLES20.glUseProgram(mShader);
		GLES20.glUniformMatrix4fv(mViewProjectionLoc, 1, false, getWorldViewProjectionTransform(), 0);
		GLES20.glUniform4fv(mColorLoc, 1, POINT_COLOR, 0);

		mRenderDesc.render();
	}
}
