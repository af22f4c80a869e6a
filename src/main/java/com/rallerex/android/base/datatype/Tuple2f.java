/*
 * Abstract, package-private base for two-float values such as ESEulerAngle, with in-place
 * arithmetic on the public x and y. Variants that take a source tuple first copy it with set and
 * then run the one-argument form, so the receiver's old value is discarded.
 */
package com.rallerex.android.base.datatype;

abstract class Tuple2f {

	public float x;
	public float y;

	public Tuple2f() {
		x = 0.0f;
		y = 0.0f;
	}

	public Tuple2f(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Tuple2f(Tuple2f tuple) {
		this.x = tuple.x;
		this.y = tuple.y;
	}

	/**
	 * The array needs at least two elements; further ones are ignored and shorter arrays throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public Tuple2f(float[] array) {
		this.x = array[0];
		this.y = array[1];
	}

	public final void absolute() 
	{
		// -0.0 < 0.0 is false, so a negative zero is left as it is.
		if (x < 0.0) this.x = -x;
		if (y < 0.0) this.y = -y;
	}

	public final void absolute(Tuple2f tuple) 
	{
		set(tuple);
		absolute();
	}

	public final void add(Tuple2f tuple) 
	{
		this.x += tuple.x;
		this.y += tuple.y;
	}

	public final void add(Tuple2f tuple1, Tuple2f tuple2) 
	{
		this.x = tuple1.x + tuple2.x;
		this.y = tuple1.y + tuple2.y;
	}

	/**
	 * clampMin runs first, so when min exceeds max both components end at max: clamp(5, 2) on (0,
	 * 9) gives (2, 2).
	 */
	public final void clamp(float min, float max) 
	{
		clampMin(min);
		clampMax(max);
	}

	public final void clamp(float min, float max, Tuple2f tuple) 
	{
		set(tuple);
		clamp(min,max);
	}

	public final void clampMax(float max) 
	{
		if (x > max) x = max;
		if (y > max) y = max;
	}

	public final void clampMax(float max, Tuple2f tuple)
	{
		set(tuple);
		clampMax(max);
	}

	public final void clampMin(float min) 
	{
		if (x < min) x = min;
		if (y < min) y = min;
	}

	public final void clampMin(float min, Tuple2f vector) 
	{
		set(vector);
		clampMin(min);
	}

	public boolean epsilonEquals(Tuple2f tuple, float epsilon) 
	{
		// The check is per component and inclusive: (0,0) matches (0.1,0.1) at epsilon 0.1.
		return Math.abs(tuple.x - x) <= epsilon && Math.abs(tuple.y - y) <= epsilon;
	}

	public boolean equals(Tuple2f tuple) 
	{
		return tuple != null && x == tuple.x && y == tuple.y;
	}

	public boolean equals(Object object) 
	{
		// Instances of different Tuple2f subclasses with the same components compare equal;
		// instanceof already rejects null.
		return object != null && object instanceof Tuple2f && equals((Tuple2f)object);
	}

	public final void get(float[] array) 
	{
		array[0] = x;
		array[1] = y;
	}

	public int hashCode() 
	{
		// XOR of the raw bit patterns, so (0,0) and any tuple whose x and y have equal bits hash
		// to 0.
		return Float.floatToIntBits(x) ^ Float.floatToIntBits(y);
	}
	
	public final void interpolate(Tuple2f tuple, float alpha) 
	{
		// Alpha 0 keeps this value, alpha 1 takes tuple, and other values extrapolate; from (0,0)
		// toward (10,4) at alpha 0.25 the result is (2.5,1).
		float beta = 1.0f - alpha;
		
		x = x * beta + tuple.x * alpha;
		y = y * beta + tuple.y * alpha;
	}
	
	public final void interpolate(Tuple2f tuple1, Tuple2f tuple2, float alpha) 
	{
		set(tuple1);
		interpolate(tuple2, alpha);
	}

	public final void negate() 
	{
		this.x = -x;
		this.y = -y;
	}

	public final void negate(Tuple2f tuple) 
	{
		this.x = -tuple.x;
		this.y = -tuple.y;
	}

	public final void scale(float scale) 
	{
		x *= scale;
		y *= scale;
	}

	public final void scale(float scale, Tuple2f tuple) 
	{
		x = scale * tuple.x;
		y = scale * tuple.y;
	}

	public final void scaleAdd(float scale, Tuple2f tuple) 
	{
		// Scales this value, then adds tuple: (1,2) at scale 3 plus (1,1) becomes (4,7).
		x = x * scale + tuple.x;
		y = y * scale + tuple.y;
	}

	public final void scaleAdd(float scale, Tuple2f tuple1, Tuple2f tuple2) 
	{
		x = scale * tuple1.x + tuple2.x;
		y = scale * tuple1.y + tuple2.y;
	}

	public final void set(float x, float y) 
	{
		this.x = x;
		this.y = y;
	}

	public final void set(Tuple2f tuple) 
	{
		this.x = tuple.x;
		this.y = tuple.y;
	}

	public final void set(float[] array) 
	{
		this.x = array[0];
		this.y = array[1];
	}

	public final void sub(Tuple2f tuple) 
	{
		this.x -= tuple.x;
		this.y -= tuple.y;
	}

	public final void sub(Tuple2f tuple1, Tuple2f tuple2) 
	{
		this.x = tuple1.x - tuple2.x;
		this.y = tuple1.y - tuple2.y;
	}

	public String toString() 
	{
		return "(" + x + ", " + y + ")";
	}

}
