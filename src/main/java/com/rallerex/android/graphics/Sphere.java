package com.rallerex.android.graphics;

/**
 * Bounding sphere. The centre is kept as (x, y, z, 1) so it can be transformed by a 4x4 matrix.
 */
class Sphere {
	public final float[] mPosition = new float[4];
	public final float mRadius;

	public Sphere(float[] center, float radius) {
		System.arraycopy(center, 0, mPosition, 0, 3);
		mPosition[3] = 1.0f;
		mRadius = radius;
	}

	/**
	 * True if the ray meets the sphere at some t from 0 to length (no limit when length is null),
	 * in units of the ray's direction; a ray starting inside the sphere meets it at t = 0.
	 */
	public boolean intersects(Ray ray, Float length) {
		float[] m = new float[3];
		for (int i = 0; i < 3; i++) {
			m[i] = ray.mOrigin[i] - mPosition[i];
		}
		float a = ESMath.dot3(ray.mDirection, ray.mDirection);
		float b = ESMath.dot3(m, ray.mDirection);
		float c = ESMath.dot3(m, m) - mRadius * mRadius;
		if (c <= 0.0f) {
			return true;
		}
		float discriminant = b * b - a * c;
		if (a == 0.0f || b > 0.0f || discriminant < 0.0f) {
			return false;
		}
		float t = (-b - (float) Math.sqrt(discriminant)) / a;
		return length == null || t <= length;
	}
}
