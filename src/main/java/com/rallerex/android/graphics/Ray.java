package com.rallerex.android.graphics;

/**
 * A half-line from an origin along a direction; points are origin + t * direction.
 */
class Ray {
	public final float[] mOrigin = new float[3];
	public final float[] mDirection = new float[3];

	/** Copies the first three values of each array. */
	public Ray(float[] origin, float[] direction) {
		System.arraycopy(origin, 0, mOrigin, 0, 3);
		System.arraycopy(direction, 0, mDirection, 0, 3);
	}

	public void pointAtTime(float[] result, float t) {
		for (int i = 0; i < 3; i++) {
			result[i] = mOrigin[i] + t * mDirection[i];
		}
	}
}
