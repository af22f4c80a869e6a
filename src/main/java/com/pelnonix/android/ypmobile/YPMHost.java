package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.geolocation.YPLocationChangeListener;
import com.pelnonix.android.ypmobile.tracking.ClickLogger;
import com.pelnonix.android.ypmobile.tracking.ImpressionLogger;
import com.pelnonix.android.ypmobile.tracking.OmniLogger;
import com.pelnonix.android.ypmobile.tracking.RequestLogger;

import java.util.ArrayList;

/**
 * The gen-1 launcher, published as YPM.manager while it lives: an ActivityGroup that runs the old
 * screens as child activities, one shown at a time, with a back stack of their ids. It keeps the
 * loggers those screens report to, the location they share and the listeners told of its changes.
 */
public class YPMHost extends ActivityGroup {

    private final ArrayList<String> m_childIds = new ArrayList<String>();
    private final ArrayList<Intent> m_childIntents = new ArrayList<Intent>();
    private final ArrayList<YPLocationChangeListener> m_locationListeners = new ArrayList<YPLocationChangeListener>();

    private OmniLogger m_omniLogger;
    private ClickLogger m_clickLogger;
    private RequestLogger m_requestLogger;
    private ImpressionLogger m_impressionLogger;
    private String m_requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loggers build their Syndication from YPM.manager, so it is set first.
        YPM.manager = this;
        m_omniLogger = new OmniLogger();
        m_clickLogger = new ClickLogger();
        m_requestLogger = new RequestLogger();
        m_impressionLogger = new ImpressionLogger();
    }

    @Override
    protected void onDestroy() {
        m_clickLogger.flush();
        m_requestLogger.flush();
        m_impressionLogger.flush();
        if (YPM.manager == this) {
            YPM.manager = null;
        }
        super.onDestroy();
    }

    public void startChildActivity(String id, Intent intent) {
        startChildActivity(id, intent, false);
    }

    /**
     * Starts (or restarts with the new intent) the child under id and shows it. An id already on
     * the stack takes the screens above it off; clear empties the stack, so the new child becomes
     * the one that back leaves the host from.
     */
    public void startChildActivity(String id, Intent intent, boolean clear) {
        LocalActivityManager manager = getLocalActivityManager();
        if (clear) {
            manager.removeAllActivities();
            m_childIds.clear();
            m_childIntents.clear();
        } else if (m_childIds.contains(id)) {
            popChildrenFrom(m_childIds.indexOf(id));
        }
        Intent launch = new Intent(intent);
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Window window = manager.startActivity(id, launch);
        m_childIds.add(id);
        m_childIntents.add(intent);
        setContentView(window.getDecorView());
    }

    /**
     * A child that finishes leaves the stack; the one below it is shown again, or the host
     * finishes when none is left.
     */
    @Override
    public void finishFromChild(Activity child) {
        LocalActivityManager manager = getLocalActivityManager();
        for (int i = m_childIds.size() - 1; i >= 0; i--) {
            if (manager.getActivity(m_childIds.get(i)) == child) {
                popChildrenFrom(i);
                break;
            }
        }
        if (m_childIds.isEmpty()) {
            finish();
        } else {
            int top = m_childIds.size() - 1;
            Window window = manager.startActivity(m_childIds.get(top), m_childIntents.get(top));
            setContentView(window.getDecorView());
        }
    }

    private void popChildrenFrom(int index) {
        while (m_childIds.size() > index) {
            int last = m_childIds.size() - 1;
            getLocalActivityManager().destroyActivity(m_childIds.remove(last), true);
            m_childIntents.remove(last);
        }
    }

    public void exitApplication() {
        finish();
    }

    public int getDeviceOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public OmniLogger getOmniLogger() {
        return m_omniLogger;
    }

    public ClickLogger getClickLogger() {
        return m_clickLogger;
    }

    public RequestLogger getRequestLogger() {
        return m_requestLogger;
    }

    public ImpressionLogger getImpressionLogger() {
        return m_impressionLogger;
    }

    public LocationUtil getLocationUtil() {
        return ((YPApplication) getApplication()).getLocationUtil();
    }

    public YPLocation getYPLocation() {
        return ((YPApplication) getApplication()).getYPLocation();
    }

    /**
     * Keeps the location in the application, where every screen reads it, and tells each
     * registered listener of it.
     */
    public void setYPLocation(YPLocation location) {
        ((YPApplication) getApplication()).setYPLocation(location);
        for (YPLocationChangeListener listener : new ArrayList<YPLocationChangeListener>(m_locationListeners)) {
            listener.onLocationChange(location);
        }
    }

    public void registerForYPLocationChange(YPLocationChangeListener listener) {
        if (!m_locationListeners.contains(listener)) {
            m_locationListeners.add(listener);
        }
    }

    public void unregisterForYPLocationChange(YPLocationChangeListener listener) {
        m_locationListeners.remove(listener);
    }

    public boolean isConnectedOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    public String getVisitorId() {
        return Data.appSettings().uniqueAppId().get();
    }

    public String getRequestId() {
        return m_requestId;
    }

    public void setRequestId(String requestId) {
        m_requestId = requestId;
    }
}
