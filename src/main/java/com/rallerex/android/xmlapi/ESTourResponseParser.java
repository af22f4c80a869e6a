/*
 * Fills tours from a tour response. On each tour element it finds the tour through the shared data
 * manager, creating it only when that manager is the in-memory kind, and then sets the tour's
 * name. The text of each panorama_id element is added to the current tour's panorama ids when that
 * element closes. Tours are placed in the "tours" response entry, and endDocument reports it to
 * the caller, saves and posts success. setRequestData must run before parsing, because tour start
 * checks the requested ids.
 */
package com.rallerex.android.xmlapi;

import com.rallerex.android.entity.ESTour;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Builds tours from a tour response.
 */
public class ESTourResponseParser  extends ESV2APIXMLResponseParser {
    ESTour _currentTour;
    
    HashSet<Long> _requestedTourIds;
    /**
     * Keyed by tour id, so each tour is held once and a later put replaces the earlier one.
     */
    Dictionary<Long, ESTour> _requestedTours;
    public ESTourResponseParser() {
        super();
        this.initialize();
    }
    public ESTourResponseParser(InputStream data, ESDataManager delegate) {
        super(data, delegate);
        this.initialize();
    }
    private void initialize() {
        this._requestedTourIds = new HashSet<Long>();
        this._requestedTours = new Hashtable<Long, ESTour>();
    }
    private void parseTour(Attributes attributes) {
        // Does nothing when the lookup produced no tour.
        ESTour tour = _currentTour;
        if (tour == null)
            return;
        
        String name = attributes.getValue("name");
        tour.setName(name);
    }
    @Override
    public void endDocument() {
        this._response.put("tours", this._requestedTours);
        
        ESAPIResponseStatus status = getResponseStatus();
        this.getCaller().updateStatus(ESDataManager.DownloadAndParseSuccess, this._response, status);
        this.getDelegate().save();
        this.getDelegate().sendEmptyMessage(ESDataManager.DownloadAndParseSuccess);
    }
    @Override
    public void endElement(String uri, String localName, String name) {
        // A panorama_id's text, which the base class collects from all its chunks, is added to
        // the current tour when the element closes, so a tour element must come before it.
        if (localName.equalsIgnoreCase("panorama_id") && (_currentTour != null)
                && (this._currentValue.length() > 0)) {
            long panoramaId = ESAPIResponseParser.parseIdString(this._currentValue);
            _currentTour.getPanoramaIds().add(panoramaId);
        }
        // The tour is put by getTourId() at close whether or not it was requested. _currentTour is
        // not reset here, so a panorama_id after this tour closes still goes to this tour.
        if (localName.equals("tour") && (_currentTour != null)) {
            _requestedTours.put(_currentTour.getTourId(), _currentTour);
        }
        super.endElement(uri, localName, name);
        
    }
    @Override
    public void setRequestData(Dictionary<String, Object> requestData) {
        super.setRequestData(requestData);
        // Both keys may be present; their ids are merged. The list is cast to List<Long>, so its
        // elements are taken to be Long.
        Object tourIds = requestData.get("tourIds");
        if (tourIds instanceof List<?>) {
            List<Long> ids = (List<Long>) tourIds;
            _requestedTourIds.addAll(ids);
        }
        Object tourId = requestData.get("tourId");
        if (tourId instanceof Long) {
            Long tourIdObj = (Long) tourId;
            _requestedTourIds.add(tourIdObj);
        }
    }
    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) {
        super.startElement(uri, localName, name, attributes);

        if (localName.equalsIgnoreCase("tour")) {
            long tourId = ESAPIResponseParser.parseIdString(attributes.getValue("id"));
            ESDataManager dataManager = ESDataManager.sharedDataManager();
            ESTour tour = dataManager.networkForTour(tourId);
            // With any other data manager, an unknown tour leaves _currentTour null, so its name
            // and panorama ids are skipped.
            if ((tour == null) && (dataManager instanceof ESDataManagerInMemory)) {
                tour = ((ESDataManagerInMemory)dataManager).createNewTour(tourId);
            }
            this._currentTour = tour;
            
            Long tourIdObj = tourId;
            if ((tour != null) && _requestedTourIds.contains(tourIdObj)) {
                _requestedTours.put(tourIdObj, tour);
            }
            
            parseTour(attributes);
        }
    }

}
