package com.pelnonix.android.ypmobile.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.pelnonix.android.util.DataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The Facebook session of the older sign-in screens: single sign-on through the Facebook app
 * (the result comes back to the activity's onActivityResult under request code 32665 and is
 * handed to authorizeCallback), the token it gives, and Graph requests made with that token.
 */
public class Facebook {
    public static final int SSO_REQUEST_CODE = 32665;
    static final String GRAPH_URL = "https://graph.facebook.com/";
    private static final String REST_URL = "https://api.facebook.com/restserver.php";

    /** The sign-in's outcome. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String m_appId;
    private String m_accessToken;
    private long m_accessExpires;
    private DialogListener m_authListener;

    public Facebook(String appId) {
        m_appId = appId;
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    /** When the token runs out, in milliseconds since the epoch; 0 when there is none. */
    public long getAccessExpires() {
        return m_accessExpires;
    }

    public boolean isSessionValid() {
        return m_accessToken != null && (m_accessExpires == 0 || System.currentTimeMillis() < m_accessExpires);
    }

    /**
     * Asks the Facebook app to sign the user in for these permissions. Without the Facebook app
     * the listener gets onError and nobody is signed in.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        m_authListener = listener;
        Intent intent = new Intent();
        intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        intent.putExtra("client_id", m_appId);
        if (permissions.length > 0) {
            intent.putExtra("scope", TextUtils.join(",", permissions));
        }
        try {
            activity.startActivityForResult(intent, SSO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            m_authListener = null;
            listener.onError(new DialogError("The Facebook app is not available to sign in"));
        }
    }

    /** Takes the Facebook app's answer: a token and its lifetime, an error, or a cancel. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        DialogListener listener = m_authListener;
        if (requestCode != SSO_REQUEST_CODE || listener == null) {
            return;
        }
        m_authListener = null;
        if (resultCode != Activity.RESULT_OK) {
            if (data != null && data.getStringExtra("error") != null) {
                listener.onError(new DialogError(data.getStringExtra("error")));
            } else {
                listener.onCancel();
            }
            return;
        }
        String error = data == null ? "no answer" : data.getStringExtra("error");
        if (error != null) {
            listener.onFacebookError(new FacebookError(error, data == null ? null : data.getStringExtra("error_type")));
            return;
        }
        Bundle values = data.getExtras();
        m_accessToken = values.getString("access_token");
        String expiresIn = String.valueOf(values.get("expires_in"));
        m_accessExpires = TextUtils.isDigitsOnly(expiresIn) && !"0".equals(expiresIn)
                ? System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L : 0;
        if (m_accessToken == null) {
            listener.onFacebookError(new FacebookError("No access token in the answer", null));
        } else {
            listener.onComplete(values);
        }
    }

    /**
     * Runs a REST dialog action (e.g. stream.publish) with these parameters and the session's token;
     * the listener hears the server's answer on the activity's thread.
     */
    public void dialog(Activity activity, String action, Bundle parameters, DialogListener listener) {
        new Thread(() -> {
            Bundle values = new Bundle();
            FacebookError error = null;
            try {
                StringBuilder url = new StringBuilder(REST_URL).append("?method=").append(action)
                        .append("&format=json&access_token=").append(URLEncoder.encode(String.valueOf(m_accessToken), "UTF-8"));
                for (String key : parameters.keySet()) {
                    url.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
                }
                values.putString("response", get(url.toString()));
            } catch (IOException e) {
                error = new FacebookError(e.getMessage(), null);
            }
            FacebookError failure = error;
            activity.runOnUiThread(() -> {
                if (failure != null) listener.onFacebookError(failure);
                else listener.onComplete(values);
            });
        }).start();
    }

    /** The session shows no window of its own, so a new screen orientation leaves nothing to lay out again. */
    public void rotate() {
    }

    /** Ends the session on the server, forgets the token and the Facebook cookies, and gives the server's answer. */
    public String logout(Context context) throws IOException {
        try {
            return get(REST_URL + "?method=auth.expireSession&format=json&access_token="
                    + URLEncoder.encode(String.valueOf(m_accessToken), "UTF-8"));
        } finally {
            CookieManager.getInstance().removeAllCookie();
            m_accessToken = null;
            m_accessExpires = 0;
        }
    }

    /** A Graph request for the path with the session's token; the answer's text. */
    String request(String graphPath) throws IOException {
        return get(GRAPH_URL + graphPath + "?format=json&access_token="
                + URLEncoder.encode(String.valueOf(m_accessToken), "UTF-8"));
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new String(DataUtil.readInputStream(in), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
