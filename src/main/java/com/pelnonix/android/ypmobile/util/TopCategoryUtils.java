package com.pelnonix.android.ypmobile.util;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.task.TopCategoriesTask;

import java.util.UUID;

/**
 * Background task. Id 1 refreshes top categories, with args[0] naming what changed
 * (AppSession.USER or AppSession.LOCATION). Any other id does nothing.
 */
public class TopCategoryUtils extends Task<Void> {

    public static final Object LOCATION_GET_CATEGORY_MUTEX = new Object();

    
    private final int 			m_id;
    private final Context       mContext;
    private final Object[] 		m_args;

    public TopCategoryUtils(Context ctx, int id, Object...args){
        super();
        mContext = ctx;
        m_id = id;
        m_args = args;
    }

    // execute() ---------------------------------------------------
    public Void execute() throws Exception {

        // Exceptions are printed and swallowed, so execute() returns null without throwing.
        try{
            switch(m_id){
                case 1:
                    runTaskGetTopCategories(m_args);
                    break;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    // run TaskGetTopCategories --------------------------------------------
    private void runTaskGetTopCategories(Object... task_args){
        // Holding the mutex keeps the comparison with the last user/location and its update
        // together across concurrent tasks.
        synchronized(LOCATION_GET_CATEGORY_MUTEX){

            String whichChange = (String)task_args[0];

            User curUser = Data.appSession().getUser();
            Location curLocation = Data.appSession().getLocation();

            // nothing to do without both a user and a location
            if(curUser == null || curLocation == null){
                return;
            }

            // check if latest user is same as previous user (from last top category call)
            if(whichChange.equals(AppSession.USER)){

                User prevUser = Data.appSession().getLatCategoryUser();

                // Users are compared by access token string.
                if(prevUser != null && curUser.accessToken.token.equals(prevUser.accessToken.token)){
                    return; // same user, do nothing
                }

            }
            // check if latest location is same as previous location (from last top category call)
            else if(whichChange.equals(AppSession.LOCATION)){

                Location prevLocation = Data.appSession().getLatCategoryLocation();

                // A location counts as unchanged if the coordinates match exactly or the full name
                // matches.
                if(prevLocation != null
                        && ((curLocation.latitude == prevLocation.latitude
                                    && curLocation.longitude == prevLocation.longitude)
                            || curLocation.fullName.equals(prevLocation.fullName))){
                    return; // same location, do nothing
                }
            }

            // trigger top category task
            TopCategoriesTask tcTask = new TopCategoriesTask(mContext);
            String uuid = UUID.randomUUID().toString();
            tcTask.setRequestId(uuid);
            tcTask.setLocation(curLocation);

            // The request only runs for YP-signed-in users with promos. The remembered
            // user/location is only updated once it has succeeded, so a skipped or failed call
            // never suppresses a later one.
            if(curUser.isSignedInToYP() && curUser.profile.promos != null){
                tcTask.setAccessToken(curUser.accessToken);

                // execute task in same background thread
                try {
                    // Runs on this thread while still holding the mutex.
                    tcTask.execute();

                    // remember the user/location used for this call
                    Data.appSession().setLatCategoryUser(curUser);
                    Data.appSession().setLatCategoryLocation(curLocation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } // end mutex

    }
}
