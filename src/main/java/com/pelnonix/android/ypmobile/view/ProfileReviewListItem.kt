/*
 * Shows one review written on a user's profile. setData fills the business name and address, the
 * HTML subject and body, rating keywords, helpful count, star rating, a promo badge and a date
 * from a Review object and the current session. Most parts are shown or hidden depending on
 * whether their data is present, and the background, keyword container and warning views are reset
 * on each call, so the same item can be filled again with another review. Review bodies may carry
 * rating keywords after '#' marks; these are split out, filtered by BPPUtil and drawn as
 * RestaurantReviewItemView chips in a FlexboxLayout. hideDivider, showLoader and hideLoader only
 * toggle views from the inflated layout.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.util.UIUtil

class ProfileReviewListItem : RelativeLayout {
    /**
     * Context kept from construction. It is used for strings, the keyword chips and starting the
     * web view activity.
     */
    var mContext: Context? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        inflate(context, R.layout.listitem_profile_review, this)
    }

    fun hideDivider() {
        findViewById<View>(R.id.divider).visibility = View.GONE
    }

    fun showLoader() {
        findViewById<View>(R.id.progress_bar_loader).visibility = View.VISIBLE
    }

    fun hideLoader() {
        findViewById<View>(R.id.progress_bar_loader).visibility = View.GONE
    }

    fun setData(review: Review) {
        // The warning background and overlay appear when the review is flagged as the current
        // user's. They also appear when its author id equals the session profile's user id and
        // that profile is not verified. Otherwise the item gets a white background and both
        // warning views are hidden.
        val user = Data.appSession().user
        if (review.currentUser) {
            setBackgroundColor(-0x92a)
            findViewById<View>(R.id.profile_local_review_warning_overlay).visibility = View.VISIBLE
            findViewById<View>(R.id.profile_local_review_warning).visibility = View.VISIBLE
        } else {
            val profile = user?.profile
            val userId = review.authorUserId
            if (user != null && profile != null && userId != null && (userId == profile.userId) && !user.profile.verified) {
                setBackgroundColor(-0x92a)
                findViewById<View>(R.id.profile_local_review_warning_overlay).visibility = View.VISIBLE
                findViewById<View>(R.id.profile_local_review_warning).visibility = View.VISIBLE
            } else {
                setBackgroundColor(Color.WHITE)
                findViewById<View>(R.id.profile_local_review_warning_overlay).visibility = View.GONE
                findViewById<View>(R.id.profile_local_review_warning).visibility = View.GONE
            }
        }
        val tv_business = findViewById<TextView>(R.id.profile_review_business)
        val business = review.business
        // A missing business shows a hint-coloured placeholder title instead.
        val title = business?.name
        if (title != null) {
            tv_business.text = title
            tv_business.visibility = VISIBLE
            tv_business.setTextColor(resources.getColor(R.color.review_user_review_list_title))
        } else {
            tv_business.setTextColor(resources.getColor(R.color.common_hint_text_color))
            tv_business.text = mContext!!.resources.getString(R.string.business_not_found_title)
        }
        // With no business the address view is hidden.
        if (business != null) {
            // If UIUtil.formatAddress returns null or an empty string, the address view is hidden.
            val address = UIUtil.formatAddress(business.address, business.city, business.state, business.zip)
            if (!TextUtils.isEmpty(address)) {
                findViewById<View>(R.id.profile_review_address).visibility = VISIBLE
                val deliveryAddress = findViewById<TextView>(R.id.profile_review_address)
                deliveryAddress.text = address
                val tv_address = findViewById<TextView>(R.id.profile_review_address)
                tv_address.setTextColor(resources.getColor(R.color.review_user_review_list_title))
            } else {
                findViewById<View>(R.id.profile_review_address).visibility = GONE
            }
        } else {
            findViewById<View>(R.id.profile_review_address).visibility = GONE
        }
        val tv = findViewById<TextView>(R.id.profile_review_title)
        val text = review.subject
        // The subject is parsed as HTML, and a null subject hides the title view.
        text?.let {
            tv.setText(Html.fromHtml(it))
            tv.visibility = View.VISIBLE
        } ?: let {
            tv.visibility = View.GONE
        }

        val thumbs: TextView = findViewById<TextView>(R.id.profile_review_helpful_count)
        thumbs.text = Integer.toString(review.thumbsUp)
        val tv_body = findViewById<TextView>(R.id.profile_review_body)
        val moreText = review.body
        // Built on every setData call and applied to the body in either branch below.
        val readMoreTextView = ReadmoreTextView.Builder(context)
                .moreLabel("more")
                .lessLabel(" less")
                .textLength(170, 2)
                .textLengthType(2)
                .build()
        val ll_container = findViewById<FlexboxLayout>(R.id.rating_keyword_container)
        // Keyword chips from an earlier review are cleared first, even when this body has no
        // keywords.
        ll_container.removeAllViews()
        moreText?.let {
            if (it.isNotEmpty()) {
                // text after each '#' holds a rating keyword
                if (review.body.contains("#")) {
                    // For example, a body of "Nice place#Friendly#Fast" splits into three entries.
                    // After BPPUtil filters them, entry 0 is treated as the body text and the rest
                    // go to addAttributeKeywords.
                    val filteredInvalidRatingKeywords = BPPUtil.getFilteredInvalidRatingKeywords(review.body.split("#").toTypedArray())
                    // A null or blank first entry means the body holds only keywords, so the body
                    // view is hidden while the keywords are still added.
                    if (filteredInvalidRatingKeywords[0] != null && !filteredInvalidRatingKeywords[0]!!.isBlank()) {
                        readMoreTextView.addReadMoreTo(tv_body, Html.fromHtml(filteredInvalidRatingKeywords[0], Html.FROM_HTML_MODE_LEGACY))
                        tv_body?.let {
                            it.visibility = View.VISIBLE
                        }
                    } else {
                        tv_body?.let { it.visibility = View.GONE }
                    }
                    addAttributeKeywords(filteredInvalidRatingKeywords)
                } else {
                    readMoreTextView.addReadMoreTo(tv_body, Html.fromHtml(review.body, Html.FROM_HTML_MODE_LEGACY))
                    tv_body?.let {
                        it.visibility = View.VISIBLE
                    }
                }
            } else {
                tv_body?.let { it.visibility = View.GONE }
            }
        } ?: let {
            tv_body?.let { it.visibility = View.GONE }
        }
        val ratingBar: RatingBar = findViewById(R.id.profile_review_rating)
        // The review value becomes the star rating, and secondary progress is reset to 0.
        ratingBar.rating = review.value.toFloat()
        ratingBar.secondaryProgress = 0
        val verified = findViewById<ImageView>(R.id.profile_review_trusted_icon)
        // A non-zero promoId shows the trusted icon. Tapping it opens a WebViewIntent whose URL is
        // the configured web base URL followed by the trusted_icon_click_url string.
        if (review.promoId != 0) {
            verified.visibility = VISIBLE
            verified.setOnClickListener {
                val intent = WebViewIntent(mContext!!)
                val urlLink = Data.debugSettings().ypWebUrl().get() + resources.getString(R.string.trusted_icon_click_url)
                intent.setTitle(resources.getString(R.string.yp_for_schools_webview_title))
                intent.setUrl(urlLink)
                mContext!!.startActivity(intent)
            }
        } else {
            verified.visibility = View.GONE
        }
        val dateView = findViewById<TextView>(R.id.profile_review_date)
        // Prefers updatedAt, then createdAt. When both are null the date view is hidden.
        val dateToDisplay = when {
            review.updatedAt != null -> {
                review.updatedAt
            }
            review.createdAt != null -> {
                review.createdAt
            }
            else -> {
                null
            }
        }

        dateToDisplay?.let {
            dateView.text = UIUtil.formatDate(it.time, "MM/dd/yyyy")
            dateView.visibility = VISIBLE
        } ?: kotlin.run {
            dateView.visibility = GONE
        }
    }

    /**
     * Rebuilds the keyword chips from the split body array, skipping entry 0 and any blank entry.
     * The container is made visible only when at least one chip is added, so with no usable
     * keywords its earlier visibility is left as it was.
     */
    private fun addAttributeKeywords(params: Array<out String?>) {
        val flxContainer = findViewById<FlexboxLayout>(R.id.rating_keyword_container)
        flxContainer.removeAllViews()

        // the first entry is the review text, the rest are keywords
        for (i in 1 until params.size) {
            val text = params[i]
            if (TextUtils.isEmpty(text!!.trim { it <= ' ' })) continue
            val ratingItemView = RestaurantReviewItemView(mContext!!)

            // Each chip gets its keyword text, is added to the container and is then marked
            // selected.
            ratingItemView.setData(params!![i])
            ratingItemView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            flxContainer.visibility = VISIBLE
            flxContainer.addView(ratingItemView)
            ratingItemView.setSelected(true)
        }
    }
}
