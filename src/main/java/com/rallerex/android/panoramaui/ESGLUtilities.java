package com.rallerex.android.panoramaui;

import android.opengl.Matrix;

/**
 * GLU helpers on column-major matrices, as glGetFloatv returns them.
 */
class ESGLUtilities {
	/**
	 * Maps window coordinates (origin at the bottom left, depth 0 at the near plane and 1 at the
	 * far plane) back to object coordinates. Returns false, leaving objectPosition unchanged, if
	 * projection * model cannot be inverted or the point maps to infinity.
	 */
	static boolean gluUnProject(float windowX, float windowY, float windowZ, float[] modelMatrix,
			float[] projectionMatrix, int[] viewport, float[] objectPosition) {
		float[] modelViewProjection = new float[16];
		float[] inverse = new float[16];
		Matrix.multiplyMM(modelViewProjection, 0, projectionMatrix, 0, modelMatrix, 0);
		if (!Matrix.invertM(inverse, 0, modelViewProjection, 0)) {
			return false;
		}
		float[] normalized = {
			(windowX - viewport[0]) / viewport[2] * 2.0f - 1.0f,
			(windowY - viewport[1]) / viewport[3] * 2.0f - 1.0f,
			windowZ * 2.0f - 1.0f,
			1.0f };
		float[] result = new float[4];
		Matrix.multiplyMV(result, 0, inverse, 0, normalized, 0);
		if (result[3] == 0.0f) {
			return false;
		}
		for (int i = 0; i < 3; i++) {
			objectPosition[i] = result[i] / result[3];
		}
		return true;
	}
}
