/*
 * Looks up a radius and type for a location through a wrapped SyndicationTask on a v1 path and
 * parses the reply into RestaurantRadius. Latitude and longitude are set through the setters
 * before execute.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.RestaurantRadius;

import org.json.JSONObject;

public final class RestaurantRadiusTask extends Task {

    private final SyndicationTask mTask;

    public RestaurantRadiusTask(Context context) {
        this.mTask = new SyndicationTask(context);
        // This local variable is the same object as mTask, so setting the path and params on it
        // configures the field.
        SyndicationTask syndicationTask = this.mTask;
        syndicationTask.setPath("v1/locations/radius_and_type");
        // Every request from this task carries ypc[no_log] set to true.
        syndicationTask.setParam("ypc[no_log]", Boolean.TRUE);
    }

    @Override
    public RestaurantRadius execute() throws Exception {
        JSONObject jsonObject = mTask.execute();
        return RestaurantRadius.Companion.parse(jsonObject);
    }

    public final void setLatitude(double lat) {
        mTask.setParam("lat", String.valueOf(lat));
    }

    public final void setLongitude(double lon) {
        mTask.setParam("lon", String.valueOf(lon));
    }
}
