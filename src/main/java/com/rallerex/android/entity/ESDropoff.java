package com.rallerex.android.entity;

/**
 * An entity representing an ESDropoff.  This object extends from ESPanoramaVista.
 * 
 *
 */
public class ESDropoff extends ESPanoramaVista {

    /**
     * Null until setName is called.
     */
    private String _name;
    /**
     * Null until setType is called; it is not defaulted to ESDropoffTypeUnknown.
     */
    private ESDropoffType _type;

    /**
     * Returns the String representation of the entity's name
     * 
     * @return
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the ESDropoffType representation of the entity's type
     * 
     * @return
     */
    public ESDropoffType getType() {
        return _type;
    }

    /**
     * @param name
     *        the name to set
     */
    public void setName(String name) {
        this._name = name;
    }

    /**
     * @param type
     *        the type of Dropoff
     */
    public void setType(ESDropoffType type) {
        this._type = type;
    }
}
