/*
 * Binds a favorite Business into a swipeable row. init inflates a front view and an options view
 * and hands both to SwipeOptionsView. setData then fills in the name, the address or phone, up to
 * three rating rows, the notes and a thumbnail, and wires up the clicks. Tapping the front view
 * opens the business screen with a shared-element transition. The note views and the organize
 * button go through onClick, which reads the mBusiness and itemPosition that setData saved. Both
 * launches cast the context to YPContainerActivity, and the organize button needs
 * setSupportFragmentManager to have been called first.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessFeatures
import com.pelnonix.android.ypmobile.data.BusinessNote
import com.pelnonix.android.ypmobile.data.TripAdvisor
import com.pelnonix.android.ypmobile.favorite.FavoriteOrganizeBottomSheetFragment
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.NotesIntent
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class FavoriteBusinessSwipeView(context: Context, attrs: AttributeSet?) :
    SwipeOptionsView(context, attrs), View.OnClickListener {
    private var mContext: Context? = null
    private var mSwipeView: View? = null
    private var mSupportFragmentManager: FragmentManager? = null
    private var mBusiness: Business? = null
    /**
     * Set by setData and passed on unchanged to the notes intent and the organize sheet.
     */
    var itemPosition: Int = 0

    init {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        // Inflated without a parent and handed to setSwipeView below. It is also kept for the
        // click listener that setData attaches.
        mSwipeView = View.inflate(context, R.layout.listitem_favotire_business, null)
        val optionsView: View =
            View.inflate(context, R.layout.listitem_favorite_business_options, null)
        // The options layout's notes button is hidden. Notes are reached through
        // favorites_note_button and favorites_note_text on the front view.
        optionsView.findViewById<View>(R.id.favorite_business_button_notes).setVisibility(GONE)
        background = ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.bg_round_rect_red_6pt,
            null
        )
        setSwipeView(mSwipeView!!)
        setOptionsView(optionsView)
    }

    /**
     * Scroll and fling are both overridden to do nothing and return false, which reports the
     * gesture as not consumed by this view.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    private fun openBusiness(business: Business?) {
        // The name and address views are paired with the transition names "businessName" and
        // "businessAddress", so the launched screen can animate them if its views carry the same
        // names. A null context or a context of another type throws at the cast.
        val intent: BPPIntent = BPPIntent(mContext, BPPUtil.getBPPActivity())
        intent.setBusiness(business)
        (mContext as YPContainerActivity?)!!.startActivity(
            intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                (mContext as YPContainerActivity?)!!,
                Pair<View?, String?>(
                    findViewById(R.id.favorite_business_name),
                    "businessName"
                ), Pair<View?, String?>(findViewById(R.id.favorite_phone_address), "businessAddress")
            ).toBundle()
        )
    }

    private fun organizeMybook(business: Business?, pos: Int) {
        // The sheet is tagged with its class name and shown on mSupportFragmentManager. This
        // throws if setSupportFragmentManager was never given a non-null manager.
        val fragment: FavoriteOrganizeBottomSheetFragment =
            FavoriteOrganizeBottomSheetFragment.newInstance(business, pos, null, true, "")
        fragment.show(
            mSupportFragmentManager!!,
            "com.pelnonix.android.ypmobile.favorite.FavoriteOrganizeBottomSheetFragment"
        )
    }

    fun setData(business: Business?, pos: Int) {
        // Ends up true when any of the three rating rows is shown. The TripAdvisor and Foursquare
        // dividers read it before their own row sets it, so a divider shows only when an earlier
        // row is shown. Example: no own rating, TripAdvisor 4.5 and Foursquare 8.1 gives a hidden
        // TripAdvisor divider, a visible Foursquare divider and a visible container.
        var isRateable: Boolean = true
        // A null business returns before anything is set, so the row keeps the previous content,
        // listeners and mBusiness.
        if (business == null) {
            return
        }
        mBusiness = business
        setThumbnailPhoto(business)
        itemPosition = pos
        val businessNameTextView: TextView = findViewById<TextView>(R.id.favorite_business_name)
        val addressTextView: TextView = findViewById<TextView>(R.id.favorite_phone_address)
        businessNameTextView.setText(business.name)
        // The address wins over the phone number. If both are empty, the text view is cleared.
        if (!TextUtils.isEmpty(business.address)) {
            addressTextView.setText(
                UIUtil.formatAddress(
                    business.address,
                    business.city,
                    business.state,
                    business.zip
                )
            )
        } else if (!TextUtils.isEmpty(business.phone)) {
            // The phone number is stripped, brought to ten digits and then formatted, in that
            // order.
            addressTextView.setText(
                UIUtil.formatPhoneNumber(
                    UIUtil.setPhoneNumberToTenDigits(
                        UIUtil.stripPhoneNumber(business.phone
                        )
                    )
                )
            )
        } else {
            addressTextView.setText("")
        }
        // The own rating needs both rateable and an average above 0.0. The `also` call stores this
        // result in isRateable.
        if ((if (business.rateable && business.averageRating > 0.0) true else false).also {
                isRateable = it
            }) {
            val businessRatingBar: RatingBar = findViewById<RatingBar>(R.id.business_rating)
            businessRatingBar.setRating(business.averageRating.toFloat())
            // Secondary progress is reset to 0 so that only the primary fill shows the rating.
            businessRatingBar.setSecondaryProgress(0)
            businessRatingBar.setVisibility(VISIBLE)
            val ratingCountTextView: TextView = findViewById<TextView>(R.id.business_rating_count)
            ratingCountTextView.setText(UIUtil.formatItemCount(business.ratingCount))
            ratingCountTextView.setVisibility(VISIBLE)
        } else {
            findViewById<View>(R.id.business_rating).setVisibility(GONE)
            findViewById<View>(R.id.business_rating_count).setVisibility(GONE)
        }
        val ta: TripAdvisor? = business.tripAdvisor
        if (ta != null && ta.rating > 0.0) {
            findViewById<View>(R.id.ta_rating_divider).setVisibility(if (isRateable) VISIBLE else GONE)
            findViewById<View>(R.id.ta_owl).setVisibility(VISIBLE)
            val tripRatingBar: RatingBar = findViewById<RatingBar>(R.id.trip_rating)
            tripRatingBar.setRating(business.tripAdvisor.rating.toFloat())
            tripRatingBar.setSecondaryProgress(0)
            tripRatingBar.setVisibility(VISIBLE)
            val tripRatingCount: TextView = findViewById<TextView>(R.id.trip_rating_count)
            tripRatingCount.setText(UIUtil.formatItemCount(business.tripAdvisor.reviewCount))
            tripRatingCount.setVisibility(VISIBLE)
            isRateable = true
        } else {
            findViewById<View>(R.id.ta_rating_divider).setVisibility(GONE)
            findViewById<View>(R.id.ta_owl).setVisibility(GONE)
            findViewById<View>(R.id.trip_rating).setVisibility(GONE)
            findViewById<View>(R.id.trip_rating_count).setVisibility(GONE)
        }
        val businessFeatures: BusinessFeatures? = business.features
        val foursquareRating: TextView = findViewById<TextView>(R.id.foursquare_rating)
        // Unlike TripAdvisor, Foursquare also requires business.rateable, and its rating is shown
        // as plain text rather than as a bar.
        if (business.rateable && businessFeatures != null && businessFeatures.foursquare_average_rating > 0.0) {
            findViewById<View>(R.id.foursquare_rating_divider).setVisibility(if (isRateable) VISIBLE else GONE)
            findViewById<View>(R.id.foursquare_logo).setVisibility(VISIBLE)
            foursquareRating.setVisibility(VISIBLE)
            foursquareRating.setText(business.features.foursquare_average_rating.toString() + "")
            isRateable = true
        } else {
            findViewById<View>(R.id.foursquare_rating_divider).setVisibility(GONE)
            findViewById<View>(R.id.foursquare_logo).setVisibility(GONE)
            foursquareRating.setVisibility(GONE)
        }
        // The whole rating container hides when none of the three rows is shown.
        findViewById<View>(R.id.favorite_business_rating_container).setVisibility(if (isRateable) VISIBLE else GONE)
        // Listeners are attached only after mBusiness is set above, so any click that reaches
        // onClick finds mBusiness non-null.
        mSwipeView!!.setOnClickListener(View.OnClickListener { openBusiness(business) })
        findViewById<View>(R.id.favorites_note_button).setOnClickListener(this)
        val notes: TextView = findViewById<TextView>(R.id.favorites_note_text)
        notes.setOnClickListener(this)
        val businessNotes: Array<BusinessNote>? = business.notes
        // Only the first note is shown. hasNote with a null or empty notes array is treated as
        // having no note.
        if (business.hasNote && businessNotes != null && businessNotes.isNotEmpty()) {
            notes.setText(businessNotes[0].notes)
            notes.setVisibility(VISIBLE)
            findViewById<TextView>(R.id.favorites_note_button).setText("Edit note")
            findViewById<TextView>(R.id.favorites_note_button).setSelected(true)
        } else {
            notes.setVisibility(GONE)
            findViewById<TextView>(R.id.favorites_note_button).setText("Write a note")
            findViewById<TextView>(R.id.favorites_note_button).setSelected(false)
        }
        findViewById<View>(R.id.favorites_organize_button).setOnClickListener(this)
    }

    /**
     * Padding, background and overlay are reset before each load so nothing from an earlier
     * business remains. A real thumbnail is requested when photos may be displayed or when a video
     * image or yp360Id exists; otherwise PhotoUtil sets a default image.
     */
    private fun setThumbnailPhoto(business: Business) {
        val photoImageView: YPNetworkImageView = findViewById<YPNetworkImageView>(R.id.favorite_business_photo)
        val photoOverlay: ImageView = findViewById<ImageView>(R.id.favorite_business_photo_overlay)
        photoImageView.setPadding(0, 0, 0, 0)
        photoImageView.setBackground(null)
        photoOverlay.setVisibility(GONE)
        if (business.photosDisplayAllowed || business.videoImageUrl != null || business.yp360Id != null) {
            PhotoUtil.setBusinessThumbnail(
                mContext!!,
                business,
                photoImageView,
                photoOverlay
            )
        } else {
            PhotoUtil.setDefaultImage(
                mContext,
                business,
                photoImageView,
                photoOverlay
            )
        }
    }

    /**
     * The note button and the note text both open the notes screen. It is told whether a note
     * exists and, when notes is non-empty, gets the first note for editing, which is the same note
     * that setData shows.
     */
    override fun onClick(v: View) {
        if (v.getId() == R.id.favorites_note_button || v.getId() == R.id.favorites_note_text) {
            val intent: NotesIntent = NotesIntent(mContext)
            intent.setBusiness(mBusiness)
            intent.setHasExisting(mBusiness!!.hasNote)
            if (mBusiness!!.notes != null && mBusiness!!.notes.size > 0) {
                intent.setEditing(mBusiness!!.notes[0])
            }
            intent.setItemPosition(itemPosition)
            (mContext as YPContainerActivity?)!!.startActivity(intent)
        } else if (v.getId() == R.id.favorites_organize_button) {
            organizeMybook(mBusiness, itemPosition)
        }
    }

    /**
     * Must receive a non-null manager before the organize button is tapped.
     */
    fun setSupportFragmentManager(supportFragmentManager: FragmentManager?) {
        mSupportFragmentManager = supportFragmentManager
    }
}
