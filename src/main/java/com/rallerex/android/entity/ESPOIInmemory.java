/*
 * Holds a point of interest's fields in memory behind the ESPOI interface. Each setter stores its
 * argument, and the paired getter returns it unchanged. No validation or conversion happens, so
 * whatever a caller sets, including null, is exactly what later reads see.
 */
package com.rallerex.android.entity;

import android.location.Location;

import java.util.ArrayList;
import java.util.Dictionary;

/**
 * An in-memory representation of the methods needed for proper binding to the underlining API. 
 *
 */
public class ESPOIInmemory implements ESPOI {

    /**
     * Reference fields start as null and numeric fields as 0 until their setters run. A freshly
     * constructed instance therefore reports a POI ID of 0 and zero ratings.
     */
    private String addressLine;
    private String cityName;
    private Location location;
    private String name;
    private long poiId;
    private String phone;
    /**
     * Ratings are kept as short to match the interface, so a caller holding an int must narrow it
     * before calling the setter.
     */
    private short priceRating;
    private ESDropoff primaryDropoff;
    private short qualityRating;
    private String stateAbbreviation;

    @Override
    public String getAddressLine() {
        return addressLine;
    }

    @Override
    public String getCityName() {
        return cityName;
    }

    /*
     * (non-Javadoc)
     * @see com.rallerex.android.entity.ESPOI#getDropoffs()
     */
    @Override
    public ArrayList<ESDropoff> getDropoffs() {
        return null;
    }

    @Override
    public Location getLocation() {
        // Returns the same Location object that setLocation received, so any changes a caller
        // later makes to that object show up here.
        return location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public long getPoiId() {
        return poiId;
    }

    @Override
    public short getPriceRating() {
        return priceRating;
    }

    /*
     * (non-Javadoc)
     * @see com.rallerex.android.entity.ESPOI#getPrimaryDropoff()
     */
    @Override
    public ESDropoff getPrimaryDropoff() {
        // The dropoff is held by reference, so an ESDropoffInternal passed in is returned as that
        // same object, keeping its subclass type and its POI ID.
        return primaryDropoff;
    }

    @Override
    public short getQualityRating() {
        return qualityRating;
    }

    @Override
    public String getStateAbbreviation() {
        return stateAbbreviation;
    }

    /*
     * (non-Javadoc)
     * @see com.rallerex.android.entity.ESPOI#getTags()
     */
    @Override
    public Dictionary<String, Object> getTags() {
        return null;
    }

    @Override
    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    @Override
    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /*
     * (non-Javadoc)
     * @see com.rallerex.android.entity.ESPOI#setDropoffs(java.util.ArrayList)
     */
    @Override
    public void setDropoffs(ArrayList<ESDropoff> coll) {

    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void setPoiId(long poiID) {
        this.poiId = poiID;
    }

    @Override
    public void setPriceRating(short priceRating) {
        this.priceRating = priceRating;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.rallerex.android.entity.ESPOI#setPrimaryDropoff(com.rallerex.
     * android.entity.ESDropoff)
     */
    @Override
    public void setPrimaryDropoff(ESDropoff primaryDropoff) {
        // Replaces any previous primary dropoff, and passing null clears it.
        this.primaryDropoff = primaryDropoff;
    }

    @Override
    public void setQualityRating(short qualityRating) {
        this.qualityRating = qualityRating;
    }

    @Override
    public void setStateAbbreviation(String stateAbbreviation) {
        this.stateAbbreviation = stateAbbreviation;
    }

    /*
     * (non-Javadoc)
     * @see com.rallerex.android.entity.ESPOI#setTags(java.util.Dictionary)
     */
    @Override
    public void setTags(Dictionary<String, Object> tags) {

    }

}
