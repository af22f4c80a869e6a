/*
 * Parses a networkForPOI XML reply into a graph of connected panoramas. Each panorama element
 * creates a panorama in the data manager, or updates an existing one, and caches it by id for this
 * document. Each transition element links its source panorama to its destination from that cache.
 * It also adds an ESTransition with the hotspot direction when the element has an id and the
 * source panorama supports transitions. At the end of the document the cache goes out under
 * "panoramas", then success is reported to the caller, the delegate saves, and a success message
 * is sent.
 */
package com.rallerex.android.xmlapi;

import com.rallerex.android.base.datatype.ESPoint3f;
import com.rallerex.android.base.datatype.Tuple3f;
import com.rallerex.android.entity.ESPanorama;
import com.rallerex.android.entity.ESPanoramaInternal;
import com.rallerex.android.entity.ESTransition;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Parser for the response of a "networkForPOI" API call.
 */
@Deprecated
class ESNetworkForPOIResponseParser extends ESAPIXMLResponseParser 
{
	/**
	 * Only the panoramas read from this document; transitions look up their endpoints here.
	 */
	Dictionary<Long, ESPanorama> _panoramaCache = 
		new Hashtable<Long, ESPanorama>();
	
	public ESNetworkForPOIResponseParser()
	{
		super();
	}
	
	public ESNetworkForPOIResponseParser(InputStream stream, ESDataManager delegate)
	{
		super(stream, delegate);
	}
	
	@Override
	public void endDocument() 
	{
		_response.put("panoramas", _panoramaCache);

		getCaller().updateStatus(ESDataManager.DownloadAndParseSuccess, _response, getResponseStatus());
		this.getDelegate().save();
		this.getDelegate().sendEmptyMessage(ESDataManager.DownloadAndParseSuccess);
	}
	
	@Override
	public void startElement(String uri, 
			String localName,
            String qName,
            Attributes attributes)
	{
		// The base class sees every element before it is handled here.
		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equalsIgnoreCase("panorama"))
		{
			long panoramaId = Long.parseLong(attributes.getValue("id"));
			String name = attributes.getValue("name");
			float heading = Float.parseFloat(attributes.getValue("heading"));
			
			Tuple3f coord = new ESPoint3f();
			float altitudeMeters = Float.parseFloat(attributes.getValue("altitude"));
			float rigHeightFeet = Float.parseFloat(attributes.getValue("rig_height"));
			// Latitude and longitude are parsed as double and then narrowed to float.
			coord.x = (float) Double.parseDouble(attributes.getValue("latitude"));
			coord.y = (float) Double.parseDouble(attributes.getValue("longitude"));
			coord.z = (float)(altitudeMeters * 3.2808399);

			// Reuses a panorama the manager already knows, so a repeated id updates one object
			// instead of making two.
			ESPanorama panorama = this.getDelegate().networkForPanorama(panoramaId);
			if (panorama == null)
			{
				panorama = this.getDelegate().createNewPanorama(panoramaId);
			}
			panorama.setName(name);
			panorama.setHeading(heading);
			panorama.setLatitude(coord.x);
			panorama.setLongtitude(coord.y);
			panorama.setAltitudeMeters(altitudeMeters);
			panorama.setRigHeightFeet(rigHeightFeet);

			// The look restrictions are optional attributes; a pitch limit is set only when its
			// attribute is present.
			String up = attributes.getValue("look_up_restriction");
			if (up != null)
				panorama.setLookUpMaxPitch(Float.parseFloat(up));

			String down = attributes.getValue("look_down_restriction");
			if (down != null)
				panorama.setLookDownMinPitch(Float.parseFloat(down));

			this._panoramaCache.put(panoramaId, panorama);
		}
		else if (localName.equalsIgnoreCase("transition"))
		{
			String transitionId = attributes.getValue("id");
			long srcs = Long.parseLong(attributes.getValue("src"));
			Long longSrc = srcs;			
			long dests = Long.parseLong(attributes.getValue("dest"));
			Long longDest = dests;
			// Source and destination come only from this document's cache, so both panorama
			// elements must come before the transition that names them.
			ESPanorama panorama = this._panoramaCache.get(longSrc);
			ESPanorama destPanorama = this._panoramaCache.get(longDest);
			panorama.addConnectionsObject(destPanorama);

			// Also create a transition element
			if (transitionId != null && transitionId.length() > 0)
			{					
				// Transitions are stored only on panoramas that are ESPanoramaInternal. When an id
				// is present, hotspot_dir_phi and hotspot_dir_theta must parse as floats.
				if (panorama instanceof ESPanoramaInternal)
				{
					ESPanoramaInternal unresolved = (ESPanoramaInternal)panorama;
					long trid = Long.parseLong(transitionId);
					ESTransition transition = new ESTransition(trid);
					transition.setSrcPanoramaId(srcs);
					transition.setDestPanoramaId(dests);
					String phi = attributes.getValue("hotspot_dir_phi");
					String theta = attributes.getValue("hotspot_dir_theta");
					float fPhi = Float.parseFloat(phi);
					float fTheta = Float.parseFloat(theta);
					transition.setHotspotDirPhi(fPhi);
					transition.setHotspotDirTheta(fTheta);
					unresolved.addTransition(transition);
				}
			}
		}
	}

}
