/*
 * Inflates a results-footer layout into this RelativeLayout and switches it between coupon
 * no-result, network-error, missing-location and search no-result states by changing the text,
 * visibility and margins of the inflated child views. The constructors run init first, so every
 * show method can use the child views. Each show method sets only some of the views, so
 * visibility, text size, margins and listeners left by an earlier call stay in place for the next
 * one. setClickListeners puts one shared listener on four views, and the network and location
 * methods can later replace the listener on a single view.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.srp.SRPViewModel

/**
 * Custom view to display various types of Errors we may encounter in Search
 * Results Page.
 */
class SRPErrorStatesView : RelativeLayout {
    /**
     * Kept from the constructor so the show methods can load string resources.
     */
    private lateinit var mContext: Context
    private lateinit var mTitle: TextView
    private lateinit var mTitle1: TextView
    private lateinit var mTitle2: TextView
    private lateinit var mMessage: TextView
    private lateinit var mChangeLocation: TextView
    private lateinit var mTryAgain: Button
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mListFooterContainer: LinearLayout
    private lateinit var mAddBusinessMsg: TextView
    private lateinit var mAddBusiness: TextView

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    /**
     * inflate adds the layout's views as children of this view, so every lookup below has to come
     * after it; if an id is missing, the non-null cast on that line throws.
     */
    private fun init(context: Context) {
        mContext = context
        inflate(context, R.layout.list_results_footer, this)
        mProgressBar = findViewById<View>(R.id.list_footer_more_throbber) as ProgressBar
        mTitle = findViewById<View>(R.id.list_footer_title) as TextView
        mTitle1 = findViewById<View>(R.id.list_footer_title_1) as TextView
        mTitle2 = findViewById<View>(R.id.list_footer_title_2) as TextView
        mMessage = findViewById<View>(R.id.list_footer_message) as TextView
        mChangeLocation = findViewById<View>(R.id.list_footer_change_loc) as TextView
        mTryAgain = findViewById<View>(R.id.list_footer_tryagain) as Button
        mListFooterContainer = findViewById<View>(R.id.list_footer_container) as LinearLayout
        mAddBusinessMsg = findViewById<View>(R.id.add_business_title_find_coupons_near_you) as TextView
        mAddBusiness = findViewById<View>(R.id.add_business_change_coupon_search_location) as TextView
    }

    /**
     * One listener serves all four views, so it has to tell the views apart by their ids; passing
     * null clears their listeners.
     */
    fun setClickListeners(listener: View.OnClickListener?) {
        mChangeLocation.setOnClickListener(listener)
        mTryAgain.setOnClickListener(listener)
        mAddBusiness.setOnClickListener(listener)
        mAddBusinessMsg.setOnClickListener(listener)
    }

    fun showCouponNoResultView(categoryLablel: String?) {
        mListFooterContainer.visibility = View.VISIBLE
        mTryAgain.visibility = View.GONE
        mTitle.text = mContext.getString(R.string.sorry_coupon_found_no_results)
        mTitle1.text = mContext.getString(R.string.sorry_coupon_found_no_results_1)
        // String.format places the label into the resource text; a null label would be written as
        // the word null before the next lines run.
        val builder = SpannableStringBuilder(
            java.lang.String.format(mContext.getString(R.string.sorry_coupon_found_no_results_2), categoryLablel)
        )
        val bss = StyleSpan(Typeface.BOLD)
        // Bolds the first label-length characters: for the label "Pizza" that is indices 0 to 5.
        // This covers the label only when the formatted text starts with it, and the !! throws if
        // the label is null.
        builder.setSpan(bss, 0, categoryLablel!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        mTitle2.text = builder
        mMessage.visibility = View.GONE
        mChangeLocation.visibility = View.GONE
        // The label "All" skips showing the other-coupons link and its "or" divider; nothing hides
        // them here, so they keep whatever visibility they had before.
        if (categoryLablel != "All") {
            mAddBusinessMsg.visibility = View.VISIBLE
            mAddBusinessMsg.text = mContext.getString(R.string.find_other_coupons_near_you)
            mAddBusinessMsg.setTextColor(resources.getColor(R.color.text_color_highlighted_blue))
            findViewById<View>(R.id.coupon_or).visibility = View.VISIBLE
        }
        mAddBusiness.visibility = View.VISIBLE
        mAddBusiness.text = mContext.getString(R.string.change_search_location)
    }

    fun showSrpNetworkErrorView(srpViewModel: SRPViewModel?, l: View.OnClickListener?) {
        mListFooterContainer.visibility = View.VISIBLE
        mChangeLocation.visibility = View.GONE
        mTitle.text = mContext.getString(R.string.minor_network_issue)
        // The Kotlin textSize setter uses sp units, and the size stays changed for later states.
        mTitle.textSize = 18F
        mMessage.text = mContext.getString(R.string.could_not_complete_request)
        mTryAgain.visibility = View.VISIBLE
        // A listener that is passed in takes priority. Otherwise the retry button asks the view
        // model to download again with its own downloadAds flag and true, and if the view model is
        // null the click does nothing.
        if (l != null) {
            mTryAgain.setOnClickListener(l)
        } else {
            mTryAgain.setOnClickListener {
                srpViewModel?.downloadSrpData(
                    srpViewModel.mSearchParameters.downloadAds,
                    true
                )
            }
        }
    }

    fun showSrpNoResultDueToNoLocationView(srpViewModel: SRPViewModel?, l: View.OnClickListener?) {
        mListFooterContainer.visibility = View.VISIBLE
        mChangeLocation.visibility = View.VISIBLE
        mTitle.text = mContext.getString(R.string.provide_search_location)
        mTitle.textSize = 18F
        mTryAgain.visibility = View.GONE
        // When no listener is passed, the change-location view keeps the listener it already had,
        // for example one set by setClickListeners.
        if (l != null) {
            mChangeLocation.setOnClickListener(l)
        }
    }

    /**
     * Displays error message when there are no results for given search.
     */
    fun showSrpNoResultView(hasNlp: Boolean, isNlpFeatureRest: Boolean) {
        mListFooterContainer.visibility = View.VISIBLE
        mTryAgain.visibility = View.GONE
        if (!hasNlp) {
            mTitle.text = mContext.getString(R.string.sorry_srp_found_no_results)
        } else {
            // Hide the title and give the following lines extra spacing instead.
            mTitle.visibility = View.GONE
            // The existing layout params are changed and then set again so the new 16dp top
            // margin, converted to pixels, takes effect in the next layout pass.
            var lp = mTitle1.layoutParams as LinearLayout.LayoutParams
            lp.setMargins(0, ViewUtil.convertDp(16, mContext), 0, 0)
            mTitle1.layoutParams = lp
            if (isNlpFeatureRest) {
                lp = mTitle2.layoutParams as LinearLayout.LayoutParams
                lp.setMargins(0, 0, 0, ViewUtil.convertDp(16, mContext))
                mTitle2.layoutParams = lp
            }
        }
        mTitle1.text = mContext.getString(R.string.sorry_srp_found_no_results_1)
        mTitle2.text = mContext.getString(R.string.sorry_srp_found_no_results_2)
        // Same 16dp top spacing for the add-business message in the NLP case; like the other
        // margins, it is never reset by the other states.
        if (hasNlp) {
            val lp = mAddBusinessMsg.layoutParams as LinearLayout.LayoutParams
            lp.setMargins(0, ViewUtil.convertDp(16, mContext), 0, 0)
            mAddBusinessMsg.layoutParams = lp
        }

        mMessage.visibility = View.GONE
        mChangeLocation.visibility = View.GONE
        // When isNlpFeatureRest is true, both add-business views are hidden; otherwise both are
        // shown.
        mAddBusinessMsg.visibility = if (isNlpFeatureRest) View.GONE else View.VISIBLE
        mAddBusiness.visibility = if (isNlpFeatureRest) View.GONE else View.VISIBLE
    }
}
