/*
 * Builds a rotation into the inherited mMatrix, either from three per-axis angles in degrees or
 * from one angle about a given axis.
 */
package com.rallerex.android.graphics;

import android.opengl.Matrix;

class ESRotateTransform extends ESTransform
{
	public ESRotateTransform(float xAngle, float yAngle, float zAngle)
	{
		float[] rotX = new float[16];
		Matrix.setIdentityM(rotX, 0);
		// Going by the axis vectors, xAngle turns about Y and yAngle turns about X.
		Matrix.rotateM(rotX, 0, xAngle, 0f, 1f, 0f);
		
		float[] rotY = new float[16];
		Matrix.setIdentityM(rotY, 0);
		Matrix.rotateM(rotY, 0, yAngle, 1f, 0f, 0f);
		
		float[] rotZ = new float[16];
		Matrix.setIdentityM(rotZ, 0);
		Matrix.rotateM(rotZ, 0, zAngle, 0f, 0f, 1f);
		
		float[] tempMat = new float[16];
		Matrix.setIdentityM(tempMat, 0);
		Matrix.multiplyMM(tempMat, 0, rotX, 0, rotY, 0);
		// The result is rotZ·(rotX·rotY), so a vector is turned by rotY first, then rotX, then
		// rotZ.
		Matrix.multiplyMM(mMatrix, 0, rotZ, 0, tempMat, 0);
	}
	
	public ESRotateTransform(float angle, float x, float y, float z)
	{
		Matrix.rotateM(mMatrix, 0, angle, x, y, z);
	}
}
