/*
 * Sends a tracking request to one URL on a background thread and counts 200, 201 and 202 responses
 * as success. The result and the URL go to the listener on the UI thread through onPostExecute.
 */
package com.pelnonix.android.ypmobile.ypcst;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class YPCSTRequest extends AsyncTask<String, Void, Boolean> {
    YPCSTListener listener;
    String urlString;

    public YPCSTRequest(YPCSTListener listener) {
        this.listener = listener;
    }

    private Boolean fetch(String urlString) {
        HttpURLConnection urlConn = null;
        // Stored so that onPostExecute can pass it to the listener.
        this.urlString = urlString;
        try {
            URL url = new URL(urlString);
            urlConn = (HttpURLConnection) url.openConnection();
            // Reading the response code connects; the response body is never read.
            int responseCode = urlConn.getResponseCode();
            if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_ACCEPTED)
                    || (responseCode == HttpURLConnection.HTTP_CREATED)) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

        // Any other status, such as 404, or an IOException gives false.
        return false;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // Only the first URL is fetched; any further arguments are ignored.
        return fetch(urls[0]);
    }

    protected void onPostExecute(Boolean success) {
        if (listener != null)
            listener.onYPCSTCompleted(success == Boolean.TRUE, urlString);
    }
}
