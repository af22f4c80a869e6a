package com.rallerex.android.graphics;

import android.opengl.Matrix;

class ESMath 
{
	/*
	 * Adds 2 Simple Vector3s 
	 *
	 * @param d   - contains the result of a + b  { x, x, x }
	 * @param one - vector 1                      { x, x, x }
	 * @param two - vector 2                      { x, x, x }
	 */
	public static void addVector3( float[] d, float[] one, float[] two )
	{
        for ( int i = 0; i < 3; ++i )
        {
            d[i] = one[i] + two[i];
        }
    }
	

	/*
	 * Normalizes a 3 component vector in place,
	 * a invalid vector (all nan's) results if the input 
	 * vector is a zero vector
	 *
	 * @param v - input 3 vector or 4 vector (written over)
	 */
	public static void normalizeVector3( float[] v )
	{
        // A zero vector gives length 0, and the divisions below then yield NaN in every component.
        float fLength = Matrix.length( v[ 0 ], v[ 1 ], v[ 2 ] );
        
        v[ 0 ] /= fLength;
        v[ 1 ] /= fLength;
        v[ 2 ] /= fLength;
	}

    public static float lengthOfVector3( float[] v )
    {
        return Matrix.length( v[ 0 ], v[ 1 ], v[ 2 ] );
    }

    /*
	 * Computes the dot product of two vec3.
	 * 
	 * @return dot product
	 * @param one - first vec3
	 * @param two - second vec3
	 */
	public static float dot3( float[] one, float[] two )
	{
		return one[0] * two[0] + one[1] * two[1] + one[2] * two[2];
	}
	
	
	/*
	 * Subtracts one vector from another,
	 *
	 * @param result - contains the result of one - two
	 * @param one    - vector 1
	 * @param two    - vector 2
	 */
	public static void vector3( float[] result, float[] one, float[] two )
	{
        for ( int i = 0; i < 3; ++i )
        {
            result[ i ] = one[ i ] - two[ i ];
        }
	}
	

	
	/*
	 * Multiply a 3 component vector by a constant scalar,
	 *
	 * @param v     - 4 component vector or 3 component vector
	 * @param scale - float value
	 */
	public static void scale3( float[] v, float scale )
	{
        // Only the first three components change, so a 4-component vector keeps its w.
        v[0] *= scale;
        v[1] *= scale;
        v[2] *= scale;
	}
	
	
	/*
     * Calculate the cross product of three-element vector a and three-element vector b
     * a x b ( [ 1 2 3 ] x [ 1 2 3] )
     *
     * @param d - contains the result of a x b
     * @param a - a vector
     * @param b - another vector
     */
    public static void cross( float[] d, float a[], float b[] )
    {    
        // d must not be the same array as a or b, because d[0] and d[1] are overwritten before
        // later lines read a[0] and a[1].
        d[0] = a[1] * b[2] - a[2] * b[1];
        d[1] = a[2] * b[0] - a[0] * b[2];
        d[2] = a[0] * b[1] - a[1] * b[0];
    }
    
    /*
     * Advance to the next power of 2, unless already a power of 2...
     * 
     * @param n - integer
     */
    public static int roundToNextPowerOf2(int n)
    {    
    	// Smears the highest set bit of n-1 into every lower bit, then adds 1. For example 5
    	// becomes 4, then 7, then 8, while 8 becomes 7, then 8. An input of 0 returns 0. Inputs
    	// above 2^30 overflow to a negative result.
    	n = n - 1;    
    	n |= (n >> 1);    
    	n |= (n >> 2);    
    	n |= (n >> 4);    
    	n |= (n >> 8);    
    	n |= (n >> 16);    
    	return n + 1;    
    }
	
}
