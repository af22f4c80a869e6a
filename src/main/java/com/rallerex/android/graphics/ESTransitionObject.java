package com.rallerex.android.graphics;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Full-view quad of the morph scene. Given captures of the start and the end view, each draw
 * blends from the start (zooming in on its centre) to the end a step further, until the alpha of
 * the start image reaches 0. Its shader takes worldViewProjection, tex1 (start), tex2 (end) and
 * alpha.
 */
class ESTransitionObject extends ESRenderObject {
	/** 25 frames from the start view to the end view. */
	private static final float ALPHA_STEP = 0.04f;

	private ESTextureLoader.Texture mStartTexture;
	private ESTextureLoader.Texture mEndTexture;
	private float mAlpha = 0.0f;

	private int mViewProjectionLoc;
	private int mStartTextureLoc;
	private int mEndTextureLoc;
	private int mAlphaLoc;

	public ESTransitionObject(Desc description) {
		super(description);
	}

	/** 1 when a transition starts, 0 or below once it has played. */
	public float getCurrentAlphaValue() {
		return mAlpha;
	}

	public void startWithTexture(ESTextureLoader.Texture startTexture, ESTextureLoader.Texture endTexture) {
		mStartTexture = startTexture;
		mEndTexture = endTexture;
		mAlpha = 1.0f;
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		// Two units wide and high at z = -2, inside the orthographic camera's near and far planes;
		// texture coordinates start at the bottom left, as in a render target.
		float[] vertices = {
			-1.0f, -1.0f, -2.0f, 0.0f, 0.0f,
			-1.0f, 1.0f, -2.0f, 0.0f, 1.0f,
			1.0f, -1.0f, -2.0f, 1.0f, 0.0f,
			1.0f, 1.0f, -2.0f, 1.0f, 1.0f };
		ESMeshLoader.RawData data = new ESMeshLoader.RawData("TransitionQuad", FloatBuffer.wrap(vertices), null,
				ESMeshLoader.VertexFormat.VF_3D_2T, GLES20.GL_TRIANGLE_STRIP);
		mRenderDesc = getRenderer().getMeshLoader().LoadMesh(data);

		mShader = getRenderer().getPrograms().loadProgramFromFiles(mDescription.mVertexShader, mDescription.mFragmentShader, mRenderDesc);
		if (mShader != 0) {
			mViewProjectionLoc = GLES20.glGetUniformLocation(mShader, "worldViewProjection");
			mStartTextureLoc = GLES20.glGetUniformLocation(mShader, "tex1");
			mEndTextureLoc = GLES20.glGetUniformLocation(mShader, "tex2");
			mAlphaLoc = GLES20.glGetUniformLocation(mShader, "alpha");
		}
	}

	@Override
	protected void onDraw() {
		if (mStartTexture == null || mEndTexture == null) {
			return;
		}
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		GLES20.glUseProgram(mShader);
		GLES20.glUniformMatrix4fv(mViewProjectionLoc, 1, false, getWorldViewProjectionTransform(), 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mStartTexture.getGLName());
		GLES20.glUniform1i(mStartTextureLoc, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEndTexture.getGLName());
		GLES20.glUniform1i(mEndTextureLoc, 1);
		GLES20.glUniform1f(mAlphaLoc, Math.max(mAlpha, 0.0f));

		mRenderDesc.render();

		mAlpha -= ALPHA_STEP;
	}
}
