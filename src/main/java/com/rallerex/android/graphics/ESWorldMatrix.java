package com.rallerex.android.graphics;

import android.opengl.Matrix;

import java.util.ArrayDeque;

/**
 * Model-to-world matrix stack for drawing a scene graph, used on the GL thread only. Each object
 * pushes, applies its own transform on top of its parent's and pops when its children are drawn.
 */
class ESWorldMatrix {
	private final ArrayDeque<float[]> mStack = new ArrayDeque<float[]>();
	private float[] mCurrent = new float[16];

	public ESWorldMatrix() {
		Matrix.setIdentityM(mCurrent, 0);
	}

	/** Post-multiplies: current = current * transform. */
	public void applyModelViewTransform(float[] transform) {
		float[] result = new float[16];
		Matrix.multiplyMM(result, 0, mCurrent, 0, transform, 0);
		mCurrent = result;
	}

	public float[] currentMatrix() {
		return mCurrent;
	}

	/** Popping more than was pushed leaves the current matrix as it is. */
	public void popMatrix() {
		if (!mStack.isEmpty()) {
			mCurrent = mStack.pop();
		}
	}

	public void pushMatrix() {
		mStack.push(mCurrent.clone());
	}
}
