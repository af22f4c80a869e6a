package com.rallerex.android.entity;

import android.location.Location;

import java.util.ArrayList;
import java.util.Dictionary;

/**
 * An entity representing all public aspects of an ESPOI.
 * 
 */
public interface ESPOI {

    /**
     * Gets the address line for this POI.
     * 
     * @return the address line for this POI.
     */
    public abstract String getAddressLine();

    /**
     * Gets the name of the city in where this POI is located.
     * 
     * @return the name of the city in where this POI is located.
     */
    public abstract String getCityName();

    /**
     * Gets the dropoffs associated with this POI.
     * 
     * @return an ArrayList with all ESDropoff objects associated with this POI.
     */
    public abstract ArrayList<ESDropoff> getDropoffs();

    /**
     * Gets the location of this POI.
     * 
     * @return the Location of this POI.
     */
    public abstract Location getLocation();

    /**
     * Gets the name of this POI.
     * 
     * @return the name of this POI.
     */
    public abstract String getName();

    /**
     * Returns the phone number for this POI.
     * 
     * @return the phone number for this POI.
     */
    public abstract String getPhone();

    /**
     * Returns the Unique Id for this Point of Interest.
     * 
     * @return the POI ID for this POI.
     */
    public abstract long getPoiId();

    /**
     * Returns the price rating of this POI.
     * 
     * @return the price rating of this POI.
     */
    public abstract short getPriceRating();

    /**
     * Returns the primary ESDropoff associated with this POI.
     * 
     * @return the primary ESDropoff associated with this POI.
     */
    public abstract ESDropoff getPrimaryDropoff();

    /**
     * Returns the quality rating of this POI.
     * 
     * @return the quality rating of this POI.
     */
    public abstract short getQualityRating();

    /**
     * Returns the state abbreviation for this POI.
     * 
     * @return the state abbreviation for this POI.
     */
    public abstract String getStateAbbreviation();

    /**
     * Returns a dictionary of custom attributes associated with this POI.
     * 
     * @return a dictionary of custom attributes associated with this POI.
     */
    public abstract Dictionary<String, Object> getTags();

    /**
     * Sets the address line for this POI.
     * 
     * @param addressLine
     */
    public abstract void setAddressLine(String addressLine);

    /**
     * Sets the name of the city in where this POI is located.
     * 
     * @param cityName
     */
    public abstract void setCityName(String cityName);

    /**
     * Sets the dropoffs associated with this POI.
     * 
     * @param dropoffs
     */
    public abstract void setDropoffs(ArrayList<ESDropoff> dropoffs);

    /**
     * Sets the location of this POI.
     * 
     * @param location
     */
    public abstract void setLocation(Location location);

    /**
     * Sets the name of this POI.
     * 
     * @param name
     */
    public abstract void setName(String name);

    /**
     * Sets the phone number for this POI.
     * 
     * @param phone
     */
    public abstract void setPhone(String phone);

    /**
     * Sets the Unique Id for this Point of Interest.
     * 
     * @param poiID
     */
    public abstract void setPoiId(long poiID);

    /**
     * Sets the price rating of this POI.
     * 
     * @param priceRating
     */
    public abstract void setPriceRating(short priceRating);

    /**
     * Sets the primary ESDropoff associated with this POI.
     * 
     * @param primaryDropoff
     */
    public abstract void setPrimaryDropoff(ESDropoff primaryDropoff);

    /**
     * Sets the quality rating of this POI.
     * 
     * @param qualityRating
     */
    public abstract void setQualityRating(short qualityRating);

    /**
     * Sets the state abbreviation for this POI.
     * 
     * @param stateAbbreviation
     */
    public abstract void setStateAbbreviation(String stateAbbreviation);

    /**
     * Sets a dictionary of custom attributes associated with this POI.
     * 
     * @param dictionary
     */
    public abstract void setTags(Dictionary<String, Object> dictionary);

}
