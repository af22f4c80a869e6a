package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnonix.android.app.BaseApplication;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.data.AppSettings;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.gas.GasStationResults;
import com.pelnonix.android.ypmobile.geolocation.CurrentLocationResolver;
import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.geolocation.YPLocationListener;
import com.pelnonix.android.ypmobile.instant_rating.SubmitRatingScheduler;
import com.pelnonix.android.ypmobile.log.ADMSBroadcastReceiver;
import com.pelnonix.android.ypmobile.log.YPCSTBroadcastReceiver;
import com.pelnonix.android.ypmobile.login.UserInfo;
import com.pelnonix.android.ypmobile.tracking.OmniLogger;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

/**
 * The application object named in the manifest. It gives Data its context before anything reads a
 * setting, keeps the ids the trackers need from the first run on, and registers the two local
 * receivers that turn the app's log broadcasts into tracking calls.
 */
public class YPApplication extends BaseApplication {

    private static YPApplication s_application;

    private Activity m_ypmActivity;
    private OmniLogger m_omniLogger;
    private SubmitRatingScheduler m_ratingsScheduler;

    private boolean m_startingActivity;

    /**
     * The gen-1 sign-in state the older screens and the location tracker read.
     */
    public UserInfo m_userInfo;

    private String m_requestId;

    private LocationUtil m_locationUtil;
    private YPLocation m_ypLocation;

    /**
     * The gas stations the older gas screens last listed, shared between the list, its details
     * and the home's gas widget; null when a new search must be run.
     */
    public static GasStationResults m_gasStations;

    /**
     * True until the older results tab has run its first business search.
     */
    public static boolean m_bFirstBusinessSearch = true;

    /**
     * The widget provider class that started the app, until the results screen has logged it.
     */
    public String m_launchSource;

    public static YPApplication getApplication() {
        return s_application;
    }

    @Override
    public void onCreate() {
        s_application = this;
        Data.setContext(this);
        RecordKeeper.init(this);
        m_userInfo = new UserInfo();
        super.onCreate();
    }

    /**
     * Activities created and not yet destroyed.
     */
    public int getActivityCount() {
        return getMActivitiesCreated();
    }

    /**
     * The id the trackers and the push registration send for this install.
     */
    public String getVisitorId() {
        return Data.appSettings().uniqueAppId().get();
    }

    /**
     * The launcher activity, when it stays alive behind the first-run screens.
     */
    /**
     * The gen-1 trackers' hashed visitor: the install's id, as the current search requests send it.
     */
    public String getHashedVisitorId() {
        return getVisitorId();
    }

    /**
     * The request id the last API answer carried; the trackers send it with their next call.
     */
    public String getRequestId() {
        return m_requestId;
    }

    public void setRequestId(String requestId) {
        m_requestId = requestId;
    }

    /**
     * The API address the settings hold, without its trailing "/" (callers append "/v1/...").
     */
    public String getEndPoint() {
        return withoutTrailingSlash(Data.debugSettings().syndicationUrl().get());
    }

    public String getVersionName() {
        return __packageInfo().versionName;
    }

    public int getVersionCode() {
        return (int) __packageInfo().getLongVersionCode();
    }

    private android.content.pm.PackageInfo __packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The older screens' location helper (device fix, the user's location choice, geocoding).
     */
    public LocationUtil getLocationUtil() {
        if (m_locationUtil == null) {
            m_locationUtil = new LocationUtil(this);
        }
        return m_locationUtil;
    }

    /**
     * The location the older screens search near, as the user or the device last set it.
     */
    public YPLocation getYPLocation() {
        return m_ypLocation;
    }

    public void setYPLocation(YPLocation location) {
        m_ypLocation = location;
    }

    /**
     * Resolves a usable location for the screen (asking for it, or for the settings, where
     * needed) and hands it to the listener.
     */
    public void requestYPLocation(YPLocationListener listener, Activity activity) {
        new CurrentLocationResolver(listener, activity).verifyLocationAndStartQueries();
    }


    /**
     * The photo server (settings' yupUrl) without its trailing "/": callers append "/business/...".
     */
    public String getPhotoEndpointString() {
        return withoutTrailingSlash(Data.debugSettings().yupUrl().get());
    }

    public String getPhotoUploadAPIKEY() {
        return Data.debugSettings().yupKey().get();
    }

    /**
     * The photo CDN address, ending in "/" (callers append an image's path).
     */
    public String getPhotoCDNEndpointString() {
        return Data.debugSettings().cdnUrl().get();
    }

    /**
     * The web host whose pages report a photo, without its trailing "/" (callers append
     * "/report_copyright?...").
     */
    public String getPhotoReportViolationEndpoint() {
        return withoutTrailingSlash(Data.debugSettings().ypWebUrl().get());
    }

    public String getAPIKey() {
        return getString(R.string.API_KEY);
    }

    /**
     * 0: this client is the app, whose tracking calls ask the logger to chain them.
     */
    public int getClientType() {
        return 0;
    }

    public boolean isLogDebuggingMode() {
        return Data.debugSettings().ypcstLog().get();
    }

    public boolean isDebugMode() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isConnectedOnline() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * The sign-in server's address, without its trailing "/" (callers append "/oauth/...").
     */
    public String getLoginEndpoint() {
        return withoutTrailingSlash(Data.debugSettings().loginUrl().get());
    }

    public String getYPAuthClientId() {
        return Data.debugSettings().loginClientId().get();
    }

    public String getYPAuthClientSecret() {
        return Data.debugSettings().loginClientSecret().get();
    }

    private static String withoutTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The action of the home the older screens go back to (YPListingActivity's filter).
     */
    public String getHomeIntentAction() {
        return "com.pelnonix.android.ypmobile.ACTION_HOME";
    }

    public Activity getYPMActivity() {
        return m_ypmActivity;
    }

    public void setYPMActivity(Activity activity) {
        m_ypmActivity = activity;
    }

    /**
     * Set by the quick-start guides as they close, the launcher going on to the next screen.
     */
    public void setStartingActivityFlag(boolean startingActivity) {
        m_startingActivity = startingActivity;
    }

    /**
     * The Omniture logger of the screens that are not children of the gen-1 host.
     */
    public OmniLogger getOmniLogger() {
        if (m_omniLogger == null) {
            m_omniLogger = new OmniLogger();
        }
        return m_omniLogger;
    }

    /**
     * Sends the instant ratings to the server; one for the app, as it keeps the unsent ones.
     */
    public synchronized SubmitRatingScheduler getRatingsScheduler() {
        if (m_ratingsScheduler == null) {
            m_ratingsScheduler = new SubmitRatingScheduler(this);
        }
        return m_ratingsScheduler;
    }

    /**
     * The API hosts the debug screen chooses from, in the order of DebugSetting's ENDPOINT_ ids.
     */
    public String[] getEndPointStrings() {
        return getResources().getStringArray(R.array.endpoints);
    }

    @Override
    protected void onApplicationInstalled(int currentVersion) {
        AppSettings settings = Data.appSettings();
        settings.appInstallDate().set(System.currentTimeMillis());
        if (settings.uniqueAppId().get() == null) {
            settings.uniqueAppId().set(AppUtil.generateUniqueAppId(this));
        }
        super.onApplicationInstalled(currentVersion);
    }

    @Override
    protected void registerLocalBroadcastReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

        IntentFilter adms = new IntentFilter();
        adms.addAction("com.pelnonix.android.ypmobile.ADMS_PAGEVIEW");
        adms.addAction("com.pelnonix.android.ypmobile.ADMS_IMPRESSION");
        adms.addAction("com.pelnonix.android.ypmobile.ADMS_CLICK");
        adms.addAction("com.pelnonix.android.ypmobile.TOOLBAR_VIEW_ADMS_ONCLICK");
        adms.addAction("com.pelnonix.android.ypmobile.VIEW_ONCLICK");
        adms.addAction("com.pelnonix.android.ACTIVITY_CREATE");
        adms.addAction("com.pelnonix.android.FRAGMENT_START");
        adms.addAction("com.pelnonix.android.APPLICATION_RESUME");
        manager.registerReceiver(new ADMSBroadcastReceiver(this), adms);

        IntentFilter ypcst = new IntentFilter();
        ypcst.addAction("com.pelnonix.android.ypmobile.YPCST_PAGEVIEW");
        ypcst.addAction("com.pelnonix.android.ypmobile.YPCST_IMPRESSION");
        ypcst.addAction("com.pelnonix.android.ypmobile.YPCST_ADSENSE_SEARCH");
        ypcst.addAction("com.pelnonix.android.ypmobile.YPCST_CLICK");
        ypcst.addAction("com.pelnonix.android.ypmobile.YPCST_AUTOSUGGEST");
        ypcst.addAction("com.pelnonix.android.ypmobile.YPCST_SET_REQUEST_ID");
        ypcst.addAction("com.pelnonix.android.ypmobile.YPCST_LOAD_REQUEST_ID");
        ypcst.addAction("com.pelnonix.android.ypmobile.TOOLBAR_VIEW_ONCLICK");
        ypcst.addAction("com.pelnonix.android.ypmobile.VIEW_ONCLICK");
        ypcst.addAction("com.pelnonix.android.ACTIVITY_CREATE");
        ypcst.addAction("com.pelnonix.android.ACTIVITY_PAUSE");
        ypcst.addAction("com.pelnonix.android.FRAGMENT_START");
        ypcst.addAction("com.pelnonix.android.FRAGMENT_PAUSE");
        ypcst.addAction("com.pelnonix.android.APPLICATION_RESUME");
        manager.registerReceiver(new YPCSTBroadcastReceiver(this), ypcst);
    }
}
