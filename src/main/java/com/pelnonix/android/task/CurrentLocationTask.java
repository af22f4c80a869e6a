package com.pelnonix.android.task;

import android.content.Context;
import android.location.Location;

@Deprecated
public class CurrentLocationTask extends Task<Location> {

    private LastLocationTask m_llt;



    public CurrentLocationTask(Context context) {
        m_llt = new LastLocationTask(context);
    }



    @Override
    public Location execute() throws Exception {
        Location location = m_llt.execute();
        // If location is null ...
        long startTime = getCurrentTime();
        // Polls once a second for about 5 s; across both loops the call can take roughly 10 s.
        while ((getCurrentTime() - startTime) < 5000 && location == null) {
            // Wait up to 5s to see that we can get a decent location
            Thread.sleep(1000);
            location = m_llt.execute();
        }

        if(location == null)
            throw new Exception("No Location");

        // Here, location is not null
        // If location is old (> 5 min) ...
        startTime = getCurrentTime();
        // A fix is stale at 300000 ms (5 minutes); this loop can end with a stale fix, which the
        // check below rejects.
        while ((getCurrentTime() - startTime) < 5000 && (getCurrentTime() - location.getTime()) >= 300000) {
            // Wait up to 5s to see that we can get a decent location
            Thread.sleep(1000);
            location = m_llt.execute();
        }

        // Here, location is valid, or we don't have a decent location
        if((getCurrentTime() - location.getTime()) > 300000)
            throw new Exception("No Location");


        return location;
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
