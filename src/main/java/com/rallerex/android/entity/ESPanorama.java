package com.rallerex.android.entity;

import java.util.ArrayList;
import java.util.Map;

/**
 * An entity representing a concrete Panorama within RalleRex's system.
 * Panorama's are the main image data contained within the engine.  This entity
 * contains information describing the most relevant information.
 * 
 *
 */
public interface ESPanorama {

    /**
     * Add multiple ESPanorama objects to the list of panoramas to which this
     * panorama connects.
     * 
     * @param panoramaArray
     *        Array of panorama objects to which this panorama will connect.
     */
    public abstract void addConnections(ArrayList<ESPanorama> panoramaArray);

    /**
     * Add a single ESPanorama object to the list of panoramas to which this
     * panorama connects.
     * 
     * @param panorama
     *        ESPanorama to which this panorama will connect.
     */
    public abstract void addConnectionsObject(ESPanorama panorama);

    /**
     * Adds a single transition object.  If there is already a transition in the
     * list from this panorama to the passed-in transition then the add action
     * is ignored.
     * 
     * @param transition
     *        ESTransition object to be added to the list.
     * @return boolean indicating if the ESTransition was added or not. True
     *         means that it was added to the list.
     */
    public abstract boolean addTransition(ESTransition transition);

    /**
     * Adds a single worldtag object.  If there is already a worldtag in the
     * list associated with this panorama then the add action is ignored.
     * 
     * @param tag
     *        ESWorldTag object to be associated with this panorama.
     */
    public abstract void addWorldTag(ESWorldTag tag);

    /**
     * Returns the altitude in feet of this panorama.
     * 
     * @return the altitude in feet of this panorama.
     */
    public abstract float getAltitudeFeet();

    /**
     * Returns the altitude in meters of this panorama.
     * 
     * @return the altitude in meters of this panorama.
     */
    public abstract float getAltitudeMeters();

    /**
     * Returns all panoramas that connect to this panorama.
     * 
     * @return array all panoramas that connect to this panorama.
     */
    public abstract ArrayList<ESPanorama> getConnections();

    /**
     * Returns the default ESDropoff associated with this panorama.
     * 
     * @return the default ESDropoff associated with this panorama.
     */
    public abstract ESDropoff getDefaultDropoff();

    /**
     * Returns the heading in degrees (0 is north) that this panorama represents
     * given its GPS values and the path it took historically.
     * 
     * @return the number of degrees in reference to north that this panorama
     *         points.
     */
    public abstract float getHeading();

    /**
     * Returns the latitude of this panorama.
     * 
     * @return the latitude of this panorama.
     */
    public abstract double getLatitude();

    /**
     * Returns the longitude of this panorama.
     * 
     * @return the longitude of this panorama.
     */
    public abstract double getLongtitude();

    /**
     * returns minimum view horizontal view angle below which users may not look
     * 
     * @return
     */
    public abstract float getLookDownMinPitch();

    /**
     * returns maximum view horizontal view angle above which users may not look
     * 
     * @return
     */
    public abstract float getLookUpMaxPitch();

    /**
     * Gets the name of this panorama.
     * 
     * @return the name of this panorama.
     */
    public abstract String getName();

    /**
     * Returns the Unique ID for this ESPanorama.
     * 
     * @return the Unique ID for this ESPanorama.
     */
    public abstract long getPanoramaId();

    /**
     * Returns the height in feet of the rig relative to the ground at the time
     * of capture.
     * 
     * @return the height in feet of the rig relative to the ground at the time
     *         of capture.
     */
    public abstract float getRigHeightFeet();

    /**
     * Returns the height in meters of the rig relative to the ground at the
     * time of capture.
     * 
     * @return the height in meters of the rig relative to the ground at the
     *         time of capture.
     */
    public abstract float getRigHeightMeters();

    /**
     * Gets the outbound transition from this panorama to a different panorama.
     * 
     * @param panoramaId
     *        Panorama Id of the panorama to which this panorama would transition
     *        to.
     * @return ESTransition from this panorama to the destination. If there is
     *         no outgoing transition to the destination then null is returned.
     */
    public abstract ESTransition getTransitionToPanorama(long panoramaId);

    /**
     * Returns a dictionary of all possible transitions from different panoramas
     * to this one.
     * 
     * @return a Dictionary of all possible transitions from different panoramas
     *         to this one.
     */
    public abstract Map<Long, ESTransition> getTransitions();

    /**
     * Finds an ESWorldTag with the specific worldTagID or returns null
     * 
     * @param worldTagID
     *        the ID of a World Tag to search for.
     * @return the ESWorldTag if there is one associated with this panorama.
     */
    public abstract ESWorldTag getWorldTag(long worldTagID);

    /**
     * Returns the world tags of this panorama in a map keyed by Long. Use getWorldTag(long) to
     * look up one tag by its ID.
     */
    public abstract Map<Long, ESWorldTag> getWorldTags();

    /**
     * Removes all existing transitions from the list.  This is typically only
     * done when downloading fresh data from a server.
     */
    public abstract void removeAllTransitions();

    /**
     * Removes all existing world tags from the list.  This is only normally
     * done when fresh data is downloaded from a server
     */
    public abstract void removeAllWorldTags();

    /**
     * Removes multiple ESPanorama objects from the list of panoramas to which
     * this panorama connects.
     * 
     * @param panoramaArray
     *        Array of panorama objects to be removed from the connections.
     */
    public abstract void removeConnections(ArrayList<ESPanorama> panoramaArray);

    /**
     * Removes a single ESPanorama object from the list of panoramas to which
     * this panorama connects.
     * 
     * @param panorama
     *        ESPanorama to be removed from the connections.
     */
    public abstract void removeConnectionsObject(ESPanorama panorama);

    /**
     * Removes a single transition from the list of panoramas.
     * 
     * @param transition
     *        ESTransition object to be removed from the list.
     * @return boolean indicating if the transition was removed or not. True
     *         means that the transition was removed from the list.
     */
    public abstract boolean removeTransition(ESTransition transition);

    /**
     * Removes a single World Tag from the list.  If the worldtag to be removed
     * is not in the list then the action is ignored.
     * 
     * @param worldTag
     *        ESWorldTag object to be removed from the list.
     * @return boolean indicating if the worldtag was removed or not. True means
     *         that the world tag was found and removed from the array.
     */
    public abstract boolean removeWorldTag(ESWorldTag worldTag);

    /**
     * Sets the altitude in feet of this panorama.
     * 
     * @param altitudeFeet
     *        Altitude in feet of this panorama.
     */
    public abstract void setAltitudeFeet(float altitudeFeet);

    /**
     * Sets the altitude in meters of this panorama.
     * 
     * @param altitudeMeters
     *        Altitude in meters of this panorama.
     */
    public abstract void setAltitudeMeters(float altitudeMeters);

    /**
     * Sets the panoramas to which this panorama connects.
     * 
     * @param panoramaArray
     *        Array of panorama objects to which this panorama will connect.
     */
    public abstract void setConnections(ArrayList<ESPanorama> panoramaArray);

    /**
     * Sets the default ESDropoff associated with this panorama.
     * 
     * @param defaultDropoff
     *        ESDropoff where this Panorama should show the user upon
     *        transitioning to it.
     */
    public abstract void setDefaultDropoff(ESDropoff defaultDropoff);

    /**
     * Sets the heading in degrees (0 is north) that this panorama represents
     * given its GPS values and the path it took followed historically.
     * 
     * @param heading
     *        number of degrees in reference to north that this panorama points.
     */
    public abstract void setHeading(float heading);

    /**
     * Set the latitude of this panorama.
     * 
     * @param latitude
     */
    public abstract void setLatitude(double latitude);

    /**
     * set the longitude of this panorama.
     * 
     * @param longtitude
     */
    public abstract void setLongtitude(double longtitude);

    /**
     * sets minimum view horizontal view angle below which users may not look
     * 
     * @param lookDownMinPitch
     */
    public abstract void setLookDownMinPitch(float lookDownMinPitch);

    /**
     * sets maximum view horizontal view angle above which users may not look
     * 
     * @param lookUpMaxPitch
     */
    public abstract void setLookUpMaxPitch(float lookUpMaxPitch);

    /**
     * Sets the name of this panorama.
     * 
     * @param name
     */
    public abstract void setName(String name);

    /**
     * Sets the Unique ID for this ESPanorama.
     * 
     * @param panoramaID
     */
    public abstract void setPanoramaId(long panoramaID);

    /**
     * Sets the height in feet of the rig relative to the ground at the time of
     * capture.
     * 
     * @param rigHeightFeet
     *        Height in feet of the rig relative to the ground at the time of
     *        capture.
     */
    public abstract void setRigHeightFeet(float rigHeightFeet);

    /**
     * Sets the height in meters of the rig relative to the ground at the time
     * of capture.
     * 
     * @param rigHeightMeters
     *        Height in meters of the rig relative to the ground at the time of
     *        capture.
     */
    public abstract void setRigHeightMeters(float rigHeightMeters);

}
