package com.rallerex.android.base.datatype;

/**
 * Mutable holder. Both rotations start at 0 until assigned.
 */
public class ESPoseCalculation 
{
	/** offset of click from circle center in polar or panoramic image */
	public ESVector3f translation;
	/** rotation of panorama along Y axis */
	public float panoramaRotation;
	/** rotation of click offset along Y axis */
	public float clickRotation;

	public ESPoseCalculation() {
		translation = new ESVector3f();
	}
	
}
