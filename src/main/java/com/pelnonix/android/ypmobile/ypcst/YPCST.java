/*
 * Each send method first asks the validator whether its event may go now; if so, event builds the
 * base URI and the method appends that event's own parameters. event puts the event path and the
 * ypcst_key resource into the path, then adds aid, ptid, vrid and this instance's current request
 * id as rid. send turns the builder into a URL, logs it, and hands it to a YPCSTRequest with this
 * instance as its YPCSTListener, whose onYPCSTCompleted logs the outcome.
 */
package com.pelnonix.android.ypmobile.ypcst;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.data.Data;

import java.util.HashMap;
import java.util.UUID;

/**
 * The older YPCST tracker of the Java screens: one instance per page request, kept by name
 * (get/put) so that widgets log under the page's request id. Each event is a GET on the YPCST
 * server; YPCSTValidator keeps the order Request, Impression, clicks for one request id.
 */
public class YPCST implements YPCSTListener {

    /**
     * One listing of an impression or ad click. position and moi are left out when 0.
     */
    public static class Listing {
        public String type;
        public String impressionId;
        public String ypId;
        public String listingId;
        public String contentProvider;
        public String itemId;
        public String srid;
        public int position;
        public int moi;
    }

    /**
     * Shared by all threads, so every access locks on the map; get returns null for an unknown
     * name, and put replaces any instance already under that name.
     */
    private static final HashMap<String, YPCST> s_instances = new HashMap<String, YPCST>();

    private final YPCSTValidator m_validator = new YPCSTValidator(this);
    /**
     * Random until setRequestId is called; it goes out as rid on every event.
     */
    private String m_requestId = UUID.randomUUID().toString();

    public static YPCST get(String name) {
        synchronized (s_instances) {
            return s_instances.get(name);
        }
    }

    public static void put(String name, YPCST ypcst) {
        synchronized (s_instances) {
            s_instances.put(name, ypcst);
        }
    }

    public static void logd(String message) {
        // Messages are dropped unless the ypcstLog debug setting is on.
        if (Data.debugSettings().ypcstLog().get()) {
            Log.d("YPCST", message);
        }
    }

    public String getRequestId() {
        return m_requestId;
    }

    /**
     * Starts a new request under the given id, or under a new random one for null.
     */
    public void setRequestId(String requestId) {
        m_requestId = requestId != null ? requestId : UUID.randomUUID().toString();
        // The new id starts a fresh sequence, so the validator's record for the previous id is
        // cleared.
        m_validator.clear();
    }

    public void sendRequest(String pageId) {
        // When the validator refuses, nothing is sent and the caller is not told.
        if (m_validator.checkRequest()) {
            send(event("n").appendQueryParameter("v", pageId));
        }
    }

    /**
     * One impression for all the listings, each field joined with "_" in listing order.
     */
    public void sendImpression(Listing[] listings) {
        if (!m_validator.checkImpression()) {
            return;
        }
        Uri.Builder uri = event("i");
        // Every name is always sent, one slot per listing: two listings of type a and b with
        // positions 3 and 0 give t=a_b and poi=3_. An empty array sends every parameter with an
        // empty value.
        String[] names = {"t", "iid", "ypid", "lid", "cp", "itid", "srid", "poi", "moi"};
        for (String name : names) {
            StringBuilder value = new StringBuilder();
            for (int n = 0; n < listings.length; n++) {
                if (n > 0) {
                    value.append('_');
                }
                String field = field(listings[n], name);
                // A null field leaves its slot empty, so the slots of later listings keep their
                // index.
                if (field != null) {
                    value.append(field);
                }
            }
            uri.appendQueryParameter(name, value.toString());
        }
        send(uri);
    }

    public void sendAdClick(String clickId, Listing listing) {
        if (m_validator.checkAdClick()) {
            Uri.Builder uri = event("c").appendQueryParameter("linkid", clickId);
            // Unlike the impression, null or empty fields are left out entirely; a null listing
            // sends only linkid.
            for (String name : new String[] {"t", "iid", "ypid", "lid", "cp", "itid", "srid", "poi", "moi"}) {
                String field = field(listing, name);
                if (!TextUtils.isEmpty(field)) {
                    uri.appendQueryParameter(name, field);
                }
            }
            send(uri);
        }
    }

    public void sendLinkClick(String clickId) {
        if (m_validator.checkLinkClick()) {
            send(event("lc").appendQueryParameter("linkid", clickId));
        }
    }

    @Override
    public void onYPCSTCompleted(boolean success, String url) {
        logd((success ? "sent " : "FAILED ") + url);
    }

    /**
     * A null listing gives null for every name.
     */
    private static String field(Listing listing, String name) {
        if (listing == null) {
            return null;
        }
        switch (name) {
            case "t": return listing.type;
            case "iid": return listing.impressionId;
            case "ypid": return listing.ypId;
            case "lid": return listing.listingId;
            case "cp": return listing.contentProvider;
            case "itid": return listing.itemId;
            case "srid": return listing.srid;
            case "poi": return listing.position != 0 ? String.valueOf(listing.position) : null;
            // Any name other than those above, "moi" included, lands here.
            default: return listing.moi != 0 ? String.valueOf(listing.moi) : null;
        }
    }

    private Uri.Builder event(String path) {
        YPApplication app = YPApplication.getApplication();
        // Path and key are appended without escaping, while query values are escaped: for path "i"
        // the URL is the base, then /i/ and the key, then ?aid=ypmandroid&ptid=…&vrid=…&rid=….
        return Uri.parse(Data.debugSettings().ypcstUrl().get()).buildUpon()
                .appendEncodedPath(path)
                .appendEncodedPath(app.getString(R.string.ypcst_key))
                .appendQueryParameter("aid", "ypmandroid")
                .appendQueryParameter("ptid", app.getString(R.string.syndication_partner_id))
                .appendQueryParameter("vrid", Data.appSettings().uniqueAppId().get())
                .appendQueryParameter("rid", m_requestId);
    }

    private void send(Uri.Builder uri) {
        String url = uri.build().toString();
        logd(url);
        // This instance is passed as the request's listener.
        new YPCSTRequest(this).execute(url);
    }
}
