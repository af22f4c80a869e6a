/*
 * Makes an object bob up and down: each getMatrix call sets the Y translation on a sine between
 * minY and maxY, then advances the phase by 0.1.
 */
package com.rallerex.android.graphics;

import android.opengl.Matrix;

class ESBobbingAnimation extends ESTransform {
	private float mMinY;
	private float mMaxY;
	private float mRange;
	private double mTime = 0.0;

	public ESBobbingAnimation(float minY, float maxY) {
    	mMinY = minY;
    	mMaxY = maxY;
    	mRange = mMaxY - mMinY;
    	Matrix.translateM(mMatrix, 0, 0f, 0f, 0f);
	}

	@Override
	public float[] getMatrix() {
    	// Index 13 is the Y translation in column-major order; sin -1 gives minY and sin 1 gives
    	// maxY.
    	mMatrix[13] = mMinY + (((float)Math.sin(mTime)) + 1f) * 0.5f * mRange;
    	mTime += 0.1;
    	return mMatrix;
	}
	
}
