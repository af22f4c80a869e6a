/*
 * Runs a search screen with two fields, one for what to search and one for where. Text edits and
 * focus changes ask SearchViewModel for suggestions, history or places, and its LiveData results
 * are rendered into a RecyclerView through SearchRVAdapter. A picked item either loads a business
 * detail, which opens a business page, or needs both fields valid and opens a results screen
 * through SRPIntent. Location picks are written into the shared app session and returned to the
 * caller as an activity result; in LOCATION_SEARCH mode the screen then finishes. The searchType
 * field starts from the launching intent and decides hints, keyboard actions, validation and which
 * results screen opens, and it changes as the user switches modes.
 */
package com.pelnonix.android.ypmobile.search

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.Handler
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation
import com.pelnonix.android.ypmobile.data.AutoSuggestMenu
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.SearchHistory
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.databinding.ActivitySearchBinding
import com.pelnonix.android.ypmobile.enums.SearchType
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.SRPIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.log.SearchLogging
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.SearchHistoryStorageUtil
import com.pelnonix.android.ypmobile.util.ToastUtil

import java.util.Locale

/**
 * Listens to the app session for location outcomes, to the location helper for a fresh fix, and to
 * permission results, so a current-location request can finish along any of these paths.
 */
class SearchActivity : YPContainerActivity(), View.OnClickListener, Session.Listener, IGoogleLocationListener, IAndroidPermissionListener {
  /**
   * Mode of the screen, read from the launch intent. Focusing the text field moves LOCATION_SEARCH
   * to SEARCH, the mic moves any mode to VOICE_SEARCH, and the menu arrow moves MENU_SEARCH to
   * SEARCH.
   */
  internal lateinit var searchType: SearchType
  internal lateinit var mSearchViewModel: SearchViewModel
  private var mToolbar: Toolbar? = null
  private lateinit var mToolbarSearchBox: View
  internal lateinit var mSearchTextField: EditText
  internal lateinit var mSearchLocationField: EditText
  private var mClearText: ImageView? = null
  private var mClearLoc: ImageView? = null
  private var mMic: ImageView? = null
  /**
   * List position of the last item passed to startSRPOrBPPActivity; logBPPOnClick reports it
   * later, once the business detail arrives.
   */
  private var position = 0
  private lateinit var binding: ActivitySearchBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    // Assigned before super.onCreate, so the value is already set while the base class runs its
    // own setup.
    currentBottomNavId = R.id.action_search
    super.onCreate(savedInstanceState)

    binding = ActivitySearchBinding.inflate(layoutInflater)

    val searchTypeOrdinal = intent.getIntExtra(
      "searchType", SearchType.SEARCH.ordinal
    )
    // The extra is an ordinal into SearchType.values(); when it is missing the mode is SEARCH, and
    // a number outside the enum's range throws.
    searchType = SearchType.values()[searchTypeOrdinal]

    val appSession = Data.appSession()
    // With no stored location yet, location permission is requested and the screen listens to the
    // app session until onSessionChanged reports a location or an invalid one.
    if (appSession.location == null) {
      AndroidPermissionManager.requestLocationPermission(this)
      appSession.addListener(this)
    }

    // Listen for search session updates
    val searchSession = Data.searchSession()
    searchSession.addListener(this)

    setContentView(binding.root)
    // The view model is scoped to this activity and receives the activity's executor before any of
    // its tasks are started.
    mSearchViewModel = ViewModelProvider(this)[SearchViewModel::class.java]
    mSearchViewModel.setExecutorService(executor)
    // These observers read the EditText fields that setUpToolbar assigns a few lines later;
    // LiveData only delivers to them once the activity is started, after onCreate returns.
    setupObservables()
    val helper = googleHelper
    // With no helper, no location listener is set and onGoogleLocationUpdate is never called from
    // it.
    helper?.setGoogleLocationListener(this)
    setUpToolbar()

    // log page impression
    Log.admsAndYpcstPageView(this,"search_interface", "1109", null)

    // focus edittext on create
    if (searchType == SearchType.SEARCH) {
      // The focus task posted in setUpToolbar runs 500 ms later and can move focus again:
      // MENU_SEARCH is focused on the location field here but ends on the text field.
      mSearchTextField.requestFocus()
    } else {
      mSearchLocationField.requestFocus()
    }
  }

  private fun setupObservables() {
    // A message with a title shows title and body; with only a body it uses the one-argument
    // dialog; with neither, nothing is shown.
    mSearchViewModel.showDialog.observe(this) {message->
      if (message.title != null) {
        showMessageDialog(message.title, message.message)
      } else if (message.message != null) {
        showMessageDialog(message.message)
      }
    }

    mSearchViewModel.isLoading.observe(this) { isLoading->
      if (isLoading) {
        showLoadingDialog()
      } else {
        hideLoadingDialog()
      }
    }

    // A resolved current location fills the field with the current-location label, is stored and
    // returned through setResultAndFinish, and then validateSearch runs, which shows the
    // missing-term dialog when SEARCH mode has an empty term.
    mSearchViewModel.currentLocation.observe(this) { location->
      mSearchLocationField.setText(getString(R.string.current_location))
      setResultAndFinish(location)
      validateSearch()
    }

    // Every list update builds a new adapter; setAdapter decides from the map's key whether it
    // replaces the one shown.
    mSearchViewModel.searchListData.observe(this) { searchList->
      setAdapter(searchList)
    }

    // A loaded business detail is logged with the position saved by startSRPOrBPPActivity and
    // opens the business page class chosen by BPPUtil.
    mSearchViewModel.business.observe(this) { business->
      logBPPOnClick(business)
      val bppIntent = BPPIntent(this, BPPUtil.getBPPActivity())
      bppIntent.setBusiness(business)
      this.startActivity(bppIntent)
    }
  }

  override fun onResume() {
    super.onResume()

    currentBottomNavId = R.id.action_search
    // The back arrow is enabled and then its icon and click handler are removed, so the toolbar
    // shows no back navigation; cancelling goes through the nav_cancel view in the search box.
    enableToolbarBackButton(true)
    mToolbar?.navigationIcon = null
    mToolbar?.setNavigationOnClickListener(null)
  }

  /**
   * Unregisters from both sessions; the app-session listener may already have been removed by
   * onSessionChanged.
   */
  override fun onDestroy() {
    super.onDestroy()
    val appSession = Data.appSession()
    appSession.removeListener(this)
    val searchSession = Data.searchSession()
    searchSession.removeListener(this)
  }

  /**
   * Get Current Location callback from google helper
   *
   * @param location android location object
   */
  override fun onGoogleLocationUpdate(location: android.location.Location) {
    mSearchViewModel.parseGoogleLocation(this, location)
  }

  /**
   * Either outcome for the app session's location, a new value or an invalid one, ends the wait
   * started in onCreate or onActivityResult: the listener is dropped and the loading dialog
   * hidden. Other properties, and any change on the search session, are ignored.
   */
  override fun onSessionChanged(session: Session, property: String) {
    if (session is AppSession) {
      if (AppSession.LOCATION == property) {
        session.removeListener(this)
        hideLoadingDialog()
      } else if (AppSession.LOCATION_INVALID == property) {
        session.removeListener(this)
        hideLoadingDialog()
      }
    }
  }

  // set adapter
  private fun setAdapter(searchList: HashMap<*, *>) {
    // Only the first entry of the map is read: its key names the kind of list and its value is the
    // list itself.
    val data = searchList.entries.stream().findFirst().get()
      .value as MutableList<Any>
    val searchTerm = mSearchTextField.text.toString()
    val location = mSearchLocationField.text.toString()
    val adapter = SearchRVAdapter(data, searchTerm, location, searchType, mSearchViewModel)
    // The new adapter replaces the list only when it fits the focused field: business or menu
    // results while the text field has focus, location results while the location field has focus,
    // and NONE at any time. Example: location suggestions that arrive after focus moved to the
    // text field are not shown.
    if (((searchList.entries.stream().findFirst().get().key === SearchViewModel.Companion.SearchType.BUSINESS
          || searchList.entries.stream().findFirst().get().key === SearchViewModel.Companion.SearchType.MENU)
          && mSearchTextField.isFocused)
    ) {
      binding.searchList.adapter = adapter
    } else if (searchList.entries.stream().findFirst().get().key === SearchViewModel.Companion.SearchType.LOCATION && mSearchLocationField.isFocused) {
      binding.searchList.adapter = adapter
    } else if (searchList.entries.stream().findFirst().get().key
      === SearchViewModel.Companion.SearchType.NONE) {
      binding.searchList.adapter = adapter
    }

    adapter.setOnItemClickListener(object : SearchRVAdapter.OnItemClickListener {
      override fun onCurrentLocation() {
        // Without permission, the answer to the request comes back in onAndroidPermissionGranted
        // or onAndroidPermissionDenied; with permission, the view model fetches the current
        // location right away.
        if (!AndroidPermissionManager.isLocationPermissionGranted(this@SearchActivity)) {
          AndroidPermissionManager.requestLocationPermission(this@SearchActivity)
        } else {
          mSearchViewModel.runTaskGetCurrentLocation(this@SearchActivity, googleHelper)
        }
      }

      override fun onLocationItem(item: Any, position: Int) {
        if (item is AutoSuggestLocation) {
          // A picked location fills the field, is stored and returned through setAppLocation, and
          // is then validated.
          setLocationEditTextValue(item.address!!)
          setAppLocation(item)
          validateSearch()
        }
      }

      override fun onBusinessItem(item: Any, position: Int) {
        if (item is AutoSuggestBusiness) {
          startSRPOrBPPActivity(item, position)
        }
      }

      override fun onNearByBusinessItem(item: Any, position: Int) {
        if (item is Business) {
          // The business name goes into the text field first, so a business without a ypId is
          // searched by that same text.
          setSearchEditTextValue(item.name)
          startSRPOrBPPActivity(item, position)
        }
      }

      override fun onSearchHistory(item: Any, position: Int) {
        if (item is SearchHistory) {
          val searchTerm = item.searchTerm
          if (searchTerm != null) {
            setSearchEditTextValue(searchTerm)
            startSRPOrBPPActivity(item, position)
          }
        }
      }

      override fun onMenuItem(item: Any, position: Int) {
        if (item is AutoSuggestMenu) {
          // Menu picks skip startSRPOrBPPActivity and open results after validation; in
          // MENU_SEARCH the setText also runs the text watcher's menu lookup.
          mSearchTextField.setText(item.menuItem)
          if (validateSearch()) {
            startBusinessSRPActivity(item.menuItem!!)
          }
        }
      }

      override fun onClearAllHistory() {
        // After history is cleared, the list is refilled with what the view model returns for an
        // empty term.
        mSearchViewModel.runTaskGetHistoryOrNearByPlaces()
      }
    })

    // Fires on every scroll change while the user is dragging, so one drag can log several scroll
    // events.
    binding.searchList.setOnScrollChangeListener { _, _, _, _, _ ->
      if(binding.searchList.scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
        logADMSPageScrollEvent()
      }
    }

  }

  // Set app session's location
  private fun setAppLocation(autoSuggestLocation: AutoSuggestLocation?) {
    // Starts as an empty Location, which is returned as it is when the field holds typed text and
    // no suggestion was picked.
    var location: Location? = Location()
    // The current-location label, compared without case, means the app session's stored location
    // is reused.
    if (mSearchLocationField.text.toString().equals(
        getString(R.string.current_location), ignoreCase = true)) {
      // current location
      location = Data.appSession().location
    } else if (autoSuggestLocation != null) {
      try {
        val centroid = autoSuggestLocation.centroid
        val address = autoSuggestLocation.address
        // centroid is "lat,lng": "34.05,-118.24" gives latitude 34.05 and longitude -118.24. A
        // null or malformed value throws, is caught, and the pick is ignored.
        val centroids = centroid?.split(",")!!.toTypedArray()
        val addresses = address?.split(",")!!.toTypedArray()
        location!!.latitude = centroids[0].toDouble()
        location!!.longitude = centroids[1].toDouble()
        if (addresses.size > 1) {
          // The last two comma parts of the address become city and state: "Main St, Pasadena, CA"
          // gives city " Pasadena" and state " CA", leading spaces kept. A single part sets
          // neither.
          location!!.city = addresses[addresses.size - 2]
          location!!.state = addresses[addresses.size - 1]
        }
        location!!.accurate = false
        location!!.fullName = address
        // Any source other than 0 makes setUpToolbar show fullName instead of the current-location
        // label on a later visit.
        location!!.source = 1
      } catch (e: Exception) {
        e.printStackTrace()
        return
      }
    } else {
      // manual text
      if (TextUtils.isEmpty(mSearchLocationField.text.toString())) {
        // try current location
        mSearchViewModel.runTaskGetCurrentLocation(this, googleHelper)
        // The location is fetched in the background instead, and this call ends without setting a
        // result.
        return
      }
    }
    setResultAndFinish(location)
  }


  private fun setLocationEditTextValue(text: String) {
    mSearchLocationField.setText(text)
    // Selecting the whole text lets the next keystroke replace it.
    mSearchLocationField.selectAll()
  }

  private fun setResultAndFinish(location: Location?) {
    // The session's location is replaced only by a non-null value that is not equal to the stored
    // one.
    if (location != null && location != Data.appSession().location) {
      Data.appSession().location = location
    }
    // Remove soft keyboard, if visible
    AppUtil.hideVirtualKeyboard(this, mSearchTextField)
    AppUtil.hideVirtualKeyboard(this, mSearchLocationField)
    val data = Intent()
    // The cast picks the Parcelable overload of putExtra; a null location is put as a null extra.
    data.putExtra("location", location as Parcelable?)
    // Also pass back the business from the request
    val business = intent.getParcelableExtra<Business?>("business")
    if (null != business) {
      data.putExtra("business", business)
    }
    setResult(RESULT_OK, data)
    // Only LOCATION_SEARCH closes right away; other modes go on to results when a term is present
    // and otherwise stay open, with RESULT_OK already set for whenever the activity finishes.
    if (searchType == SearchType.LOCATION_SEARCH) {
      finish()
    } else {
      if (!TextUtils.isEmpty(mSearchTextField.text.toString())) {
        startBusinessSRPActivity(mSearchTextField.text.toString())
      }
    }
  }

  private fun setSearchEditTextValue(text: String) {
    mSearchTextField.setText(text)
    mSearchTextField.selectAll()
  }

  private fun setUpToolbar() {
    // Clears views from an earlier call so the search box is not added to the toolbar twice.
    if (mToolbar != null) {
      if (mToolbar!!.childCount > 0) {
        mToolbar!!.removeAllViews()
      }
    }
    mToolbar = actionBarToolbar
    // The tag marks logs from this toolbar as belonging to the search screen.
    mToolbar?.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.SEARCH_INTERFACE)
    supportActionBar!!.setDisplayShowTitleEnabled(false)
    val toolbarParams = Toolbar.LayoutParams(
      Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT
    )
    // Inflated without a parent, so the layout params built above are set on it before it is added
    // to the toolbar at the end of this method.
    mToolbarSearchBox = this.layoutInflater.inflate(R.layout.toolbar_dual_searchbar, null)
    mSearchTextField = mToolbarSearchBox.findViewById<View>(R.id.toolbar_search_field) as EditText
    mSearchLocationField = mToolbarSearchBox.findViewById<View>(R.id.toolbar_location_field) as EditText
    mSearchTextField?.imeOptions = EditorInfo.IME_ACTION_SEARCH
    mSearchLocationField?.imeOptions = EditorInfo.IME_ACTION_SEARCH
    mClearText = mToolbarSearchBox.findViewById<View>(R.id.toolbar_clear_txt) as ImageView
    mClearText?.setOnClickListener(this)
    mClearText?.visibility = View.GONE
    mMic = mToolbarSearchBox.findViewById<View>(R.id.search_voice) as ImageView
    mClearLoc = mToolbarSearchBox.findViewById<View>(R.id.toolbar_clear_loc) as ImageView
    mClearLoc?.setOnClickListener(this)
    mClearLoc?.visibility = View.GONE
    // Prefills the location field: source 0 shows the current-location label, any other source the
    // stored full name, and no stored location leaves it empty.
    val location = Data.appSession().location
    if (location != null) {
      if (location.source == 0) {
        setLocationEditTextValue(getString(R.string.current_location))
      } else {
        val fullName = location.fullName
        if (fullName != null) {
          setLocationEditTextValue(fullName)
        }
      }
    }
    // A term passed by the caller prefills the text field.
    if (intent.getStringExtra("searchTerm") != null) {
      setSearchEditTextValue(intent.getStringExtra("searchTerm")!!)
    }
    // Listeners are attached after the prefills above, so those setText calls start no suggestion
    // tasks.
    addCommonTextWatcher(mSearchTextField)
    addCommonTextWatcher(mSearchLocationField)
    addCommonFocusChangedListener(mSearchTextField)
    addCommonFocusChangedListener(mSearchLocationField)
    addCommonDoneKeyListener(mSearchTextField)
    addCommonDoneKeyListener(mSearchLocationField)
    val handler = Handler(mainLooper)
    // After 500 ms the field for the mode is focused, selected and given the keyboard; gaining
    // focus fires the focus listener, which loads the first list. LOCATION_SEARCH and
    // BPP_LOCATION_SEARCH use the location field, every other mode the text field.
    handler.postDelayed({
      var editText: EditText? = null
      when (searchType) {
        SearchType.LOCATION_SEARCH, SearchType.BPP_LOCATION_SEARCH -> {
          mSearchLocationField.requestFocus()
          mSearchLocationField.selectAll()
          editText = mSearchLocationField
        }
        else -> {
          mSearchTextField.requestFocus()
          mSearchTextField.selectAll()
          editText = mSearchTextField
        }
      }
      AppUtil.showVirtualKeyboard(this@SearchActivity, editText)
    }, 500)
    when (searchType) {
      SearchType.LOCATION_SEARCH, SearchType.BPP_LOCATION_SEARCH -> {
        // In location modes the keyboard action on the location field reads Done; the listener
        // from addCommonDoneKeyListener treats any action the same way.
        mSearchLocationField.imeOptions = EditorInfo.IME_ACTION_DONE
      }
      SearchType.MENU_SEARCH -> {

        // Menu Search
        mToolbarSearchBox.findViewById<View>(R.id.toolbar_sub_search_arrow_menu).visibility = View.VISIBLE
        mToolbarSearchBox.findViewById<View>(R.id.toolbar_sub_search_arrow_menu)?.setOnClickListener(this)
        mSearchTextField.setHint(R.string.search_what_hint_menu)
        // The text field's left padding switches to the menu-arrow dimension; tapping the arrow in
        // onClick restores search_box_left_padding.
        val txtPadding = resources.getDimension(R.dimen.sb_left_padding_menu_arrow).toInt()
        mSearchTextField.setPadding(
          txtPadding, 0,
          resources.getDimension(R.dimen.search_box_right_padding).toInt(), 0
        )
      }
      else -> {

      }
    }
    mToolbarSearchBox.findViewById<View>(R.id.toolbar_search_icon).setOnClickListener(this)
    mToolbarSearchBox.findViewById<View>(R.id.toolbar_loc_icon).setOnClickListener(this)
    mToolbarSearchBox.findViewById<View>(R.id.toolbar_sub_search_arrow_menu).setOnClickListener(this)
    mToolbarSearchBox.findViewById<View>(R.id.nav_cancel).setOnClickListener(navCancelListener)
    // Asks the window to show the soft keyboard when the screen opens.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

    // Voice search only when recognition is available and not in menu search
    if (!AppUtil.isVoiceRecognitionEnabled(applicationContext) || searchType == SearchType.MENU_SEARCH) {
      mMic?.visibility = View.GONE
      // Without the mic the search box ends 12 dp before the toolbar's end edge.
      toolbarParams.setMarginEnd(ViewUtil.convertDp(12, this))
    } else {
      // The mic's clicks are routed through LogClickListener.get(this), unlike the clear buttons,
      // which use this activity directly.
      mMic?.setOnClickListener(LogClickListener.get(this))
      mMic?.visibility = View.VISIBLE
    }
    mToolbarSearchBox.layoutParams = toolbarParams
    mToolbar?.addView(mToolbarSearchBox)
  }

  private fun addCommonFocusChangedListener(editText: EditText?) {
    // Every focus change, gained or lost, first blanks the list with a NONE adapter. Gaining focus
    // cancels the view model's running task so the other field's results do not arrive, then loads
    // this field's content: menu items, history or nearby places for an empty term, business
    // suggestions for term and location, or location suggestions.
    editText!!.onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->

      clearRVAdapter()
      if (hasFocus) {

        mSearchViewModel.cancelRunningTask()

        if (v === mSearchTextField) {
          handleClearButtonVisibility(editText)
          // Focusing the text field leaves location-only mode, so validation then requires a term
          // as well.
          if (searchType == SearchType.LOCATION_SEARCH) {
            searchType = SearchType.SEARCH
          }

          if (searchType == SearchType.MENU_SEARCH) {
            mSearchViewModel.runTaskGetMenuItems(mSearchTextField.text.toString())
          } else {
            if (TextUtils.isEmpty(mSearchTextField.text.toString())) {
              mSearchViewModel.runTaskGetHistoryOrNearByPlaces()
            } else {
              mSearchViewModel.runTaskGetAutoSuggestBusinesses(
                mSearchTextField.text.toString(), mSearchLocationField.text.toString()
              )
            }
          }
        } else if (v == mSearchLocationField) {
          handleClearButtonVisibility(editText)
          mSearchViewModel.runTaskFetchLocations(mSearchLocationField.text.toString())
        }
      }
    }
  }

  private fun clearRVAdapter() {
    // A NONE map passes setAdapter's focus check in every case, so the list is blanked whatever
    // field has focus.
    val list = ArrayList<Any>()
    val data = java.util.HashMap<SearchViewModel.Companion.SearchType, Any>()
    data[SearchViewModel.Companion.SearchType.NONE] = list
    setAdapter(data)
  }

  private fun addCommonDoneKeyListener(editText: EditText?) {
    // Any editor action counts, whatever its id; returning true marks the action as handled.
    editText!!.setOnEditorActionListener(TextView.OnEditorActionListener { _: TextView, _: Int, _: KeyEvent? ->
      if (validateSearch()) {
        if (editText === mSearchTextField) {
          // Gas terms are not stored in history; startBusinessSRPActivity sends them to the gas
          // results screen.
          if (!isGasPricesTerm(mSearchTextField.text.toString())) {
            SearchHistoryStorageUtil.instance.addBusinessHistory(
              mSearchTextField.text.toString(), null,
              Data.appSession().location, searchType === SearchType.MENU_SEARCH
            )
          }
          logEditorActionADMSClick()
          startBusinessSRPActivity(mSearchTextField.text.toString())
        } else if (editText === mSearchLocationField) {
          if (validateSearch()) {
            // From the location field, the typed text goes to the view model to be geocoded
            // instead of opening results here.
            mSearchViewModel.runTaskReverseGeoLocation(
              mSearchLocationField.text.toString()
            )
          }
        }
      }
      true
    })
  }

  private fun addCommonTextWatcher(editText: EditText?) {
    editText!!.addTextChangedListener(object : TextWatcher {
      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
      // Runs on every edit, including setText calls made by this class once the watchers are
      // attached, such as clearing a field or filling a picked suggestion. In MENU_SEARCH every
      // edit, even to empty, asks for menu items; otherwise an empty term shows history or nearby
      // places and a non-empty one asks for business suggestions with the current location text.
      override fun afterTextChanged(s: Editable) {

        // search text field
        if (editText === mSearchTextField) {
          handleClearButtonVisibility(mSearchTextField)
          if (searchType == SearchType.MENU_SEARCH) {
            mSearchViewModel.runTaskGetMenuItems(s.toString())
          } else if(TextUtils.isEmpty(editText.text.toString())) {
            mSearchViewModel.runTaskGetHistoryOrNearByPlaces()
          } else {
            mSearchViewModel.runTaskGetAutoSuggestBusinesses(
              s.toString(), mSearchLocationField.text.toString()
            )
          }
        } else if (editText === mSearchLocationField) {
          handleClearButtonVisibility(mSearchLocationField)
          mSearchViewModel.runTaskFetchLocations(s.toString())
        }
      }
    })
  }

  internal fun handleClearButtonVisibility(editText: EditText?) {
    // Each field's clear button is visible only while that field has text; any other view is
    // ignored.
    if (editText === mSearchTextField) {
      mClearText!!.visibility = if (TextUtils.isEmpty(mSearchTextField.text.toString()))
        View.GONE else View.VISIBLE
    } else if (editText === mSearchLocationField) {
      mClearLoc!!.visibility = if (TextUtils.isEmpty(mSearchLocationField.text.toString()))
        View.GONE else View.VISIBLE
    }
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.search_voice -> {
        // Voice mode makes startBusinessSRPActivity pass the recognised text as voice terms.
        searchType = SearchType.VOICE_SEARCH
        AppUtil.hideVirtualKeyboard(this, v)
        performGoogleVoiceSearch()
        SearchLogging.loggingMicrophoneButtonClick(applicationContext)
      }
      R.id.toolbar_clear_txt -> {
        // Emptying the field runs the text watcher, which reloads history or nearby places for the
        // empty term.
        mSearchTextField.setText("")
        AppUtil.showVirtualKeyboard(this, mSearchTextField)
        mSearchTextField.requestFocus()
      }
      R.id.toolbar_clear_loc -> {
        mSearchLocationField.setText("")
        AppUtil.showVirtualKeyboard(this, mSearchLocationField)
        mSearchLocationField.requestFocus()
      }
      R.id.toolbar_sub_search_arrow_menu -> {
        // Leaving menu search restores the normal hint and padding and clears the term; the mode
        // is set first, so the watcher treats the cleared term as a normal search, and the
        // explicit call below requests history again.
        searchType = SearchType.SEARCH
        mToolbarSearchBox.findViewById<View>(R.id.toolbar_sub_search_arrow_menu).visibility = View.GONE
        mSearchTextField.setHint(R.string.search_what_hint_biz)
        val txtPadding = resources.getDimension(R.dimen.search_box_left_padding).toInt()
        mSearchTextField.setPadding(
          txtPadding, 0,
          resources.getDimension(R.dimen.search_box_right_padding).toInt(), 0
        )
        mSearchTextField.setText("")
        mSearchViewModel.runTaskGetHistoryOrNearByPlaces()
        logMenuArrowClick()
      }
    }
  }

  // Cancels the search and goes back
  private val navCancelListener = View.OnClickListener {
    AppUtil.hideVirtualKeyboard(this@SearchActivity, mSearchTextField)
    AppUtil.hideVirtualKeyboard(this@SearchActivity, mSearchLocationField)
    // The result is marked cancelled before going back, so the caller sees RESULT_CANCELED rather
    // than a RESULT_OK set earlier; the base class's onBackPressed is called directly.
    setResult(RESULT_CANCELED)
    super@SearchActivity.onBackPressed()
  }

  private fun performGoogleVoiceSearch() {
    try {
      // Request code 1234 is matched in onActivityResult; when no activity can handle recognition,
      // a toast is shown instead.
      startActivityForResult(AppUtil.getVoiceRecognizerIntent(), 1234)
    } catch (e: ActivityNotFoundException) {
      ToastUtil(this).showCustomMessage(
        getString(R.string.voice_search_not_available_error_msg), 1500
      )
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // For 9003 with OK, the screen listens to the app session again, shows loading and starts
    // location updates; onSessionChanged hides the dialog once a location or an invalid one is
    // reported. The helper's denied flag is set exactly when the result was cancelled.
    if (requestCode == 9003) {
      if (resultCode == RESULT_OK) {
        Data.appSession().addListener(this)
        showLoadingDialog()
        googleHelper?.startLocationUpdates()
      }
      googleHelper?.isLocationPermissionOrSettingDenied = resultCode == RESULT_CANCELED
    } else if (requestCode == 1234 && resultCode == RESULT_OK) {
      if (data != null) {
        // The first recognition result becomes the term and a results search opens at once.
        val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        if (result != null && result.size > 0) {
          setSearchEditTextValue(result[0])
          startBusinessSRPActivity(mSearchTextField.text.toString())
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun onAndroidPermissionDenied() {
    ToastUtil(this).showCustomMessage(
      getString(R.string.location_permission_denied), 3500)
    // A current-location label that can no longer be resolved is cleared so the user types a
    // place.
    if (mSearchLocationField.text.toString() == getString(R.string.current_location)){
      mSearchLocationField.setText("")
    }
    AppUtil.showVirtualKeyboard(this@SearchActivity, mSearchLocationField)
    mSearchLocationField.requestFocus()
  }

  override fun onAndroidPermissionGranted() {
    // Once permission is granted, the pending current-location request goes ahead.
    mSearchViewModel.runTaskGetCurrentLocation(this, googleHelper)
  }

  private fun logADMSPageScrollEvent() {
    val params = Bundle()
      .apply {
        putString("pageName", "search_interface")
        putString("events", "event74")
      }
    Log.admsImpression(this, params)
  }

  private fun logEditorActionADMSClick() {
    val params = Bundle()
      .apply {
        putString("prop1", "")
        putString("eVar1", "")
        putString("prop6", "101")
        putString("eVar6", "101")
        putString("prop8", "search_interface")
        putString("eVar8", "search_interface")
        putString("prop57", "entered_term")
      }
    Log.admsClick(this, params)
  }

  private fun logMenuArrowClick() {
    val admsParams = Bundle()
      .apply {
        putString("prop6", "2514")
        putString("eVar6", "2514")
        putString("prop8", "search_interface")
        putString("eVar8", "search_interface")
      }
    Log.admsClick(this, admsParams)

    val ypcstParams = Bundle()
      .apply {
        putString("linkType", "2514")
      }
    Log.ypcstClick(this, ypcstParams)
  }

  private fun logBPPOnClick(business: Business) {
    // A positive distance gives the suggestion type business_distance; zero or a negative distance
    // gives business_no_distance.
    val currentLocation: Boolean = business.distance > 0
    val hasMenuSearch = business.inMyBook
    val searchSuggestionType = if (currentLocation) "business_distance" else "business_no_distance"

    val admsParams = Bundle()
      .apply {
        putString("events", LogUtil.getClickEvents(business))
        putString("prop8", "search_interface")
        putString("eVar8", "search_interface")

        // When inMyBook is true, the other link code is sent and the term, suggestion type and
        // position are left out.
        if (!hasMenuSearch) {
           putString("prop1", mSearchTextField.text.toString())
           putString("eVar1", mSearchTextField.text.toString())
           putString("prop6", "448")
           putString("eVar6", "448")
           putString("prop57", "autosuggested_term")
           putString("prop58", searchSuggestionType)
           putString("prop59", position.toString())
         } else {
           putString("prop6", "599")
           putString("eVar6", "599")
        }

      }
    Log.admsClick(this, admsParams)

    // YPCST(YP Click Stream Tracking)
    val ypcstClickParams = Bundle()
      .apply {
        if(!hasMenuSearch) {
          putString("linkType", "448")
        } else {
          putString("linkType", "599")
          putString("moi", "105")
        }
        putParcelable("business", business)
      }
    Log.ypcstClick(this, ypcstClickParams)

    // The impression is logged only when inMyBook is false.
    if(!hasMenuSearch) {
      // YPCST(YP Click Stream Tracking)
      val ypcstImpressionParams = Bundle()
        .apply {
          putParcelable("business", business)
          putString("moi", "105")
        }
      Log.ypcstImpression(this, ypcstImpressionParams)
    }
  }

  //
  // open search results for the given term
  //
  private fun startBusinessSRPActivity(query: String) {
    // Without location text nothing opens and no message is shown; callers that do not validate
    // first, such as the voice result, end silently here.
    if (TextUtils.isEmpty(mSearchLocationField.text.toString())) {
      return
    }
    val intent = SRPIntent(this)
    intent.setBottomSheetExpanded()
    // Gas terms open the gas results screen and leave this activity open; MENU_SEARCH never takes
    // this path.
    if (searchType != SearchType.MENU_SEARCH && isGasPricesTerm(query)) {
      intent.setSrpTypeGas()
      startActivity(intent)
    } else {
      intent.setBackEnabled(true)
      if (searchType === SearchType.MENU_SEARCH) {
        intent.setMenuSearch(query)
      } else {
        if (searchType === SearchType.VOICE_SEARCH) {
          intent.setSearchVoiceTerms(query)
        } else {
          intent.setSearchTerm(query)
        }
        // A logging value supplied by the caller passes through; otherwise name_search_term is
        // used.
        val loggingProp7 = this.intent.getStringExtra("loggingProp7")
        if (loggingProp7 != null) {
          intent.setLoggingProp7(loggingProp7)
        } else {
          intent.setLoggingProp7("name_search_term")
        }

        // log the term as a name search
        intent.setLoggingSearchTypeId("0")
      }

      // SINGLE_TOP with CLEAR_TOP reuses a results screen already in the task and removes the
      // screens above it; this activity then finishes.
      intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      startActivity(intent)
      finish()
    }
  }

  private fun showErrorAlert(title: String, msg: String?) {
    showMessageDialog(title, msg)
  }

  /**
   * Returns true when the fields allow a search, otherwise shows a dialog and focuses the failing
   * field. An empty term fails in SEARCH, BPP_LOCATION_SEARCH and MENU_SEARCH, each with its own
   * message, while other modes pass at once without a location check. Otherwise an empty location
   * fails. Example: LOCATION_SEARCH with both fields empty shows the location prompt; VOICE_SEARCH
   * with an empty term returns true even with no location.
   */
  private fun validateSearch(): Boolean {
    val editText: EditText?
    if (TextUtils.isEmpty(
        mSearchTextField.text
      ) && searchType != SearchType.LOCATION_SEARCH
    ) {
      val title: String
      val msg: String?
      when (searchType) {
        SearchType.SEARCH, SearchType.BPP_LOCATION_SEARCH -> {
          title = getString(R.string.we_need_a_what)
          msg = getString(R.string.give_us_something_to_look_for)
        }
        SearchType.MENU_SEARCH -> {
          title = getString(R.string.we_need_food)
          msg = getString(R.string.please_give_us_menu_item)
        }
        else -> {
          return true
        }
      }
      showErrorAlert(title, msg)
      editText = mSearchTextField
    } else {
      if (!TextUtils.isEmpty(mSearchLocationField.text)) {
        return true
      }
      showErrorAlert(
        getString(R.string.want_to_change_your_location),
        getString(R.string.please_enter_one_and_we_will_find_you)
      )
      editText = mSearchLocationField
    }
    editText.requestFocus()
    return false
  }

  private fun startSRPOrBPPActivity(o: Any?, position: Int) {

    // The position is saved first so logBPPOnClick can report it when the detail arrives.
    this.position = position
    var query: String?
    if (o is Business) {
      val impression = o.impression
      // An item that carries an id skips validation and loads the business detail, which reaches
      // the business observer and opens the business page. Items without an id need both fields
      // valid and search by their text.
      if (impression != null && impression.ypId != null) {
        val id = o.impression.ypId
        mSearchViewModel.runTaskGetBusinessDetail(id!!, position)
        return
      }
      if (!validateSearch()) {
        return
      }
      query = o.name
    } else if (o is AutoSuggestBusiness) {
      val impression = o
      if (impression.ypid != null) {
        val id = impression.ypid
        mSearchViewModel.runTaskGetBusinessDetail(id!!, position)
        return
      }
      if (!validateSearch()) {
        return
      }
      query = impression.suggestion
    } else if (o is SearchHistory) {
      val impression = o
      if (impression.ypID != null) {
        val id = impression.ypID
        mSearchViewModel.runTaskGetBusinessDetail(id!!, position)
        return
      }
      if (!validateSearch()) {
        return
      }
      query = o.searchTerm
    } else {
      // Any other item type is ignored.
      return
    }
    startBusinessSRPActivity(query!!)
  }

  companion object {
    /**
     * Matches whole phrases only, after lowercasing in the default locale and trimming spaces and
     * control characters from both ends: "  Cheap Gas " matches, "gas near me" does not.
     */
    fun isGasPricesTerm(query: String): Boolean {
      val gasPricesTerms = arrayOf(
        "gas station",
        "gas stations",
        "gas",
        "diesel",
        "cheap gas",
        "cheapest gas",
        "fuel",
        "gas price",
        "gas prices",
        "cheap gas price",
        "cheap gas prices",
        "cheapest gas price",
        "cheapest gas prices"
      )
      val trimmedQuery = query.lowercase(Locale.getDefault()).trim { it <= ' ' }
      return gasPricesTerms.contains(trimmedQuery)
    }
  }
}
