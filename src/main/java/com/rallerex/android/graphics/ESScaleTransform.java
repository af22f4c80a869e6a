/*
 * Scales the inherited mMatrix in place, either uniformly by one factor or per axis by three, and
 * keeps the factors.
 */
package com.rallerex.android.graphics;

import android.opengl.Matrix;

class ESScaleTransform extends ESTransform {
	
	private float mScaleX;
	private float mScaleY;
	private float mScaleZ;
	
	public ESScaleTransform(float scale)
	{
		mScaleX = scale;
		mScaleY = scale;
		mScaleZ = scale;
		Matrix.scaleM(mMatrix, 0, scale, scale, scale);
	}
	
	public ESScaleTransform(float x, float y, float z)
	{
		mScaleX = x;
		mScaleY = y;
		mScaleZ = z;
		Matrix.scaleM(mMatrix, 0, x, y, z);
	}
	
}
