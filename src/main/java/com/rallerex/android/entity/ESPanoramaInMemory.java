/*
 * Keeps one panorama's data in memory: general, pitch-limit and location values, plus world tags
 * keyed by tag id, a list of connected panoramas, transitions keyed by destination panorama id,
 * and media resources grouped by type. A transition is accepted only when its source id equals
 * this panorama's id, so setPanoramaId has to run before addTransition; until then the id is 0.
 * The collection getters hand out the live maps and list, so changes made through them alter this
 * object.
 */
package com.rallerex.android.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the in-memory implementation of the ESPanoramaInternal data model interface.
 * 
 * Some interface methods have no implementation (removeConnections).
 */
public class ESPanoramaInMemory implements ESPanoramaInternal
{
    // General properties
    private long _panoramaId;
    private String _name;

    // Appearance properties
    private float _lookDownMinPitch = -90;
    /**
     * These defaults of -90 and 90 stay in effect until setLookDownMinPitch or setLookUpMaxPitch
     * replaces them.
     */
    private float _lookUpMaxPitch = 90;

    // Location properties
    private double _latitude;
    private double _longitude;
    private float _altitudeFeet;
    /**
     * Altitude and rig height are each kept in feet and in meters as separate fields; setting one
     * unit leaves the other unchanged.
     */
    private float _altitudeMeters;
    private float _rigHeightFeet;
    private float _rigHeightMeters;
    private float _heading;

    /** Panorama's world tags */
    private Map<Long, ESWorldTag> _worldTags = new HashMap<Long, ESWorldTag>();

    /** Panorama's connections */
    private ArrayList<ESPanorama> _connections = new ArrayList<ESPanorama>();

    /** Panorama's transitions, keyed by destination panorama id */
    private Map<Long, ESTransition> _transitions = new HashMap<Long, ESTransition>();

    /** Panorama's media resources */
    private Map<ESMediaResourceType, List<ESMediaResource>> _mediaResources =
            new HashMap<ESMediaResourceType, List<ESMediaResource>>();

    /** Indicates whether all properties have been loaded for this panorama */
    private boolean _fullyDefined;

    /** Default dropoff for this panorama */
    private ESDropoff _defaultDropoff;

    /**
     * Keying on the destination id alone means at most one transition per destination is stored,
     * and removal matches on destination only.
     */
    private Long getTransitionKey(ESTransition trans)
    {
        return (trans.getDestPanoramaId());
    }

    /**
     * Appends every panorama from the given list in order, without filtering duplicates.
     */
    public void addConnections(ArrayList<ESPanorama> pano)
    {
        _connections.addAll(pano);
    }

    public void addConnectionsObject(ESPanorama pano)
    {
        _connections.add(pano);
    }

    @Override
    public void addMediaResource(ESMediaResource mediaResource)
    {
        ESMediaResourceType mediaType = mediaResource.getMediaType();
        // The per-type list is created on first use, so a type appears in the map only once it has
        // at least one resource; within a type, insertion order is kept.
        List<ESMediaResource> list = _mediaResources.get(mediaType);
        if (list == null)
        {
            list = new ArrayList<ESMediaResource>();
            _mediaResources.put(mediaType, list);
        }
        list.add(mediaResource);
    }

    public boolean addTransition(ESTransition trans)
    {
        // A transition that does not start at this panorama is refused with false and nothing is
        // stored.
        if (trans.getSrcPanoramaId() != getPanoramaId())
        {
            return (false);
        }
        Long key = getTransitionKey(trans);
        // Map.put returns the previous value, so the result is true only for a new destination.
        // Example: adding A to destination 5 returns true; adding B to destination 5 then stores B
        // in place of A and returns false.
        return (_transitions.put(key, trans) == null);
    }

    public void addWorldTag(ESWorldTag tag)
    {
        _worldTags.put(tag.getId(), tag);
    }

    public float getAltitudeFeet()
    {
        return _altitudeFeet;
    }

    public float getAltitudeMeters()
    {
        return _altitudeMeters;
    }

    public ArrayList<ESPanorama> getConnections()
    {
        return _connections;
    }

    public ESDropoff getDefaultDropoff()
    {
        return _defaultDropoff;
    }

    public float getHeading()
    {
        return _heading;
    }

    public double getLatitude()
    {
        return _latitude;
    }

    public double getLongtitude()
    {
        return _longitude;
    }

    public float getLookDownMinPitch()
    {
        return _lookDownMinPitch;
    }

    public float getLookUpMaxPitch()
    {
        return _lookUpMaxPitch;
    }

    @Override
    public List<ESMediaResource> getMediaResources(ESMediaResourceType mediaType)
    {
        // Returns null, not an empty list, for a type with no resources.
        return (_mediaResources.get(mediaType));
    }

    @Override
    public Map<ESMediaResourceType, List<ESMediaResource>> getMediaResources()
    {
        return (_mediaResources);
    }

    public String getName()
    {
        return _name;
    }

    public long getPanoramaId()
    {
        return _panoramaId;
    }

    public float getRigHeightFeet()
    {
        return _rigHeightFeet;
    }

    public float getRigHeightMeters()
    {
        return _rigHeightMeters;
    }

    public ESTransition getTransitionToPanorama(long panoramaId)
    {
        // The long is boxed to Long for the lookup; null means there is no transition to that
        // panorama.
        return _transitions.get(panoramaId);
    }

    public Map<Long, ESTransition> getTransitions()
    {
        return _transitions;
    }

    public ESWorldTag getWorldTag(long tagId)
    {
        return getWorldTags().get(tagId);
    }

    public Map<Long, ESWorldTag> getWorldTags()
    {
        return _worldTags;
    }

    @Override
    public boolean isFullyDefined()
    {
        return (_fullyDefined);
    }

    public void removeAllTransitions()
    {
        _transitions.clear();
    }

    public void removeAllWorldTags()
    {
        _worldTags.clear();
    }

    public void removeConnections(ArrayList<ESPanorama> pano)
    {
    }

    public void removeConnectionsObject(ESPanorama pano)
    {
        // The field can be null after setConnections(null), hence this guard; List.remove drops
        // only the first equal entry, so a panorama added twice stays in the list once.
        if (_connections != null)
        {
            if (_connections.contains(pano))
            {
                _connections.remove(pano);
            }
        }
    }

    public boolean removeTransition(ESTransition trans)
    {
        // Only the destination id is used: any stored transition to the same destination is
        // removed, even a different object, and true is returned only when one was found.
        Long key = getTransitionKey(trans);
        return (_transitions.remove(key) != null);
    }

    public boolean removeWorldTag(ESWorldTag tag)
    {
        return (_worldTags.remove(tag.getId()) != null);
    }

    public void setAltitudeFeet(float altitudeFeet)
    {
        _altitudeFeet = altitudeFeet;
    }

    public void setAltitudeMeters(float altitudeMeters)
    {
        _altitudeMeters = altitudeMeters;
    }

    public void setConnections(ArrayList<ESPanorama> connections)
    {
        // The given list itself is kept, not copied, so later changes by the caller show up here.
        _connections = connections;
    }

    public void setDefaultDropoff(ESDropoff defaultDropoff)
    {
        _defaultDropoff = defaultDropoff;
    }

    @Override
    public void setFullyDefined(boolean fullyDefined)
    {
        _fullyDefined = fullyDefined;
    }

    public void setHeading(float heading)
    {
        _heading = heading;
    }

    public void setLatitude(double latitude)
    {
        _latitude = latitude;
    }

    public void setLongtitude(double longitude)
    {
        _longitude = longitude;
    }

    public void setLookDownMinPitch(float lookDownMinPitch)
    {
        _lookDownMinPitch = lookDownMinPitch;
    }

    public void setLookUpMaxPitch(float lookUpMaxPitch)
    {
        _lookUpMaxPitch = lookUpMaxPitch;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setPanoramaId(long panoramaId)
    {
        _panoramaId = panoramaId;
    }

    public void setRigHeightFeet(float rigHeightFeet)
    {
        _rigHeightFeet = rigHeightFeet;
    }

    public void setRigHeightMeters(float rigHeightMeters)
    {
        _rigHeightMeters = rigHeightMeters;
    }

}
