package com.rallerex.android.graphics;

import android.opengl.Matrix;

import java.util.ArrayList;

/**
 * Ordered transforms of a scene object. Callers lock on the queue while they change or read it.
 */
class ESTransformQueue extends ArrayList<ESTransform> {

	/**
	 * The product T0 * T1 * ... * Tn, so the last transform added acts on the vertices first, as
	 * with successive glMultMatrix calls. Each transform's getMatrix is read once per call.
	 */
	public float[] getResultantTransform() {
		float[] result = new float[16];
		float[] product = new float[16];
		Matrix.setIdentityM(result, 0);
		synchronized (this) {
			for (ESTransform transform : this) {
				Matrix.multiplyMM(product, 0, result, 0, transform.getMatrix(), 0);
				System.arraycopy(product, 0, result, 0, 16);
			}
		}
		return result;
	}
}
