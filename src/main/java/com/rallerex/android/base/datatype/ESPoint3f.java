/*
 * A 3D point built on Tuple3f's x, y and z. It adds three distance measures to another point:
 * Euclidean (square root of distanceSquared), L1 (sum of absolute coordinate differences) and Linf
 * (largest absolute difference).
 */
package com.rallerex.android.base.datatype;

public class ESPoint3f extends Tuple3f {

	public ESPoint3f() {
	}

	public ESPoint3f(float x, float y, float z) {
		super(x, y, z);
	}

	public ESPoint3f(ESPoint3f point) {
		super(point);
	}

	public ESPoint3f(Tuple3f tuple) {
		super(tuple);
	}

	public ESPoint3f(float[] array) {
		super(array);
	}

	public final ESPoint3f clone() 
	{
		return new ESPoint3f(this);
	}
	
	public final float distance(ESPoint3f point) 
	{
		return (float) Math.sqrt(distanceSquared(point));
	}

	public final float distanceL1(ESPoint3f point) 
	{
		return Math.abs(x - point.x) + Math.abs(y - point.y) + Math.abs(z - point.z);
	}

	public final float distanceLinf(ESPoint3f point) 
	{
		return Math.max(Math.max(Math.abs(x - point.x), Math.abs(y - point.y)), Math.abs(z - point.z));
	}

	public final float distanceSquared(ESPoint3f point) 
	{
		// Squares and sums in double, rounding to float once; (0,0,0) to (3,4,0) gives 25, so
		// distance returns 5.
		double dx = x - point.x;
		double dy = y - point.y;
		double dz = z - point.z;
		return (float) (dx * dx
					  + dy * dy
					  + dz * dz);
	}
}
