/*
 * Base for prioritized HTTP GET tasks run on the shared executor. Subclasses supply the base URL,
 * a priority and the success and error callbacks. run appends the zzd parameters, fetches the body
 * and passes it through zzak.zza to zzc. On failure it reports to zzb with type 1 for a missing or
 * malformed URL, or type 2 for HTTP or I/O failures.
 */
package com.google.android.gms.internal.skipjack;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class zzx implements Runnable, Comparable {
    private int zzb;
    /**
     * Cancellation flag set by zzt.zzb from another thread, which is why it is volatile; zzb
     * counts connection retries.
     */
    protected volatile boolean zzc;
    private final zzt zza;
    public final Map<String, String> zzd;

    protected abstract String zza();
    public abstract void zzb(int errorType, String errorDesc);
    public abstract void zzc(String body);
    protected abstract int zzd();

    zzx(zzt requestManager) {
        this.zzb = 0;
        this.zzc = false;
        this.zzd = new HashMap<String, String>();
        this.zza = requestManager;
    }

    /**
     * Trims keys and values and turns nulls into empty strings; a blank key is ignored, and a
     * repeated key replaces the earlier value.
     */
    public final void zzg(String key, String value) {
        String paramName = "";
        String paramValue = "";

        if (key != null) {
            paramName = key.trim();
        }
        if (value != null) {
            paramValue = value.trim();
        }
        if (paramName.length() != 0) {
            zzd.put(paramName, paramValue);
        }
    }

    @Override
    public final int compareTo(Object obj) {
        zzx task = (zzx) obj;
        if (task != null) {
            return zzd() - task.zzd();
        }
        return -1;
    }

    @Override
    public final void run() {
        if (zzc) {
            return;
        }


        URL parsedUrl = null;
        try {
            if (TextUtils.isEmpty(zza())) {
                parsedUrl = null;
            } else {
                Uri.Builder uriBuilder = Uri.parse(zza()).buildUpon();
                // HashMap iteration gives no fixed order to the query parameters.
                for (String param : this.zzd.keySet()) {
                    uriBuilder.appendQueryParameter(param, this.zzd.get(param));
                }
                parsedUrl = new URL(uriBuilder.build().toString());
            }

            if (parsedUrl == null) {
                zzb(1, "URL should not be null.");
                return;
            }
        }
        catch (MalformedURLException ex) {
            zzb(1, ex.toString());
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) parsedUrl.openConnection();
            connection.setRequestProperty("User-Agent", zzaf.zza());
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();

            int resp = connection.getResponseCode();
            // Only 2xx counts as success; for example, a 404 yields error 2 with "HTTP status
            // code: 404".
            if (resp < 200 || resp >= 300) {
                connection.disconnect();
                zzb(2, new StringBuilder(29).append("HTTP status code: ").append(resp).toString());
                return;
            }
        }
        catch (IOException ex) {
            if (connection != null) {
                connection.disconnect();
            }
            if (zzc) {
                return;
            }
            // Connection failures are retried by resubmitting this task up to three times, so at
            // most four attempts run before error 2 is reported. A cancelled task stops silently.
            int retryTimes = 3;
            if (this.zzb >= retryTimes) {
                zzb(2, ex.toString());
                return;
            }

            this.zzb++;
            this.zza.zza.execute(this);
            return;
        }

        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
            String responseBody = null;

            if (inputStream != null) {
                BufferedReader breader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder body = new StringBuilder();
                String line;

                // Each line is rejoined with a trailing newline, so an empty stream gives an empty
                // string, while a null stream passes null to zzak.zza.
                while ((line = breader.readLine()) != null) {
                    body.append(line);
                    body.append("\n");
                }
                responseBody = body.toString();
            }

            zzc(zzak.zza(responseBody));
        }
        catch (IOException ex) {
            zzb(2, ex.toString());
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (IOException ex) { }
            // Once a response is accepted, the connection is released on every path, including
            // read failures.
            connection.disconnect();
        }
    }
}
