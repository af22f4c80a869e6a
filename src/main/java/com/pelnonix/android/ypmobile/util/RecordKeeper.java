package com.pelnonix.android.ypmobile.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.pelnonix.android.ypmobile.autocomplete.HistoryProvider;
import com.pelnonix.android.ypmobile.common.BusinessDetails;
import com.pelnonix.android.ypmobile.common.CouponDataDetails;
import com.pelnonix.android.ypmobile.common.EventDetails;
import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.mystuff.MyStuffColum;
import com.pelnonix.android.ypmobile.mystuff.MyStuffProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's persistent records in one preferences file: plain values under the callers' keys,
 * the saved favourites (businesses, events and deals), the viewed history, cookies per host,
 * weather, the last GPS fix and the signed-in user. Server responses are cached in memory only.
 * init must run once (from the Application) before getInstance.
 */
public class RecordKeeper
{
    public static final String C2DM_ALERTS_ID = "c2dm_alerts_id";
    public static final String C2DM_ALERTS_FLAG = "c2dm_alerts_flag";
    public static final String RESTAURANT_MENUSEARCH_POPUP_HOME = "restaurant_menusearch_popup_home";
    public static final String RESTAURANT_MENUSEARCH_POPUP_RESTAURANTS = "restaurant_menusearch_popup_restaurants";
    public static final String RESTAURANT_MENUSEARCH_POPUP_MENUITEMS = "restaurant_menusearch_popup_menuitems";

    private static final String FAVORITES = "favorites_";
    private static final String HISTORY = "history";
    private static final String REREAD_HISTORY = "reread_history";
    private static final String RECORDS = "businesses";
    private static final int MAX_HISTORY = 50;
    private static final String COOKIES = "cookies_";
    private static final String WEATHER_CURRENT = "weather_current";
    private static final String WEATHER_DF = "weather_df";
    private static final String EULA_VERSION = "accepted_eula_version";
    private static final String RESTAURANT_MENU_VIEW = "restaurant_menu_view";
    private static final String GAS_GRADE = "gas_grade";
    private static final String GAS_GRADE_EPL = "gas_grade_epl";
    private static final String GAS_EPL_RESULT_FILTER = "gas_epl_result_filter";
    private static final String EPL_MINI_WIDGETS = "epl_mini_widgets";
    private static final String GPS_LOCATION = "gps_location";
    private static final String USER_INFO = "user_info";
    private static final String USER_LOGGED_IN = "user_logged_in";
    private static final int MAX_CACHE = 32;
    // ypobjectType of SyncDataDetails.TYPE 0, 1 and 2.
    private static final String[] TYPE_NAMES = { "business", "event", "deal" };

    private static RecordKeeper s_instance;

    private final Context m_context;
    private final SharedPreferences m_preferences;
    private final Map<String, Object> m_cache = new LinkedHashMap<String, Object>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest)
        {
            return size() > MAX_CACHE;
        }
    };

    private RecordKeeper(Context context)
    {
        m_context = context.getApplicationContext();
        m_preferences = m_context.getSharedPreferences("record_keeper", Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context)
    {
        if (s_instance == null)
            s_instance = new RecordKeeper(context);
    }

    public static synchronized RecordKeeper getInstance()
    {
        if (s_instance == null)
            throw new IllegalStateException("RecordKeeper.init was not called");
        return s_instance;
    }

    /***********************************************************************
        plain values
    ***********************************************************************/
    public void store(String key, String value)
    {
        m_preferences.edit().putString(key, value).apply();
    }

    public void store(String key, int value)
    {
        m_preferences.edit().putInt(key, value).apply();
    }

    public void store(String key, long value)
    {
        m_preferences.edit().putLong(key, value).apply();
    }

    public void store(String key, boolean value)
    {
        m_preferences.edit().putBoolean(key, value).apply();
    }

    public void store(String key, JSONObject value)
    {
        store(key, value == null ? null : value.toString());
    }

    public boolean containsKey(String key)
    {
        return m_preferences.contains(key);
    }

    public void delete(String key)
    {
        m_preferences.edit().remove(key).apply();
    }

    public String getString(String key)
    {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue)
    {
        return m_preferences.getString(key, defaultValue);
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue)
    {
        return m_preferences.getInt(key, defaultValue);
    }

    public long getLong(String key)
    {
        return m_preferences.getLong(key, 0L);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return m_preferences.getBoolean(key, defaultValue);
    }

    /** The object stored under key, or null when there is none or it is not a JSON object. */
    public JSONObject getJsonObject(String key)
    {
        String text = getString(key);
        try
        {
            return text == null ? null : new JSONObject(text);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    private JSONArray getJsonArray(String key)
    {
        String text = getString(key);
        try
        {
            return text == null ? null : new JSONArray(text);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    /***********************************************************************
        favourites and history
    ***********************************************************************/
    /**
     * Saves the record (a business, event or deal in its server JSON, tagged with "ypobjectType")
     * as a favourite of type 0 (business), 1 (event) or 2 (deal). A record with the same id
     * replaces the earlier one, and the newest is last.
     */
    public void storeFavorites(JSONObject record, int type)
    {
        store(FAVORITES + type, add(getRecords(FAVORITES + type), record, Integer.MAX_VALUE));
        if (type == 2)
            startCouponExpirationAlarm();
    }

    /** Schedules the expiry alert of the saved deals (favourites of type 2) again. */
    public void startCouponExpirationAlarm()
    {
        new CouponExpirationManager().resetExpiration(getRecords(FAVORITES + 2));
    }

    /**
     * Marks the saved deals the alert named as answered, so the next schedule leaves them out,
     * and schedules the alert of the others.
     */
    public void setCouponExpirationAlertDismissed(CouponExpirationDetails details)
    {
        JSONArray coupons = getRecords(FAVORITES + 2);
        for (int ii = 0; details != null && ii < coupons.length(); ++ii)
        {
            JSONObject coupon = coupons.optJSONObject(ii);
            if (coupon != null && details.getExpiringCouponIds().contains(coupon.optString("id")))
            {
                try
                {
                    coupon.put(details.getExpiringCouponType(), true);
                }
                catch (JSONException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        try
        {
            store(FAVORITES + 2, new JSONObject().put(RECORDS, coupons));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        startCouponExpirationAlarm();
    }

    /** {"businesses": [records, oldest first]} for the type, or null when none was ever saved. */
    /**
     * The saved favourites of the type (0 businesses, 1 events, 2 coupons) as the older screens
     * list them, oldest first.
     */
    public ArrayList<SyncDataDetails> getFavoriteBusinesses(Context context, int type)
    {
        ArrayList<SyncDataDetails> favorites = new ArrayList<SyncDataDetails>();
        JSONArray records = getRecords(FAVORITES + type);
        try
        {
            for (int i = 0; i < records.length(); i++)
            {
                JSONObject record = records.getJSONObject(i);
                favorites.add(type == 0 ? BusinessDetails.createBusinessObject(record)
                        : type == 1 ? new EventDetails(record) : new CouponDataDetails(record));
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return favorites;
    }

    public JSONObject getFavorites(int type)
    {
        return getJsonObject(FAVORITES + type);
    }

    /**
     * Adds the record to the viewed history, in the same form as the favourites. Only the newest
     * MAX_HISTORY records are kept, and readers are told to read the history again.
     */
    public void storeHistory(JSONObject record)
    {
        store(HISTORY, add(getRecords(HISTORY), record, MAX_HISTORY));
        setReReadHistoryFlag();
        // FragmentMyStuff lists the history from MyStuffProvider: one row per record, a record viewed again as the newest.
        ContentValues row = new ContentValues();
        row.put(MyStuffColum.DATA_ID, historyDataId(record.optString("ypobjectType"), recordId(record)));
        row.put(MyStuffColum.BUSINESS_JSON, record.toString());
        deleteHistoryRow(row.getAsString(MyStuffColum.DATA_ID));
        m_context.getContentResolver().insert(MyStuffColum.CONTENT_URI_HISTORY, row);
    }

    /** Adds the business, event or deal to the viewed history, tagged with its type as the readers expect. */
    public void storeHistory(SyncDataDetails record)
    {
        try
        {
            storeHistory(record.getJSONObject().put("ypobjectType", TYPE_NAMES[record.TYPE]));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // MyStuffProvider's data_id: the type's prefix and the record's id.
    private static String historyDataId(String type, String id)
    {
        return ("event".equals(type) ? MyStuffProvider.EVT_PRE : "deal".equals(type) ? MyStuffProvider.COUPON_PRE : MyStuffProvider.BIZ_PRE) + id;
    }

    private void deleteHistoryRow(String dataId)
    {
        m_context.getContentResolver().delete(MyStuffColum.CONTENT_URI_HISTORY, MyStuffColum.DATA_ID + " = ?", new String[] { dataId });
    }

    /** {"businesses": [records, oldest first]}, or null when nothing was viewed yet. */
    public JSONObject getHistories()
    {
        return getJsonObject(HISTORY);
    }

    public void setReReadHistoryFlag()
    {
        store(REREAD_HISTORY, true);
    }

    /** Whether a favourite of the record's type (business, event or deal) has its id. */
    public boolean isFavorite(SyncDataDetails record)
    {
        return indexOf(getRecords(FAVORITES + record.TYPE), record.getID()) >= 0;
    }

    public void deleteFavorite(SyncDataDetails record)
    {
        store(FAVORITES + record.TYPE, without(getRecords(FAVORITES + record.TYPE), record.getID()));
        if (record.TYPE == 2)
            startCouponExpirationAlarm();
    }

    /** Whether the viewed history holds a record with the record's id. */
    public boolean isHistory(SyncDataDetails record)
    {
        return indexOf(getRecords(HISTORY), record.getID()) >= 0;
    }

    public void deleteHistory(SyncDataDetails record)
    {
        store(HISTORY, without(getRecords(HISTORY), record.getID()));
        setReReadHistoryFlag();
        deleteHistoryRow(historyDataId(TYPE_NAMES[record.TYPE], record.getID()));
    }

    // Ids are unique in a list (add replaces a record with the same id).
    private static int indexOf(JSONArray records, String id)
    {
        for (int ii = 0; ii < records.length(); ++ii)
        {
            JSONObject old = records.optJSONObject(ii);
            if (old != null && id.equals(recordId(old)))
                return ii;
        }
        return -1;
    }

    private static JSONObject without(JSONArray records, String id)
    {
        int index = indexOf(records, id);
        if (index >= 0)
            records.remove(index);
        try
        {
            return new JSONObject().put(RECORDS, records);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray getRecords(String key)
    {
        JSONObject all = getJsonObject(key);
        JSONArray records = all == null ? null : all.optJSONArray(RECORDS);
        return records == null ? new JSONArray() : records;
    }

    private static JSONObject add(JSONArray records, JSONObject record, int max)
    {
        String id = recordId(record);
        JSONArray kept = new JSONArray();
        for (int ii = 0; ii < records.length(); ++ii)
        {
            JSONObject old = records.optJSONObject(ii);
            if (old != null && (id.isEmpty() || !id.equals(recordId(old))))
                kept.put(old);
        }
        kept.put(record);
        JSONArray newest = new JSONArray();
        for (int ii = Math.max(0, kept.length() - max); ii < kept.length(); ++ii)
            newest.put(kept.opt(ii));
        try
        {
            return new JSONObject().put(RECORDS, newest);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // A deal is told apart by its own id; a business or event by the id of its nested object.
    private static String recordId(JSONObject record)
    {
        JSONObject inner = null;
        if (!"deal".equals(record.optString("ypobjectType")))
            inner = record.has("business") ? record.optJSONObject("business") : record.optJSONObject("event");
        return (inner != null ? inner : record).optString("id", "");
    }

    /***********************************************************************
        search input history (HistoryProvider)
    ***********************************************************************/
    public void insertBusinessInputToHistory(Context context, String what)
    {
        insertInput(context, HistoryProvider.Businesses.CONTENT_URI, HistoryProvider.Businesses.NAME, what, null);
    }

    public void insertEventInputToHistory(Context context, String what)
    {
        insertInput(context, HistoryProvider.Events.CONTENT_URI, HistoryProvider.Events.NAME, what, null);
    }

    public void insertLocationInputToHistory(Context context, YPLocation location)
    {
        if (location == null)
            return;
        ContentValues values = new ContentValues();
        values.put(HistoryProvider.Locations.LAT, String.valueOf(location.getLatitude()));
        values.put(HistoryProvider.Locations.LON, String.valueOf(location.getLongitude()));
        values.put(HistoryProvider.Locations.ZIP, location.getZip());
        insertInput(context, HistoryProvider.Locations.CONTENT_URI, HistoryProvider.Locations.NAME,
                location.getAddress(), values);
    }

    // An input already in the table is replaced, so it appears once, as the newest.
    private static void insertInput(Context context, Uri uri, String nameColumn, String name, ContentValues values)
    {
        if (name == null || name.trim().isEmpty())
            return;
        if (values == null)
            values = new ContentValues();
        values.put(nameColumn, name.trim());
        context.getContentResolver().delete(uri, nameColumn + " = ?", new String[] { name.trim() });
        context.getContentResolver().insert(uri, values);
    }

    /***********************************************************************
        named settings
    ***********************************************************************/
    public int getAcceptedEULAVersion()
    {
        return getInt(EULA_VERSION);
    }

    public void setAcceptedEULAVersion(int version)
    {
        store(EULA_VERSION, version);
    }

    /** How often the popup under key was shown; 0 before the first time. */
    public int getPopupCounter(String key)
    {
        return getInt(key);
    }

    public void setPopupCounter(String key, int count)
    {
        store(key, count);
    }

    /** True when the restaurant screens show menu items rather than restaurants. */
    public boolean isRestaurantMenuViewEnabled()
    {
        return getBoolean(RESTAURANT_MENU_VIEW, false);
    }

    public void setRestaurantView(boolean menuView)
    {
        store(RESTAURANT_MENU_VIEW, menuView);
    }

    /** The gas grade (a GasTypes ordinal) of the home-screen gas widget, or of the other screens. */
    public int getGasGrade(boolean epl)
    {
        return getInt(epl ? GAS_GRADE_EPL : GAS_GRADE);
    }

    public void saveGasGrade(int grade, boolean epl)
    {
        store(epl ? GAS_GRADE_EPL : GAS_GRADE, grade);
    }

    public int getGasEPLResultFilter()
    {
        return getInt(GAS_EPL_RESULT_FILTER);
    }

    public void saveGasEPLResultFilter(int filter)
    {
        store(GAS_EPL_RESULT_FILTER, filter);
    }

    /** The home screen's mini widgets as JSON array text; "[]" when none are saved. */
    public String getEPLMinWidgetList()
    {
        return getString(EPL_MINI_WIDGETS, "[]");
    }

    public void storeEPLMiniWidgetList(String widgets)
    {
        store(EPL_MINI_WIDGETS, widgets);
    }

    public void resetEPLMinWidgetList()
    {
        delete(EPL_MINI_WIDGETS);
    }

    /***********************************************************************
        weather
    ***********************************************************************/
    public void storeCurrentWeatherInfo(JSONObject weather)
    {
        store(WEATHER_CURRENT, weather);
    }

    public JSONObject getCurrentWeatherInfo()
    {
        return getJsonObject(WEATHER_CURRENT);
    }

    /** Saves the day forecasts. */
    public void storeDFWeatherInfo(JSONArray forecast)
    {
        store(WEATHER_DF, forecast == null ? null : forecast.toString());
    }

    public JSONArray getDFWeatherInfo()
    {
        return getJsonArray(WEATHER_DF);
    }

    /***********************************************************************
        cookies
    ***********************************************************************/
    /**
     * Keeps a Set-Cookie header value ("name=value; Path=/; ...") for the host. A cookie of the
     * same name replaces the earlier one, and an empty value removes it.
     */
    public void setCookie(String host, String setCookie)
    {
        if (setCookie == null)
            return;
        String pair = setCookie.split(";", 2)[0];
        int equals = pair.indexOf('=');
        if (equals <= 0)
            return;

        String name = pair.substring(0, equals).trim();
        String value = pair.substring(equals + 1).trim();
        JSONObject cookies = getCookies(host);
        if (cookies == null)
            cookies = new JSONObject();
        try
        {
            if (value.isEmpty())
                cookies.remove(name);
            else
                cookies.put(name, new JSONObject().put("value", value));
        }
        catch (JSONException e)
        {
            return;
        }
        store(COOKIES + host, cookies);
    }

    /** {name: {"value": value}} for the host, or null when it has none. */
    public JSONObject getCookies(String host)
    {
        return getJsonObject(COOKIES + host);
    }

    /***********************************************************************
        response cache
    ***********************************************************************/
    /** Keeps the response for the URL in memory, dropping the least recently used past 32. */
    public void storeIntoCache(String url, Object response)
    {
        synchronized (m_cache)
        {
            m_cache.put(url, response);
        }
    }

    public Object getFromCache(String url)
    {
        synchronized (m_cache)
        {
            return m_cache.get(url);
        }
    }

    /***********************************************************************
        location
    ***********************************************************************/
    public void storeLocation(Location location)
    {
        if (location == null)
            return;
        JSONObject json = new JSONObject();
        try
        {
            json.put("lat", location.getLatitude());
            json.put("lon", location.getLongitude());
            json.put("accuracy", (double) location.getAccuracy());
            json.put("time", location.getTime());
            json.put("provider", location.getProvider());
        }
        catch (JSONException e)
        {
            return;
        }
        store(GPS_LOCATION, json);
    }

    /** {latitude, longitude} of the last stored fix, or null when there is none. */
    public double[] getLocation()
    {
        JSONObject json = getJsonObject(GPS_LOCATION);
        return json == null ? null : new double[] { json.optDouble("lat"), json.optDouble("lon") };
    }

    /** The last stored fix, or null when there is none. */
    public YPLocation getLastGPSLocation()
    {
        JSONObject json = getJsonObject(GPS_LOCATION);
        if (json == null)
            return null;
        Location location = new Location(json.optString("provider", "gps"));
        location.setLatitude(json.optDouble("lat"));
        location.setLongitude(json.optDouble("lon"));
        location.setAccuracy((float) json.optDouble("accuracy"));
        location.setTime(json.optLong("time"));
        return new YPLocation(location);
    }

    /***********************************************************************
        signed-in user
    ***********************************************************************/
    public void storeUserInfo(JSONObject userInfo)
    {
        store(USER_INFO, userInfo);
    }

    public void storeUserInfo(boolean loggedIn, JSONObject userInfo)
    {
        storeUserInfo(userInfo);
        store(USER_LOGGED_IN, loggedIn);
    }

    public JSONObject getUserInfo()
    {
        return getJsonObject(USER_INFO);
    }

    public boolean isUserLoggedIn()
    {
        return getBoolean(USER_LOGGED_IN, false);
    }
}
