/*
 * Describes a transition from a source panorama to a destination panorama, with optional look
 * directions for its start, hotspot, end and a morph-then-pan step. The phi and theta accessors
 * work on the hotspot direction as yaw and pitch and create it on first use, so they never meet a
 * null direction, while getHotspotLookDirection returns the field as it stands. ESPanoramaInMemory
 * stores transitions by destination id and checks the source id, so both ids should be set before
 * a transition is added there.
 */
package com.rallerex.android.entity;

/**
 * Represents a panorama transition and hotspot spec.
 */
public class ESTransition
{
    // General properties
    private long _transitionId;
    private long _srcPanoramaId;
    private long _destPanoramaId;
    private ESLookDirection _startLookDirection;
    private ESLookDirection _hotspotLookDirection;
    private ESLookDirection _endLookDirection;
    private ESLookDirection _morphThenPanLookDirection;
    private String _name;

    public ESTransition(long transitionId)
    {
        _transitionId = transitionId;
    }

    private void checkHotspotLookDirection()
    {
        // Fills the hotspot direction with yaw 0 and pitch 0 in server coordinates so the
        // accessors below can call into it.
        if (_hotspotLookDirection == null)
        {
            _hotspotLookDirection = createDefaultLookDirection();
        }
    }

    private ESLookDirection createDefaultLookDirection()
    {
        return (new ESLookDirection(0, 0, ESCoordinateSystem.ES_CS_Server));
    }

    public long getDestPanoramaId()
    {
        return _destPanoramaId;
    }

    public ESLookDirection getEndLookDirection()
    {
        return _endLookDirection;
    }

    public float getHotspotDirPhi()
    {
        checkHotspotLookDirection();
        return (_hotspotLookDirection.getYaw());
    }

    public float getHotspotDirTheta()
    {
        checkHotspotLookDirection();
        return (_hotspotLookDirection.getPitch());
    }

    /**
     * Unlike getHotspotDirPhi and getHotspotDirTheta this creates no default, so it returns null
     * until a direction is set or one of those is called.
     */
    public ESLookDirection getHotspotLookDirection()
    {
        return (_hotspotLookDirection);
    }

    public ESLookDirection getMorphThenPanLookDirection()
    {
        return (_morphThenPanLookDirection);
    }

    public String getName()
    {
        return _name;
    }

    public long getSrcPanoramaId()
    {
        return _srcPanoramaId;
    }

    public ESLookDirection getStartLookDirection()
    {
        return _startLookDirection;
    }

    public long getTransitionId()
    {
        return _transitionId;
    }

    public void setDestPanoramaId(long destPanoramaId)
    {
        _destPanoramaId = destPanoramaId;
    }

    public void setEndLookDirection(ESLookDirection endLookDirection)
    {
        _endLookDirection = endLookDirection;
    }

    /**
     * On a transition with no hotspot direction the default is created first, so setting phi to 30
     * leaves yaw 30 and pitch 0.
     */
    public void setHotspotDirPhi(float hotspotDirPhi)
    {
        checkHotspotLookDirection();
        _hotspotLookDirection.setYaw(hotspotDirPhi);
    }

    public void setHotspotDirTheta(float hotspotDirTheta)
    {
        checkHotspotLookDirection();
        _hotspotLookDirection.setPitch(hotspotDirTheta);
    }

    public void setHotspotLookDirection(ESLookDirection lookDirection)
    {
        _hotspotLookDirection = lookDirection;
    }

    public void setMorphThenPanLookDirection(ESLookDirection morphThenPanLookDirection)
    {
        _morphThenPanLookDirection = morphThenPanLookDirection;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setSrcPanoramaId(long srcPanoramaId)
    {
        _srcPanoramaId = srcPanoramaId;
    }

    public void setStartLookDirection(ESLookDirection startLookDirection)
    {
        _startLookDirection = startLookDirection;
    }

    public void setTransitionId(long transitionId)
    {
        _transitionId = transitionId;
    }

}
