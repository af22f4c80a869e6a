/*
 * Pairs a panorama id with an optional look direction; pitch and yaw read as 0 while no direction
 * is set.
 */
package com.rallerex.android.entity;

/**
 * Uses ESLookDirection to define a panorama and where to look at in the image.
 */
public class ESPanoramaVista
{
    private ESLookDirection _lookDirection;
    private long panoramaID;


    public ESLookDirection getLookDirection()
    {
        return _lookDirection;
    }

    public long getPanoramaID()
    {
        return panoramaID;
    }

    public float getPitch()
    {
        return (_lookDirection != null ? _lookDirection.getPitch() : 0);
    }

    public float getYaw()
    {
        return (_lookDirection != null ? _lookDirection.getYaw() : 0);
    }

    public void setLookDirection(ESLookDirection lookDirection)
    {
        _lookDirection = lookDirection;
    }

    public void setPanoramaID(long panoramaID)
    {
        this.panoramaID = panoramaID;
    }

    public void setPitch(float pitch)
    {
        // Without a look direction the pitch and yaw setters do nothing, so setLookDirection has
        // to come first for them to take effect.
        if (_lookDirection != null)
        {
            _lookDirection.setPitch(pitch);
        }
    }

    public void setYaw(float yaw)
    {
        if (_lookDirection != null)
        {
            _lookDirection.setYaw(yaw);
        }
    }
}
