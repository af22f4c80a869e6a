/*
 * Backs the search screen by running one background request at a time and posting its results as
 * LiveData. Each public runTask method cancels the previous future and submits a SelfTask carrying
 * a numeric id, and runTask maps those ids to the private request methods. Those methods call
 * network tasks for business, menu and location suggestions, geocoding, nearby businesses and
 * business details, merge in saved history, and publish with postValue. List results go to
 * searchListData as a one-entry map from SearchType to a list that usually opens with an
 * RVHeaderView, a picked location goes to currentLocation and details go to business. Location and
 * menu history live in app settings as newline-separated text, read and rewritten by the history
 * helpers.
 */
package com.pelnonix.android.ypmobile.search

import android.app.Activity
import android.app.Application
import android.location.Location
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.pelnonix.android.libhelper.google.GoogleHelper
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.AccessToken
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation
import com.pelnonix.android.ypmobile.data.AutoSuggestMenu
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.SearchHistory
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.task.AutoSuggestBusinessTask
import com.pelnonix.android.ypmobile.task.AutoSuggestLocationsTask
import com.pelnonix.android.ypmobile.task.AutoSuggestMenuTask
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask
import com.pelnonix.android.ypmobile.task.GoogleGeoTask
import com.pelnonix.android.ypmobile.task.NearByBusinessesTask
import com.pelnonix.android.ypmobile.util.GoogleUtil
import com.pelnonix.android.ypmobile.util.SearchHistoryStorageUtil
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

class SearchViewModel(application: Application) : BaseViewModel(application) {

    companion object {
        /**
         * Keys the one-entry map posted to searchListData, so an observer can tell which kind of
         * list arrived.
         */
        enum class SearchType {
            NONE,
            BUSINESS,
            MENU,
            LOCATION
        }
    }

    /**
     * Must be set through setExecutorService before any runTask method is called, because each of
     * them dereferences it with !!.
     */
    private var mExecutorService: ExecutorService? = null
    /**
     * Future of the latest submitted request; each runTask method replaces it after cancelling the
     * old one, and cancelRunningTask clears it.
     */
    private var mTask: Future<*>? = null
    /**
     * Each posted value is a new map with a single entry, from a SearchType to the list to show.
     */
    val searchListData = MutableLiveData<HashMap<*, *>>()
    private val currentLocationData = MutableLiveData<com.pelnonix.android.ypmobile.data.Location>()
    val currentLocation: LiveData<com.pelnonix.android.ypmobile.data.Location>
        get() = currentLocationData

    private val businessLiveData = MutableLiveData<Business>()
    val business: LiveData<Business>
        get() = businessLiveData

    fun setExecutorService(executorService: ExecutorService?) {
        mExecutorService = executorService
    }

    /**
     * constraint is the typed text and hint is the location text; a null in either fails the
     * String cast in runTask, where the catch prints it and nothing is posted.
     */
    fun runTaskGetAutoSuggestBusinesses(constraint: String?, hint: String?) {
        cancelRunningTask()
        mTask = mExecutorService!!.submit(SelfTask(this, 1, constraint, hint))
    }

    fun runTaskGetHistoryOrNearByPlaces() {
        cancelRunningTask()
        mTask = mExecutorService!!.submit(SelfTask(this, 0))
    }

    fun runTaskGetMenuItems(constraint: String?) {
        cancelRunningTask()
        // A null or empty constraint submits id 4, which shows the fixed menu list, and any other
        // text submits id 3, which queries suggestions.
        mTask = if (TextUtils.isEmpty(constraint)) {
            mExecutorService!!.submit(SelfTask(this, 4, constraint))

        } else {
            mExecutorService!!.submit(SelfTask(this, 3, constraint))
        }
    }

    fun runTaskFetchLocations(constraint: String?) {
        cancelRunningTask()
        mTask = mExecutorService!!.submit(SelfTask(this,
                2, constraint))
    }

    fun runTaskReverseGeoLocation(value: String?) {
        cancelRunningTask()
        mTask = mExecutorService!!.submit(SelfTask(this,
                5, value))
    }

    /**
     * The activity has to be a SearchActivity, because requestCurrentLocation casts it to reach
     * its googleHelper.
     */
    fun runTaskGetCurrentLocation(activity: Activity?, googleHelper: GoogleHelper?) {
        cancelRunningTask()
        mTask = mExecutorService!!.submit(SelfTask(this,
                6, activity, googleHelper))
    }

    fun runTaskGetBusinessDetail(businessId: String?, impressionId: Int) {
        cancelRunningTask()
        mTask = mExecutorService!!.submit(SelfTask(this,
                7, businessId, impressionId))
    }

    /**
     * Each id submitted by the public methods has a branch here: 0 history or nearby, 1 business
     * suggestions, 2 locations, 3 menu suggestions, 4 fixed menu, 5 geocoding, 6 current location,
     * 7 business details. Exceptions from any branch, including failed argument casts, are printed
     * and dropped.
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        super.runTask(taskId, *params)
        try {
            when (taskId) {
                0 -> {
                    requestGetSearchHistoryOrNearByPlaces()
                }
                1 -> {
                    requestGetAutoSuggestBusiness(params[0] as String, params[1] as String)
                }
                3 -> {
                    requestGetMenuItems(params[0] as String)
                }
                4 -> {
                    requestGetStaticMenuItems()
                }
                5 -> {
                    requestReversGeoLocation(params[0] as String)
                }
                2 -> {
                    requestFetchLocations(params[0] as String)
                }
                6 -> {
                    requestCurrentLocation(params[0] as Activity)
                }
                7 -> {
                    requestBusinessDetail(params[0] as String)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Posts the fetched business and gives it a generated impression id when the response has
     * none. An HttpTaskResponseException becomes a "not found" dialog, and finally clears the
     * loading flag on every path.
     */
    private fun requestBusinessDetail(businessId: String) {
        var bd: Business? = null
        val mTask = BusinessDetailsTask(getApplication(), businessId)
        try {
            setIsLoading(true)
            bd = mTask.execute()
            bd?.let {
                if (bd.impression.impressionId == null) {
                    bd.impression.impressionId = AppUtil.generateUniqueAppId(getApplication())
                }
                businessLiveData.postValue(it)
            }

        } catch (tex: HttpTaskResponseException) {
            showDialog(getApplication<Application>().getString(R.string.business_not_found),
                    getApplication<Application>().getString(R.string.business_not_found_msg))
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            setIsLoading(false)
        }
    }

    /**
     * Reads the last known device location from the SearchActivity's helper. When there is none
     * and location access is not denied, it asks the helper to check location settings, then posts
     * whatever GoogleUtil parses, skipping a null result.
     */
    private fun requestCurrentLocation(activity: Activity) {
        val googleHelper = (activity as SearchActivity).googleHelper
        var lastLocation = googleHelper?.getLastLocation()
        // This can be null if google is not providing last location
        if(lastLocation == null && googleHelper?.isLocationPermissionOrSettingDenied!!.not()){
            googleHelper?.checkLocationSettings(activity)
        }

        var autoSuggestLocation = GoogleUtil.parseGoogleLocation(activity, lastLocation)
        autoSuggestLocation?.let { currentLocationData.postValue(it) }
    }

    private fun requestFetchLocations(constraint: String) {
        try {
            // An empty constraint or the current-location label needs no network call: the list is
            // a header followed by the saved location history, unfiltered.
            if (TextUtils.isEmpty(constraint) || constraint.equals(getApplication<Application>().getString(R.string.current_location), ignoreCase = true)) {
                val data = ArrayList<Any>()
                data.add(RVHeaderView(AutoSuggestLocation()))
                data.addAll(getLocationHistoryList())
                val map = HashMap<Any, Any>()
                map[SearchType.LOCATION] = data
                searchListData.postValue(map)
                return
            }
            val mTask = AutoSuggestLocationsTask(getApplication<Application>())
            val appSession = Data.appSession()
            val currentLoc = appSession.location
            // Fallback area text. With a city in the session it becomes "city state", for example
            // "Austin TX".
            var location = "united+states"
            if (currentLoc?.city != null) {
                val city: String = currentLoc.city
                val state: String = currentLoc.state
                location = city + " " + state
            }
            currentLoc?.let { currentLocation ->
                val source = currentLocation.source
                val latitude = currentLocation.latitude
                // Coordinates are sent only for sources 0 and 2 when both values are non-zero.
                // Source 1, which requestReversGeoLocation sets on a manually picked place, and
                // zero coordinates use the text location instead.
                if ((source == 0 || source == 2) && latitude != 0.0 && currentLocation.longitude != 0.0) {
                    mTask.setLatitude(latitude)
                    mTask.setLongitude(currentLocation.longitude)
                } else {
                    mTask.setLocation(location)
                }
            } ?: run {
                mTask.setLocation(location)
            }
            mTask.setConstraint(constraint)
            // The cache file is named after the typed text, so two queries with the same text
            // share one file under the external cache directory.
            val file = File(getApplication<Application>().externalCacheDir, constraint)
            mTask.setCacheFile(file)
            mTask.loadFromCachedDataFirst(true)
            val data = ArrayList<Any>()
            val liveList = mTask.execute()
            // Nothing is posted when the task returns null. Otherwise history entries whose
            // address contains the text come first and live results repeating a history address
            // are dropped. Example: text "sea", history "Seattle WA", live "Seattle WA" and
            // "Seaside OR" gives header, Seattle WA from history, then Seaside OR.
            liveList?.let { live ->

                val locationHistory = getLocationHistoryList().filter { item ->
                    item.address!!.toLowerCase(Locale.getDefault()).contains(constraint.toLowerCase(Locale.getDefault()))
                }
                val locations = live.filter { item1 -> !locationHistory.any { historyItem -> historyItem.address.equals(item1.address, ignoreCase = true) } }
                data.add(RVHeaderView(AutoSuggestLocation()))
                data.addAll(locationHistory)
                data.addAll(locations)
                val map = HashMap<Any, Any>()
                map[SearchType.LOCATION] = data
                if (!Thread.currentThread().isInterrupted) searchListData.postValue(map)
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Reached only when search history is empty. Without a last device location no coordinates are
     * set on the task, and the list is a Business header followed by the returned businesses.
     */
    private fun requestFetchNearbyBusinesses() {
        try {
            val task = NearByBusinessesTask(getApplication<Application>())
            val deviceLocation = Data.appSession().lastDeviceLocation
            if (deviceLocation != null) {
                task.setLocation(deviceLocation.latitude, deviceLocation.longitude)
            }
            val result = task.execute()
            val data = ArrayList<Any>()
            data.add(RVHeaderView(Business()))
            result.businesses?.let {
                data.addAll(it.toList())
            }
            val map = HashMap<Any, Any>()
            map[SearchType.BUSINESS] = data
            searchListData.postValue(map)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun requestGetAutoSuggestBusiness(constraint: String, hint: String) {
        var location: String
        try {
            val mTask = AutoSuggestBusinessTask(getApplication<Application>())
            // The trimmed hint is used only for the blank and label checks; the untrimmed hint is
            // what gets sent as the location.
            var coordinates = hint.trim { it <= ' ' }
            if (!TextUtils.isEmpty(coordinates) && !coordinates.equals(getApplication<Application>().getString(R.string.current_location), ignoreCase = true)) {
                location = hint
                mTask.setLocation(location)
            } else {
                // A blank hint or the current-location label falls back to the session's
                // coordinates, or to the fixed "united+states" text when the session has no
                // location.
                if (Data.appSession().location != null) {
                    val appLocation = Data.appSession().location!!
                    mTask.setLatitude(appLocation.latitude)
                    mTask.setLongitude(appLocation.longitude)
                } else {
                    location = "united+states"
                    mTask.setLocation(location)
                }
            }

            mTask.setConstraint(constraint)
            var user = Data.appSession().user
            // The access token is attached only for a user who is signed in.
            if (user != null && user.isSignedInToYP) {
                val accessToken: AccessToken = user.accessToken
                mTask.setAccessToken(accessToken)
            }
            val file = File(getApplication<Application>().externalCacheDir, constraint)
            mTask.setCacheFile(file)
            mTask.loadFromCachedDataFirst(true)
            val liveList = mTask.execute()

            // Matching search history comes first, then live suggestions whose text does not equal
            // a history term, ignoring case. There is no header, and the history part is posted
            // even when the task returns null. Example: text "piz", history "Pizza", live "pizza"
            // and "pizzeria" gives Pizza from history, then pizzeria.
            val searchHistory = SearchHistoryStorageUtil.instance.searchHistory.filter { item ->
                item.searchTerm.toLowerCase(Locale.getDefault()).contains(constraint.toLowerCase(Locale.getDefault()))
            }

            val data: ArrayList<Any> = ArrayList(searchHistory)
            liveList?.let { live ->
                val autoSuggestBusinessList = live.filter { item1 -> !searchHistory.any { historyItem -> historyItem.searchTerm.equals(item1.suggestion, ignoreCase = true) } }
                data.addAll(autoSuggestBusinessList)
            }
            val map = HashMap<Any, Any>()
            map[SearchType.BUSINESS] = data
            if (!Thread.currentThread().isInterrupted) searchListData.postValue(map)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    private fun requestGetMenuItems(constraint: String) {
        try {
            val mTask = AutoSuggestMenuTask(getApplication<Application>())
            // Throws when the session has no location. The catch below prints it and no menu list
            // is posted.
            val currentLocation = Data.appSession().location!!
            val lat = currentLocation.latitude
            // Coordinates are sent only when both are non-zero; otherwise the query carries no
            // location.
            if (lat != 0.0 && currentLocation.longitude != 0.0) {
                mTask.setLatitude(lat)
                mTask.setLongitude(currentLocation.longitude)
            }
            mTask.setConstraint(constraint)
            val file = File(getApplication<Application>().externalCacheDir, constraint)
            mTask.setCacheFile(file)
            mTask.loadFromCachedDataFirst(true)
            val data = ArrayList<Any>()
            val liveList = mTask.execute()
            // A null result still posts an empty MENU list, with no header.
            liveList?.let { live ->
                data.add(RVHeaderView(AutoSuggestMenu()))
                data.addAll(live.toList())
            }
            val map = HashMap<Any, Any>()
            map[SearchType.MENU] = data
            if (!Thread.currentThread().isInterrupted) searchListData.postValue(map)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Needs no network call: a header, then one item for each string in the initial_menu_items
     * resource array.
     */
    private fun requestGetStaticMenuItems() {
        val data = ArrayList<Any>()
        data.add(RVHeaderView(AutoSuggestMenu()))
        val items = getApplication<Application>().resources.getStringArray(R.array.initial_menu_items)
        items.forEach { menuItem ->
            val autoSuggestMenu = AutoSuggestMenu()
            autoSuggestMenu.menuItem = menuItem
            data.add(autoSuggestMenu)
        }
        val map = HashMap<Any, Any>()
        map[SearchType.MENU] = data
        searchListData.postValue(map)
    }

    private fun requestReversGeoLocation(value: String) {
        // The current-location label is skipped entirely: nothing is geocoded or posted.
        if (!value.equals(getApplication<Application>().getString(R.string.current_location), ignoreCase = true)) {
            val task = GoogleGeoTask(getApplication<Application>())
            task.setAddress(value)
            setIsLoading(true)
            try {
                val googleLocations = task.execute()
                setIsLoading(false)
                if (googleLocations != null && googleLocations.isNotEmpty()) {
                    // A single match is accepted at once. It is saved to location history, marked
                    // as source 1 and posted to currentLocation.
                    if (googleLocations.size == 1) {
                        val autoSuggestLocation = AutoSuggestLocation()
                        autoSuggestLocation.address = googleLocations[0]?.fullName
                        autoSuggestLocation.centroid = "${googleLocations[0]?.latitude},${googleLocations[0]?.longitude}"
                        addLocationHistoryItem(autoSuggestLocation)
                        val googleLocation = googleLocations[0]
                        googleLocation?.let { location ->
                            // the location was picked manually rather than provided by google
                            location.source = 1
                        }
                        currentLocationData.postValue(googleLocation)
                    } else {
                        val data = ArrayList<Any>()
                        data.add(RVHeaderView(AutoSuggestLocation()))
                        for (i in googleLocations.indices) {
                            val autoSuggestLocation = AutoSuggestLocation()
                            autoSuggestLocation.address = googleLocations[i]?.fullName
                            autoSuggestLocation.centroid = "${googleLocations[i]?.latitude},${googleLocations[i]?.longitude}"
                            data.add(autoSuggestLocation)
                        }
                        val map = HashMap<Any, Any>()
                        map[SearchType.LOCATION] = data
                        searchListData.postValue(map)
                    }
                } else {
                    // A null or empty result shows the unresolved-location dialog.
                    showDialog(getApplication<Application>().getString(R.string.unresolved_location_error_title), getApplication<Application>().getString(R.string.unresolved_location_error_message))
                }
            } catch (e: Exception) {
                setIsLoading(false)
                e.printStackTrace()
            }

        }
    }

    fun cancelRunningTask() {
        if (mTask != null) {
            // cancel(true) also interrupts a task that has already started, and an interrupted
            // suggestion task posts nothing, so only the newest text's suggestions are shown.
            mTask!!.cancel(true)
            // Cleared so that a later call does not cancel a future that is already done.
            mTask = null
        }
    }

    private fun requestGetSearchHistoryOrNearByPlaces() {
        // Saved search history, when there is any, is shown in full under BUSINESS with a header.
        // Otherwise nearby businesses are fetched instead.
        if (SearchHistoryStorageUtil.instance.searchHistory.size > 0) {
            val data = ArrayList<Any>()
            data.add(RVHeaderView(SearchHistory()))
            data.addAll(SearchHistoryStorageUtil.instance.searchHistory)
            val map = HashMap<Any, Any>()
            map[SearchType.BUSINESS] = data
            searchListData.postValue(map)
        } else {
            requestFetchNearbyBusinesses()
        }
    }

    /**
     * History is stored as one JSON object per line. A line that fails to parse ends the loop, so
     * later lines are dropped. The empty piece after the final newline that addLocationHistoryItem
     * writes ends it the same way, after every real entry has been read. Each parsed item is
     * flagged as coming from history.
     */
    fun getLocationHistoryList(): List<AutoSuggestLocation> {
        val list = ArrayList<AutoSuggestLocation>()
        val locationHistory = Data.appSettings().locationHistory().get()
        locationHistory?.let { history ->
            if (history.isNotEmpty()) {
                val dataArr = history.split("\n").toTypedArray()
                try {
                    for (s in dataArr) {
                        val item = AutoSuggestLocation.parse(JSONObject(s))
                        item.isFromHistory = true
                        list.add(item)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        return list
    }

    /**
     * Each non-blank line becomes a history item. Blank pieces, such as one after a trailing
     * newline, are skipped.
     */
    fun getMenuHistoryList(): ArrayList<AutoSuggestMenu> {
        val list = ArrayList<AutoSuggestMenu>()
        val menuHistory = Data.appSettings().menuHistory().get()
        menuHistory?.let { history ->
            if (history.isNotEmpty()) {
                val dataArr = history.split("\n").toTypedArray()
                for (menuItem in dataArr) {
                    if (menuItem.trim { it <= ' ' }.isNotEmpty()) {
                        val item = AutoSuggestMenu()
                        item.menuItem = menuItem
                        item.isFromHistory = true
                        list.add(item)
                    }
                }
            }
        }
        return list
    }

    /**
     * Rewrites location history with the new entry first. At 10 or more entries the last one is
     * dropped first, then every entry with the same address is removed. Example: 10 entries with
     * "Boston MA" third; adding Boston MA drops the last (9), removes the old Boston (8) and
     * inserts it at the front (9).
     */
    fun addLocationHistoryItem(autoSuggestLocation: AutoSuggestLocation) {
        val locationList = getLocationHistoryList().toMutableList()
        if (locationList.size >= 10) {
            locationList.removeAt(locationList.size - 1)
        }
        val filteredHistory = locationList.filter {
            // The lowercased address is matched as a literal pattern against the whole lowercased
            // string, so this is equality ignoring case, and special characters in addresses are
            // not treated as regex syntax.
            selectedAItem -> !selectedAItem.address!!.toLowerCase(Locale.getDefault()).matches(Regex.fromLiteral(autoSuggestLocation.address!!.toLowerCase(Locale.getDefault())))
        }
        val list = ArrayList(filteredHistory)
        list.add(0, autoSuggestLocation)
        val stringBuilder = StringBuilder()
        for (i in list.indices) {
            val jsonObject = JSONObject()
            try {
                // Written as one JSON line per entry with keys "suggestion" and "centroid",
                // matching the line splitting in getLocationHistoryList.
                jsonObject.put("suggestion", list[i].address)
                jsonObject.put("centroid", list[i].centroid)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            stringBuilder.append(jsonObject.toString())
            stringBuilder.append("\n")
        }
        Data.appSettings().locationHistory().set(stringBuilder.toString())
    }

    /**
     * Drops every entry whose address equals the given one ignoring case, keeps the order of the
     * rest and rewrites the stored text in the same one-JSON-per-line form.
     */
    fun removeLocationHistoryItem(autoSuggestLocation: AutoSuggestLocation) {
        val locationList = getLocationHistoryList().toMutableList()
        val filteredHistory = locationList.filter {
            selectedAItem -> !selectedAItem.address.equals(autoSuggestLocation.address, ignoreCase = true)
        }
        val stringBuilder = StringBuilder()
        for (i in filteredHistory.indices) {
            val jsonObject = JSONObject()
            jsonObject.put("suggestion", filteredHistory[i].address)
            jsonObject.put("centroid", filteredHistory[i].centroid)
            stringBuilder.append(jsonObject.toString())
            stringBuilder.append("\n")
        }
        Data.appSettings().locationHistory().set(stringBuilder.toString())
    }

    /**
     * Acts only when the session has no location yet. It submits id 6, which runTask maps to
     * requestCurrentLocation, and stores the location parsed from the given Location in the
     * session.
     */
    fun parseGoogleLocation(activity: Activity?, location: Location?) {
        if (Data.appSession().location == null) {
            val autoSuggestLocation = GoogleUtil.parseGoogleLocation(getApplication<Application>(), location)
            execBG(6, activity)
            Data.appSession().location = autoSuggestLocation
        }
    }

}
