package com.rallerex.android.entity;

/**
 * An internal representation of the methods needed for proper binding to the
 * underlining API.  This object extends from ESDropoff.
 * 
 *
 */
public class ESDropoffInternal extends ESDropoff {
    /**
     * Reads 0 until setPoiId is called, so an unset ID looks like an ID of 0.
     */
    private long _poiID;

    /**
     * returns the POI ID
     * 
     * @return
     */
    public long getPoiId() {
        return _poiID;
    }

    /**
     * @param poiID
     *        the POI ID
     */
    public void setPoiId(long poiID) {
        this._poiID = poiID;
    }
}
