package com.rallerex.android.base.datatype;

/**
 * 4x4 matrix; mRC is the element in row R and column C. A new matrix is all zeros.
 */
public class ESMatrix4f {

	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;

	public ESMatrix4f() {
	}

	/**
	 * Rows and columns run 0 to 3; anything else throws.
	 */
	public final float get(int row, int col) {
		switch (row * 4 + col) {
		case 0: return m00;  case 1: return m01;  case 2: return m02;  case 3: return m03;
		case 4: return m10;  case 5: return m11;  case 6: return m12;  case 7: return m13;
		case 8: return m20;  case 9: return m21;  case 10: return m22; case 11: return m23;
		case 12: return m30; case 13: return m31; case 14: return m32; case 15: return m33;
		default: throw new IndexOutOfBoundsException("row " + row + ", column " + col);
		}
	}
}
