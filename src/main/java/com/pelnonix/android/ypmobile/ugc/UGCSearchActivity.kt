package com.pelnonix.android.ypmobile.ugc

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.DataSetObserver
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.model.LatLng
import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.libhelper.google.IGoogleLocationListener
import com.pelnonix.android.task.SelfTask
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.AutoSuggestBusiness
import com.pelnonix.android.ypmobile.data.AutoSuggestLocation
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessImpression
import com.pelnonix.android.ypmobile.data.BusinessSearchResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.data.Location
import com.pelnonix.android.ypmobile.data.MyHistoryActivitiesResult
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen
import com.pelnonix.android.ypmobile.favorite.FavoriteOrganizeTasks
import com.pelnonix.android.ypmobile.intent.AddBusinessIntent
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.AutoSuggestLocationsTask
import com.pelnonix.android.ypmobile.task.AutoSuggestMyBookTask
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask
import com.pelnonix.android.ypmobile.task.BusinessSearchTask
import com.pelnonix.android.ypmobile.task.GoogleGeoTask
import com.pelnonix.android.ypmobile.task.MyHistoryBusinessesTask
import com.pelnonix.android.ypmobile.task.NearByBusinessesTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.GoogleUtil
import com.pelnonix.android.ypmobile.util.ReviewRatingUtils
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.util.Utilities

import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Future

/**
 * One instance is the target of every listener it registers: list item clicks, view clicks, the
 * TextWatcher for both toolbar fields, location and permission callbacks, session changes and the
 * collection-organizing callbacks used by FavoriteOrganizeTasks.
 */
class UGCSearchActivity : YPContainerActivity(), AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, Session.Listener, IGoogleLocationListener, IAndroidPermissionListener, FavoriteOrganizeTasks.ActivityInterface, FavoriteOrganizeTasks.OnShowProgressListener {
    /**
     * Taken from the "CategoryBusinesses" extra and null when that extra is absent; each business
     * added to a collection is appended, and onBackPressed returns the list when a category was
     * passed in.
     */
    private var mAddBusinessList: ArrayList<Business>? = null
    private var mClearLoc: ImageView? = null
    private var mClearText: ImageView? = null
    /**
     * Trimmed what-field text, or null when that text is empty; update tasks compare their
     * constraint with it to drop results for a term the user has moved past.
     */
    private var mCurrentWhatText: String? = null
    /**
     * Trimmed where-field text or the chosen location's full name; afterSearchTextChanged sets it
     * to null when it equals the current-location label, so that label never starts a location
     * lookup.
     */
    private var mCurrentWhereText: String? = null
    private var mExpandedSearchResultObserver: DataSetObserver? = null
    private var mFavoriteCategory: FavoriteCategory? = null
    /**
     * Set when the expand-search footer is tapped; the next time the what field is emptied,
     * onTextChanged fetches nearby businesses (task 12) once and clears this flag again.
     */
    private var mGetNearByResultsWhenSearchTermCleared: Boolean = false
    /**
     * True after an expanded search was asked for, which gives the footer its add-business role;
     * any text change resets it, and it survives recreation through the saved state.
     */
    private var mIsExpandedSearch: Boolean = false
    private var mIsHistoryPresent: Boolean = false
    /**
     * Records which toolbar field was last chosen by a tap, so onResume puts focus and the
     * keyboard back on that field.
     */
    private var mIsLocSearch: Boolean = false
    private var mListFooterText: TextView? = null
    private var mListFooterView: View? = null
    private var mListView: ListView? = null
    /**
     * Location used for searches and distances; request tasks fill it from the device's last
     * location when it is null, and once set it takes precedence over the typed where text.
     */
    private var mLocation: Location? = null
    private var mLocationGeoTask: Future<*>? = null
    /**
     * Nearby mode: starts from the "ugcFlow" extra and is then set true while the what field is
     * empty and false once it has text. It selects ExpandedSearchResultAdapter without a footer,
     * and it is the only mode in which that adapter shows distances.
     */
    private var mNearByResultsAdapter: Boolean = false
    private var mReceiver: ReviewPhotoBroadcastReceiver? = null
    private var mSearchLocationField: EditText? = null
    private var mSearchTextField: EditText? = null
    /**
     * Recomputed from network state before each suggestion request and on focus changes; while
     * true, WhatAdapter and WhereAdapter collapse to a single not-available row. Update tasks
     * reset it to false when results arrive.
     */
    private var mShowUnavailableOffline: Boolean = false
    private var mToolbar: Toolbar? = null
    /**
     * From the "ugcFlowAddPhoto" extra; row taps then go to the photo picker (task 10), and
     * history keeps only businesses that allow photo uploads.
     */
    private var mUGCAddPhotoFlow: Boolean = false
    /**
     * Set by the nearby fetch when a stored location is used while location services or permission
     * are off; ExpandedSearchResultAdapter then hides every distance.
     */
    private var mUsingLastKnownLocation: Boolean = false
    /**
     * Each adapter keeps one observer, the one the ListView registered; update tasks call
     * onChanged on it to redraw, and it is null while that adapter is not attached.
     */
    private var mWhatObserver: DataSetObserver? = null
    /**
     * Pending business-suggestion job; it is cancelled with interruption before a new one is
     * submitted, so only the newest text's request carries on.
     */
    private var mWhatTask: Future<*>? = null
    private var mWhereObserver: DataSetObserver? = null
    private var mWhereTask: Future<*>? = null
    /**
     * Set on every where-text change; updateAutoSuggestAdapter consumes it when focus returns to
     * the what field and reruns the business search for the new location.
     */
    private var mWhereTextChanged: Boolean = false
    private val mContext = this
    private val onModelClickListener = View.OnClickListener { onBackPressed() }
    /**
     * Attached to both fields in onResume; only gaining focus rebuilds the list, so moving from
     * one field to the other swaps the adapter once.
     */
    private val onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            updateAutoSuggestAdapter()
        }
    }
    private val mWhatList = ArrayList<AutoSuggestBusiness>()
    private val mWhereList = ArrayList<AutoSuggestLocation>()
    /**
     * Shared by full search results, nearby results and history; whichever update task ran last
     * owns its contents.
     */
    private val mExpandedSearchResultList = ArrayList<Business>()
    private val mWhatAdapter: ListAdapter = WhatAdapter()
    private val mWhereAdapter: ListAdapter = WhereAdapter()
    private val mExpandedSearchAndNearByResultAdapter: ListAdapter = ExpandedSearchResultAdapter()


    /**
     * Business suggestions. Offline it reports one row of view type 0 (the not-available text);
     * otherwise rows map one to one onto mWhatList with view type 1. The two type ids let ListView
     * hand back a recycled view of the same kind, which the cast in getViewOffline relies on.
     */
    private inner class WhatAdapter : ListAdapter {
        override fun areAllItemsEnabled(): Boolean = false

        override fun getCount(): Int = if (mShowUnavailableOffline) 1 else mWhatList.size

        override fun getItem(position: Int): Any? = if (position < mWhatList.size) mWhatList[position] else null

        override fun getItemId(position: Int): Long = 0

        override fun getItemViewType(position: Int): Int = if (mShowUnavailableOffline) 0 else if (position < mWhatList.size) 1 else 0

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            return when (getItemViewType(position)) {
                0 -> getViewOffline(convertView)
                1 -> getViewSuggestion(position, convertView, parent)
                else -> null
            }
        }

        override fun getViewTypeCount(): Int = 2

        override fun hasStableIds(): Boolean = false

        override fun isEmpty(): Boolean = mWhatList.isEmpty()

        override fun isEnabled(position: Int): Boolean {
            getItem(position)
            return !mShowUnavailableOffline
        }

        // Only the latest observer is kept, and unregister clears it whichever observer is passed;
        // the activity reaches the ListView solely through mWhatObserver.
        override fun registerDataSetObserver(observer: DataSetObserver) {
            mWhatObserver = observer
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            mWhatObserver = null
        }

        // A TextView with vertical padding is created only when nothing is recycled; gravity,
        // text, color and size are set every time because a recycled view comes back as it was.
        private fun getViewOffline(view: View?): View {
            var itemView = view
            if (view == null) {
                val padding = ViewUtil.convertDp(24, this@UGCSearchActivity)
                itemView = TextView(this@UGCSearchActivity)
                itemView.setPadding(ViewUtil.convertDp(0, this@UGCSearchActivity), padding, 0, padding)
            }

            val textView = itemView as TextView

            textView.gravity = Gravity.CENTER
            textView.setText(R.string.suggestions_not_available)
            textView.setTextColor(-0xabacb0)
            textView.textSize = 14f

            return textView
        }

        // Fills the shared suggestion layout and tags the row with its AutoSuggestBusiness;
        // onItemClick reads that tag to decide what a tap does.
        private fun getViewSuggestion(position: Int, convertView: View?, parent: ViewGroup?): View {
            // create the view with the layout
            val view = convertView
                    ?: this@UGCSearchActivity.layoutInflater.inflate(R.layout.listitem_ugc_autosuggest, null)

            // format business name and address strings
            val business = getItem(position) as AutoSuggestBusiness
            val businessName = business.suggestion
            val businessAddress = UIUtil.formatAddress(business.addressText, business.postalCity, null, null)
            val businessDistance = UIUtil.formatDistance(business.distance)


            // set the business name text view
            val textViewName = view.findViewById(R.id.ugc_autosuggest_name) as TextView?
            textViewName?.text = businessName
            // set to ypmobile specific icon
            if (getString(R.string.mybook).equals(business.source, ignoreCase = true)) {
                textViewName?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_autosuggest_mb_ribbon, 0, 0, 0)
                textViewName?.compoundDrawablePadding = ViewUtil.convertDp(8, this@UGCSearchActivity)
            } else {
                // Drawables are cleared explicitly because a recycled row may still carry the
                // ribbon from another business.
                textViewName?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
            textViewName?.setTextColor(UIUtil.getColor(mContext, R.color.text_color_black22))

            val textViewAddress = view.findViewById(R.id.ugc_autosuggest_address) as TextView?
            textViewAddress?.text = businessAddress
            textViewAddress?.setTextColor(UIUtil.getColor(mContext, R.color.text_color_black77))

            // Distance is hidden for a zero distance; otherwise it is shown only when mLocation
            // exists with source 0, so a location picked from suggestions (source 3) hides it.
            val textViewDistance = view.findViewById(R.id.ugc_autosuggest_distance) as TextView?
            if (business.distance == 0.0) {
                textViewDistance?.visibility = View.GONE
            } else {
                textViewDistance?.text = businessDistance
                textViewDistance?.visibility = if (mLocation != null && mLocation!!.source == 0) View.VISIBLE else View.GONE
            }
            // Left non-clickable so taps reach the ListView, which passes them to onItemClick.
            view.isClickable = false
            view.tag = business
            return view
        }


    }

    /**
     * Location suggestions with a fixed current-location row at position 0, so list items sit one
     * position later: with three suggestions getCount is 4 and position 2 maps to mWhereList[1].
     * Offline the whole list is one not-available row. Three view types keep the current-location,
     * suggestion and offline rows from being recycled into each other.
     */
    private inner class WhereAdapter : ListAdapter {
        override fun areAllItemsEnabled(): Boolean = true

        override fun getCount(): Int = if (mShowUnavailableOffline) 1 else 1 + mWhereList.size

        override fun getItem(position: Int): Any? {
            if (mShowUnavailableOffline) {
                return getString(R.string.suggestions_not_available)
            } else {
                if (position == 0) {
                    return getString(R.string.current_location)
                } else {
                    val offsetPosition = position - 1
                    return if (offsetPosition < mWhereList.size) mWhereList[offsetPosition] else null
                }
            }
        }

        override fun getItemId(position: Int): Long = 0

        override fun getItemViewType(position: Int): Int {
            if (mShowUnavailableOffline) {
                return 0
            } else {
                if (position == 0) {
                    return 1
                } else {
                    val offsetPosition = position - 1
                    // A position past the end of mWhereList falls back to the offline view type.
                    return if (offsetPosition < mWhereList.size) 2 else 0
                }
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = when (getItemViewType(position)) {
            1 -> getViewCurrentLocation(convertView)
            2 -> getViewLocation(position, convertView)
            0 -> getViewOffline(convertView)
            else -> null
        }


        override fun getViewTypeCount(): Int = 3

        override fun hasStableIds(): Boolean = false

        /**
         * Never empty, because either the current-location row or the offline row is always
         * present.
         */
        override fun isEmpty(): Boolean = false

        override fun isEnabled(position: Int): Boolean = true

        override fun registerDataSetObserver(observer: DataSetObserver) {
            mWhereObserver = observer
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            mWhereObserver = null
        }

        /**
         * Single-line row 42 dp high with 12 dp side padding, ellipsized at the end; used for both
         * the current-location row and suggestion rows.
         */
        private fun createListItemView(): TextView {
            val view = TextView(this@UGCSearchActivity)
            view.setTextColor(-0xbfbfc0)
            view.textSize = 15f
            view.setSingleLine(true)
            view.ellipsize = TextUtils.TruncateAt.END
            view.gravity = Gravity.CENTER_VERTICAL
            val padding = ViewUtil.convertDp(12, this@UGCSearchActivity)
            view.setPadding(padding, 0, padding, 0)

            val height = ViewUtil.convertDp(42, this@UGCSearchActivity)
            view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)

            return view
        }

        /**
         * The row is tagged with the current-location label string, and onItemClick compares the
         * tag with that same label to recognize a tap on it.
         */
        private fun getViewCurrentLocation(view: View?): View {
            val itemView = view ?: createListItemView()
            val textView = itemView as TextView

            val text = getString(R.string.current_location)

            textView.text = text

            // Bold face and 16 dp left padding set here are never undone, which holds because
            // views of this type only come back to this method.
            textView.setTypeface(Typeface.DEFAULT_BOLD)
            textView.setPadding(ViewUtil.convertDp(16, this@UGCSearchActivity), 0, 0, 0)
            textView.setTextColor(-0xf9854c)

            textView.tag = getString(R.string.current_location)

            return textView
        }

        private fun getViewLocation(position: Int, view: View?): View {
            val itemView = view ?: createListItemView()
            val textView = itemView as TextView

            val location = getItem(position) as AutoSuggestLocation
            val address = location.address
            var text: CharSequence? = address

            // When text was typed, the address and that text go to UIUtil.bold, so the address
            // must be non-null here; with no typed text the plain address is shown.
            if (mCurrentWhereText != null) {
                text = UIUtil.bold(address!!, mCurrentWhereText)
            }

            textView.text = text

            textView.tag = location

            return textView
        }

        /**
         * Same not-available row as WhatAdapter's, built when nothing is recycled and otherwise
         * reused by a direct cast.
         */
        private fun getViewOffline(view: View?): View {
            val textView: TextView
            if (view == null) {
                val padding = ViewUtil.convertDp(24, this@UGCSearchActivity)
                textView = TextView(this@UGCSearchActivity)
                textView.setPadding(ViewUtil.convertDp(0, this@UGCSearchActivity), padding, 0, padding)
            } else {
                textView = view as TextView
            }

            textView.gravity = Gravity.CENTER
            textView.setText(R.string.suggestions_not_available)
            textView.setTextColor(-0xabacb0)
            textView.textSize = 14f

            return textView
        }
    }

    /**
     * One view type over mExpandedSearchResultList; each row is tagged with its Business for
     * onItemClick.
     */
    private inner class ExpandedSearchResultAdapter : ListAdapter {
        override fun areAllItemsEnabled(): Boolean = true

        override fun getCount(): Int = mExpandedSearchResultList.size

        override fun getItem(position: Int): Any? = if (position < mExpandedSearchResultList.size) mExpandedSearchResultList[position] else null

        override fun getItemId(position: Int): Long = 0

        override fun getItemViewType(position: Int): Int = 0

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? = getViewBusiness(position, convertView, parent)

        override fun getViewTypeCount(): Int = 1

        override fun hasStableIds(): Boolean = false

        override fun isEmpty(): Boolean = mExpandedSearchResultList.isEmpty()

        override fun isEnabled(position: Int): Boolean = true

        override fun registerDataSetObserver(observer: DataSetObserver) {
            mExpandedSearchResultObserver = observer
        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            mExpandedSearchResultObserver = null
        }

        private fun getViewBusiness(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val view = convertView
                    ?: this@UGCSearchActivity.layoutInflater.inflate(R.layout.listitem_ugc_autosuggest, null)

            // format business name and address strings
            val business = getItem(position) as Business
            val businessName = business.name
            val businessAddress = UIUtil.formatAddress(business.address, business.city, null, null)
            val businessDistance = UIUtil.formatDistanceWithFeet(business.distance)


            // set the business name text view
            val textViewName = view.findViewById(R.id.ugc_autosuggest_name) as TextView?
            textViewName?.text = businessName
            // set to ypmobile specific icon
            if (business.inMyBook) {
                textViewName?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_autosuggest_mb_ribbon, 0, 0, 0)
                textViewName?.compoundDrawablePadding = ViewUtil.convertDp(8, this@UGCSearchActivity)
            } else {
                textViewName?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
            textViewName?.setTextColor(UIUtil.getColor(mContext, R.color.text_color_black22))

            val textViewAddress = view.findViewById(R.id.ugc_autosuggest_address) as TextView?
            textViewAddress?.text = businessAddress
            textViewAddress?.setTextColor(UIUtil.getColor(mContext, R.color.text_color_black77))

            // Net effect of the branches below: the distance shows only when
            // mUsingLastKnownLocation is false, the distance is non-zero and mNearByResultsAdapter
            // is true. For example, a full-search result with a non-zero distance and nearby mode
            // off ends GONE, because the last check overrides the earlier VISIBLE.
            val textViewDistance = view.findViewById(R.id.ugc_autosuggest_distance) as TextView?

            if (mUsingLastKnownLocation || business.distance == 0.0) {
                textViewDistance?.visibility = View.GONE
            } else {
                textViewDistance?.text = businessDistance
                textViewDistance?.visibility = if (mLocation != null && mLocation!!.source == 0) View.VISIBLE else if (mNearByResultsAdapter) View.VISIBLE else View.GONE
                if (!mNearByResultsAdapter) {
                    textViewDistance?.visibility = View.GONE
                }

            }
            view.tag = business
            return view
        }
    }

    /**
     * Closes the screen once multiple photos are uploaded; onCreate also registers REVIEW_WRITTEN,
     * but onReceive acts only on MULTIPLE_PHOTOS_UPLOADED.
     */
    private inner class ReviewPhotoBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (YPBroadcast.MULTIPLE_PHOTOS_UPLOADED == action) {
                finish()
            }
        }
    }

    /**
     * Gives the shared footer its add-business role and shows ExpandedSearchResultAdapter;
     * offline, any footer is removed instead. If the footer already has this role and is attached,
     * nothing changes, so repeated calls while typing don't reset the adapter. The adapter is set
     * after addFooterView so the ListView shows the footer with it.
     */
    private fun addAddBusinessFooter() {
        if (mShowUnavailableOffline) {
            removeListFooter()
            return
        }
        if (mListFooterView!!.getTag() != null && mListFooterView!!.getTag() == "AddBusinessFooter" && mListView!!.footerViewsCount > 0) {
            return
        }
        removeListFooter()
        mListFooterView!!.setTag("AddBusinessFooter")
        mListFooterText!!.setText(R.string.add_a_business_ugc)
        mListFooterView!!.setOnClickListener(this)
        mListView!!.addFooterView(mListFooterView)
        mListView!!.adapter = mExpandedSearchAndNearByResultAdapter
    }

    /**
     * Collection mode. With a blank category name the business keeps its own primaryCollection,
     * and the category name is that code with its first letter upper-cased, e.g. "restaurants"
     * gives "Restaurants"; this needs a non-empty primaryCollection. With a named category the
     * business is moved into it and the MyBook session's business list is set to null. Either way
     * the category is sent, a business-added broadcast goes out, and the business joins
     * mAddBusinessList for onBackPressed.
     */
    private fun addBusinessToCollection(business: Business) {
        val categories: Array<FavoriteCategory>
        if (TextUtils.isEmpty(mFavoriteCategory!!.name)) {
            // no category chosen: build one from the business' own collection, capitalized
            val category = FavoriteCategory()
            val builder = StringBuilder(business.primaryCollection)
            builder.setCharAt(0, Character.toUpperCase(builder[0]))
            category.name = builder.toString()
            category.code = business.primaryCollection
            categories = arrayOf(category)
        } else {
            Data.myBookSession().setBusinesses(null)
            business.primaryCollection = mFavoriteCategory!!.code
            categories = arrayOf(mFavoriteCategory!!)
        }
        FavoriteOrganizeTasks(this, this, this).sendCategories(categories, business, -1)
        YPBroadcast.myBookBusinessAdded(mContext, business, -1)
        mAddBusinessList!!.add(business)
    }

    /**
     * Counterpart of addAddBusinessFooter: gives the footer its expand-search role and shows
     * business suggestions through mWhatAdapter, with the same offline and already-attached
     * checks.
     */
    private fun addExpandSearchFooter() {
        if (mShowUnavailableOffline) {
            removeListFooter()
            return
        }
        if (mListFooterView!!.getTag() != null && mListFooterView!!.getTag() == "ExpandSearchFooter" && mListView!!.footerViewsCount > 0) {
            return
        }

        removeListFooter()
        mListFooterView!!.setTag("ExpandSearchFooter")
        mListFooterText!!.setText(R.string.dahsboard_footer_expand_your_search)
        mListFooterView!!.setOnClickListener(this)
        mListView!!.addFooterView(mListFooterView)
        mListView!!.adapter = mWhatAdapter
    }

    /**
     * Central handler for both fields, chosen by focus: when the location field isn't focused the
     * text is the what term, otherwise it is the where term. Each branch cancels its previous
     * request before submitting a new SelfTask, so only the newest text is fetched, and the
     * matching clear icon is shown only for non-empty text.
     */
    private fun afterSearchTextChanged(text: String?) {
        val clearButton = if (mSearchLocationField!!.isFocused == false) {
            // Empty text becomes null, which skips the request below and lets update tasks with a
            // null constraint, such as nearby results, through.
            mCurrentWhatText = text?.run { if (length > 0) this else null }
            // Footer follows the mode: add-business after an expanded search, expand-search while
            // suggesting, and none in nearby mode.
            if (mIsExpandedSearch) {
                addAddBusinessFooter()
            } else if (mNearByResultsAdapter == false) {
                addExpandSearchFooter()
            }
            if (mCurrentWhatText != null) {
                mWhatTask?.run {
                    cancel(true)
                    mWhatTask = null
                }

                // Checked before submitting, so an offline list shows the not-available row until
                // results arrive.
                mShowUnavailableOffline = !AppUtil.isNetworkEnabled(this@UGCSearchActivity)

                // Task id 0 is routed by runTask to runTaskAutosuggestBusinessRequest; with no
                // executor nothing is queued.
                mExecutor?.let {
                    mWhatTask = it.submit(SelfTask(this@UGCSearchActivity, 0, mCurrentWhatText))
                }
            }

            mClearText
        } else {
            mCurrentWhereText = text!!.run { if (length > 0) this else null }

            // Every where-text change is marked, so the business search is repeated when focus
            // returns to the what field.
            mWhereTextChanged = true

            // The current-location label written into the field by the code is not a search term,
            // so it is cleared and no lookup starts.
            if (getString(R.string.current_location) == mCurrentWhereText) {
                mCurrentWhereText = null
            }

            if (mCurrentWhereText != null) {
                mWhereTask?.run {
                    cancel(true)
                    mWhereTask = null
                }

                mLocationGeoTask?.run {
                    cancel(true)
                    mLocationGeoTask = null
                }

                // Ids 2 and 11 start the location autosuggest and geocode lookups for the same
                // text.
                mExecutor?.run {
                    mWhereTask = submit(SelfTask(this@UGCSearchActivity, 2, mCurrentWhereText))
                    mLocationGeoTask = submit(SelfTask(this@UGCSearchActivity, 11))
                }
            }

            // The list is emptied and redrawn at once, so old suggestions disappear while the new
            // request runs; runTaskLocationUpdate refills it.
            mWhereList.clear()
            mShowUnavailableOffline = !AppUtil.isNetworkEnabled(this)

            mWhereObserver?.onChanged()

            mClearLoc
        }

        // Relies on the clear icons found in setUpToolbar.
        clearButton!!.visibility = if (text != null && text.length > 0) View.VISIBLE else View.GONE
    }

    /**
     * Builds a minimal Business from a suggestion, using ypid for both ypId and listingId.
     */
    private fun convertAutosuggestBusinessToBusiness(businessAutoSuggest: AutoSuggestBusiness): Business {

        val ypAPIResponse = Business()
        ypAPIResponse.impression = BusinessImpression()
        ypAPIResponse.impression.ypId = businessAutoSuggest.ypid
        ypAPIResponse.impression.listingId = businessAutoSuggest.ypid
        ypAPIResponse.city = businessAutoSuggest.postalCity
        ypAPIResponse.name = businessAutoSuggest.suggestion
        ypAPIResponse.address = businessAutoSuggest.addressText
        ypAPIResponse.distance = businessAutoSuggest.distance
        ypAPIResponse.primaryCollection = businessAutoSuggest.collection
        ypAPIResponse.state = businessAutoSuggest.state
        ypAPIResponse.zip = businessAutoSuggest.zip
        return ypAPIResponse
    }

    private fun convertAutosuggestToLocation(result: AutoSuggestLocation): Location {
        // The centroid is "lat,lng", e.g. "34.1,-118.2". The last two comma parts of the address
        // are taken as city and state, e.g. "Main St, Glendale, CA" gives " Glendale" and " CA",
        // with the leading spaces kept. A one-part address gives an empty city.
        val centroid = result.centroid!!.split(",").toTypedArray()
        val fullName = result.address!!.split(",").toTypedArray()


        // A centroid without a comma or with non-numeric parts makes these calls throw.
        val latitude = java.lang.Double.parseDouble(centroid[0])
        val longitude = java.lang.Double.parseDouble(centroid[1])


        val city = if (fullName.size > 1) fullName[fullName.size - 2] else ""
        val state = fullName[fullName.size - 1]


        val location = Location()
        location.accurate = false
        location.city = city
        location.fullName = result.address
        location.latitude = latitude
        location.longitude = longitude
        // Source 3 is not 0, so WhatAdapter hides suggestion distances while this location is in
        // use.
        location.source = 3
        location.state = state

        return location
    }

    /**
     * Writes the centroid in the "lat,lng" form that convertAutosuggestToLocation parses: latitude
     * 34.1 and longitude -118.2 give "34.1,-118.2".
     */
    private fun convertLocationToAutosuggest(location: Location): AutoSuggestLocation {
        val result = AutoSuggestLocation()
        val centroid = location.latitude.toString() + "," + location.longitude.toString()


        result.centroid = centroid
        result.address = location.fullName

        return result
    }

    /**
     * Sends an analytics click with fixed keys and values plus the business heading code.
     */
    private fun logBusinessClick(headingCode: String?) {
        val bundle = Bundle()
        bundle.putString("eVar6", "2315")
        bundle.putString("prop6", "2315")
        bundle.putString("eVar8", "pta_select_business")
        bundle.putString("prop8", "pta_select_business")
        bundle.putString("events", "event3,event66")
        bundle.putString("prop65", headingCode)
        bundle.putString("eVar45", "Android")
        Log.admsClick(this, bundle)

    }

    /**
     * Only the first location update counts: once mLocation is set, later updates are ignored. It
     * then starts task 4 and seeds the session location if the session has none.
     */
    private fun parseGoogleLocation(gLocation: android.location.Location?) {
        if (mLocation != null) {
            return
        }
        mLocation = GoogleUtil.parseGoogleLocation(this, gLocation)

        execBG(4)
        if (Data.appSession().location == null) {
            Data.appSession().location = mLocation
        }
    }

    /**
     * Opens the add-business screen under request code 1, prefilled with the session location's
     * city and state when known; a returned business is handled in onActivityResult.
     */
    private fun processAddBusinessClick() {

        val intent = AddBusinessIntent(this)
        val location = Data.appSession().location
        if (location != null) {
            intent.setCity(location.city)
            intent.setState(location.state)
        }
        startActivityForResult(intent, 1)
    }

    /**
     * Removes the shared footer only when one is attached.
     */
    private fun removeListFooter() {
        if (mListView!!.footerViewsCount > 0) {
            mListView!!.removeFooterView(mListFooterView)
        }
    }

    /**
     * Shown only to verified users; the message is formatted with the user's display name and the
     * business name and shown for 3500 ms, so businessToReview must be non-null in that case.
     */
    private fun reviewSubmittedConfirmationToast(businessToReview: Business?) {
        val localUser = Data.appSession().user
        if (localUser != null && localUser.profile.verified) {
            var message = getString(R.string.review_submitted_for_business)
            val name = localUser.profile.displayName
            val business = businessToReview!!.name
            message = String.format(message, name, business)

            ToastUtil(this).showCustomMessage(message, 3500L)
        }
    }

    /**
     * Background half of business suggestions (task 0). Location priority: mLocation coordinates,
     * then the typed where text, then the device's last location, which is also stored in
     * mLocation; with none of these no request is made. Every path, an exception included, hands
     * results to task 1 in the finally block, so the list is always refreshed, with null results
     * emptying it.
     */
    private fun runTaskAutosuggestBusinessRequest(vararg args: Any?) {
        var results: Array<AutoSuggestBusiness>? = null
        var interrupted = false
        var wasLocationCountRefused = false
        var toastError = false
        val constraint = args[0] as String

        try {
            val googleHelper = googleHelper

            val gLocation = if (googleHelper != null) googleHelper.getLastLocation() else null

            val task = AutoSuggestMyBookTask(this)
            task.setConstraint(constraint)
            // Results are tied to a cache file named from the constraint under the external cache
            // directory.
            task.setCacheFile(Utilities.cacheFile(externalCacheDir, constraint))
            task.loadFromCachedDataFirst(true)

            val loc = mLocation
            if (loc != null) {
                task.setLatitude(loc.latitude)
                task.setLongitude(loc.longitude)
            } else {
                if (mCurrentWhereText != null) {
                    task.setLocation(mCurrentWhereText)
                } else if (gLocation == null) {
                    wasLocationCountRefused = true
                } else {
                    task.setLatitude(gLocation.getLatitude())
                    task.setLongitude(gLocation.getLongitude())
                    mLocation = GoogleUtil.parseGoogleLocation(this, gLocation)
                }
            }

            if (!wasLocationCountRefused) {
                results = task.execute()
                interrupted = Thread.interrupted()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            toastError = true
        } finally {
            if (toastError) {
                execUI(1, constraint, results)
            } else if (wasLocationCountRefused) {
                execUI(1, constraint, null)
            } else {
                execUI(1, constraint, results)
            }
        }
    }

    /**
     * UI half (task 1). Results for a constraint other than the current what text are dropped: if
     * "pi" returns after the user typed "piz", the "pi" list is never shown. Otherwise mWhatList
     * is replaced, the offline flag cleared and the ListView redrawn.
     */
    private fun runTaskAutosuggestBusinessUpdate(vararg args: Any?) {
        val constraint = args[0] as String
        if (constraint != mCurrentWhatText) {
            return
        }

        mWhatList.clear()
        val results = args[1] as Array<out AutoSuggestBusiness>?
        if (results != null) {
            Collections.addAll<AutoSuggestBusiness>(mWhatList, *Arrays.copyOf(results, results.size))
        }

        mShowUnavailableOffline = false

        mWhatObserver?.onChanged()
    }

    /**
     * Full business search (task 8), started from the expand-search footer with the same location
     * priority as the suggestion request. It asks for up to 40 results, allowing closed
     * businesses, and sends the access token for a signed-in user. The loading dialog is shown
     * only when a request goes out but hidden on every path, and task 9 always receives the
     * outcome, with null results after an exception or when no location is known.
     */
    private fun runTaskBusinessRequest(vararg args: Any?) {
        var results: BusinessSearchResult? = null
        var toastError = false
        var wasLocationCountRefused = false
        val constraint = args[0] as String

        try {


            val googleHelper = googleHelper

            val gLocation = if (googleHelper != null) googleHelper.getLastLocation() else null

            val task = BusinessSearchTask(this, false, false, false, false)
            task.setSearchTerm(constraint)
            task.setAllowClosedBusiness(true)
            task.setLimit(40)
            val localUser = Data.appSession().user
            if (localUser != null && localUser.isSignedInToYP) {
                task.setAccessToken(localUser.accessToken)
            }

            val loc = mLocation
            if (loc != null) {
                task.setLocation(loc)
            } else {
                if (mCurrentWhereText != null) {
                    task.setLocation(mCurrentWhereText)
                } else if (gLocation == null) {
                    wasLocationCountRefused = true
                } else {
                    task.setLocation(LatLng(gLocation.getLatitude(), gLocation.getLongitude()))
                    mLocation = GoogleUtil.parseGoogleLocation(this, gLocation)
                }
            }

            if (!wasLocationCountRefused) {
                showLoadingDialog()
                results = task.execute()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            toastError = true
        } finally {
            if (toastError) {
                execUI(9, constraint, null)
                hideLoadingDialog()
            } else if (wasLocationCountRefused) {
                execUI(9, constraint, null)
                hideLoadingDialog()
            } else {
                execUI(9, constraint, results)
                hideLoadingDialog()
            }
        }
    }

    /**
     * Shared UI half (task 9) for full searches and nearby results. Nearby results arrive with a
     * null constraint, so they are accepted only while mCurrentWhatText is null, that is, while
     * the what field is empty. When the location field has focus and a what term is typed, the
     * list is refilled but the adapter is not switched and no redraw is sent, so the where
     * suggestions stay on screen.
     */
    private fun runTaskBusinessUpdate(vararg args: Any?) {
        val constraint = args[0] as String?
        if (constraint != mCurrentWhatText) {
            return
        }

        mExpandedSearchResultList.clear()
        val result = args[1] as BusinessSearchResult?
        if (result != null && result.businesses != null) {
            Collections.addAll<Business>(mExpandedSearchResultList, *result.businesses)
        }
        if (mSearchLocationField!!.isFocused() && !TextUtils.isEmpty(mCurrentWhatText)) {
            return
        }
        // Outside nearby mode the add-business footer is attached, which also sets the adapter.
        if (mNearByResultsAdapter == false) {
            addAddBusinessFooter()
        } else {
            mListView!!.adapter = mExpandedSearchAndNearByResultAdapter
        }

        mExpandedSearchResultObserver?.onChanged()
    }

    /**
     * Task 4. Uses mLocation or, failing that, the device's last location. With no location at all
     * it asks for location settings unless they were denied before, and stops; otherwise it hides
     * the loading dialog, hands on to task 5, and loads nearby businesses when the what field is
     * empty.
     */
    private fun runTaskCurrentLocationRequest() {
        if (mLocation == null) {
            val gLocation : android.location.Location? = if (googleHelper != null) googleHelper!!.getLastLocation() else null
            if (gLocation == null) {
                if (!googleHelper?.isLocationPermissionOrSettingDenied!!) {
                    googleHelper?.checkLocationSettings(this)
                }
                return
            } else {
                mLocation = GoogleUtil.parseGoogleLocation(this, gLocation)
            }
        }
        hideLoadingDialog()
        execUI(5)
        if (TextUtils.isEmpty(mCurrentWhatText)) {
            execBG(12)
        }
    }

    /**
     * Task 5: reruns the what search when the location field isn't focused, so suggestions follow
     * the new location, then makes mLocation's full name the where text; task 4 sets mLocation
     * before getting here.
     */
    private fun runTaskCurrentLocationUpdate() {
        if (mSearchLocationField!!.isFocused() == false) {
            afterSearchTextChanged(mCurrentWhatText)
        }
        mCurrentWhereText = mLocation!!.fullName
    }

    /**
     * Task 10: hides the keyboard, loads the business by id and opens the photo picker under
     * request code 2 when uploads are allowed, or shows toast code 3 when they are not. The
     * picker's second argument is true unless the screen was opened with "isFromMETab". A null
     * result or an exception only ends with the loading dialog hidden.
     */
    private fun runTaskDirectToAddPhoto(vararg args: Any?) {
        val focusView = currentFocus
        if (focusView != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0)
        }
        val impressionId = args[0] as String
        val task = BusinessDetailsTask(this, impressionId)
        try {
            showLoadingDialog()
            val localUser = Data.appSession().user
            if (localUser != null && localUser.isSignedInToYP) {
                task.setAccessToken(localUser.accessToken)
            }
            val result = task.execute()
            if (result != null && result.photosUploadAllowed) {
                val photoIntent = PhotoPickerIntent(this@UGCSearchActivity, !intent.hasExtra("isFromMETab"))
                photoIntent.setBusiness(result)
                photoIntent.skipVerify(true)
                startActivityForResult(photoIntent, 2)
            } else if (result != null) {
                execUI(14, 3)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            hideLoadingDialog()
        }
    }

    /**
     * Task 7: loads the business and opens the review editor. A user who already reviewed it gets
     * edit mode prefilled with the existing body, id, rating, rating attributes and linked images
     * under request code 3; everyone else gets a new review under code 0. The click is logged when
     * a heading code is present, and the loading dialog is hidden in finally, the early return on
     * a null result included.
     */
    private fun runTaskDirectToReview(vararg args: Any?) {
        val focusView = currentFocus
        if (focusView != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0)
        }
        val impressionId = args[0] as String
        val task = BusinessDetailsTask(this, impressionId)

        try {
            showLoadingDialog()

            val localUser = Data.appSession().user
            if (localUser != null && localUser.isSignedInToYP()) {
                task.setAccessToken(localUser.accessToken)
            }
            val result = task.execute()
            if (result == null) {
                return
            }
            val writeReviewIntent = WriteReviewIntent(this@UGCSearchActivity)
            writeReviewIntent.setBusiness(result)
            if (result.isReviewedByCurrentUser) {
                val currentReview = result.currentReview
                if (currentReview != null) {
                    writeReviewIntent.setEditReview(true, currentReview.body, currentReview.id, currentReview.rating.toInt())
                    writeReviewIntent.setRatingAttributes(ReviewRatingUtils.getRatingAttributes(result, ReviewRatingUtils.convertArrayToMap(currentReview.ratingAttributes)))
                    if (currentReview.linkedImageArray != null && currentReview.linkedImageArray.size > 0) {
                        writeReviewIntent.setLinkedImageList(ArrayList(Arrays.asList(*currentReview.linkedImageArray)))
                    }
                }

                startActivityForResult(writeReviewIntent, 3)
            } else {
                startActivityForResult(writeReviewIntent, 0)
            }
            if (result.impression != null && result.impression.headingCode != null) {
                val headingCode = result.impression.headingCode
                logBusinessClick(headingCode)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            hideLoadingDialog()

        }
    }

    /**
     * Task 12: nearby businesses around mLocation or, if that is null, the device's last location,
     * which is then stored in mLocation; with neither, the task runs with no location set. Results
     * go to task 9 with a null constraint.
     */
    private fun runTaskGetNearByBusinesses() {
        val task = NearByBusinessesTask(this)
        if (mLocation != null) {
            task.setLocation(mLocation?.latitude as Double, mLocation?.longitude as Double)
            // A stored location used while location services or permission are off is marked as
            // last known, which hides distances in the results.
            if (!AppUtil.isLocationEnabled(mContext) || !AndroidPermissionManager.isLocationPermissionGranted(this)) {
                mUsingLastKnownLocation = true
            }
        } else {
            val gLocation = if (googleHelper != null) googleHelper!!.getLastLocation() else null

            if (gLocation != null) {
                task.setLocation(gLocation.latitude, gLocation.longitude)
                mLocation = GoogleUtil.parseGoogleLocation(this, gLocation)
            }
        }
        try {

            execUI(9, null, task.execute())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Task 15, started from onCreate: with history present it hands the response to task 16,
     * otherwise it falls back to nearby businesses (task 12); mIsHistoryPresent records which.
     */
    private fun runTaskGetUserHistoryData() {
        val task = MyHistoryBusinessesTask(this)
        try {
            var response = task.execute()
            if (response != null && response.businesses != null && response.businesses.size > 0) {
                mIsHistoryPresent = true
                execUI(16, null, response)
            } else {
                mIsHistoryPresent = false
                execBG(12)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Task 11: geocodes the where text and sets source 1 on each non-null returned location;
     * errors are only printed.
     */
    private fun runTaskGoogleGeoLocation() {
        val task = GoogleGeoTask(this)
        task.setAddress(mCurrentWhereText)
        try {
            var results = task.execute()
            if (results != null) {
                for (location in results) {
                    if (location != null) {
                        location.source = 1
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Task 16: fills the shared list from history, keeping the first entry per ypId and only
     * businesses the flow can use: photo uploads allowed in the add-photo flow, rateable
     * otherwise. History A, B, A gives A, B. While the location field has focus the list is filled
     * but not shown.
     */
    private fun runTaskHistoryBusinessUpdate(vararg args: Any?) {
        val results = args[1] as MyHistoryActivitiesResult
        mExpandedSearchResultList.clear()
        var listingIds = ArrayList<String>()
        for (i in 0 until results.businesses.size) {
            if (mUGCAddPhotoFlow) {
                if (!listingIds.contains(results.businesses[i].business.impression.ypId) && results.businesses[i].business.photosUploadAllowed) {
                    listingIds.add(results.businesses[i].business.impression.ypId!!)
                    mExpandedSearchResultList.add(results.businesses[i].business)
                }
            } else {
                if (!listingIds.contains(results.businesses[i].business.impression.ypId) && results.businesses[i].business.rateable) {
                    listingIds.add(results.businesses[i].business.impression.ypId!!)
                    mExpandedSearchResultList.add(results.businesses[i].business)
                }
            }

        }

        if (mSearchLocationField!!.isFocused()) {
            return
        }

        mListView!!.adapter = mExpandedSearchAndNearByResultAdapter

        mExpandedSearchResultObserver?.onChanged()
    }

    /**
     * Task 13: runs JoinLandingActivityTask when no user is signed in, then shows toast 1 for a
     * signed-in verified user or toast 2 for an unverified one; with no user nothing is shown.
     */
    private fun runTaskJoinLandingActivity() {
        try {
            var user = Data.appSession().user
            if (user == null || !user.isSignedInToYP) {
                user = JoinLandingActivityTask(this).execute()
            }
            if (user != null && user.isSignedInToYP && user.profile.verified) {
                execUI(14, 1)
            } else if (user != null && !user.profile.verified) {
                execUI(14, 2)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Task 2: location suggestions near the session location, or within "united+states" when there
     * is none. A thread interrupted by cancellation from newer typing drops its results, and
     * Thread.interrupted also clears the flag. Results go to task 3.
     */
    private fun runTaskLocationRequest(vararg args: Any?) {
        try {
            val constraint = args[0] as String
            val location = Data.appSession().location
            val task = AutoSuggestLocationsTask(this)
            task.setConstraint(constraint)
            task.setCacheFile(Utilities.cacheFile(externalCacheDir, constraint))
            task.loadFromCachedDataFirst(true)

            if (location != null) {
                task.setLatitude(location.latitude)
                task.setLongitude(location.longitude)
            } else {
                task.setLocation("united+states")
            }

            val results = task.execute()

            if (Thread.interrupted()) {
                return
            }

            execUI(3, constraint, results)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Task 3: same stale-constraint check as the business update, against mCurrentWhereText; the
     * results array must be non-null here.
     */
    private fun runTaskLocationUpdate(vararg args: Any?) {
        val constraint = args[0] as String
        if (constraint != mCurrentWhereText) {
            return
        }

        mWhereList.clear()

        Collections.addAll<AutoSuggestLocation>(mWhereList, *Arrays.copyOf(args[1] as Array<out AutoSuggestLocation>, (args[1] as Array<out AutoSuggestLocation>).size))

        mShowUnavailableOffline = false

        mWhereObserver?.onChanged()
    }

    /**
     * Task 14: code 1 is the review-submitted text with the user's display name, 2 the
     * not-verified warning with the user's email, 3 the photo-not-allowed text. Codes 1 and 2 need
     * a session user, and any other code shows nothing.
     */
    private fun runTaskShowToast(vararg args: Any?) {
        val code = args[0] as Int
        var stringMessage: String? = null
        when (code) {

            1 -> {
                var reviewSubmitted = getString(R.string.review_submitted)
                val localUser = Data.appSession().user
                reviewSubmitted = String.format(reviewSubmitted, localUser!!.profile.displayName)
                stringMessage = reviewSubmitted
            }

            2 -> {
                var notificationMsg = resources.getString(R.string.local_review_warning_user_not_verified)
                val localUser = Data.appSession().user
                notificationMsg = String.format(notificationMsg, localUser!!.profile.email)
                stringMessage = notificationMsg
            }

            3 -> stringMessage = getString(R.string.photo_upload_not_allowed)

        }
        if (stringMessage != null) {
            ToastUtil(this).showCustomMessage(stringMessage, 1500L)
        }

    }

    /**
     * Task 6: replaces the location suggestions with the candidate locations converted into
     * suggestions, redraws, and shows the unresolved-location dialog.
     */
    private fun runTaskTrySearchingAmbiguous(vararg args: Any?) {
        val location = args[0] as String
        val ambiguousResults = args[1] as Array<Location>
        mWhereList.clear()

        for (l in ambiguousResults) {
            mWhereList.add(convertLocationToAutosuggest(l))
        }

        mWhereObserver?.onChanged()

        showAmbiguousGeocodeError(location)
    }

    /**
     * Empties any earlier toolbar, then adds the dual search bar to the action bar toolbar and
     * routes its icons and fields to onClick, with nav_cancel acting as back. Both clear icons
     * start hidden. setUpToolbarUI must run last because it dereferences the fields found here.
     */
    private fun setUpToolbar() {
        if (mToolbar != null) {
            if (mToolbar!!.getChildCount() > 0) {
                mToolbar!!.removeAllViews()
            }
        }
        mToolbar = actionBarToolbar
        if (mToolbar != null) {
            mToolbar!!.setTag(R.id.toolbar_log_screen_enum, ToolbarLogScreen.SEARCH_INTERFACE)
        }
        val actionbar = supportActionBar
        actionbar!!.setDisplayShowTitleEnabled(false)
        val lp = Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT)
        val layout = layoutInflater.inflate(R.layout.toolbar_dual_searchbar, null)
        mSearchTextField = layout.findViewById(R.id.toolbar_search_field) as EditText?
        if (mSearchTextField != null) {
            mSearchTextField!!.setOnClickListener(this)
        }
        mSearchLocationField = layout.findViewById(R.id.toolbar_location_field) as EditText?
        if (mSearchLocationField != null) {
            mSearchLocationField!!.setOnClickListener(this)
        }
        if (mIsLocSearch) {
            if (mSearchLocationField != null) {
                mSearchLocationField!!.setImeOptions(EditorInfo.IME_ACTION_DONE)
            }
        }
        layout.findViewById<View>(R.id.toolbar_search_icon).setOnClickListener(this)
        layout.findViewById<View>(R.id.toolbar_loc_icon).setOnClickListener(this)
        layout.findViewById<View>(R.id.toolbar_sub_search_arrow_menu).setOnClickListener(this)
        layout.findViewById<View>(R.id.nav_cancel).setOnClickListener(onModelClickListener)
        mClearText = layout.findViewById(R.id.toolbar_clear_txt) as ImageView?
        if (mClearText != null) {
            mClearText!!.setOnClickListener(this)
        }
        if (mClearText != null) {
            mClearText!!.setVisibility(View.GONE)
        }
        mClearLoc = layout.findViewById(R.id.toolbar_clear_loc) as ImageView?
        if (mClearLoc != null) {
            mClearLoc!!.setOnClickListener(this)
        }
        if (mClearLoc != null) {
            mClearLoc!!.setVisibility(View.GONE)
        }
        if (mToolbar != null) {
            mToolbar!!.addView(layout, lp)
        }
        setUpToolbarUI()
    }

    /**
     * Fills in the initial where text. With no mLocation it takes the session location and, if
     * permission is granted and location is enabled, shows the current-location label and starts
     * task 4; when mLocation's name differs from the where text, that name is shown. The
     * TextWatcher is attached to both fields only afterwards, so this setText doesn't run
     * afterSearchTextChanged.
     */
    private fun setUpToolbarUI() {
        mSearchTextField!!.setHint(R.string.search_by_business_name)
        mSearchTextField!!.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION)
        var showWhereText = false
        if (mLocation == null) {
            mLocation = Data.appSession().location
            if (AndroidPermissionManager.isLocationPermissionGranted(this) && AppUtil.isLocationEnabled(mContext)) {
                mCurrentWhereText = getString(R.string.current_location)
                execBG(4)
                showWhereText = true
            }
        } else if (mLocation!!.fullName != mCurrentWhereText) {
            mCurrentWhereText = mLocation!!.fullName
            showWhereText = true
        }
        if (showWhereText) {
            mSearchLocationField!!.setText(mCurrentWhereText)

            mClearLoc!!.setVisibility(View.VISIBLE)
        }
        mSearchTextField!!.addTextChangedListener(this@UGCSearchActivity)


        mSearchLocationField!!.addTextChangedListener(this@UGCSearchActivity)

    }

    /**
     * Shows the unresolved-location dialog with fixed title and message strings.
     */
    private fun showAmbiguousGeocodeError(message: String) {
        val title = getString(R.string.unresolved_location_error_title)
        val msg = getString(R.string.unresolved_location_error_message)
        showMessageDialog(title, msg)

    }

    /**
     * Opens the business page activity chosen by BPPUtil and then closes this screen.
     */
    private fun startBusinessMIP(business: Business) {
        val mipIntent = BPPIntent(mContext, BPPUtil.getBPPActivity())
        mipIntent.setBusiness(business)
        mContext.startActivity(mipIntent)
        finish()
    }

    /**
     * Trims characters at or below ' ' from both ends before handing the text on: "  pizza " gives
     * start 2 and end 6, so "pizza". An empty or all-blank text gives "" because start passes end
     * before any non-space is found.
     */
    override fun afterTextChanged(editable: Editable) {
        val text = editable.toString()
        var start = 0
        var end = text.length - 1
        var nonSpaceFound = false

        while (start <= end) {
            val nonSpace = text[if (nonSpaceFound) end else start] > ' '

            if (nonSpaceFound) {
                if (nonSpace) {
                    break
                }

                end--
            } else {
                if (nonSpace) {
                    nonSpaceFound = true
                } else {
                    start++
                }
            }
        }

        afterSearchTextChanged(text.subSequence(start, end + 1).toString())
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Request codes 1 (add business), 0 (new review) and 3 (edit review) with RESULT_OK and a
     * "business" extra show the confirmation toast, then open that business's page, or just close
     * when the screen was opened with "isFromMETab". For code 9003, OK shows the loading dialog
     * and starts location updates, and a cancel sets isLocationPermissionOrSettingDenied, which
     * task 4 checks before asking for settings again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && (requestCode == 1 || requestCode == 0 || requestCode == 3)) {
            if (data != null && data.hasExtra("business")) {
                reviewSubmittedConfirmationToast(data.getParcelableExtra<Parcelable>("business") as Business?)
                if (intent.hasExtra("isFromMETab") == false) {
                    val business = data.getParcelableExtra<Parcelable>("business")!! as Business
                    startBusinessMIP(business)
                } else {
                    finish()
                }
            }
        } else if (requestCode == 9003) {
            if (resultCode == Activity.RESULT_OK) {
                showLoadingDialog()
                googleHelper?.run { startLocationUpdates() }
            }
            googleHelper?.run { isLocationPermissionOrSettingDenied = resultCode == Activity.RESULT_CANCELED }
        }
    }

    override fun onAndroidPermissionDenied() {
        ToastUtil(mContext).showCustomMessage(getString(R.string.location_permission_denied), 1500L)

    }

    /**
     * Starts task 4 and shows the current-location label as the where text.
     */
    override fun onAndroidPermissionGranted() {
        execBG(4)
        mCurrentWhereText = getString(R.string.current_location)
    }

    /**
     * In collection mode the businesses added here are returned with RESULT_OK before the normal
     * back handling closes the screen.
     */
    override fun onBackPressed() {
        AppUtil.hideVirtualKeyboard(this@UGCSearchActivity, mSearchTextField!!)
        AppUtil.hideVirtualKeyboard(this@UGCSearchActivity, mSearchLocationField!!)
        if (mFavoriteCategory != null) {
            val returnIntent = Intent()
            returnIntent.putExtra("businesses", mAddBusinessList)
            setResult(Activity.RESULT_OK, returnIntent)
        }
        super.onBackPressed()
    }

    /**
     * Footer taps are told apart by the footer's tag, since one view serves both roles.
     * Expand-search runs a full search (task 8) for the current what text and arms the nearby
     * fetch for when that field is later cleared. Field and icon taps move the keyboard to that
     * field and record mIsLocSearch; clear icons empty their field and refocus it.
     */
    override fun onClick(view: View) {
        if ("ExpandSearchFooter" == view.getTag()) {
            mGetNearByResultsWhenSearchTermCleared = true
            mIsExpandedSearch = true
            execBG(8, mCurrentWhatText)
            return
        }
        if ("AddBusinessFooter" == view.getTag()) {
            processAddBusinessClick()
            return
        }
        when (view.getId()) {
            R.id.toolbar_search_icon, R.id.toolbar_search_field ->{
                mIsLocSearch = false
                mSearchTextField!!.setImeOptions(EditorInfo.IME_ACTION_SEARCH)
                AppUtil.hideVirtualKeyboard(this, mSearchLocationField!!)
                AppUtil.showVirtualKeyboard(this, mSearchTextField!!)
            }

            R.id.toolbar_loc_icon, R.id.toolbar_location_field -> {
                mSearchLocationField!!.setImeOptions(EditorInfo.IME_ACTION_SEARCH)
                mIsLocSearch = true
                AppUtil.hideVirtualKeyboard(this, mSearchTextField!!)
                AppUtil.showVirtualKeyboard(this, mSearchLocationField!!)
                mSearchTextField!!.clearFocus()
                // Selecting all lets the next keystroke replace the location shown.
                mSearchLocationField!!.selectAll()
            }

            R.id.toolbar_clear_txt -> {
                mSearchTextField!!.setText("")
                mSearchTextField!!.requestFocus()
                mClearText!!.visibility = View.GONE
            }
            R.id.toolbar_clear_loc -> {
                mSearchLocationField!!.setText("")
                mSearchLocationField!!.requestFocus()
                mClearLoc!!.visibility = View.GONE
            }
        }
    }

    /**
     * Reads the flow flags, category and business list from the intent, starts from the session's
     * last device location (asking for permission when there is none), and inflates one footer
     * view that serves both footer roles. History loading (task 15) starts here, and the broadcast
     * receiver registered here is removed in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mNearByResultsAdapter = intent.getBooleanExtra("ugcFlow", false)
        mUGCAddPhotoFlow = intent.getBooleanExtra("ugcFlowAddPhoto", false)
        mFavoriteCategory = intent.getParcelableExtra("businessCategoryType")
        mAddBusinessList = intent.getParcelableArrayListExtra("CategoryBusinesses")
        setContentView(R.layout.activity_add_autosuggest_business)
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener.get(this))

        mLocation = GoogleUtil.parseGoogleLocation(this, Data.appSession().lastDeviceLocation)
        if (mLocation == null) {
            AndroidPermissionManager.requestLocationPermission(this)
        }
        mListView = findViewById(R.id.add_autosuggest_business_list) as ListView?
        if (mListView != null) {
            mListView!!.onItemClickListener = LogClickListener.get(this)
        }
        val textView = findViewById(R.id.add_autosuggest_business_subheader) as TextView
        textView.setBackgroundColor(UIUtil.getColor(this, R.color.light_gray_background))
        textView.setTextColor(UIUtil.getColor(this, R.color.text_color_black55))
        mListFooterView = layoutInflater.inflate(R.layout.listitem_pta_autosuggest_footer, null)
        mListFooterText = if (mListFooterView != null) mListFooterView!!.findViewById(R.id.add_autosuggest_business_footer_text) as TextView? else null
        mListFooterView?.setOnClickListener(this)
        setUpToolbar()
        googleHelper?.setGoogleLocationListener(this)
        execBG(15)
        mReceiver = ReviewPhotoBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction(YPBroadcast.REVIEW_WRITTEN)
        filter.addAction(YPBroadcast.MULTIPLE_PHOTOS_UPLOADED)
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver!!, filter)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Needs the receiver created in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver!!)
    }

    override fun onGoogleLocationUpdate(gLocation: android.location.Location?) {
        parseGoogleLocation(gLocation)
    }

    /**
     * Acts on the row tag set by the adapters. A business, suggestion or full result, goes to the
     * photo picker in the add-photo flow, into the collection when a category was passed, or to
     * the review editor otherwise. A location suggestion becomes mLocation and starts a nearby
     * fetch; the current-location row refreshes from the last device location and starts task 4,
     * or asks for permission and stops. Location picks then write the where text, show its clear
     * icon and move focus to the what field.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View, postion: Int, id: Long) {
        val tag = view.tag
        if (tag is AutoSuggestBusiness) {
            if (mUGCAddPhotoFlow) {
                execBG(10, tag.ypid)
            } else if (mFavoriteCategory != null) {
                addBusinessToCollection(convertAutosuggestBusinessToBusiness(tag))
            } else {
                execBG(7, tag.ypid, mCurrentWhatText, tag.zip)
            }
        } else if (tag is Business) {
            if (mUGCAddPhotoFlow) {
                execBG(10, tag.impression.ypId)
            } else if (mFavoriteCategory != null) {
                addBusinessToCollection(tag)
            } else {
                execBG(7, tag.impression.ypId, mCurrentWhatText, tag.zip)
            }
        } else if (tag is AutoSuggestLocation) {
            mLocation = convertAutosuggestToLocation(tag)
            mCurrentWhereText = mLocation!!.fullName

            execBG(12)
        } else if (getString(R.string.current_location) == tag) {

            mLocation = GoogleUtil.parseGoogleLocation(this, Data.appSession().lastDeviceLocation)
            if (!AndroidPermissionManager.isLocationPermissionGranted(this)) {
                AndroidPermissionManager.requestLocationPermission(this)
                return
            }
            execBG(4)
            mCurrentWhereText = getString(R.string.current_location)
        } else {
            return
        }
        mSearchLocationField!!.setText(mCurrentWhereText)
        mClearLoc!!.setVisibility(View.VISIBLE)
        // Moving focus here fires onFocusChangeListener; when the setText above went through the
        // where branch, updateAutoSuggestAdapter sees mWhereTextChanged and reruns the business
        // search for the new location.
        mSearchTextField!!.requestFocus()

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Only the what term and the expanded-search flag survive recreation, under "SearchTerm"
        // and "ExpandSearch".
        mCurrentWhatText = savedInstanceState.getString("SearchTerm")
        mIsExpandedSearch = savedInstanceState.getBoolean("ExpandSearch")
    }

    /**
     * Focuses the field last chosen and shows the keyboard; the focus listeners are attached only
     * after that requestFocus, so the list is built by the explicit updateAutoSuggestAdapter call
     * at the end.
     */
    override fun onResume() {
        super.onResume()
        enableToolbarBackButton(true)
        mToolbar?.setNavigationIcon(null)
        mToolbar?.setNavigationOnClickListener(null)

        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        var view: View? = null

        if (mIsLocSearch) {
            mSearchLocationField!!.requestFocus()
            view = mSearchLocationField
        } else {
            mSearchTextField!!.requestFocus()
            view = mSearchTextField
        }

        inputManager.showSoftInput(view, 1)

        mSearchTextField!!.onFocusChangeListener = onFocusChangeListener
        mSearchLocationField!!.onFocusChangeListener = onFocusChangeListener
        updateAutoSuggestAdapter()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("SearchTerm", mCurrentWhatText)
        outState.putBoolean("ExpandSearch", mIsExpandedSearch)
    }

    /**
     * Waits for one location change: on LOCATION it unregisters and adopts the session location if
     * none is set, while LOCATION_INVALID only unregisters.
     */
    override fun onSessionChanged(session: Session, property: String) {
        if (session is AppSession) {
            if (AppSession.LOCATION == property) {
                session.removeListener(this)

                if (mLocation == null) {
                    mLocation = Data.appSession().location
                }
            } else if (AppSession.LOCATION_INVALID == property) {
                session.removeListener(this)
            }
        }
    }

    /**
     * Runs before afterTextChanged for each edit, so the nearby flag is settled before
     * afterSearchTextChanged picks a footer. Any edit in either field ends an expanded search. In
     * the what field, text turns nearby mode off; clearing it turns nearby mode on, removes the
     * footer and shows the shared results, or first fetches nearby businesses if an expanded
     * search had been asked for.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        mIsExpandedSearch = false
        if (mSearchLocationField!!.isFocused() == false) {
            if (s.length > 0) {
                mNearByResultsAdapter = false
            } else if (s.length == 0) {
                mNearByResultsAdapter = true
                removeListFooter()
                if (mGetNearByResultsWhenSearchTermCleared) {
                    execBG(12)
                    mGetNearByResultsWhenSearchTermCleared = false
                } else {
                    mListView!!.adapter = mExpandedSearchAndNearByResultAdapter
                }
            }
        }
    }

    /**
     * Routes task ids to their handlers with a copy of the arguments; request tasks 0, 2 and 8
     * pass their results to update tasks 1, 3 and 9, and unknown ids go to the superclass.
     */
    override fun runTask(taskId: Int, vararg args: Any?) {
        when (taskId) {

            0 -> runTaskAutosuggestBusinessRequest(*Arrays.copyOf(args, args.size))
            1 -> runTaskAutosuggestBusinessUpdate(*Arrays.copyOf(args, args.size))
            2 -> runTaskLocationRequest(*Arrays.copyOf(args, args.size))
            3 -> runTaskLocationUpdate(*Arrays.copyOf(args, args.size))
            4 -> runTaskCurrentLocationRequest()
            5 -> runTaskCurrentLocationUpdate()
            6 -> runTaskTrySearchingAmbiguous(*Arrays.copyOf(args, args.size))
            7 -> runTaskDirectToReview(*Arrays.copyOf(args, args.size))
            8 -> runTaskBusinessRequest(*Arrays.copyOf(args, args.size))
            9 -> runTaskBusinessUpdate(*Arrays.copyOf(args, args.size))
            10 -> runTaskDirectToAddPhoto(*Arrays.copyOf(args, args.size))
            11 -> runTaskGoogleGeoLocation()
            12 -> runTaskGetNearByBusinesses()
            13 -> runTaskJoinLandingActivity()
            14 -> runTaskShowToast(*Arrays.copyOf(args, args.size))
            15 -> runTaskGetUserHistoryData()
            16 -> runTaskHistoryBusinessUpdate(*Arrays.copyOf(args, args.size))

            else -> super.runTask(taskId, *Arrays.copyOf(args, args.size))
        }
    }


    override fun showProgressBar(show: Boolean) {

    }

    /**
     * A negative request code starts the activity without waiting for a result.
     */
    override fun startMyBookActivity(intent: Intent?, requestCode: Int) {
        if (requestCode >= 0) {
            startActivityForResult(intent!!, requestCode)
        } else {
            startActivity(intent)
        }

    }

    override fun toastAndFinish(message: CharSequence?, intent: Intent?, requestCode: Int) {
        if (message != null) {
            ToastUtil(this).showCustomMessage(message.toString(), 1500L)
        }
    }

    /**
     * Helper method on adapter updates
     */
    fun updateAutoSuggestAdapter() {
        // Rebuilds the list for the focused field. Location field: where suggestions with
        // dividers, no footer, any pending business request cancelled, and the where text re-read
        // with the same trim as afterTextChanged, then it returns. What field: footer and adapter
        // follow the current mode, then, if the where text changed meanwhile, the business search
        // reruns and an empty where text falls back to the current location through task 4.
        mShowUnavailableOffline = !AppUtil.isNetworkEnabled(this)
        if (mSearchLocationField!!.isFocused) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            removeListFooter()
            if (mWhatTask != null) {
                mWhatTask!!.cancel(true)
                mWhatTask = null
            }
            mListView!!.setDivider(ColorDrawable(resources.getColor(R.color.list_item_divider)))
            mListView!!.setDividerHeight(1)
            mListView!!.adapter = mWhereAdapter
            var start = 0
            val text: String? = mSearchLocationField!!.getText().toString()
            var end = text!!.length - 1
            var nonSpaceFound = false

            while (start <= end) {
                val nonSpace = text[if (nonSpaceFound) end else start] > ' '

                if (nonSpaceFound) {
                    if (nonSpace) {
                        break
                    }
                    end--
                } else {
                    if (nonSpace) {
                        nonSpaceFound = true
                    } else {
                        start++
                    }
                }
            }
            // An all-blank field leaves "" here rather than null, unlike afterSearchTextChanged.
            mCurrentWhereText = text.subSequence(start, end + 1).toString()
            return
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            mListView!!.setDivider(null)
            if (mIsExpandedSearch) {
                addAddBusinessFooter()
            } else if (mNearByResultsAdapter == false) {
                addExpandSearchFooter()
            } else {
                mListView!!.adapter = mExpandedSearchAndNearByResultAdapter
            }

        }
        var textFieldText: String = mSearchTextField!!.getText().toString()
        if (mWhereTextChanged) {
            mWhereTextChanged = false
            if (!TextUtils.isEmpty(textFieldText)) {
                afterSearchTextChanged(textFieldText)
            }
            // isEmpty covers both the null and the "" that the two trim paths can leave.
            if (TextUtils.isEmpty(mCurrentWhereText)) {
                if (mLocation == null) {
                    mLocation = Data.appSession().location
                }
                mCurrentWhereText = getString(R.string.current_location)
                execBG(4)
            }
        }
    }


    companion object {
    }

}
