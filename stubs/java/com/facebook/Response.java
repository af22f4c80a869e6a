/*
 * Stands in for the Graph response of the Facebook SDK 3.x (com.facebook.Response), which the
 * served SDK (8.x) replaced with GraphResponse. Only the error of a request is carried.
 */
package com.facebook;

public class Response {
    private final String m_error;

    Response(String error) {
        m_error = error;
    }

    public String getError() {
        return m_error;
    }
}
