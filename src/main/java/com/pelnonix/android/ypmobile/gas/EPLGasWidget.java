/*
 * Shows one recommended gas station as a fixed-height row. setLocation starts a radius search
 * through GasStationRequestManager, which later calls back with results or an error. pickStation
 * then chooses a station using the grade and result filter stored in RecordKeeper. Results are
 * also published in YPApplication.m_gasStations, and a click opens YPMMapActivity with the picked
 * index. Every visible change goes through Runnables posted to m_handler, so the loading,
 * no-result and station states swap on the thread that built the widget. Hosts call cleanup to
 * cancel a pending request.
 */
package com.pelnonix.android.ypmobile.gas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPMMapActivity;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class EPLGasWidget extends FrameLayout implements GasStationRequestManager.ResponseHandler, View.OnClickListener {

    /**
     * Cast from the constructor's Context, so constructing with a non-Activity context throws
     * ClassCastException; it is passed to the request manager as the requesting Activity.
     */
    private Activity m_app;
    private LayoutInflater m_inflater;
    private View m_itemView;
    private YPLocation m_location;
    /**
     * Created in __init with no Looper argument, so it is bound to the constructing thread; all
     * view updates are posted here rather than run directly from request callbacks.
     */
    private Handler m_handler;
    /**
     * 0 when the picked price is at or below the top price for the grade, 1 when at or below the
     * median, 2 otherwise; -1 until a pick assigns it.
     */
    private int         m_pickedStationRanking;
    /**
     * Last results handed over by processResults; null until the first response arrives.
     */
    GasStationResults   m_stationResults;
    /**
     * Index of the picked station in the list for the current grade; -1 means nothing is picked,
     * which makes onClick a no-op.
     */
    private int         m_nStationIdx= -1;
    private TextView    m_gasStationName;
    private TextView    m_gasStationAddress;
    private View        m_gasLoadingView;
    /**
     * Non-null only between starting a request in setLocation and either processResults or
     * __cancelTask.
     */
    private GasStationRequestManager.LatLongRadiusSortedRequest m_downloadTask = null;
    private YPCST       ypcst;

    /**
     * Grade and filter used by the last pick; setLocation resets both to -1 so the next
     * pickStation cannot match them and always reselects.
     */
    private int         m_currentGasGrade = -1;
    private int         m_currentEPLResultFilter = -1;

    // constructors - the hosting context must be an Activity
    public EPLGasWidget(Context context) {
        super(context);
        m_app = (Activity) context;
        __init();
    }

    public EPLGasWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_app = (Activity) context;
        __init();
    }
    
    /**
     * Cancels a still-pending request and clears the application-wide results it would have
     * filled; call when the host goes away.
     */
    public void cleanup() {
        __cancelTask();
    }
    
    private void __init() {
        setHapticFeedbackEnabled(true);
        m_handler = new Handler();
        m_stationResults = null;
        m_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /*
         *  Create view
        */
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                Utilities.convertDensityPixel(78, getContext()));
        // Full parent width and a fixed height of 78, converted by Utilities.convertDensityPixel.
        setLayoutParams(params);
        setBackgroundResource(R.drawable.list_item);
        
        // With attachToRoot true, inflate returns the root, so m_itemView is this widget itself
        // and the layout's children become its children.
        m_itemView = m_inflater.inflate(R.layout.eplgas_item, this, true);
        m_gasStationName = (TextView)m_itemView.findViewById(R.id.eplgas_station_name);
        m_gasStationAddress = (TextView)m_itemView.findViewById(R.id.eplgas_station_address);
        m_gasLoadingView = m_itemView.findViewById(R.id.eplgas_progress_container);
        
        setHapticFeedbackEnabled(true);
        // The whole row is clickable; onClick ignores taps until a station is picked.
        setOnClickListener(this);

        
    }
    
    public void setYPCST(YPCST y) {
        ypcst = y;
    }

    
    public void setLocation(YPLocation location) {
        // Identity check: passing the same object again keeps the current request or result, while
        // a different object with equal coordinates starts a new fetch.
        if(location == m_location)
            return;

        m_location = location;

        // Cancel first and reset the pick state so the old request is abandoned and pickStation is
        // forced to reselect for the new results.
        __cancelTask();
        m_currentGasGrade = -1;
        m_currentEPLResultFilter = -1;
        m_nStationIdx = -1;

        if(m_location == null) {
            __showNoGasView();
        }
        else {
            // The stored grade number is used as a GasTypes ordinal; a value outside the enum's
            // range throws here.
            GasStationDetails.GasTypes enumGasGrade = GasStationDetails.GasTypes.values()[RecordKeeper.getInstance().getGasGrade(true)];

            // Searches a 50.0 radius around the location for the stored grade; the answer arrives
            // later through onLatLongRadiusSortedResults or onError.
            m_downloadTask = GasStationRequestManager.getInstance().getLatLongRadiusSorted(
                    m_app,
                    this,
                    m_location.getLatitude(), m_location.getLongitude(),
                    50.0,
                    enumGasGrade);

            __showFetchingGasView();
        }
    }

    public YPLocation getLocation() {
        return m_location;
    }

    private void __cancelTask() {
        if(m_downloadTask != null) {
            m_downloadTask.cancel();
            m_downloadTask = null;
            // Application-wide results are cleared only when a request was pending; results from a
            // completed request stay published.
            YPApplication.getApplication().m_gasStations = null;
        }
    }

    private void __showGasView() {
        // update the views on the handler's thread
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                
                // The grade is read when the Runnable runs, and must be the grade pickStation used
                // so that m_nStationIdx indexes the same list.
                GasStationDetails.GasTypes enumGasGrade =  GasStationDetails.GasTypes.values()[RecordKeeper.getInstance().getGasGrade(true)];
                GasStationDetails station = m_stationResults.getStationList(enumGasGrade).get(m_nStationIdx);
                
                m_gasLoadingView.setVisibility(View.GONE);
                m_itemView.findViewById(R.id.eplgas_item_container).setVisibility(View.VISIBLE);

                
                m_gasStationName.setText(station.m_name);
                m_gasStationAddress.setText(station.m_full_address);

                // Elapsed time
                Date datePriceUpdated = station.getUpdateTimeForGrade(enumGasGrade);
                // Millisecond difference between now and the price update; an update 90 minutes
                // old gives 5,400,000 ms.
                Date dateDelta = new Date (new Date().getTime() - datePriceUpdated.getTime());

                // Setting and reading back a GMT calendar returns the same millisecond count, so
                // dividing by 1000 gives whole seconds: 5,400,000 ms becomes 5400 s and the text
                // "posted 1 hour ago".
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTime(dateDelta);
                String elapseString = getElapsedTimeString(cal.getTimeInMillis()/1000);

                ((TextView)m_itemView.findViewById(R.id.eplgas_update_time)).setText(elapseString);

                EPLGasRightAreaView viewRight = (EPLGasRightAreaView)m_itemView.findViewById(R.id.epl_gas_right_area);
                viewRight.setType(0);
                
                double distance = station.m_distance;
                // A zero or negative distance leaves the distance field as it was.
                if (distance > 0.0) {
                    viewRight.setDistance(distance);
                }
                
                double dPrice = station.getPriceForGrade(enumGasGrade);
                viewRight.setPrice(dPrice);
                viewRight.setGasGrade(enumGasGrade,true);
                
                // Passes the 0, 1 or 2 rank chosen by pickStation.
                viewRight.setStationRank(m_pickedStationRanking);
                
                viewRight.setVisibility(View.VISIBLE);

            }
        });
    }
    
    /**
     * Builds "posted N unit ago" from the largest whole unit, truncating: 7200 s gives "posted 2
     * hours ago", 172,799 s gives "posted 1 day ago". Anything over 604,800 s (7 days) returns an
     * empty string, blanking the update-time text.
     */
    private String getElapsedTimeString(long elapseSec) {
        StringBuilder elapseText = new StringBuilder();
        NumberFormat nf = DecimalFormat.getInstance();
        
        if (elapseSec <= 7*24*60L*60L) {
            elapseText.append("posted ");

            if (elapseSec >= 24*60L*60L) {
                long count = elapseSec/(24*60L*60L);
                elapseText.append(nf.format(count));
                if (count > 1) {
                    elapseText.append(" days ago");
                }
                else {
                    elapseText.append(" day ago");                    
                }
            }
            else
            if (elapseSec >= 60L*60L) {
                long count = elapseSec/(60L* 60L);
                elapseText.append(nf.format(count));
                if (count > 1) {
                    elapseText.append(" hours ago");
                }
                else {
                    elapseText.append(" hour ago");                    
                }
            }  
            else
            if (elapseSec >= 60L) {
                long count = elapseSec/60L;
                elapseText.append(nf.format(count));
                if (count > 1) {
                    elapseText.append(" mins ago");
                }
                else {
                    elapseText.append(" min ago");                    
                }
            }
            else {
                // Zero and negative values land here and take the singular form, e.g. 0 gives
                // "posted 0 sec ago".
                long count = elapseSec;
                elapseText.append(nf.format(count));
                if (count > 1) {
                    elapseText.append(" secs ago");
                }
                else {
                    elapseText.append(" sec ago");                    
                }
            }
        }

        return elapseText.toString();
    }
    
    
    /**
     * Shows only the progress container; the item and right area stay hidden until __showGasView
     * or __showNoGasView runs.
     */
    private void __showFetchingGasView() {

        m_handler.post(new Runnable() {
            @Override
            public void run() {
                
                m_gasLoadingView.setVisibility(View.VISIBLE);
                m_itemView.findViewById(R.id.eplgas_item_container).setVisibility(View.GONE);
                m_itemView.findViewById(R.id.epl_gas_right_area).setVisibility(View.GONE);
                
            }
        });
    }
    
    /**
     * Reuses the name, address and update-time fields for a fixed message and hides the right
     * area; the pick state is left unchanged.
     */
    private void __showNoGasView() {
        
        m_handler.post(new Runnable() {
            @Override
            public void run() {

                m_gasLoadingView.setVisibility(View.GONE);
                m_itemView.findViewById(R.id.eplgas_item_container).setVisibility(View.VISIBLE);
                m_itemView.findViewById(R.id.epl_gas_right_area).setVisibility(View.GONE);
                
                ((TextView)m_itemView.findViewById(R.id.eplgas_station_name)).setText("No Gas Prices info nearby.");
                ((TextView)m_itemView.findViewById(R.id.eplgas_station_address)).setText("Please try it later.");
                ((TextView)m_itemView.findViewById(R.id.eplgas_update_time)).setText("");
                
            }
        });
    }

    
    @Override
    public void onClick(View v) {
        if (m_nStationIdx < 0) {
            return;
        }

        if (isHapticFeedbackEnabled()) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        
        // The map activity receives only the picked index and grade; the station list itself was
        // published to YPApplication.m_gasStations in processResults.
        Intent intent = new Intent (getContext(), YPMMapActivity.class);

        intent.putExtra("business_list", true);
        intent.putExtra("type", "gas");
        intent.putExtra("what", "Gas Prices");
        intent.putExtra("gasgrade", RecordKeeper.getInstance().getGasGrade(true));
        intent.putExtra("station_id", 0);
        intent.putExtra("station_widget", m_nStationIdx);
        // CLEAR_TOP reuses an existing YPMMapActivity in the task and closes the activities above
        // it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        getContext().startActivity(intent);
        
        // The click is always reported to the omni logger, and to YPCST only when setYPCST has
        // supplied one.
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("prop6", "1799");
        props.put("eVar6", "1799");
        YPApplication.getApplication().getOmniLogger().track(props);
        
        if (ypcst != null) {
            ypcst.sendLinkClick("1799");
        }
    }
    
    @Override
    public void onError() {
        // Only swaps to the no-result view; no fields are reset.
        __showNoGasView();
    }

    @Override
    public void onCityStateSortedResults(GasStationResults results) {
        processResults(results);
    }

    @Override
    public void onLatLongRadiusSortedResults(GasStationResults results) {
        processResults(results);
    }
    
    private void processResults(GasStationResults results) {
        // Clearing m_downloadTask before publishing marks the request finished, so a later
        // __cancelTask leaves these published results in place.
        m_stationResults = results;
        m_downloadTask = null;
        YPApplication.getApplication().m_gasStations = m_stationResults;
        pickStation();
    }

    /**
     * Public so a host can reapply changed settings to the results already held. It re-picks only
     * when the stored grade or filter differs from the last pick; otherwise the view is left as
     * is.
     */
    public void pickStation() {
        // We've either gotten our results or had a problem with the request...
        if(m_stationResults == null) {
            __showNoGasView();
        }
        else {
            // Select the station here...
            int newGasGrade = RecordKeeper.getInstance().getGasGrade(true);   
            int newEPLResultFilter = RecordKeeper.getInstance().getGasEPLResultFilter();

            if ( (newGasGrade != m_currentGasGrade) || (newEPLResultFilter != m_currentEPLResultFilter)) {
                m_currentGasGrade = newGasGrade;
                m_currentEPLResultFilter = newEPLResultFilter;
                // Reset before selecting; every branch that finds a station overwrites these.
                m_pickedStationRanking = -1;
                
                GasStationDetails station = null;
                m_nStationIdx = -1;
                GasStationDetails.GasTypes enumGasGrade =  GasStationDetails.GasTypes.values()[newGasGrade];

                List<GasStationDetails> stationList = m_stationResults.getStationList(enumGasGrade);
                
                // A null or empty list leaves station null and m_nStationIdx at -1, so the
                // no-result view shows and clicks are ignored. The new grade and filter are
                // already recorded, so a repeat call with the same settings does nothing.
                if (stationList!= null && stationList.size() > 0) {
                    
                    Double dPriceTop = m_stationResults.getTopPriceForGrade(enumGasGrade);
                    Double dPriceMedian = m_stationResults.getMedianPriceForGrade(enumGasGrade);

                    // filter 1 picks the nearest station
                    if (newEPLResultFilter != 1) {

                            int nCount = 0;
                            
                            int nGoodStationCandidate = -1;
                            
                            // Scans in list order: the first station at or below the top price
                            // wins with rank 0; otherwise the first at or below the median is
                            // remembered. With top 3.10 and median 3.30, prices 3.45, 3.25, 3.05
                            // pick index 2 rank 0; 3.45, 3.25, 3.40 pick index 1 rank 1; 3.50,
                            // 3.60 pick index 0 rank 2.
                            Iterator<GasStationDetails> it = stationList.iterator();
                            while (it.hasNext()) {
                                station = it.next();

                                // A null entry ends the scan; later stations are not considered.
                                if (station == null) {
                                    break;
                                }
                                
                                Double dPrice = station.getPriceForGrade(enumGasGrade);
                                
                                if(dPrice <= dPriceTop) {
                                    m_nStationIdx = nCount;
                                    m_pickedStationRanking = 0;
                                    
                                    break;
                                    
                                } else {
                                
                                    // median
                                    if(dPrice <= dPriceMedian && nGoodStationCandidate < 0) {
                                        nGoodStationCandidate = nCount;
                                    }
                                }
                                     
                                nCount++;
                                
                            }  // while 
                            
                            // No top-priced station: fall back to the median candidate, else to
                            // the first station with rank 2.
                            if(m_nStationIdx < 0) {
                                if (nGoodStationCandidate >= 0) {
                                    m_nStationIdx = nGoodStationCandidate;
                                    m_pickedStationRanking = 1;
                                }
                                else {
                                    m_nStationIdx = 0;
                                    m_pickedStationRanking = 2;
                                }
                            }


                            if(m_nStationIdx >= 0) {
                                // Re-read from the list, because after a full scan the loop
                                // variable holds the last station, not the chosen one.
                                station = stationList.get(m_nStationIdx);
                            }

                    }
                    else {
                        // Nearest
                        m_nStationIdx = 0;
                        // The nearest filter always takes the first entry and only ranks it by the
                        // same two thresholds.
                        try {
                            station = stationList.get(m_nStationIdx);
                            if (station != null) {
                                Double dPrice = station.getPriceForGrade(enumGasGrade);

                                if(dPrice <= dPriceTop) {
                                    m_pickedStationRanking = 0;
                                }
                                else
                                if(dPrice <= dPriceMedian) {
                                    m_pickedStationRanking = 1;
                                }
                                else {
                                    m_pickedStationRanking = 2;
                                }
                            }
                        }
                        catch (IndexOutOfBoundsException e) {
                        }
                    }

                }
                // We've got our station, show the view or the not found string
                if(station == null) {
                    __showNoGasView();
                }
                else {
                    __showGasView();
                }
            }
        }
    }
 
}
