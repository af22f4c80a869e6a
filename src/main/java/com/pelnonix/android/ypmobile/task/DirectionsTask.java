/*
 * Requests directions through a wrapped SyndicationTask on the directions path and parses the JSON
 * reply into DirectionsData. Both endpoints must be set before execute.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.DirectionsData;

import org.json.JSONObject;

public final class DirectionsTask extends Task {

    private final SyndicationTask mTask;

    public DirectionsTask(Context context) {
        mTask = new SyndicationTask(context);
        mTask.setPath("v2/directions");
    }

    @Override
    public DirectionsData execute() throws Exception {
        JSONObject jsonObject = mTask.execute();
        return DirectionsData.Companion.parse(jsonObject);
    }

    /**
     * Writes end_lat and end_lon as decimal strings; calling it again overwrites the destination.
     */
    public final void setEndLocation(double lat, double lon) {
        mTask.setParam("end_lat", String.valueOf(lat));
        mTask.setParam("end_lon", String.valueOf(lon));
    }

    /**
     * Sets the start point the same way as the end, using start_lat and start_lon.
     */
    public final void setStartLocation(double lat, double lon) {
        mTask.setParam("start_lat", String.valueOf(lat));
        mTask.setParam("start_lon", String.valueOf(lon));
    }

}
