package com.rallerex.android.entity;

import com.rallerex.android.base.ESGeometry;

/**
 * An entity representing a look direction.  This creates a look direction based on
 * yaw, pitch and the defined ESCoordinateSystem.
 * 
 *
 */
public class ESLookDirection {

    private float _pitch;
    private ESCoordinateSystem _system;
    private float _yaw;

    /**
     * Creates a look direction from yaw, pitch and an ESCoordinateSystem reference
     * 
     * @param yaw
     * @param pitch
     * @param system
     */
    public ESLookDirection(float yaw, float pitch, ESCoordinateSystem system) {

        setYaw(yaw);
        setPitch(pitch);
        setSystem(system);
    }

    /**
     * Converts this direction to the given ESCoordinateSystem. Converting to
     * ES_CS_Server adds 180 degrees to the yaw and canonicalizes it with
     * ESGeometry.esCanonicalYaw; converting to ES_CS_Client_Mobile subtracts
     * 180 degrees from the yaw.
     * 
     * @param system
     *        the Coordinate system to set
     */
    public void convertToCoordinateSystem(ESCoordinateSystem system) {
        // Converting to the current system does nothing, so repeated calls do not keep shifting
        // the yaw.
        if (this.getSystem() != system) {

            // A null target with a non-null current system throws NullPointerException at this
            // switch.
            switch (system) {
                case ES_CS_Client_Mobile:
                    // This result is not canonicalized; a server yaw of 10 becomes -170 here.
                    this.setYaw(this.getYaw() - 180.0f);
                break;

                case ES_CS_Server:
                    // A mobile yaw of 10 becomes 190 before canonicalization.
                    this.setYaw(ESGeometry.esCanonicalYaw(this.getYaw() + 180.0f));
                break;
            }
            this.setSystem(system);
        }
    }

    /**
     * Gets the camera pitch.
     * 
     * @return Camera pitch in coordinate system specified by this direction.
     */
    public float getPitch() {
        return _pitch;
    }

    /**
     * Returns the ESCoordinateSystem
     * 
     * @return
     */
    public ESCoordinateSystem getSystem() {
        return _system;
    }

    /**
     * Gets the camera yaw.
     * 
     * @return Camera yaw in coordinate system specified by this direction.
     */
    public float getYaw() {
        return _yaw;
    }

    /**
     * @param pitch
     *        the pitch to set
     */
    public void setPitch(float pitch) {
        this._pitch = pitch;
    }

    /**
     * @param coordinateSystem
     *        the ESCoordinateSystem to set
     */
    public void setSystem(ESCoordinateSystem coordinateSystem) {
        this._system = coordinateSystem;
    }

    /**
     * @param yaw
     *        the yaw to set
     */
    public void setYaw(float yaw) {
        this._yaw = yaw;
    }

}
