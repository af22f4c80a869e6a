/*
 * Moves the panorama view to a POI, tour or video-scape given by ID. Cached data from the shared
 * data manager is used when present; otherwise a network request is started with this view as its
 * listener, and each such path first clears _showedFailure. Completed requests are routed by their
 * method name. GetPanorama goes to the parent class, while POIByID, GetTour and TourByVideoScapeID
 * are unpacked from the "response" map and end in a panorama jump. Failures for these three
 * methods get their own message, and other failures go to the parent.
 */
package com.rallerex.android.panoramaui;

import android.content.Context;
import android.util.AttributeSet;

import com.rallerex.android.entity.ESPOI;
import com.rallerex.android.entity.ESPanoramaVista;
import com.rallerex.android.entity.ESTour;
import com.rallerex.android.xmlapi.ESDataManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ESPanoramaWrapperView extends ESPanoramaView2
{

    public ESPanoramaWrapperView(Context context)
    {
        super(context);
    }

    public ESPanoramaWrapperView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Jumps to the POI's primary dropoff vista with that vista's yaw and pitch; a POI with no
     * dropoff leaves the view unchanged.
     */
    private void handlePOI(ESPOI poi)
    {
        ESPanoramaVista vista = poi.getPrimaryDropoff();
        if (vista != null)
        {
            jumpToPanorama(vista.getPanoramaID(), vista.getYaw(), vista.getPitch());
        }
    }

    /**
     * Only the tour's first panorama ID is used, via the zero yaw and pitch overload; a null tour
     * or a null or empty ID list does nothing.
     */
    private void handleTour(ESTour tour)
    {
        if (tour != null)
        {
            List<Long> panIds = tour.getPanoramaIds();
            if (panIds != null && panIds.size() > 0)
            {
                jumpToPanorama(panIds.get(0));
            }
        }
    }

    /**
     * Only the first value the tour map's iterator returns is handled; a missing or non-map
     * "tours" value is ignored.
     */
    protected void handleRequestMethod_GetTour(Map<String, Object> map)
    {
        Object tours = map.get("tours");
        if (tours instanceof Map)
        {
            //noinspection unchecked
            Map<Long, ESTour> tourMap = (Map<Long, ESTour>) tours;
            Collection<ESTour> tourVals = tourMap.values();
            Iterator itr = tourVals.iterator();
            // eat one, if possible
            if (itr.hasNext())
            {
                ESTour tour = (ESTour) itr.next();
                handleTour(tour);
            }
        }
    }

    /**
     * Only the first POI of the "pois" list is used; a missing, non-list or empty value does
     * nothing.
     */
    protected void handleRequestMethod_POIByID(Map<String, Object> map)
    {
        Object poiObj = map.get("pois");
        if (poiObj instanceof List)
        {
            @SuppressWarnings("unchecked")
            List<ESPOI> poiList = (List<ESPOI>) poiObj;
            if (poiList.size() > 0)
            {
                handlePOI(poiList.get(0));
            }
        }
    }

    public void jumpToPOI(long poiId)
    {
        ESDataManager dm = ESDataManager.sharedDataManager();
        // NOTE: for the purposes of the wrapper, it will start this request
        ESPOI poi = dm.retrievePOI(poiId);
        // With no cached POI, the request runs asynchronously and its result comes back through
        // requestCompleted as a POIByID response.
        if (poi == null)
        {
            _showedFailure = false;
            dm.startPOIByID(poiId, null, this);
        }
        else
        {
            handlePOI(poi);
        }
    }

    /**
     * Opens the panorama looking at yaw 0 and pitch 0.
     */
    public void jumpToPanorama(long panoramaId)
    {
        jumpToPanorama(panoramaId, 0.0f, 0.0f);
    }

    public void jumpToTour(long tourId)
    {
        ESDataManager dm = ESDataManager.sharedDataManager();
        // NOTE: for the purposes of the wrapper, it will start this request
        ESTour tour = dm.networkForTour(tourId);
        // With no cached tour, the result comes back through requestCompleted as a GetTour
        // response.
        if (tour == null)
        {
            _showedFailure = false;
            dm.startGetTourById(tourId, null, this);
        }
        else
        {
            handleTour(tour);
        }
    }

    public void jumpToVideoScape(long videoScapeId)
    {
        // There is no cache lookup here; the response is handled like a tour, jumping to its first
        // panorama.
        _showedFailure = false;
        ESDataManager.sharedDataManager().startTourByVideoScapeID(videoScapeId, null, this);
    }

    @Override
    public void requestCompleted(Map<String, Object> m)
    {
        if (!(m == null))
        {
            Map<String, Object> requestMap = getRequestMap(m);
            String requestMethod = getRequestMethod(requestMap);
            // A GetPanorama response is passed to the parent whole; other methods need a
            // "response" map, and unknown methods are dropped silently.
            if (requestMethod.equals("GetPanorama"))
            {
                // treat this appropriately
                super.handleRequestMethod_GetPanorama(m);
            }
            else
            {
                Object response = m.get("response");
                if (response instanceof Map)
                {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> responseDataMap = (Map<String, Object>) response;
                    if (requestMethod.equals("POIByID"))
                    {
                        handleRequestMethod_POIByID(responseDataMap);
                    }
                    else if (requestMethod.equals("GetTour") || requestMethod.equals("TourByVideoScapeID"))
                    {
                        handleRequestMethod_GetTour(responseDataMap);
                    }
                }
            }
        }
    }

    @Override
    public void requestFailed(Map<String, Object> m)
    {
        if (m != null)
        {
            Map<String, Object> requestMap = getRequestMap(m);
            String requestMethod = getRequestMethod(requestMap);
            String defaultMsg = null;
            // A null method is reported with an internal-error message instead of being passed to
            // the parent.
            if (requestMethod == null)
            {
                defaultMsg = "Internal error: API request method is null";
            }
            else if (requestMethod.equals("GetTour") || requestMethod.equals("TourByVideoScapeID"))
            {
                // treat the .failed appropriately
                defaultMsg = "Failed to obtain tour meta data";
            }
            else if (requestMethod.equals("POIByID"))
            {
                defaultMsg = "Failed to obtain POI meta data";
            }
            // A non-null message means the method was one of the three handled here.
            if (!(defaultMsg == null))
            {
                // if these methods were handled
                maybeShowFailureFromAPIRequest(m, defaultMsg);
            }
            else
            {
                // treat other fail requests
                super.requestFailed(m);
            }
        }
    }
}
