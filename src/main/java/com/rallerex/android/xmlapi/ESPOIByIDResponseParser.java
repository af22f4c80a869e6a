/*
 * Builds one in-memory POI from a POIByID XML reply. Text for an element is routed by the
 * element's name and its parent's name. POI id, name and phone come from PoiDto; street and city
 * line come from Address. A dropoff's name, panorama id and look direction go into scratch fields.
 * startElement resets those fields at each NamedContentLocationDto, and endElement at its close
 * decides whether that dropoff becomes the POI's primary one. endDocument puts the POI under "poi"
 * and saves through the shared data manager.
 */
package com.rallerex.android.xmlapi;

import com.rallerex.android.entity.ESDropoffInternal;
import com.rallerex.android.entity.ESDropoffType;
import com.rallerex.android.entity.ESPOI;
import com.rallerex.android.entity.ESPOIInmemory;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for a POIByID API response.<br>
 * <br>
 */
@Deprecated
class ESPOIByIDResponseParser extends ESAPIXMLResponseParser 
{
	/**
	 * One POI per parser, filled in as text arrives.
	 */
	private ESPOI _poi = new ESPOIInmemory();
	
	/**
	 * These dropoff fields are reset at the start of each NamedContentLocationDto, so values from
	 * one never carry into the next.
	 */
	private String dropoffTypeName;
	private long dropoffPanoramaID;
	private float dropoffLookPitch;
	private float dropoffLookYaw;
	
	// Splits a line like "City, ST 12345" into city name and state abbreviation
	private void parseCityStateFromCityLine (String cityLine)
	{
		String city = "";
		String state = "";
		// With no comma, the city stays empty.
		int commaidx = cityLine.indexOf(',');
		if (commaidx > -1)
			city = cityLine.substring(0, commaidx).trim();
		// The search starts two characters past the comma to skip the space after it. For
		// "Springfield, IL 62701" the comma is at 11 and the next space at 15, giving city
		// "Springfield" and state "IL".
		int spaceIdx = cityLine.indexOf(' ', commaidx+2);
		if (spaceIdx > -1)
			state = cityLine.substring(commaidx+1, spaceIdx).trim();;
		
		this._poi.setCityName(city);
		this._poi.setStateAbbreviation(state);
	}

	public ESPOIByIDResponseParser(InputStream stream, ESDataManager delegate)
	{
		super(stream, delegate);
	}
	
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		super.characters(ch, start, length);
		
		// Names like Id and Name occur under several parents, so the text is routed by the parent
		// element as well as the current one.
		String val = this._currentValue;
		String el = this.getCurrentElementName();
        String parentElement = this.getPreviousElementName();
		
		if (parentElement.equalsIgnoreCase("PoiDto"))
		{
			if (el.equalsIgnoreCase("Id"))
			{
				long id = Long.parseLong(val);
				this._poi.setPoiId(id);
			}
			else if (el.equalsIgnoreCase("Name"))
			{
				this._poi.setName(val);
			}
			else if (el.equalsIgnoreCase("Phone"))
			{
				this._poi.setPhone(val);
			}
		}
		else if (parentElement.equalsIgnoreCase("Address"))
		{
			if (el.equalsIgnoreCase("Street1"))
			{
				this._poi.setAddressLine(val);
			}
			else if (el.equalsIgnoreCase("PostalCityLine"))
			{
				this.parseCityStateFromCityLine(val);
			}
		}
		else if (parentElement.equalsIgnoreCase("NamedContentLocationDto"))
		{
			if (el.equalsIgnoreCase("Name"))
			{
				this.dropoffTypeName = val;
			}
		}
		else if (parentElement.equalsIgnoreCase("PanoramaId"))
		{
			if (el.equalsIgnoreCase("Id"))
			{
				// A dropoff's panorama id sits in an Id element nested in PanoramaId.
				this.dropoffPanoramaID = Long.valueOf(val);
			}			
		}
		else if (parentElement.equalsIgnoreCase("LookDirection"))
		{
			if (el.equalsIgnoreCase("Yaw"))
			{
				this.dropoffLookYaw = Float.valueOf(val);
			}			
			else if (el.equalsIgnoreCase("Pitch"))
			{
				this.dropoffLookPitch = Float.valueOf(val);
			}			
		}
	}
	
	@Override
	public void endDocument() 
	{
		// All done, just set the object and return
		this._response.put("poi", this._poi);
		ESDataManager.sharedDataManager().save();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		try
		{
	        boolean isNamedContent = localName.equalsIgnoreCase("NamedContentLocationDto");
	        // This is tested first, so the Sidewalk branch below only calls
	        // getPrimaryDropoff().getType() when a primary dropoff exists.
	        boolean noPrimaryDropOff = _poi.getPrimaryDropoff() == null;
	        // dropoffTypeName is null until a dropoff Name is read; these tests then yield false.
	        boolean isInterior = "Interior".equalsIgnoreCase(this.dropoffTypeName);
	        boolean isSidewalk = "Sidewalk".equalsIgnoreCase(this.dropoffTypeName);
	        // A dropoff whose panorama id is still 0 never becomes primary.
	        boolean hasLocations = this.dropoffPanoramaID > 0;
	        // The first dropoff with a panorama becomes primary, an Interior one always replaces
	        // it, and a Sidewalk one replaces it only if its type is Unknown. For Lobby, Sidewalk,
	        // Interior in that order, each replaces the last. A Sidewalk after an Interior does
	        // not.
	        if(isNamedContent && hasLocations &&
	                (
	                    noPrimaryDropOff ||
	                    isInterior ||
	                    (isSidewalk && _poi.getPrimaryDropoff().getType()== ESDropoffType.ESDropoffTypeUnknown)
	                )
	        ) {
				ESDropoffInternal dropoff = new ESDropoffInternal();
				dropoff.setName(this.dropoffTypeName);
				dropoff.setPanoramaID(this.dropoffPanoramaID);
				dropoff.setYaw(this.dropoffLookYaw);
				dropoff.setPitch(this.dropoffLookPitch);
				// Prioritize by name. If one name is better than another then bias to it
				 ESDropoffType type =  isInterior ? ESDropoffType.ESDropoffTypeInterior :
	                             isSidewalk ? ESDropoffType.ESDropoffTypeSidewalk : ESDropoffType.ESDropoffTypeUnknown;
				
				dropoff.setType(type);
				_poi.setPrimaryDropoff(dropoff);
				_poi.getPoiId();
	        }

			// The base class handles the closing tag only after the dropoff check, inside the same
			// try.
			super.endElement(uri, localName, qName);
		} catch (Throwable e)
		{
			// Errors while handling an element are ignored
		}
	}

	@Override
	public void startDocument() throws SAXException 
	{
		super.startDocument();
	}
	
	@Override
	public void startElement(
			String uri,
			String localName,
			String qName,
			Attributes attributes)
	{
		super.startElement(uri, localName, qName, attributes);
		// Clears the scratch fields so a dropoff with no Name or PanoramaId cannot reuse the
		// previous one's values.
		if (localName.equalsIgnoreCase("NamedContentLocationDto"))
		{
			this.dropoffTypeName = null;
			this.dropoffPanoramaID = 0;
			this.dropoffLookPitch = 0;
			this.dropoffLookYaw = 0;
		}
	}

}
