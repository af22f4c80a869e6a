/*
 * Fills panoramas, their dropoffs, transitions and world tags from SAX events. startElement stores
 * the name of the open grouping element (panorama, transition, world_tag, poi, panosynth, tour or
 * map) in _keyElementName. Child elements are routed by that name. Dropoffs build up in _dropoffs
 * and are used in endElement. A panorama with exactly one dropoff gets its default dropoff. A
 * transition with morph start and end dropoffs links two panoramas. Panorama ids from
 * setRequestData, which must be called before parsing, decide which panoramas go into the
 * "panoramas" response entry and are marked fully defined. endDocument then reports to the caller,
 * saves and posts success.
 */
package com.rallerex.android.xmlapi;

import com.rallerex.android.entity.ESCoordinateSystem;
import com.rallerex.android.entity.ESDropoff;
import com.rallerex.android.entity.ESDropoffType;
import com.rallerex.android.entity.ESHotspotType;
import com.rallerex.android.entity.ESLookDirection;
import com.rallerex.android.entity.ESMediaResource;
import com.rallerex.android.entity.ESPanorama;
import com.rallerex.android.entity.ESPanoramaInternal;
import com.rallerex.android.entity.ESPanoramaVista;
import com.rallerex.android.entity.ESTransition;
import com.rallerex.android.entity.ESWorldTag;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.xml.sax.Attributes;

class ESPanoramaResponseParser extends ESV2APIXMLResponseParser {
    /**
     * Holds a single name, not a stack. When a key element closes, the name becomes null, so any
     * later children of an outer panorama are no longer routed until another key element opens.
     */
    String _keyElementName;
    /**
     * Set at each panorama start and null when the lookup gave no ESPanoramaInternal. The child
     * handlers and endElement skip their work while it is null.
     */
    ESPanoramaInternal _currentPanorama;
    /**
     * Set by a transition element with a positive id. endElement attaches it to the start panorama
     * and clears it.
     */
    ESTransition _transition;
    /**
     * Set by a world_tag element with a positive id and cleared when world_tag closes. Its
     * attribute, hotspot and media handlers use it without a null check, so their elements need
     * such an enclosing tag.
     */
    ESWorldTag _worldTag;
    ArrayList<ESDropoff> _dropoffs;

    /**
     * Filled by setRequestData; membership is tested at panorama start and at panorama end.
     */
    HashSet<Long> _requestedPanoramaIds;
    /**
     * Keyed by panorama id, so a panorama that appears more than once is stored once, and the
     * later put replaces the earlier.
     */
    Dictionary<Long, ESPanorama> _requestedPanoramas;

    public ESPanoramaResponseParser() {
        super();
        this.initialize();
    }

    public ESPanoramaResponseParser(InputStream data, ESDataManager delegate) {
        super(data, delegate);
        this.initialize();
    }

    private ESMediaResource createMediaResourceFromAttributes(Attributes attributes) {
        // Returns null unless both uri and type are present. A malformed uri still yields a
        // resource, with no URL set.
        ESMediaResource retVal = null;
        String uriString = attributes.getValue("uri");
        String typeCode = attributes.getValue("type");
        if ((uriString != null) && (typeCode != null)) {
            retVal = new ESMediaResource();
            retVal.setMediaType(ESMediaResource.getMediaTypeFromCode(typeCode));
            try {
                URL url = new URL(uriString);
                retVal.setUrl(url);
            } catch (MalformedURLException exception) {
                // not much we can do...
            }
            String subTypeCode = attributes.getValue("subtype");
            if (subTypeCode != null) {
                retVal.setMediaSubType(subTypeCode);
            }
        }
        return retVal;
    }

    private ESDropoff findDropoff(ESDropoffType dropoffType) {
        // Returns the first dropoff of the type in parse order, or null.
        ESDropoff retVal = null;
        for (ESDropoff dropoff: _dropoffs) {
            if (dropoff.getType() == dropoffType) {
                retVal = dropoff;
                break;
            }
        }
        return retVal;
    }

    private void initialize() {
        this._requestedPanoramaIds = new HashSet<Long>();
        this._requestedPanoramas = new Hashtable<Long, ESPanorama>();
        this._dropoffs = new ArrayList<ESDropoff>();
    }

    private ESLookDirection newLookDirection(Attributes attributes) {
        return newLookDirection(attributes, "yaw", "pitch");
    }

    private ESLookDirection newLookDirection(Attributes attributes,
                                             String yawName,
                                             String pitchName) {
        String yawText = attributes.getValue(yawName);
        String pitchText = attributes.getValue(pitchName);
        float yaw = ESAPIResponseParser.parseFloat(yawText);
        float pitch = ESAPIResponseParser.parseFloat(pitchText);
        // The yaw and pitch are read as server-coordinate values. Every handler here that builds a
        // look direction gets client-mobile values, because of the conversion below.
        ESLookDirection lookDirection = new ESLookDirection(yaw, pitch, ESCoordinateSystem.ES_CS_Server);

        // Convert from the server coordinate system to the mobile client one
        lookDirection.convertToCoordinateSystem(ESCoordinateSystem.ES_CS_Client_Mobile);

        return lookDirection;
    }

    private void parseDropoff(Attributes attributes) {
        String dropoffTypeCode = attributes.getValue("type");
        int typeOrdinal = ESAPIResponseParser.parseInt(dropoffTypeCode);
        // The type comes from the numeric code through getDropoffTypeByCode, unlike the POI
        // parser's fixed switch.
        ESDropoffType dropoffType = ESDropoffType.getDropoffTypeByCode(typeOrdinal);

        String name = attributes.getValue("name");
        String panoramaIDStr = attributes.getValue("panorama_id");
        long panoramaID = ESAPIResponseParser.parseIdString(panoramaIDStr);
        ESDropoff dropoff = new ESDropoff();
        dropoff.setName(name);
        dropoff.setType(dropoffType);
        dropoff.setPanoramaID(panoramaID);

        ESLookDirection lookDirection = newLookDirection(attributes);

        dropoff.setLookDirection(lookDirection);

        // Held until the enclosing panorama or transition closes, where endElement uses or
        // discards it.
        _dropoffs.add(dropoff);
    }

    private void parseOrientedGeoLocation(Attributes attributes) {
        ESPanorama panorama = _currentPanorama;
        if (panorama == null)
            return;

        // Each attribute is optional; a missing one leaves the panorama's earlier value untouched.
        String latitudeText = attributes.getValue("latitude");
        if (latitudeText != null) {
            panorama.setLatitude(ESAPIResponseParser.parseDouble(latitudeText));
        }

        String longitudeText = attributes.getValue("longitude");
        if (longitudeText != null) {
            panorama.setLongtitude(ESAPIResponseParser.parseDouble(longitudeText));
        }

        String altitudeText = attributes.getValue("altitude");
        if (altitudeText != null) {
            float altitude = ESAPIResponseParser.parseFloat(altitudeText);
            // Altitude is stored only when its units are "feet" or "meters"; "altitude=12" with no
            // units stores nothing.
            String altitudeUnitsCode = attributes.getValue("altitude_units");
            if ("feet".equals(altitudeUnitsCode)) {
                panorama.setAltitudeFeet(altitude);
            } else if ("meters".equals(altitudeUnitsCode)) {
                panorama.setAltitudeMeters(altitude);
            }
        }

        String headingText = attributes.getValue("heading");
        if (headingText != null) {
            panorama.setHeading(ESAPIResponseParser.parseFloat(headingText));
        }
    }

    private void parsePanorama(Attributes attributes) {
        ESPanorama panorama = _currentPanorama;
        if (panorama == null)
            return;

        String name = attributes.getValue("name");
        String rigHeightText = attributes.getValue("rig_height");
        String rigHeightUnitsCode = attributes.getValue("rig_height_units");

        // Only a rig height in feet is read; any other unit, or no unit, stores 0.
        float rigHeightFeet = 0.0f;
        if ("feet".equals(rigHeightUnitsCode)) {
            rigHeightFeet = ESAPIResponseParser.parseFloat(rigHeightText);
        }

        panorama.setName(name);
        panorama.setRigHeightFeet(rigHeightFeet);

        String lookUpRestrictionText = attributes.getValue("look_up_restriction");
        if (lookUpRestrictionText != null) {
            float lookUpRestriction = ESAPIResponseParser.parseFloat(lookUpRestrictionText);
            panorama.setLookUpMaxPitch(lookUpRestriction);
        }

        String lookDownRestrictionText = attributes.getValue("look_down_restriction");
        if (lookDownRestrictionText != null) {
            float lookDownRestriction = ESAPIResponseParser.parseFloat(lookDownRestrictionText);
            panorama.setLookDownMinPitch(lookDownRestriction);
        }
    }

    private void parsePanoramaMediaResource(Attributes attributes) {
        ESMediaResource mediaResource = createMediaResourceFromAttributes(attributes);
        if (mediaResource != null) {
            ESPanoramaInternal panorama = _currentPanorama;
            if (panorama != null) {
                panorama.addMediaResource(mediaResource);
            }
        }
    }

    private void parseTransition(Attributes attributes) {
        long transitionId = ESAPIResponseParser.parseIdString(attributes.getValue("id"));
        // An id of 0 or less leaves _transition unchanged.
        if (transitionId > 0) {
            ESTransition transition = new ESTransition(transitionId);
            transition.setName(attributes.getValue("name"));
            _transition = transition;
        }
    }

    private void parseTransitionHotspot(Attributes attributes) {
        ESLookDirection lookDirection = newLookDirection(attributes);
        ESTransition transition = _transition;
        if (transition == null)
            return;

        // Yaw is stored as phi and pitch as theta, both already converted to client coordinates.
        transition.setHotspotDirPhi(lookDirection.getYaw());
        transition.setHotspotDirTheta(lookDirection.getPitch());
    }

    private void parseWorldTag(Attributes attributes) {
        long worldTagId = ESAPIResponseParser.parseIdString(attributes.getValue("id"));
        if (0 < worldTagId) {
            ESWorldTag worldTag = new ESWorldTag(worldTagId);
            String name = attributes.getValue("name");
            worldTag.setName(name);
            _worldTag = worldTag;
        }
    }

    private void parseWorldTagAttribute(Attributes attributes) {
        String code = attributes.getValue("attribute_code");
        String value = attributes.getValue("value");
        ESWorldTag worldTag = _worldTag;
        worldTag.addAttribute(code, value);
    }

    private void parseWorldTagHotspot(Attributes attributes) {
        ESLookDirection lookDirection = newLookDirection(attributes);
        ESWorldTag worldTag = _worldTag;

        String worldTagTypeCode = attributes.getValue("type");

        worldTag.setHotspotYaw(lookDirection.getYaw());
        worldTag.setHotspotPitch(lookDirection.getPitch());

        ESHotspotType hotspotType = ESHotspotType.fromOrdinal(ESAPIResponseParser.parseInt(worldTagTypeCode));
        // The numeric type becomes a hotspot type, and that is mapped to the tag's type.
        worldTag.setTagType(hotspotType.toWorldTagType());

        String panoramaIDStr = attributes.getValue("panorama_id");
        long panoramaId = ESAPIResponseParser.parseIdString(panoramaIDStr);

        ESDataManager dataManager = ESDataManager.sharedDataManager();
        // The tag is attached to the panorama named by panorama_id through the shared data
        // manager. If no panorama is found, the tag is left attached to none.
        ESPanorama panorama = dataManager.networkForPanorama(panoramaId);
        if (panorama != null) {
            panorama.addWorldTag(worldTag);
        }
    }

    private void parseWorldTagMediaResource(Attributes attributes) {
        ESMediaResource mediaResource = createMediaResourceFromAttributes(attributes);
        if (mediaResource != null) {
            ESWorldTag worldTag = _worldTag;
            worldTag.addMediaResource(mediaResource);
        }
    }

    @Override
    public void endDocument() {
        // Only requested panoramas are returned; others are updated in the data manager but not
        // listed.
        this._response.put("panoramas", this._requestedPanoramas);
        ESAPIResponseStatus status  = getResponseStatus();
        this.getCaller().updateStatus(ESDataManager.DownloadAndParseSuccess, this._response, status);
        this.getDelegate().save();
        this.getDelegate().sendEmptyMessage(ESDataManager.DownloadAndParseSuccess);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // A panorama uses its dropoffs only when it has exactly one, and a transition only when
        // both morph dropoffs are found. Either way they are dropped when the element closes, so
        // none carry over to the next element.
        int dropoffCount = _dropoffs.size();
        if (localName.equals("panorama") && (dropoffCount == 1)) {
            ESDropoff dropoff = _dropoffs.get(0);
            if (_currentPanorama != null) {
                if (dropoff.getType() == ESDropoffType.ESDropoffTypeDefault) {
                    _currentPanorama.setDefaultDropoff(dropoff);
                }

                // Fully defined is set only on this path, so a requested panorama with zero or
                // several dropoffs is not marked.
                Long panoramaId = _currentPanorama.getPanoramaId();
                if (_requestedPanoramaIds.contains(panoramaId)) {
                    _currentPanorama.setFullyDefined(true);
                }
            }

            _dropoffs.clear();
        } else if (localName.equals("transition") && (dropoffCount >= 2)) {
            // Uses the first morph-start and the first morph-end dropoff; any extra dropoffs are
            // ignored.
            ESPanoramaVista morphStartDropoff = findDropoff(ESDropoffType.ESDropoffTypeMorphStart);
            ESPanoramaVista morphEndDropoff = findDropoff(ESDropoffType.ESDropoffTypeMorphEnd);
            if ((morphStartDropoff != null) && (morphEndDropoff != null)) {
                long startId = morphStartDropoff.getPanoramaID();
                long endId = morphEndDropoff.getPanoramaID();

                ESDataManager dataManager = super.getDelegate();
                ESPanorama startPanorama = dataManager.networkForPanorama(startId);
                ESPanorama endPanorama = dataManager.networkForPanorama(endId);

                if (startPanorama != null) {
                    // A panorama parsed again keeps one connection to each destination.
                    if (endPanorama != null && !startPanorama.getConnections().contains(endPanorama)) {
                        startPanorama.addConnectionsObject(endPanorama);
                    }

                    ESTransition transition = _transition;

                    if (transition != null) {
                        transition.setSrcPanoramaId(startId);
                        transition.setDestPanoramaId(endId);
                        transition.setStartLookDirection(morphStartDropoff.getLookDirection());
                        transition.setEndLookDirection(morphEndDropoff.getLookDirection());

                        startPanorama.addTransition(transition);
                    }
                    // Cleared whether or not a transition was attached, so it is not reused by the
                    // next transition element.
                    _transition = null;
                }
                _dropoffs.clear();
            }
        } else if (localName.equals("world_tag")) {
            _worldTag = null;
        }

        String keyElementName = _keyElementName;
        // Closing the key element itself ends routing, e.g. a transition's close sets the name to
        // null even when it had no morph pair.
        if ((keyElementName != null) && keyElementName.equals(localName)) {
            _keyElementName = null;
            _dropoffs.clear();
        }

        super.endElement(uri, localName, qName);
    }

    @Override
    public void setRequestData(Dictionary<String, Object> requestData) {
        super.setRequestData(requestData);
        // Both keys may be present; their ids are merged. The list is cast to List<Long>, so its
        // elements are taken to be Long.
        Object panoramaIds = requestData.get("panoramaIds");
        if (panoramaIds instanceof List<?>) {
            List<Long> ids = (List<Long>) panoramaIds;
            _requestedPanoramaIds.addAll(ids);
        }
        Object panoramaId = requestData.get("panoramaId");
        if (panoramaId instanceof Long) {
            Long id = (Long) panoramaId;
            _requestedPanoramaIds.add(id);
        }
    }

    @Override
    public void startElement(String
                             uri, String localName, String name, Attributes attributes) {
        super.startElement(uri, localName, name, attributes);


        if (localName.equalsIgnoreCase("panorama")) {
            _keyElementName = localName;
            long panoramaId = ESAPIResponseParser.parseIdString(attributes.getValue("id"));
            ESDataManager dataManager = ESDataManager.sharedDataManager();
            
            ESPanorama panorama = dataManager.networkForPanorama(panoramaId);
            // A missing panorama is created only when the shared manager is the in-memory kind.
            // Otherwise _currentPanorama becomes null and the panorama's children are skipped.
            if ((panorama == null) && (dataManager instanceof ESDataManagerInMemory)) {
                panorama = ((ESDataManagerInMemory)dataManager).createNewPanorama(panoramaId);
            }

            ESPanoramaInternal panoramaInternal = null;
            if (panorama instanceof ESPanoramaInternal) {
                panoramaInternal = (ESPanoramaInternal) panorama;
            }

            _currentPanorama = panoramaInternal;

            // Add panoramaInternal to requested panoramas...
            Long panoramaIdObj = panoramaId;
            // Only ids named in the request data are collected, and only when the panorama is an
            // ESPanoramaInternal.
            if ((panoramaInternal != null) && _requestedPanoramaIds.contains(panoramaIdObj)) {
                _requestedPanoramas.put(panoramaIdObj, panoramaInternal);
            }

            parsePanorama(attributes);
        } else if (localName.equalsIgnoreCase("transition")) {
            _keyElementName = localName;
            parseTransition(attributes);
        } else if (localName.equals("world_tag")) {
            _keyElementName = localName;
            parseWorldTag(attributes);
        } else if (localName.equals("poi") || localName.equals("panosynth") || localName.equals("tour") || localName.equals("map")) {
            _keyElementName = localName;
        } else {
            // Routes child elements by their key element: a dropoff goes to _dropoffs under a
            // panorama or a transition, and hotspot means different things under a transition and
            // a world_tag.
            String keyElementName = _keyElementName;
            if (keyElementName != null) {
                if (keyElementName.equals("panorama")) {
                    if (localName.equals("dropoff")) {
                        parseDropoff(attributes);
                    } else if (localName.equals("oriented_geolocation")) {
                        parseOrientedGeoLocation(attributes);
                    } else if (localName.equals("media_resource")) {
                        parsePanoramaMediaResource(attributes);
                    }
                } else if (_keyElementName.equals("transition")) {
                    if (localName.equals("dropoff")) {
                        parseDropoff(attributes);
                    } else if (localName.equals("hotspot")) {
                        parseTransitionHotspot(attributes);
                    }
                } else if (_keyElementName.equals("world_tag")) {
                    if (localName.equals("hotspot")) {
                        parseWorldTagHotspot(attributes);
                    } else if (localName.equals("media_resource")) {
                        parseWorldTagMediaResource(attributes);
                    } else if (localName.equals("world_tag_attribute")) {
                        parseWorldTagAttribute(attributes);
                    }
                }
            }
        }
    }
}
