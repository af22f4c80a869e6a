package com.rallerex.android.base.datatype;

/**
 * Base for 3D tuples (points and vectors); all operations change this tuple in place, and the
 * two-argument forms allow either argument to be this tuple.
 */
public abstract class Tuple3f {

	public float x;
	public float y;
	public float z;

	public Tuple3f() {
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
	}

	public Tuple3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Tuple3f(Tuple3f tuple) {
		this.x = tuple.x;
		this.y = tuple.y;
		this.z = tuple.z;
	}

	/**
	 * The array needs at least three elements; any further ones are ignored.
	 */
	public Tuple3f(float[] array) {
		this.x = array[0];
		this.y = array[1];
		this.z = array[2];
	}

	public final void add(Tuple3f tuple1, Tuple3f tuple2) 
	{
		set(tuple1.x + tuple2.x, tuple1.y + tuple2.y, tuple1.z + tuple2.z);
	}

	public final float dot(Tuple3f tuple) 
	{
		return x * tuple.x + y * tuple.y + z * tuple.z;
	}

	public final void scale(float scale, Tuple3f tuple) 
	{
		set(scale * tuple.x, scale * tuple.y, scale * tuple.z);
	}

	public final void set(float x, float y, float z) 
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(Tuple3f tuple) 
	{
		set(tuple.x, tuple.y, tuple.z);
	}

	public final void sub(Tuple3f tuple1, Tuple3f tuple2) 
	{
		set(tuple1.x - tuple2.x, tuple1.y - tuple2.y, tuple1.z - tuple2.z);
	}

}
