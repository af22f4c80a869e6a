/*
 * Mutable holder for a transition result: a translation vector plus click and panorama rotations
 * in degrees. getTranslation returns the stored vector itself, which ESGeometry fills in place.
 */
package com.rallerex.android.base;

import com.rallerex.android.base.datatype.ESVector3f;

public class ESPoseCalculation {
private ESVector3f translation = new ESVector3f();
private float clickRotation;
private float panoramaRotation;

public ESVector3f getTranslation() {
	return translation;
}

public void setTranslation(ESVector3f translation) {
	this.translation = translation;
}

public float getClickRotation() {
	return clickRotation;
}

public void setClickRotation(float rotation) {
	this.clickRotation = rotation;
}

public float getPanoramaRotation() {
	return panoramaRotation;
}

public void setPanoramaRotation(float rotation) {
	this.panoramaRotation = rotation;
}

}
