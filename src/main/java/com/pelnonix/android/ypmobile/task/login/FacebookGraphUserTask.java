/*
 * Fetches the Facebook user for a session by running a Graph "me" request synchronously. The
 * request's callback stores the user in a field, and execute reads that field after the request
 * returns.
 */
package com.pelnonix.android.ypmobile.task.login;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.pelnonix.android.task.Task;

public class FacebookGraphUserTask extends Task<GraphUser> implements Request.GraphUserCallback {
    Request m_request;
    GraphUser m_graphUser;
    public FacebookGraphUserTask(Session session) {
        m_request = Request.newMeRequest(session, this);
        m_graphUser = null;
    }

    /**
     * Returns null when the callback delivered no user, or when executeAndWait throws, because any
     * exception is caught and dropped.
     */
    @Override
     public GraphUser execute() throws Exception {
        GraphUser user = null;
        try {
            m_request.executeAndWait();
            user = m_graphUser;
        } catch (Exception e) {
        }
        return user;
    }

    @Override
    public void onCompleted(GraphUser graphUser, Response response) {
        m_graphUser = graphUser;
    }
}
