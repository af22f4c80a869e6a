/*
 * Shows a recommended business as a tappable card with the name, address, distance and an optional
 * star rating. Construction reads a styled attribute that decides whether text margins are
 * adjusted. setData binds the business and page name and attaches the card's click listener. A tap
 * opens the business detail screen with a shared-element transition, then sends two click logs
 * whose values depend on whether the business has an external URL.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.UIUtil

/**
 * View to display business information for a recommended business.
 */

class HomeRecommendationBusinessCardView
constructor(
        context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), View.OnClickListener {
    private var mContext: Context = context

    // Stored even when null; in that case setData binds nothing and attaches no click listener, so
    // the non-null assertion in logClickEvents is never reached with a null business.
    private var business: Business? = null

    // Page name sent as prop8, eVar8 and pagename with every click log.
    private var mPageName: String? = null

    init {
        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ViewPaddingBounds)
        // Index 0 of the ViewPaddingBounds attributes, defaulting to true when the attribute is
        // absent; the array is recycled right after this read.
        val withoutBoundsClear = styledAttrs.getBoolean(0, true)
        styledAttrs.recycle()
        init(context, withoutBoundsClear)
    }

    /**
     * Initialize all the sub views.
     *
     * @param context            Context is used to locate file holding the content
     * @param withoutBoundsClear flag set using [ViewPaddingBounds] to indicate if
     * views bounds should be cleared for this view
     */
    private fun init(context: Context, withoutBoundsClear: Boolean) {
        mContext = context
        View.inflate(mContext, R.layout.view_recommondation_business_card, this)
        if (withoutBoundsClear) {
            ViewUtil.adjustTextViewMargins(this)
        }
    }

    /**
     * Sets data to be displayed on this view
     *
     * @param business Business whose data is to be displayed
     */
    fun setData(business: Business?, pageName: String?) {
        this.business = business
        mPageName = pageName

        val nameText = findViewById<TextView>(R.id.business_name)
        val addressText = findViewById<TextView>(R.id.business_address)
        val distanceText = findViewById<TextView>(R.id.business_distance)


        if (business != null) {
            findViewById<View>(R.id.business_home_recommendation_card).setOnClickListener(this)

            // An empty name leaves the text view unchanged rather than clearing it.
            if (!TextUtils.isEmpty(business.name)) {
                nameText.text = business.name
            }

            val address = UIUtil.formatBusinessAddress(business, true)
            // Distance is set only together with a non-empty address, so a business without an
            // address gets no distance text either.
            if (!TextUtils.isEmpty(address)) {
                addressText.text = address
                val distance = UIUtil.formatDistance(business.distance)
                distanceText.text = distance
            }

            // Stars and count appear only for a rateable business with at least one rating;
            // otherwise both are hidden.
            if (business.rateable && business.ratingCount > 0) {
                val rating = findViewById<RatingBar>(R.id.business_rating)
                rating.rating = business.averageRating.toFloat()

                // Clears any secondary progress left on the bar.
                rating.setSecondaryProgress(0)
                rating.visibility = View.VISIBLE

                val numberOfRatings = UIUtil.formatItemCount(business.ratingCount)
                val ratingCount = findViewById<TextView>(R.id.business_rating_count)
                ratingCount.text = numberOfRatings
                ratingCount.visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.business_rating).visibility = View.GONE
                findViewById<View>(R.id.business_rating_count).visibility = View.GONE
            }
        }
    }


    private fun openBusinessBPP(adms: Boolean) {
        val intent = BPPIntent(mContext, BPPUtil.getBPPActivity())
        intent.setBusiness(business)

        // The cast requires the context to be a YPContainerActivity; the name and address views
        // are the shared elements.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation((mContext as YPContainerActivity),
                Pair(findViewById<View>(R.id.business_name), "businessName"),
                Pair(findViewById<View>(R.id.business_address), "businessAddress"))
        mContext.startActivity(intent, options.toBundle())
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.business_home_recommendation_card -> {
                openBusinessBPP(false)
                // Logging runs after the activity start call, and 0 is the only click id used.
                logClickEvents(0)
            }
        }
    }

    private fun logClickEvents(clickId: Int) {
        val ypcstBundle = Bundle()
        val admsBundle = Bundle()
        // linkType, prop6 and eVar6 start at 1600, and the branch below overwrites them. A
        // business with an external URL logs 1601; any other business logs 1600 plus prop26
        // timely. Both cases add the events from LogUtil.getClickEvents.
        if (clickId == 0) {
            ypcstBundle.putString("linkType", "1600")

            admsBundle.putString("prop6", "1600")
            admsBundle.putString("eVar6", "1600")
            if (!TextUtils.isEmpty(business!!.externalUrl)) {
                ypcstBundle.putString("linkType", "1601")
                admsBundle.putString("prop6", "1601")
                admsBundle.putString("eVar6", "1601")
                admsBundle.putString("events", LogUtil.getClickEvents(business))
            } else {
                ypcstBundle.putString("linkType", "1600")
                admsBundle.putString("prop6", "1600")
                admsBundle.putString("eVar6", "1600")
                admsBundle.putString("prop26", "timely")
                admsBundle.putString("events", LogUtil.getClickEvents(business))
            }
        }
        // These page fields are added for any click id, including one not matched above.
        admsBundle.putString("prop8", mPageName)
        admsBundle.putString("eVar8", mPageName)
        admsBundle.putString("pagename", mPageName)
        Log.admsClick(mContext, admsBundle)

        // The ypcst log carries the whole business object alongside the link type.
        ypcstBundle.putParcelable("business", business)
        Log.ypcstClick(mContext, ypcstBundle)
    }
}
