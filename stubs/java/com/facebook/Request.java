/*
 * Stands in for the Graph request of the Facebook SDK 3.x (com.facebook.Request), which the served
 * SDK (8.x) replaced with GraphRequest; FacebookGraphUserTask asks it for the "me" user. No
 * Session opens here (see Session), so the request answers with an error and no user.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback m_callback;

    private Request(GraphUserCallback callback) {
        m_callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public Response executeAndWait() {
        Response response = new Response("Session is not open");
        m_callback.onCompleted(null, response);
        return response;
    }
}
