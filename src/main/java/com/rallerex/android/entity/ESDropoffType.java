package com.rallerex.android.entity;

/**
 * Specifies the drop off types supported by the system
 *
 */
public enum ESDropoffType {
    /**
     * Unknown drop off type
     */
    ESDropoffTypeUnknown(-1),
    /**
     * Custom drop off type
     */
    ESDropoffTypeCustom(0),
    /**
     * Entrance to the POI
     */
    ESDropoffTypeEntrance(1),
    /**
     * An interior point of the POI
     */
    ESDropoffTypeInterior(2),
    /**
     * Sidewalk near the POI
     */
    ESDropoffTypeSidewalk(3),
    /**
     * Default dropoff type
     */
    ESDropoffTypeDefault(9),
    /**
     * Shown after morph is done to pan user's view to POI
     */
    ESDropoffTypePostMorphPan(20),
    /**
     * End point after morph is done
     */
    ESDropoffTypeMorphEnd(21),
    /**
     * Start point for a morph
     */
    ESDropoffTypeMorphStart(22);

    /**
     * Code for this type. Codes are not contiguous and differ from ordinal().
     */
    private int _code;

    private ESDropoffType(int code) {
        this._code = code;
    }

    /**
     * Return the Dropoff type associated with the passed code
     * 
     * @param code
     *        the id of a Drop Off
     * @return
     */
    public static ESDropoffType getDropoffTypeByCode(int code) {
        // Codes have gaps, so they are matched by scanning rather than by index. An unmatched code
        // such as 5 gives ESDropoffTypeUnknown, and so does that constant's own code, -1.
        ESDropoffType rv = ESDropoffTypeUnknown;
        ESDropoffType[] values = ESDropoffType.values();
        for (ESDropoffType esDropoffType : values) {
            if (esDropoffType.getCode() == code) {
                rv = esDropoffType;
                break;
            }
        }
        return rv;
    }

    /**
     * returns the code for this drop off type
     * 
     * @return
     */
    public int getCode() {
        return _code;
    }
}
