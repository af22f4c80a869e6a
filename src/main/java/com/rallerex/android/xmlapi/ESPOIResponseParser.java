/*
 * Builds the POI list for a search response from SAX events. startElement makes each poi element
 * the current POI, either found by id through the delegate or newly created, and sends its
 * address, geolocation and dropoff children to that POI. A poi must open before its children,
 * because they write to the current POI without checking it. Among a POI's dropoff elements, one
 * is chosen as the primary dropoff and attached when the poi closes. endDocument puts the list and
 * the search_result total into the response, reports the status to the caller, saves the delegate
 * and then posts the success message.
 */
package com.rallerex.android.xmlapi;

import android.location.Location;

import com.rallerex.android.entity.ESDropoff;
import com.rallerex.android.entity.ESDropoffType;
import com.rallerex.android.entity.ESPOI;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;

class ESPOIResponseParser extends ESV2APIXMLResponseParser {
    /**
     * Gets one entry per poi element, in document order, and is never cleared, so a poi element
     * that appears twice adds its POI twice.
     */
    private ArrayList<ESPOI> _POIs;
    
    private ESPOI _currentPOI;
    /**
     * Best dropoff seen so far for the current POI. It is reset to null when each poi opens, so
     * dropoffs never carry over from the previous POI.
     */
    private ESDropoff _primaryDropoff;
    /**
     * Set only by a search_result element; it stays 0 if the response has none.
     */
    private int totalMatchingRecords;
    
    public ESPOIResponseParser() {
        super();
        this._POIs = new ArrayList<ESPOI>();
        this._currentPOI = null;
        this._primaryDropoff = null;
    }

    public ESPOIResponseParser(InputStream data, ESDataManager delegate) {
        super(data, delegate);
        this._POIs = new ArrayList<ESPOI>();
        this._currentPOI = null;
        this._primaryDropoff = null;
    }
    
    private long getPanoramaIdFromAttribute(String value) {
        return (parseIdFromAttribute(value, "panorama:"));
    }
    
    /**
     * A city line looks like this:
     * "<City>, <State>  <ZIPCode>"
     */
    private void parseCityStateFromCityLine(String cityLine) {
        String city;
        String state;
        
        // With no comma, comma is -1, so the city is empty and the state search starts at index 0;
        // "Boston MA" gives the state "Boston".
        int comma = cityLine.indexOf(',');
        if (comma > -1) {
            city = cityLine.substring(0, comma).trim();
        } else {
            city = "";
        }
        // The state is the trimmed text between the comma and the next space after the state's
        // first character; with no such space the state is empty.
        int stateStart = comma + 1;
        while (stateStart < cityLine.length() && cityLine.charAt(stateStart) == ' ') {
            stateStart++;
        }
        int space = cityLine.indexOf(' ', stateStart);
        if (space > -1) {
            // For "Springfield, IL  62701": comma is 11 and the city is "Springfield"; stateStart
            // skips to 13 ('I'), the next space is at 15, and substring(12, 15).trim() is "IL".
            state = cityLine.substring(comma + 1, space).trim();
        } else {
            state = "";
        }
        ESPOI currentPOI = getCurrentPOI();
        currentPOI.setCityName(city);
        currentPOI.setStateAbbreviation(state);
    }
    
    private ESDropoff parseDropoff(Attributes attributes) {
        ESDropoff retVal = new ESDropoff();
        
        // Only code 2 (interior) and 3 (sidewalk) are known; every other number is Unknown. A
        // missing or non-numeric type, yaw or pitch throws from the parse calls.
        int dropoffCode = Integer.parseInt(attributes.getValue("type"));
        ESDropoffType dropoffType = ESDropoffType.ESDropoffTypeUnknown;
        switch (dropoffCode) {
        case 2:
            dropoffType = ESDropoffType.ESDropoffTypeInterior;
            break;
        case 3:
            dropoffType = ESDropoffType.ESDropoffTypeSidewalk;
            break;
        }
        retVal.setType(dropoffType);
        
        String name = attributes.getValue("name");
        retVal.setName(name);
        
        long panoramaId = getPanoramaIdFromAttribute(attributes.getValue("panorama_id"));
        retVal.setPanoramaID(panoramaId);
        
        retVal.setYaw(Float.parseFloat(attributes.getValue("yaw")));
        retVal.setPitch(Float.parseFloat(attributes.getValue("pitch")));
        
        return retVal;
    }
    
    private long parseIdFromAttribute(String value, String prefix) {
        long id = 0;
        if (value != null && value.length() != 0) {
            // Keeps the text after the prefix, so "panorama:1234" with prefix "panorama:" gives
            // 1234; a null or empty value gives 0.
            int symbolIndex = value.indexOf(prefix);
            id = Long.parseLong(value.substring(symbolIndex + prefix.length()));
        }
        return (id);
    }

    @Override
    public void endDocument() {
        this._response.put("pois", this._POIs);
        this._response.put("totalCount", this.totalMatchingRecords);
        
        ESAPIResponseStatus status = getResponseStatus();
        // The caller gets the response and status before the delegate saves and before the success
        // message goes out.
        this.getCaller().updateStatus(ESDataManager.DownloadAndParseSuccess, this._response, status);
        this.getDelegate().save();
        this.getDelegate().sendEmptyMessage(ESDataManager.DownloadAndParseSuccess);
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if (localName.equalsIgnoreCase("poi")) {
            // Attaches whichever dropoff won while the poi was open, or null if it had none.
            ESDropoff primaryDropoff = this.getPrimaryDropoff();
            _currentPOI.setPrimaryDropoff(primaryDropoff);
        }
        super.endElement(uri, localName, name);
    }

    public ESPOI getCurrentPOI() {
        return _currentPOI;
    }

    
    public ArrayList<ESPOI> getPOIs() {
        return _POIs;
    }
    
    public long getPoiIdFromAttribute(String value) {
        return (parseIdFromAttribute(value, "poi:"));
    }
    
    public ESDropoff getPrimaryDropoff() {
        return _primaryDropoff;
    }

    public int getTotalMatchingRecords()
    {
        return totalMatchingRecords;
    }
    
    public void setCurrentPOI(ESPOI currentPOI) {
        this._currentPOI = currentPOI;
    }

    public void setPOIs(ArrayList<ESPOI> pois) {
        this._POIs = pois;
    }

    public void setPrimaryDropoff(ESDropoff primaryDropoff) {
        this._primaryDropoff = primaryDropoff;
    }

    public void setTotalMatchingRecords(int totalMatchingRecords) {
        this.totalMatchingRecords = totalMatchingRecords;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        super.startElement(uri, localName, name, attributes);
        ESPOI currentPOI = this.getCurrentPOI();
        
        if (localName.equalsIgnoreCase("poi")) {
            long poiId = this.getPoiIdFromAttribute(attributes.getValue("id"));
            // The POI is looked up first, so a POI the delegate already holds is updated instead
            // of being created again.
            ESPOI poi = this.getDelegate().retrievePOI(poiId);
            if (poi == null) {
                poi = this.getDelegate().sharedManager().createNewPOI(poiId);
            }
            poi.setName(attributes.getValue("name"));
            poi.setPhone(attributes.getValue("phone"));
            this.setCurrentPOI(poi);
            this.setPrimaryDropoff(null);
            _POIs.add(poi);
        } else if (localName.equalsIgnoreCase("address")) {
            // address and geolocation write to the current POI without a check, so they must come
            // after a poi element.
            currentPOI.setAddressLine(attributes.getValue("street1"));
            String cityLine = attributes.getValue("city_line");
            this.parseCityStateFromCityLine(cityLine);
        } else if (localName.equalsIgnoreCase("geolocation")) {
            String latitude = attributes.getValue("latitude");
            String longitude = attributes.getValue("longitude");
            Location location = new Location("gps");
            location.setLatitude(Double.parseDouble(latitude));
            location.setLongitude(Double.parseDouble(longitude));
            currentPOI.setLocation(location);
        } else if (localName.equalsIgnoreCase("dropoff")) {
            ESDropoff dropoff = parseDropoff(attributes);
            ESDropoffType type = dropoff.getType();
            ESDropoff primaryDropoff = this.getPrimaryDropoff();
            // The first dropoff is always taken. A later interior replaces any primary, a later
            // sidewalk replaces only an Unknown one, and an Unknown never replaces. For unknown,
            // sidewalk, interior, sidewalk the primary becomes sidewalk, then interior, and stays
            // interior.
            boolean doSet = false;
            if (primaryDropoff == null) {
                doSet = true;
            } else {
                boolean isInterior = type == ESDropoffType.ESDropoffTypeInterior;
                boolean isPrimaryUnknown = primaryDropoff.getType() == ESDropoffType.ESDropoffTypeUnknown;
                boolean isSidewalk = type == ESDropoffType.ESDropoffTypeSidewalk;
                if (isInterior) {
                    doSet = true;
                } else if (isSidewalk && isPrimaryUnknown) {
                    doSet = true;
                }
            }
            if (doSet) {
                this.setPrimaryDropoff(dropoff);
            }
        } else if (localName.equalsIgnoreCase("search_result")) {
            String totalCount = attributes.getValue("total_matching_records");
            totalMatchingRecords = Integer.parseInt(totalCount);
        }
    }
}
