/*
 * Static wrappers and row-major 4×4 matrix helpers. Vector operations delegate to the Tuple3f,
 * ESVector3f and ESPoint3f methods. Matrices are read through esM and written by spreading a
 * 16-float array into the m00..m33 fields. Products, transposes, copies and matrix-vector products
 * build their output in a separate array or vector before writing result, so result may be the
 * same object as an input.
 */
package com.rallerex.android.base;

import com.rallerex.android.base.datatype.ESEulerAngle;
import com.rallerex.android.base.datatype.ESMatrix4f;
import com.rallerex.android.base.datatype.ESPoint3f;
import com.rallerex.android.base.datatype.ESVector3f;
import com.rallerex.android.base.datatype.Tuple3f;

public class ESLinearAlgebra {
	private static final double DEGREES_TO_RADIANS = 0.017453292519943295;
	private static final double RADIANS_TO_DEGREES = 57.29577951308232;

	public static void esInitialize3f(ESVector3f result, float x, float y, float z) {
		result.set(x, y, z);
	}
	public static void esInitialize3fv(ESVector3f result, ESVector3f other) {
		result.x = other.x;
		result.y = other.y;
		result.z = other.z;
	}

	public static void esInitialize3fv(ESPoint3f result, ESPoint3f other) {
		result.set(other);
	}

	public static void esSubtract3f(Tuple3f result, Tuple3f o1, Tuple3f o2) {
		result.sub(o1, o2);
	}
	public static void esAdd3f(Tuple3f result, Tuple3f o1, Tuple3f o2) {
		result.add(o1, o2);
	}
	public static void esScale3f(Tuple3f result, float s, Tuple3f other) {
		result.scale(s, other);
	}
	public static void esNormalize3f(ESVector3f result, ESVector3f other) {
		result.normalize(other);
	}
	public static float esDotProduct(Tuple3f v1, Tuple3f v2) {
	    return v1.dot(v2);
	}
	public static void esCrossProduct(ESVector3f result, ESVector3f v1, ESVector3f v2) {
		result.cross(v1, v2);
	}
	/**
	 * Computes m0·m1. Entry i is row i/4 of m0 dotted with column i%4 of m1; for example, i = 6
	 * uses row 1 and column 2. product starts zeroed because Java initializes new arrays, and
	 * writing through temp lets esMultiplyMatrix4f(a, a, b) work.
	 */
	public static void esMultiplyMatrix4f(ESMatrix4f result, ESMatrix4f m0,  ESMatrix4f m1) {
		ESMatrix4f temp = new ESMatrix4f();
		float[] product = new float[16];
		for (int i = 0; i < 16; i++) {
			for (int k = 0; k < 4; k++) {
				product[i] += esM(m0, i / 4, k) * esM(m1, k, i % 4);
			}
		}
		esInitializeMatrix4f(temp, product);
		esInitializeMatrix4fv(result, temp);
	}
	/**
	 * Entry i takes other's element at row i%4, column i/4. Staging the values in an array lets
	 * result and other be the same matrix.
	 */
	public static void esTransposeMatrix4f(ESMatrix4f result, ESMatrix4f other) {
		float[] transposed = new float[16];
		for (int i = 0; i < 16; i++) {
			transposed[i] = esM(other, i % 4, i / 4);
		}
		esInitializeMatrix4f(result, transposed);
	}
	/**
	 * Row and column are cast to int, so fractional indices truncate toward zero.
	 */
	public static float esM(ESMatrix4f m, float row, float col) {
		return m.get((int) row, (int) col);
	}
	// Row-major: m[4 * row + col].
	private static void esInitializeMatrix4f(ESMatrix4f result, float[] m) {
		esInitializeMatrix4f(result, m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7],
				m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[15]);
	}
	public static void esInitializeMatrix4f(ESMatrix4f result,
			float m00, float m01, float m02, float m03, float m10,
			float m11, float m12, float m13, float m20, float m21,
			float m22, float m23, float m30, float m31, float m32,
			float m33) {
		result.m00 = m00;
		result.m01 = m01;
		result.m02 = m02;
		result.m03 = m03;
		result.m10 = m10;
		result.m11 = m11;
		result.m12 = m12;
		result.m13 = m13;
		result.m20 = m20;
		result.m21 = m21;
		result.m22 = m22;
		result.m23 = m23;
		result.m30 = m30;
		result.m31 = m31;
		result.m32 = m32;
		result.m33 = m33;
		
	}
	public static void esInitializeMatrix4fIdentity(ESMatrix4f result) {
		esInitializeMatrix4f(result, 1, 0, 0, 0,
									 0, 1, 0, 0,
									 0, 0, 1, 0,
									 0, 0, 0, 1);
	}

	// rotationAngle is in degrees
	void esInitializeMatrix4fRotation(ESMatrix4f result, ESVector3f rotationAxis,float rotationAngle)
	{
	    // Builds the rotation in Rodrigues form with t2 = 1 - cos about the normalized axis, so
	    // the axis may have any nonzero length. Axis (0, 0, 1) at 90 degrees gives rows (0, -1,
	    // 0), (1, 0, 0), (0, 0, 1), which maps x onto y.
	    double angleRadians = rotationAngle * DEGREES_TO_RADIANS;
	    float cosAngle =  (float) Math.cos(angleRadians);
	    float sinAngle =  (float) Math.sin(angleRadians);
	    float t2 = 1.0f - cosAngle;
	    ESVector3f n = new ESVector3f();
	    esNormalize3f(n, rotationAxis);
	    float x = n.x;
	    float y = n.y;
	    float z = n.z;
	    esInitializeMatrix4f(result,
	                         t2*x*x+cosAngle, t2*x*y-sinAngle*z,  t2*z*x+sinAngle*y, 0,
	                         t2*x*y+sinAngle*z, t2*y*y+cosAngle,    t2*z*y-sinAngle*x, 0,
	                         t2*x*z-sinAngle*y,  y*t2*z+sinAngle*x,  t2*z*z+cosAngle,  0,
	                         0,         0,         0,         1);
	}
	// Gauss-Jordan elimination with partial pivoting; a singular matrix gives non-finite values.
	void esInvertMatrix4f(ESMatrix4f result, ESMatrix4f other)
	{
	    // Augmented matrix [other | I]; after elimination the right half holds the inverse.
	    double[][] a = new double[4][8];
	    for (int row = 0; row < 4; row++) {
	        for (int col = 0; col < 4; col++) {
	            a[row][col] = esM(other, row, col);
	        }
	        a[row][4 + row] = 1.0;
	    }
	    for (int col = 0; col < 4; col++) {
	        // Partial pivoting picks the row with the largest magnitude in this column to limit
	        // rounding error. The swap only exchanges row array references.
	        int pivot = col;
	        for (int row = col + 1; row < 4; row++) {
	            if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) pivot = row;
	        }
	        double[] swap = a[col]; a[col] = a[pivot]; a[pivot] = swap;
	        double p = a[col][col];
	        // Scales the pivot row so its diagonal becomes 1, then subtracts multiples of it from
	        // every other row to clear the column; rows already 0 in that column are skipped.
	        for (int c = 0; c < 8; c++) a[col][c] /= p;
	        for (int row = 0; row < 4; row++) {
	            double f = a[row][col];
	            if (row == col || f == 0.0) continue;
	            for (int c = 0; c < 8; c++) a[row][c] -= f * a[col][c];
	        }
	    }
	    float[] inverse = new float[16];
	    for (int i = 0; i < 16; i++) {
	        inverse[i] = (float) a[i / 4][4 + i % 4];
	    }
	    esInitializeMatrix4f(result, inverse);
	}

	/**
	 * Scales x, y and z by the same factor; w stays 1.
	 */
	public static void esInitializeMatrix4fScale(ESMatrix4f result, float zoom) {
		esInitializeMatrix4f(result, 
							 zoom, 0, 0, 0,
							 0, zoom, 0, 0,
							 0, 0, zoom, 0,
							 0, 0, 0,    1);
		
	}

	public static void esInitializeMatrix4fv(ESMatrix4f result,	ESMatrix4f other) {
		float[] copy = new float[16];
		for (int i = 0; i < 16; i++) {
			copy[i] = esM(other, i / 4, i % 4);
		}
		esInitializeMatrix4f(result, copy);
	}

	/**
	 * Applies only the upper-left 3×3 block and ignores the translation column, which suits
	 * direction vectors. temp lets result and vector be the same object.
	 */
	public static void esMultiplyMatrix4fVector3f(ESVector3f result, ESMatrix4f matrix, ESVector3f vector) {
        ESVector3f temp = new ESVector3f();

        temp.x = esM(matrix, 0, 0) * vector.x + esM(matrix, 0, 1) * vector.y +
            esM(matrix, 0, 2) * vector.z;
        temp.y = esM(matrix, 1, 0) * vector.x + esM(matrix, 1, 1) * vector.y +
            esM(matrix, 1, 2) * vector.z;
        temp.z = esM(matrix, 2, 0) * vector.x + esM(matrix, 2, 1) * vector.y +
            esM(matrix, 2, 2) * vector.z;
        esInitialize3fv(result, temp);
	}

	/**
	 * Translation goes in column 3, which esMultiplyMatrix4fPoint3f adds to each point.
	 */
	public static void esInitializeMatrix4fTranslation(ESMatrix4f result, ESVector3f translation) {
        esInitializeMatrix4f(result, 
        					 1, 0, 0, translation.x,
        					 0, 1, 0, translation.y,
        					 0, 0, 1, translation.z,
        					 0, 0, 0,    1);
	}

	/**
	 * Treats point as (x, y, z, 1): column 3 is added, row 3 is ignored and there is no division
	 * by w. temp lets result alias point.
	 */
	public static void esMultiplyMatrix4fPoint3f(ESVector3f result,
			ESMatrix4f matrix, ESVector3f point) {
        ESVector3f temp = new ESVector3f();
        temp.x = esM(matrix, 0, 0) * point.x + esM(matrix, 0, 1) * point.y +
        esM(matrix, 0, 2) * point.z + esM(matrix, 0, 3);
        temp.y = esM(matrix, 1, 0) * point.x + esM(matrix, 1, 1) * point.y +
            esM(matrix, 1, 2) * point.z + esM(matrix, 1, 3);
        temp.z = esM(matrix, 2, 0) * point.x + esM(matrix, 2, 1) * point.y +
            esM(matrix, 2, 2) * point.z + esM(matrix, 2, 3);
        esInitialize3fv(result, temp);
	}
	public static float esLength(ESVector3f vector) {
		return vector.sqrLength();
	}
	/**
	 * Builds a view matrix. target becomes the unit vector from cameraTarget back to the camera,
	 * so the camera looks along -z. vRight = vUp × target, and vCameraUp = target × vRight is
	 * already unit length because its factors are unit and perpendicular. Each translation entry
	 * is -(axis·position), which maps cameraPosition to the origin. If vUp is parallel to the view
	 * direction, the cross product for vRight is zero.
	 */
	public static void esInitializeMatrix4fLookAt(ESMatrix4f result,
			ESVector3f cameraPosition, ESVector3f cameraTarget,
			ESVector3f vUp) {
	    ESVector3f vRight = new ESVector3f();
	    ESVector3f vCameraUp = new ESVector3f();
	    ESVector3f target = new ESVector3f();

	    esSubtract3f(target, cameraPosition, cameraTarget); // vLookAt
	    esNormalize3f(target, target);

	    esCrossProduct(vRight, vUp, target);
	    esNormalize3f(vRight, vRight);

	    esCrossProduct(vCameraUp, target, vRight);

	    float vRightX = vRight.x;
		float vRightY = vRight.y;
		float vRightZ = vRight.z;

		float posX = cameraPosition.x;
	    float posY = cameraPosition.y;
	    float posZ = cameraPosition.z;

		float dotUp = vCameraUp.x * (-posX) + vCameraUp.y * (-posY) + vCameraUp.z * (-posZ);
		float dotLook = target.x * (-posX) + (-posY) * target.y + (-posZ) * target.z;
	    esInitializeMatrix4f(result, 	vRightX, 			vRightY, 			vRightZ, 			vRightX * (-posX) + vRightY * (-posY) + vRightZ * (-posZ),
	    								vCameraUp.x, 		vCameraUp.y, 		vCameraUp.z, 		dotUp,
	    								target.x, 			target.y, 			target.z, 			dotLook,
	                                             0, 0, 0, 1);
	}
	/**
	 * Inverse of esToLookVector. Yaw is atan2(-x, -z) in degrees, reduced by IEEEremainder with
	 * 360 into -180..180: direction (1, 0, 0) gives 270 and then -90, and (0, 0, -1) gives 0.
	 * Pitch is the arcsine of y divided by the value from sqrLength.
	 */
	public static void esToCanonicalLookDirection(ESEulerAngle angle, ESVector3f direction) {
		float length = direction.sqrLength();
		angle.y = (float) (Math.asin(direction.y / length) * RADIANS_TO_DEGREES);
		angle.x = (float) Math.IEEEremainder(Math.atan2(-direction.x, -direction.z) * RADIANS_TO_DEGREES + 360.0, 360.0);
	}
	/**
	 * Yaw 0 with pitch 0 gives (0, 0, -1), yaw 90 gives (-1, 0, 0) and pitch 90 gives (0, 1, 0).
	 * The horizontal part is scaled by cos(pitch), so the result has unit length.
	 */
	public static void esToLookVector(ESVector3f result, ESEulerAngle angle) {
		float cosPitch = (float) Math.cos(angle.y * DEGREES_TO_RADIANS);
		result.x = -(float) Math.sin(angle.x * DEGREES_TO_RADIANS) * cosPitch;
		result.y = (float) Math.sin(angle.y * DEGREES_TO_RADIANS);
		result.z = -(float) Math.cos(angle.x * DEGREES_TO_RADIANS) * cosPitch;
	}
}
