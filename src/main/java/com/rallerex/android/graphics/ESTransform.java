package com.rallerex.android.graphics;

import android.opengl.Matrix;

/**
 * A model-space transform held as a 4x4 column-major matrix, the identity until a subclass
 * changes it.
 */
class ESTransform {
	protected float[] mMatrix = new float[16];

	public ESTransform() {
		Matrix.setIdentityM(mMatrix, 0);
	}

	public float[] getMatrix() {
		return mMatrix;
	}
}
