/*
 * Keeps a look-at camera as a position, a target point and an up vector, together with projection
 * settings, and builds the view, projection and combined matrices from them on demand. Setters and
 * the pitch, yaw and orbit methods only change vectors or parameters and raise dirty flags. The
 * getters rebuild a matrix only while its flag is set, then clear the flag. A rebuild of the view
 * or projection marks the combined matrix, so getViewProjectionMatrix multiplies projection by
 * view again on its next call. convertScreenCoordToRay turns a viewport pixel into a ray from the
 * camera position.
 */
package com.rallerex.android.graphics;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class ESCamera {
	public static enum ProjectionType {
		Perspective,
		Orthographic,
	}

    private float[] mProjectionMatrix;
    private float[] mViewProjectionMatrix;
    private float[] mViewMatrix;
    
    private int[] mViewport;
    private float[] mPosition;
    private float[] mTargetLoc;
    private float[] mUpVector;
    
    private float mFieldOfView;
    private float mAspectRatio;
    private float mNearPlaneDistance;
    private float mFarPlaneDistance;

    /**
     * Dirty flags are set by each setter that affects their matrix and cleared by the getter that
     * rebuilds it.
     */
    protected boolean mViewHasChanged;
    protected boolean mProjectionHasChanged;
    private boolean mViewProjectionHasChanged;
    
    protected ProjectionType mProjectionType;
        
	public ESCamera() {
	    mProjectionMatrix = new float[16];
	    mViewProjectionMatrix = new float[16];
	    mViewMatrix = new float[16];
	    
	    mViewport = new int[4];
	    mPosition = new float[3];
	    mTargetLoc = new float[3];
	    mUpVector = new float[3];
		
	    mFieldOfView = 45.0f;
	    mAspectRatio = 1.0f;
	    mNearPlaneDistance = 1.0f;
	    mFarPlaneDistance = 100.0f;

	    // The projection flag starts false, so the projection matrix holds zeros until a setter
	    // such as setViewport or setAspectRatio raises the flag.
	    mViewHasChanged = false;
	    mProjectionHasChanged = false;
	    
	    mProjectionType = ProjectionType.Perspective;
        // Identity equals the look-at result for the defaults below (at the origin, looking down
        // -Z, up +Y), so no view rebuild is flagged.
        Matrix.setIdentityM(mViewMatrix, 0);

		mPosition[0] = mPosition[1]  = mPosition[2] = 0f;
		mTargetLoc[0] = mTargetLoc[1] = 0f; mTargetLoc[2] = -1.0f;
		mUpVector[0] = mUpVector[2] = 0; mUpVector[1] = 1.0f;
	}

    /**
     * Compute a perspective projection matrix.
     */
    private void perspectiveM( float[] m, int offset, float fovy, float aspect, float zNear, float zFar )
    {
        // f is the cotangent of half the vertical angle, with fovy converted from degrees; 90
        // gives f = 1.
        float f = 1.0f / (float) Math.tan( fovy * ( Math.PI / 180 ) / 2 );
        float range = zNear - zFar;

        m[offset + 0] = f / aspect;
        m[offset + 1] = 0.0f;
        m[offset + 2] = 0.0f;
        m[offset + 3] = 0.0f;

        m[offset + 4] = 0.0f;
        m[offset + 5] = f;
        m[offset + 6] = 0.0f;
        m[offset + 7] = 0.0f;

        m[offset + 8] = 0.0f;
        m[offset + 9] = 0.0f;
        // Column-major layout. With near 1 and far 100, range is -99, so m[10] comes to about
        // -1.0202 and m[14] to about -2.0202; m[11] = -1 copies -z into w.
        m[offset + 10] = (zFar + zNear) / range;
        m[offset + 11] = -1.0f;

        m[offset + 12] = 0.0f;
        m[offset + 13] = 0.0f;
        m[offset + 14] = 2.0f * zNear * zFar / range;
        m[offset + 15] = 0.0f;
    }

	/**
	 * Tilts the view by turning the unit look direction by -degrees about the camera's left axis,
	 * then places the target one unit from the position along the result.
	 */
	public void adjustPitch(float degrees) {
        float[] targetVecTransformation = new float[16];

		// w is 1 for multiplyMV; the rotation has no translation part, so w stays 1 and only xyz
		// are used.
		float[] targetVec = { mTargetLoc[0] - mPosition[0], 
				mTargetLoc[1] - mPosition[1], 
				mTargetLoc[2] - mPosition[2], 1.0f };

		ESMath.normalizeVector3(targetVec);
		float[] leftVec = getLeftVector(targetVec);
		ESMath.normalizeVector3(leftVec);
			
		Matrix.setIdentityM(targetVecTransformation, 0);
		Matrix.rotateM(targetVecTransformation, 0, -degrees, leftVec[0], leftVec[1], leftVec[2]);		
		Matrix.multiplyMV(targetVec, 0, targetVecTransformation, 0, targetVec, 0);
		mTargetLoc[0] = mPosition[0] + targetVec[0];
		mTargetLoc[1] = mPosition[1] + targetVec[1];
		mTargetLoc[2] = mPosition[2] + targetVec[2];
		mViewHasChanged = true;		
	}

    /**
     * Turns the look direction by -degrees about the up vector and normalizes it afterwards, so
     * the target again lands one unit from the position.
     */
    public void adjustYaw(float degrees) {
        float[] targetVecTransformation = new float[16];

		float[] targetVec = { mTargetLoc[0] - mPosition[0], 
				mTargetLoc[1] - mPosition[1], 
				mTargetLoc[2] - mPosition[2], 1.0f };

		Matrix.setIdentityM(targetVecTransformation, 0);
		Matrix.rotateM(targetVecTransformation, 0, -degrees, mUpVector[0], mUpVector[1], mUpVector[2]);		
		Matrix.multiplyMV(targetVec, 0, targetVecTransformation, 0, targetVec, 0);
		ESMath.normalizeVector3(targetVec);
		mTargetLoc[0] = mPosition[0] + targetVec[0];
		mTargetLoc[1] = mPosition[1] + targetVec[1];
		mTargetLoc[2] = mPosition[2] + targetVec[2];
		mViewHasChanged = true;		
	}

	/**
	 * The pixel's offset from the viewport centre is scaled to -1..1 and multiplied by half the
	 * field-of-view value, and by the aspect ratio for x, to give two angles in degrees. The look
	 * direction is rotated by the x angle about the left × look axis and by the y angle about the
	 * left axis. Both rotated vectors are summed with the point at near-plane distance along the
	 * look ray. The ray direction is then formed from that point and the camera position.
	 */
	public Ray convertScreenCoordToRay(float[] screenCoord) {
		float[] targetVec = { mTargetLoc[0] - mPosition[0], 
				mTargetLoc[1] - mPosition[1], 
				mTargetLoc[2] - mPosition[2], 1.0f };
        ESMath.normalizeVector3(targetVec);
        
        Ray eyeRay = new Ray(mPosition, targetVec);
        float[] nearPlaneCenter = new float[3];
        eyeRay.pointAtTime(nearPlaneCenter, mNearPlaneDistance);
		
		float[] leftVec = getLeftVector();
		ESMath.normalizeVector3(leftVec);
		
		float[] cross = new float[3];
		ESMath.cross(cross, leftVec, targetVec);
		
		float radHalfFov = mFieldOfView * 0.5f; 
		float halfWidth = (float)mViewport[2]*0.5f;
		float halfHeight = (float)mViewport[3]*0.5f;
		
		// With an 800-wide viewport, field of view 45 and aspect 1, x = 600 gives (600 - 400) /
		// 400 * 22.5 = 11.25 degrees; the centre pixel gives 0.
		float[] screenPoint = { (screenCoord[0] - halfWidth)/halfWidth * radHalfFov * mAspectRatio, radHalfFov * ((screenCoord[1] - halfHeight)/halfHeight) };

        float[] rotMatrix = new float[16];
		Matrix.setIdentityM(rotMatrix, 0);
		Matrix.rotateM(rotMatrix, 0, screenPoint[0], cross[0], cross[1], cross[2]);		
		float[] pivotVec1 = targetVec.clone();
		Matrix.multiplyMV(pivotVec1, 0, rotMatrix, 0, pivotVec1, 0);

		Matrix.setIdentityM(rotMatrix, 0);
		Matrix.rotateM(rotMatrix, 0, screenPoint[1], leftVec[0], leftVec[1], leftVec[2]);		
		float[] pivotVec2 = targetVec.clone();
		Matrix.multiplyMV(pivotVec2, 0, rotMatrix, 0, pivotVec2, 0);
		
		float[] tempPoint = new float[3];
		ESMath.addVector3(tempPoint, pivotVec2, pivotVec1);
		ESMath.addVector3(tempPoint, tempPoint, nearPlaneCenter);
		ESMath.vector3(targetVec, tempPoint, mPosition);

		return new Ray(mPosition, targetVec);
	}

    public float getAspectRatio() {
    	return mAspectRatio;
    }

    public float getDistanceFromTarget() {
    	float[] toVec = { mPosition[0] - mTargetLoc[0], mPosition[1] - mTargetLoc[1], mPosition[2] - mTargetLoc[2] };
    	return ESMath.lengthOfVector3(toVec);
    }

    public float getFieldOfView() {
    	return mFieldOfView;
    }

	public float[] getLeftVector() {
		float[] dirVec = { mTargetLoc[0] - mPosition[0], mTargetLoc[1] - mPosition[1], mTargetLoc[2] - mPosition[2] };
		return getLeftVector(dirVec);
	}
	
	/**
	 * Returns ESMath.cross of the up vector and dirVec in that argument order, without
	 * normalizing; callers normalize it before using it as a rotation axis.
	 */
	public float[] getLeftVector(float[] dirVec) {
		float[] leftVec = new float[3];
		ESMath.cross(leftVec, mUpVector, dirVec);
		return leftVec;
	}
	
	/**
	 * Perspective rebuilds through perspectiveM. Orthographic spans -aspect..aspect horizontally
	 * and -1..1 vertically between the near and far planes. Either rebuild marks the combined
	 * matrix stale.
	 */
	public float[] getProjectionMatrix() {
		if (mProjectionHasChanged) {
	    	if (ProjectionType.Perspective == mProjectionType) {
				perspectiveM(mProjectionMatrix, 0, mFieldOfView, mAspectRatio, mNearPlaneDistance, mFarPlaneDistance);
	    	} else {
	    		Matrix.orthoM(mProjectionMatrix, 0, -mAspectRatio, mAspectRatio, -1.0f, 1.0f, mNearPlaneDistance, mFarPlaneDistance);
	    	}
	    	mProjectionHasChanged = false;
	    	mViewProjectionHasChanged = true;
		}
		return mProjectionMatrix;
	}

	public ProjectionType getProjectionType() {
		return mProjectionType;
	}

	/**
	 * Rebuilt from position, target and up only while flagged; the returned array is the field
	 * itself, so later rebuilds change it in place.
	 */
	public float[] getViewMatrix() {
		if (mViewHasChanged) {
			Matrix.setLookAtM(mViewMatrix, 0, mPosition[0], mPosition[1], mPosition[2], mTargetLoc[0], mTargetLoc[1], mTargetLoc[2], mUpVector[0], mUpVector[1], mUpVector[2]);
	    	mViewHasChanged = false;
	    	mViewProjectionHasChanged = true;
		}
		return mViewMatrix;
	}

	public float[] getViewProjectionMatrix() {
		// The flags are read before the two getters below clear them; a rebuild by a separate
		// getter call also marks the combined matrix for a rebuild.
		if (mProjectionHasChanged || mViewHasChanged || mViewProjectionHasChanged) {
			float[] projMatrix = getProjectionMatrix();
			float[] viewMatrix = getViewMatrix();
			Matrix.multiplyMM(mViewProjectionMatrix, 0, projMatrix, 0, viewMatrix, 0);
			mViewProjectionHasChanged = false;
		}
		return mViewProjectionMatrix;
	}

    public int[] getViewport() {
    	return mViewport;
    }

    /**
     * Orbits the position about the target by degrees around the up vector; the rotation keeps the
     * distance to the target and leaves the target unmoved.
     */
    public void rotateAroundTarget(float degrees) {
        float[] targetVecTransformation = new float[16];
		float[] sourceVec = { mPosition[0] - mTargetLoc[0], 
				mPosition[1] - mTargetLoc[1],
				mPosition[2] - mTargetLoc[2], 1.0f };

		Matrix.setIdentityM(targetVecTransformation, 0);
		Matrix.rotateM(targetVecTransformation, 0, degrees, mUpVector[0], mUpVector[1], mUpVector[2]);
		Matrix.multiplyMV(sourceVec, 0, targetVecTransformation, 0, sourceVec, 0);
		mPosition[0] = mTargetLoc[0] + sourceVec[0];
		mPosition[1] = mTargetLoc[1] + sourceVec[1];
		mPosition[2] = mTargetLoc[2] + sourceVec[2];
		mViewHasChanged = true;
	}

    public void setAspectRatio(float aspectRatio) {
    	mAspectRatio = aspectRatio;
    	mProjectionHasChanged = true;
    }

    /**
     * Moves the position along the existing target-to-position line so that it lies distance away;
     * values at or below zero become 0.001. The position must differ from the target, or length is
     * zero and the division yields NaN. Example: target at the origin, position (0, 0, 10) and
     * distance 5 give position (0, 0, 5).
     */
    public void setDistanceFromTarget(float distance) {
    	if (distance <= 0.0f) {
    		distance = 0.001f;
    	}
    	float length;
    	float[] toVec = new float[3];
    	toVec[0] = mPosition[0] - mTargetLoc[0];
    	toVec[1] = mPosition[1] - mTargetLoc[1];
    	toVec[2] = mPosition[2] - mTargetLoc[2];
    	length = Matrix.length(toVec[0], toVec[1], toVec[2]);
    	toVec[0] /= length;
    	toVec[1] /= length;
    	toVec[2] /= length;
    	toVec[0] *= distance;
    	toVec[1] *= distance;
    	toVec[2] *= distance;
    	setPosition(mTargetLoc[0] + toVec[0], mTargetLoc[1] + toVec[1], mTargetLoc[2] + toVec[2]);
    }

    public void setFarPlaneDistance(float distance) {
    	mFarPlaneDistance = distance;
    	mProjectionHasChanged = true;
	}

    /**
     * Only a different value flags a rebuild, so setting the same value again costs nothing.
     */
    public void setFieldOfView(float fieldOfViewRadians) {
    	if (fieldOfViewRadians != mFieldOfView) {
    		mFieldOfView = fieldOfViewRadians;
    		mProjectionHasChanged = true;
    	}
    }

    public void setNearPlaneDistance(float distance) {
    	mNearPlaneDistance = distance;
    	mProjectionHasChanged = true;
    }

    /**
     * Levels the target to the camera's height first, so degrees is measured from the horizontal
     * plane rather than added to the current pitch.
     */
    public void setPitch(float degrees) {
    	mTargetLoc[1] = mPosition[1];
    	adjustPitch(degrees);
    }

    public void setPosition(float x, float y, float z) {
    	mPosition[0] = x;
    	mPosition[1] = y;
    	mPosition[2] = z;
		mViewHasChanged = true;
    }

    public void setProjectionType(ProjectionType projectionType) {
    	mProjectionType = projectionType;
    	mProjectionHasChanged = true;
    }

	public void setTarget(float x, float y, float z) {
    	mTargetLoc[0] = x;
    	mTargetLoc[1] = y;
    	mTargetLoc[2] = z;
		mViewHasChanged = true;
	}

	public void setUpVector(float x, float y, float z) {			
		mUpVector[0] = x;
		mUpVector[1] = y;
		mUpVector[2] = z;
		mViewHasChanged = true;
	}

	/**
	 * Aspect becomes width / height, so 1280 x 720 gives about 1.778, and a zero height gives an
	 * infinite or NaN aspect. The GL viewport is set at 0,0 with that width and height, which
	 * needs a current GL context on the calling thread; elements 0 and 1 are only stored.
	 */
	public void setViewport(int[] viewport) {
		mViewport[0] = viewport[0];
		mViewport[1] = viewport[1];
		mViewport[2] = viewport[2];
		mViewport[3] = viewport[3];
		setAspectRatio((float)mViewport[2] / (float)mViewport[3]);

		// set the OpenGL viewport
		GLES20.glViewport(0, 0, mViewport[2], mViewport[3]);

		// Flag recalculation of the projection matrix
		mProjectionHasChanged = true; 
	}

    /**
     * Resets the look direction to one unit along -Z and keeps the target's y, so degrees acts as
     * a heading from -Z rather than an increment.
     */
    public void setYaw(float degrees) {
        mTargetLoc[0] = mPosition[0];
        mTargetLoc[2] = mPosition[2] - 1.0f;
    	adjustYaw(degrees);
    }
}
