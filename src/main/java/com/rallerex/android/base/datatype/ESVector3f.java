/*
 * A 3D direction vector over Tuple3f's x, y and z, adding dot and cross products, length, the
 * angle between two vectors and in-place normalization.
 */
package com.rallerex.android.base.datatype;

public class ESVector3f extends Tuple3f {

	public ESVector3f() {
	}

	public ESVector3f(float x, float y, float z) {
		super(x, y, z);
	}

	public ESVector3f(ESVector3f vector) {
		super(vector);
	}

	public ESVector3f(Tuple3f tuple) {
		super(tuple);
	}

	public ESVector3f(float[] array) {
		super(array);
	}

	public final float angle(ESVector3f vector) 
	{
		// The angle is atan2 of the cross-product length over the dot product, giving a value in
		// 0..pi; for (1,0,0) and (0,1,0) the cross length is 1 and the dot is 0, so the result is
		// pi/2.
		double crossx = y * vector.z - z * vector.y;
		double crossy = z * vector.x - x * vector.z;
		double crossz = x * vector.y - y * vector.x;
		return (float)Math.abs(Math.atan2(Math.sqrt(crossx*crossx + crossy*crossy + crossz*crossz), dot(vector)));
	}

	public final ESVector3f clone() 
	{
		return new ESVector3f(this);
	}
	
	/**
	 * Java evaluates all three arguments before set writes them, so this vector may itself be
	 * vector1 or vector2.
	 */
	public final void cross(ESVector3f vector1, ESVector3f vector2) 
	{
		set(vector1.y * vector2.z - vector1.z * vector2.y,
			   vector1.z * vector2.x - vector1.x * vector2.z,
			   vector1.x * vector2.y - vector1.y * vector2.x);
	}

	public final float dot(ESVector3f vector) 
	{
		return x * vector.x + y * vector.y + z * vector.z;
	}

	public final float length() 
	{
		return (float) Math.sqrt(lengthSquared());
	}

	public final float lengthSquared() 
	{
		return x*x + y*y + z*z;
	}

	public final void normalize() 
	{
		// A zero vector gives 0/0 here, leaving every component NaN.
		double length = length();
		
		x = (float)(x / length);
		y = (float)(y / length);
		z = (float)(z / length);
	}

	public final void normalize(ESVector3f vector) 
	{
		set(vector);
		normalize();
	}
	
	public final float sqrLength() 
	{
		return (float) Math.sqrt(x * x + y * y + z * z);
	}
}
