/*
 * Runs a two-field coupon search screen: a "what" term and a "where" location, typed into toolbar
 * fields or picked from a shared suggestion list below them. Focus and text changes swap that list
 * between coupon history and location suggestions. Picking or submitting leads to
 * performCouponSearch, which takes one of three paths: it geocodes a picked suggestion directly,
 * requests a background geocode of the typed text (task 1) whose results are handled on the UI
 * (task 2), or resolves the device location (task 3). Each successful path stores the location in
 * the app session, opens the coupon results screen and finishes this one. The flags
 * mIsAutoSuggest, mLocationUserTyped and mIsLocationFromHomepage record where the location text
 * came from and so choose the path.
 */
package com.pelnonix.android.ypmobile.coupon

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.adapters.AutoSuggestLocationAdapter
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.intent.CouponSRPIntent
import com.pelnonix.android.ypmobile.intent.SearchIntent
import com.pelnonix.android.ypmobile.task.GoogleGeoTask
import com.pelnonix.android.ypmobile.util.GoogleUtil
import com.pelnonix.android.ypmobile.util.ToastUtil

import org.json.JSONException
import org.json.JSONObject

class CouponSearchActivity : YPContainerActivity(), TextView.OnEditorActionListener, TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener, IGoogleLocationListener, IAndroidPermissionListener {

    companion object
    /**
     * Filled in parallel with mAmbiguousLocations, so a position in this adapter indexes the same
     * candidate there.
     */
    private var mAmbiguousAdapter: ArrayAdapter<String>? = null
    private var mAmbiguousLocations: ArrayList<Location>? = null
    private var mAutoSuggestList: ListView? = null
    private var mClearLoc: ImageView? = null
    private var mClearText: ImageView? = null
    /**
     * True only after a list pick sets the location field; afterTextChanged on the location field
     * resets it, so typing again falls back to geocoding the text.
     */
    private var mIsAutoSuggest = false
    /**
     * Set by a list pick when the chosen entry is the current-location row or not an
     * AutoSuggestLocation; runTaskUpdateUI then launches with mLocation instead of geocode
     * results.
     */
    private var mIsCurrentLocation: Boolean = false
    /**
     * Read from the "loc" intent extra; when true, picking a location starts a search even with an
     * empty what term.
     */
    private var mIsLocSearch: Boolean = false
    /**
     * True when the location field was prefilled from the session location; any edit or pick of
     * the location clears it.
     */
    private var mIsLocationFromHomepage = false
    /**
     * Resolved location for the search; once non-null, parseGoogleLocation and
     * runTaskCurrentLocation reuse it instead of asking for another.
     */
    private var mLocation: Location? = null
    /**
     * Suggestion chosen from the list, consumed by geoCodeLocation.
     */
    private var mLocationObject: AutoSuggestLocation? = null
    /**
     * Set by any edit of the location field, so performCouponSearch geocodes the text when no
     * suggestion was picked.
     */
    private var mLocationUserTyped: Boolean = false
    /**
     * Results of the last background geocode, null after a failure.
     */
    private var mLocations: Array<Location>? = null
    private var mSearchLocationField: EditText? = null
    private var mSearchTextField: EditText? = null
    private var mToolbar: Toolbar? = null
    private var mWhatAdapter: ListAdapter? = null
    /**
     * Mirrors the what field, kept current by afterTextChanged and setSearchTerms, as mWhereText
     * does for the location field.
     */
    private var mWhatText = ""
    private var mWhereAdapter: Filterable? = null
    private var mWhereText = ""
    private lateinit var toolbarSearchBox: android.view.View

    /**
     * Builds the same suggestion/centroid JSON shape that location history entries use; a location
     * at 34.05, -118.24 gives centroid "34.05,-118.24". On JSONException the partly filled object
     * is still returned.
     */
    private fun constructLocationJSONObject(location: Location): JSONObject {
        val centroid = location.latitude.toString() + "," + location.longitude.toString()
        val suggestion = location.fullName
        val res = JSONObject()
        try {
            res.put("suggestion", suggestion)
            res.put("centroid", centroid)
        } catch (exp: JSONException) {
            exp.printStackTrace()
        }

        return res
    }

    /**
     * Resolves the search location from one source, checked in order: the homepage session
     * location, the current-location row, or a picked suggestion. It launches results only when a
     * non-null location comes out; the current-location case requests task 3 and uses whatever
     * mLocation already holds.
     */
    private fun geoCodeLocation(location: AutoSuggestLocation?) {
        var newLocation: Location? = Location()
        if (mWhereText.length == 0) {
            showErrorAlert("Want to change your location?", "Please enter one and we'll find you.")
            return
        }
        if (mIsLocationFromHomepage) {
            newLocation = Data.appSession().location
        } else if (mWhereText.equals(getString(R.string.current_location), ignoreCase = true)) {
            execBG(3)
            newLocation = this.mLocation
        } else {
            // With no suggestion, newLocation stays the fresh Location(), which is non-null, so
            // the search still goes ahead with it; a parse failure keeps any fields set before it.
            if (location != null) {
                try {
                    val centroid = location.centroid
                    val address = location.address
                    // With centroid "34.05,-118.24" and address "Los Angeles, CA", this gives
                    // latitude 34.05, longitude -118.24, city "Los Angeles" and state " CA",
                    // because parts are not trimmed. An address with one part leaves city and
                    // state unset.
                    var splits = centroid?.split(",")!!
                    val coordinates = splits.toTypedArray()
                    splits = address?.split(",")!!
                    val addr = splits.toTypedArray()
                    newLocation!!.latitude = coordinates[0].toDouble()
                    newLocation.longitude = coordinates[1].toDouble()
                    if (addr.size > 1) {
                        newLocation.city = addr[addr.size - 2]
                        newLocation.state = addr[addr.size - 1]
                    }
                    newLocation.accurate = false
                    newLocation.fullName = address
                    newLocation.source = 3
                } catch (exp: Exception) {
                    exp.printStackTrace()
                }

            }
        }
        this.mLocation = newLocation
        if (this.mLocation != null) {
            val intent: CouponSRPIntent
            Data.appSession().location = this.mLocation
            intent = CouponSRPIntent(this)
            // Reorder-to-front brings an existing results activity forward instead of stacking
            // another.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            if (!TextUtils.isEmpty(mWhatText)) {
                intent.setSearchTerm(mWhatText)
            }
            intent.setLaunchedFrom(1)
            startActivity(intent)
            // Finishing here means back navigation from the results skips this screen.
            finish()
        }
    }

    /**
     * Called for each device location update; only the first one that fills mLocation acts,
     * rerunning task 3 to finish the launch. The session location is set only when none was
     * stored.
     */
    private fun parseGoogleLocation(googleLocation: android.location.Location) {
        if (this.mLocation == null) {
            this.mLocation = GoogleUtil.parseGoogleLocation(this, googleLocation)
            execBG(3)
            if (Data.appSession().location == null) {
                Data.appSession().location = this.mLocation
            }
        }
    }

    /**
     * Chooses the search path. After a list pick, mIsAutoSuggest is true and newText non-null, so
     * the picked mLocationObject is geocoded at once. After typing "Denver" with no pick,
     * mLocationUserTyped is true and mIsAutoSuggest false, so task 1 geocodes the text in the
     * background. Otherwise nothing happens.
     */
    private fun performCouponSearch(newText: String?) {
        if (!(newText != null && mIsAutoSuggest || mIsLocationFromHomepage)) {
            if (!(mLocationUserTyped && !mIsAutoSuggest)) {
                return
            }
            execBG(1)
            return
        }
        geoCodeLocation(mLocationObject)
    }

    /**
     * Uses a stored location, else the last known device location. With neither, it asks for
     * location settings unless they were already denied, and returns; a later update comes back
     * through onGoogleLocationUpdate and reruns this task.
     */
    private fun runTaskCurrentLocation() {
        if (this.mLocation == null) {
            val mLocation = googleHelper?.getLastLocation()
            if (mLocation == null) {
                if (!googleHelper?.isLocationPermissionOrSettingDenied!!) {
                    googleHelper?.checkLocationSettings(this)
                }
                return
            }
            this.mLocation = GoogleUtil.parseGoogleLocation(this, mLocation)
        }
        // Closes the dialog that onActivityResult may have shown while waiting for updates.
        hideLoadingDialog()
        Data.appSession().location = this.mLocation
        val intent = CouponSRPIntent(this)
        if (!TextUtils.isEmpty(mWhatText)) {
            intent.setSearchTerm(mWhatText)
        }
        intent.setLaunchedFrom(1)
        startActivity(intent)
        finish()
    }

    /**
     * The geocode runs inline within this task, and its results go to task 2 through execUI. On a
     * failure, mLocations is cleared and task 2 shows the could-not-resolve alert.
     */
    private fun runTaskGeoLocation() {
        // The current-location text is skipped, since that case goes through task 3.
        if (!mWhereText.equals(getString(R.string.current_location), ignoreCase = true)) {
            val geoTask = GoogleGeoTask(this)
            geoTask.setAddress(mWhereText)
            try {
                mLocations = geoTask.execute()
                execUI(2)
            } catch (exp: Exception) {
                exp.printStackTrace()
                mLocations = null
                execUI(2)
            }

        }
    }

    /**
     * Acts on geocode results by case. Current location launches with mLocation. No results shows
     * an alert and keeps the screen. Exactly one result is stored in session and history and
     * launched. Several results show the ambiguity alert and list the candidates for picking. Only
     * the launch cases fall through to finish().
     */
    private fun runTaskUpdateUI() {
        val intent: CouponSRPIntent
        if (mIsCurrentLocation && this.mLocation != null) {
            Data.appSession().location = this.mLocation
            intent = CouponSRPIntent(this)
            intent.setSearchTerm(mWhatText)
            intent.setLaunchedFrom(1)
            startActivity(intent)
        } else if (mLocations == null || mLocations!!.size == 0) {
            showErrorAlert(getString(R.string.location_could_not_be_resolved))
            return
        } else if (mLocations!!.size == 1) {
            Data.appSession().location = mLocations!![0]
            val where = constructLocationJSONObject(mLocations!![0])
            (mWhereAdapter as AutoSuggestLocationAdapter).addLocationHistoryItem(where.toString())
            if (mLocations!![0] != null) {
                Data.appSession().location = mLocations!![0]
                intent = CouponSRPIntent(this)
                intent.setSearchTerm(mWhatText)
                intent.setLaunchedFrom(1)
                startActivity(intent)
            }
        } else {
            showAmbiguousLocationAlert()
            // Candidates replace the list only when it currently holds exactly one row.
            if (mAutoSuggestList!!.count == 1) {
                mAmbiguousLocations!!.clear()
                mAmbiguousAdapter!!.clear()
                for (location in mLocations!!) {
                    mAmbiguousLocations!!.add(location)
                    mAmbiguousAdapter!!.add(location.fullName)
                }
                // Swapping the adapter makes onItemClick route taps to the ambiguous-candidate
                // branch.
                mAutoSuggestList!!.setAdapter(mAmbiguousAdapter)
            }
            return
        }
        finish()
    }

    /**
     * A null argument leaves its field untouched. Each clear button follows the emptiness of its
     * argument, so a null or empty value hides that button.
     */
    private fun setSearchTerms(what: String?, where: String?) {
        if (what != null) {
            mWhatText = what
            mSearchTextField!!.setText(what)
        }
        if (where != null) {
            mWhereText = where
            mSearchLocationField!!.setText(where)
        }
        mClearText!!.visibility = if (TextUtils.isEmpty(what)) View.GONE else View.VISIBLE
        mClearLoc!!.visibility = if (TextUtils.isEmpty(where)) View.GONE else View.VISIBLE
    }

    /**
     * The activity itself listens to both fields, and focusing either field swaps the suggestion
     * list to that field's adapter.
     */
    private fun setUpToolbarUI() {
        val location: Location?
        val what: String?
        mSearchTextField!!.setSelectAllOnFocus(true)
        mSearchLocationField!!.setSelectAllOnFocus(true)
        mSearchTextField!!.addTextChangedListener(this)
        mSearchLocationField!!.addTextChangedListener(this)
        mSearchTextField!!.setOnEditorActionListener(this)
        mSearchLocationField!!.setOnEditorActionListener(this)
        mSearchLocationField!!.setOnFocusChangeListener { _, b -> if (b) updateAutoSuggestAdapter(true) }
        mSearchTextField!!.setOnFocusChangeListener { _, b -> if (b) updateAutoSuggestAdapter(false) }
        if (Data.appSession().location != null) {
            location = Data.appSession().location
            what = location!!.fullName
            val where = Data.srpSession().couponLastSearchTerm
            if (what != null) {
                // This argument order puts the last coupon term into the what field and the
                // session location name into the where field.
                setSearchTerms(where, what)
                mIsLocationFromHomepage = true
            }
        }
        updateAutoSuggestAdapter(false)
        mSearchTextField!!.requestFocus()
        // Without location permission the keyboard opens on the location field, so the user can
        // type a place.
        showKeyBoard(if (AndroidPermissionManager.isLocationPermissionGranted(this)) mSearchTextField else mSearchLocationField)
    }

    /**
     * Earlier toolbar children are removed so the dual search bar is not added twice.
     */
    private fun setupToolbar() {
        if (mToolbar != null && mToolbar!!.childCount > 0) {
            mToolbar!!.removeAllViews()
        }
        mToolbar = actionBarToolbar
        mToolbar?.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.SEARCH_INTERFACE)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        val lParams = Toolbar.LayoutParams(-1, -2)
        val li = layoutInflater
        toolbarSearchBox = li.inflate(R.layout.toolbar_dual_searchbar, null)
        mSearchTextField = toolbarSearchBox.findViewById(R.id.toolbar_search_field)
        mSearchLocationField = toolbarSearchBox.findViewById(R.id.toolbar_location_field)
        toolbarSearchBox.findViewById<android.view.View>(R.id.search_voice).visibility = android.view.View.GONE
        toolbarSearchBox.findViewById<android.view.View>(R.id.toolbar_sub_search_arrow_coupon).visibility = android.view.View.VISIBLE
        // The coupon arrow leaves for the general search screen with an empty term.
        toolbarSearchBox.findViewById<android.view.View>(R.id.toolbar_sub_search_arrow_coupon).setOnClickListener(this)
        enableToolbarNavBackButton(true, toolbarSearchBox)
        mSearchTextField?.setPadding(resources.getDimension(R.dimen.sb_left_padding_coupon_arrow).toInt(), 0, resources.getDimension(R.dimen.search_box_right_padding).toInt(), 0)
        mClearText = toolbarSearchBox.findViewById(R.id.toolbar_clear_txt)
        mClearText?.visibility = android.view.View.GONE
        mClearText?.setOnClickListener(this)
        mClearLoc = toolbarSearchBox.findViewById(R.id.toolbar_clear_loc)
        mClearLoc?.visibility = android.view.View.GONE
        mClearLoc?.setOnClickListener(this)
        toolbarSearchBox.layoutParams = lParams
        mToolbar?.addView(toolbarSearchBox)
    }

    private fun showAmbiguousLocationAlert() {
        showErrorAlert(getString(R.string.unresolved_location_error_title), getString(R.string.unresolved_location_error_message))
    }

    private fun showErrorAlert(messageBody: String) {
        showMessageDialog(messageBody)
    }

    private fun showErrorAlert(messageTitle: String, messageBody: String) {
        showMessageDialog(messageTitle, messageBody)
    }


    /**
     * Posting defers the keyboard until queued UI work has run, so the focus request lands on an
     * attached view.
     */
    private fun showKeyBoard(field: EditText?) {
        field!!.post(Runnable {
            AppUtil.showVirtualKeyboard(this@CouponSearchActivity, field)
            field.requestFocus()
        })
    }

    /**
     * For the what field, the coupon adapter is shown without filtering. For the location field,
     * the location adapter is shown and filtered on the field's current text, and that filter runs
     * only while mWhatAdapter is non-null.
     */
    private fun updateAutoSuggestAdapter(isLocation: Boolean) {
        var adapterFilter: Filter? = null
        val field: EditText?
        if (!isLocation) {
            if (mWhatAdapter != null) {
                mAutoSuggestList!!.setAdapter(mWhatAdapter)
            }
            field = mSearchTextField
        } else {
            mAutoSuggestList!!.setAdapter(mWhereAdapter as ListAdapter)
            if (mWhatAdapter != null) {
                adapterFilter = mWhereAdapter!!.filter
            }
            field = mSearchLocationField
        }
        val fieldText = field!!.text
        if (!(adapterFilter == null || fieldText == null)) {
            adapterFilter.filter(fieldText.toString())
        }
    }

    /**
     * The field is identified by Editable identity. Editing the location marks it as typed and
     * drops the homepage location and any picked suggestion.
     */
    override fun afterTextChanged(textField: Editable) {
        val text: String?
        var filter: Filter? = null
        if (textField === mSearchTextField!!.text) {
            text = mSearchTextField!!.text.toString()
            updateAutoSuggestAdapter(false)
            val clearText = mClearText!!
            clearText.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
            mWhatText = text
        } else if (textField === mSearchLocationField!!.text) {
            text = mSearchLocationField!!.text.toString()
            updateAutoSuggestAdapter(true)
            val clearLocation = mClearLoc!!
            clearLocation.setVisibility(if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE)
            mWhereText = text
            mLocationUserTyped = true
            mIsLocationFromHomepage = false
            mIsAutoSuggest = false
            val adapter = mWhereAdapter
            filter = adapter!!.getFilter()
        }
        // Only the location branch sets a filter, so coupon terms are never filtered here.
        filter?.filter(textField.toString())
    }

    override fun beforeTextChanged(textField: CharSequence, location: Int, count: Int, after: Int) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 9003: result of the location settings resolution dialog
        if (requestCode != 9003) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // On OK, a loading dialog shows while updates start; the first update arrives through
        // onGoogleLocationUpdate.
        if (resultCode == RESULT_OK) {
            showLoadingDialog()
            googleHelper?.startLocationUpdates()
        }
        // A cancel is remembered, and runTaskCurrentLocation skips the settings check while this
        // flag is set.
        googleHelper?.isLocationPermissionOrSettingDenied = resultCode == RESULT_CANCELED
    }

    /**
     * Without permission, the user is moved to typing a location instead.
     */
    override fun onAndroidPermissionDenied() {
        ToastUtil(this).showCustomMessage(getString(R.string.location_permission_denied), 3500L)
        showKeyBoard(mSearchLocationField)
    }

    /**
     * With permission granted, the current-location task runs, and the stored session location's
     * source is set to 0.
     */
    override fun onAndroidPermissionGranted() {
        execBG(3)
        if (Data.appSession().location != null) {
            Data.appSession().location!!.source = 0
        }
    }

    /**
     * Clearing a field with setText also fires afterTextChanged, so clearing the location resets
     * the suggestion and homepage flags.
     */
    override fun onClick(view: android.view.View) {
        when (view.id) {
            R.id.toolbar_clear_loc -> {
                mSearchLocationField!!.setText("")
                mSearchLocationField!!.requestFocus()
                mClearLoc!!.visibility = View.GONE
            }
            R.id.toolbar_clear_txt -> {
                mSearchTextField!!.setText("")
                mSearchTextField!!.requestFocus()
                mClearText!!.visibility = View.GONE
            }
            R.id.toolbar_sub_search_arrow_coupon -> {
                val intent = SearchIntent(this)
                intent.setSearchTerm("")
                startActivity(intent)
                finish()
            }
            else -> {
            }
        }
    }

    /**
     * The suggestion list and both adapters are created before setupToolbar and setUpToolbarUI,
     * because setUpToolbarUI calls updateAutoSuggestAdapter, which dereferences them. setupToolbar
     * must run first to create the fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_search)
        mWhatAdapter = CouponListAdapter(this)
        mWhereAdapter = AutoSuggestLocationAdapter(this)
        mAutoSuggestList = findViewById(R.id.coupon_autosuggest_list)
        mAutoSuggestList?.setOnItemClickListener(this)
        mAmbiguousAdapter = ArrayAdapter<String>(this, R.layout.listitem_location)
        mAmbiguousLocations = ArrayList()
        mIsLocSearch = intent.getBooleanExtra("loc", false)
        googleHelper?.setGoogleLocationListener(this)
        setupToolbar()
        setUpToolbarUI()
    }

    /**
     * From the what field, Enter or the IME search action submits once both texts are present, and
     * the term is recorded in history and as the last search term. From the location field, only
     * an Enter key event submits. A missing counterpart text shows an alert and consumes the
     * action; returning false lets default editor handling continue.
     */
    override fun onEditorAction(textField: TextView, action: Int, keyEvent: KeyEvent?): Boolean {
        if (textField.getId() == R.id.toolbar_search_field) {
            if (mWhereText.length == 0) {
                showErrorAlert("Want to change your location?", "Please enter one and we'll find you.")
                return true
            } else if (mWhatText.length <= 0 || !(keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER || action == EditorInfo.IME_ACTION_SEARCH)) {
                return false
            } else {
                (mWhatAdapter as CouponListAdapter).addCouponHistoryItem(mWhatText)
                Data.srpSession().couponLastSearchTerm = mWhatText
            }
        } else if (mWhatText.length == 0) {
            showErrorAlert("We need a what!", "Give us something to look for.")
            return true
        } else if (mWhereText.length <= 0 || keyEvent == null || keyEvent.keyCode != KeyEvent.KEYCODE_ENTER) {
            return false
        }
        performCouponSearch(mWhereText)
        return false
    }

    override fun onGoogleLocationUpdate(location: android.location.Location) {
        parseGoogleLocation(location)
    }

    /**
     * Tells the three possible list adapters apart by reference, so the adapter currently set on
     * the list decides the branch.
     */
    override fun onItemClick(adapter: AdapterView<*>, listItem: android.view.View, position: Int, id: Long) {
        var text = ""
        when {
            adapter.adapter === mWhatAdapter -> {
                val whatText = adapter.getItemAtPosition(position) as String
                mSearchTextField!!.setText(whatText)
                mSearchTextField!!.setSelection(whatText.length)
                Data.srpSession().couponLastSearchTerm = whatText
                text = whatText
            }

            adapter.adapter === mWhereAdapter -> {
                val whatText2 = adapter.getItemAtPosition(position)
                var locationObj: AutoSuggestLocation? = null
                mLocationUserTyped = false
                text = when (whatText2) {
                    is AutoSuggestLocation -> {
                        locationObj = whatText2
                        whatText2.address!!
                    }
                    else -> whatText2 as String
                }
                var isCurrentLocation = false
                // Plain-string entries count as current location, as does the current-location
                // row.
                if (text == getString(R.string.current_location) || locationObj == null) {
                    isCurrentLocation = true
                } else {
                    try {
                        val selectedLoc = JSONObject()
                        selectedLoc.put("suggestion", locationObj.address)
                        selectedLoc.put("centroid", locationObj.centroid)
                        (mWhereAdapter as AutoSuggestLocationAdapter).addLocationHistoryItem(selectedLoc.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                mIsCurrentLocation = isCurrentLocation
                mSearchLocationField!!.setText(text)
                mSearchLocationField!!.setSelection(text.length)
                // Set after setText, because setText runs afterTextChanged, which clears
                // mIsAutoSuggest and mIsLocationFromHomepage.
                mIsAutoSuggest = true
                mLocationObject = locationObj
                mIsLocationFromHomepage = false
                // The current-location row never geocodes: with permission task 3 runs, otherwise
                // permission is requested and onAndroidPermissionGranted takes over.
                if (getString(R.string.current_location).equals(text, ignoreCase = true)) {
                    if (AndroidPermissionManager.isLocationPermissionGranted(this)){
                        execBG(3)
                    }else{
                        AndroidPermissionManager.requestLocationPermission(this)
                    }
                    return
                }
                // A picked location waits for a what term unless the screen was opened as a
                // location search.
                if (!mIsLocSearch && TextUtils.isEmpty(mWhatText)) {
                    return
                } else {
                    text = mWhereText
                }
            }

            // Picking a candidate fills the location field and stores it as mLocationObject and in
            // history. The next search uses it because mIsAutoSuggest is set.
            adapter.adapter === mAmbiguousAdapter -> {
                mIsLocationFromHomepage = false
                // Position indexes mAmbiguousLocations because both were filled in the same order.
                val ambig = mAmbiguousLocations!![position]
                mSearchLocationField!!.setText(ambig.fullName)
                mSearchLocationField!!.setSelection(ambig.fullName.length)
                mIsAutoSuggest = true
                val ambigJsonObj = constructLocationJSONObject(ambig)
                (mWhereAdapter as AutoSuggestLocationAdapter).addLocationHistoryItem(ambigJsonObj.toString())
                // Parsing the constructed JSON gives an AutoSuggestLocation whose centroid and
                // address geoCodeLocation can split.
                mLocationObject = AutoSuggestLocation.parse(ambigJsonObj)
                return
            }
            else -> return
        }

        // What picks and where picks both reach here. performCouponSearch proceeds only with a
        // picked or homepage location, or typed location text.
        performCouponSearch(text)
    }

    override fun onTextChanged(textField: CharSequence, location: Int, before: Int, count: Int) {

    }

    // 1: geocode the typed location, 2: act on the geocode results, 3: use the current location
    override fun runTask(id: Int, vararg params: Any?) {
        // Errors from any task are logged and dropped, so a failing task leaves the screen as it
        // is.
        try {
            when (id) {
                1 -> {
                    this.runTaskGeoLocation()
                }
                2 -> {
                    this.runTaskUpdateUI()
                }
                3 -> {
                    this.runTaskCurrentLocation()
                }
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
    }
}
