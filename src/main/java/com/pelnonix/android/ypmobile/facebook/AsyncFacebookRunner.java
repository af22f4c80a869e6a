/*
 * Runs Graph requests of a Facebook session off the caller's thread and reports each outcome to a
 * listener. Every call to request starts its own thread, so concurrent requests finish in no fixed
 * order. Every listener method is called on that worker thread, with a null state.
 */
package com.pelnonix.android.ypmobile.facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a Facebook session's Graph requests on a thread of their own and reports to the listener
 * from that thread.
 */
public class AsyncFacebookRunner {
    /** A request's outcome; state is the object given with the request, if any. */
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    private final Facebook m_facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        m_facebook = facebook;
    }

    public void request(final String graphPath, final RequestListener listener) {
        new Thread(() -> {
            try {
                String response = m_facebook.request(graphPath);
                // A reply that parses as a JSON object holding an "error" object counts as a
                // server error. Anything that is not a JSON object comes back from optError as
                // null and is passed to onComplete as text.
                JSONObject error = optError(response);
                if (error != null) {
                    listener.onFacebookError(new FacebookError(error.optString("message"), error.optString("type")), null);
                } else {
                    listener.onComplete(response, null);
                }
            } catch (MalformedURLException e) {
                listener.onMalformedURLException(e, null);
            } catch (FileNotFoundException e) {
                listener.onFileNotFoundException(e, null);
            } catch (IOException e) {
                listener.onIOException(e, null);
            }
        }).start();
    }

    private static JSONObject optError(String response) {
        try {
            return new JSONObject(response).optJSONObject("error");
        } catch (JSONException e) {
            return null;
        }
    }
}
