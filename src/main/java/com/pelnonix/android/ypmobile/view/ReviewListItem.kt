/*
 * Binds one Review to a list row and shows the author avatar, name and counts, the rating, the
 * date, the title, the body with keyword chips, the photo grid and any business response. Callers
 * configure the row first through setReviewSource, showYourReview, setBusinessName and
 * setBusiness, then call setData. setData reads the stored source and "your review" flag as it
 * runs, so those must be set before it is called. mReviewSource picks between two layouts: 0 shows
 * the reviewer details block, and 1 hides it and moves the author name into the date label. Each
 * setData call sets the visibility of most child views again, so whatever was shown for the
 * previous review is replaced.
 */
package com.pelnonix.android.ypmobile.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.google.android.flexbox.FlexboxLayout
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.bpp.ReviewMenuBottomSheetFragment
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.intent.ProfileIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.me.UserPhotoGridAdapter
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.UIUtil

/**
 * The constructor chains to init, which inflates the row layout into this RelativeLayout, so every
 * findViewById below resolves against that inflated tree.
 */
class ReviewListItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    /**
     * Stored by init, and used for resource, colour and startActivity calls.
     */
    var mContext: Context? = null
    /**
     * This is read only when the name or menu click listeners run, so setBusiness may be called
     * after setData as long as it comes before a click.
     */
    private var mBusiness: Business? = null
    private var mReview: Review? = null
    /**
     * The column count and cell size of the photo grid, filled in by calculateLayout just before
     * the grid is sized.
     */
    private var mColumns = 0
    private var mItemSize = 0
    /**
     * When true, setData compares the review author with the signed-in user and highlights a
     * match.
     */
    private var mShowYourReview = false
    private var mBusinessName: String? = null
    /**
     * 0 selects the full reviewer layout. 1 selects the compact layout with the author name
     * prefixed to the date. Other values take the non-zero branches but skip the date prefix.
     */
    private var mReviewSource = 0

    /**
     * This is the last review passed to a non-null setData call, or null before one.
     */
    val review: Review?
        get() = this.mReview

    init {
        init(context)
    }

    /**
     * Fits as many cells of the spacing width as the screen allows, then spreads the leftover
     * pixels evenly over the columns. For example, if margin and spacing convert to 20 and 44 on a
     * 360-pixel screen, the working width is 340. That gives 340 / 44 = 7 columns, and the item
     * size is 44 + (340 % 44) / 7 = 44 + 32 / 7 = 48.
     */
    private fun calculateLayout() {
        val screenWidth = mContext!!.resources.displayMetrics.widthPixels
        val margin = ViewUtil.convertDp(20, mContext)
        val spacing = ViewUtil.convertDp(44, mContext)
        val workingWidth = screenWidth - margin
        mColumns = workingWidth / spacing
        mItemSize = spacing + workingWidth % spacing / mColumns
    }

    /**
     * Runs once from the init block. The photo grid is disabled here so its cells take no input,
     * and setData later also clears its item click listener.
     */
    private fun init(context: Context) {
        mContext = context
        inflate(context, R.layout.listitem_review, this)
        findViewById<GridView>(R.id.review_image_grid).setEnabled(false)
        ViewUtil.adjustTextViewMargins(this)
    }

    /**
     * Picks one of three avatar looks. A profile with an avatar URL gets initials set and then a
     * download started. A review with no author id and a blank name gets only the default
     * background colour and icon. Any other review gets a derived background colour, the default
     * icon and the author initials.
     */
    private fun setAvatar(photoView: CircularNetworkImageView, review: Review) {
        val profile =
            review.userProfile
        if (profile != null && profile.avatarUrl != null) {
            photoView.setUserInitials(review.authorName, 19)
            photoView.setImageGlideDownload(profile.avatarUrl)
        } else {
            // Show background with initials
            if (review.authorUserId == null && TextUtils.isEmpty(review.authorName?.trim { it <= ' ' })) {
                val defaultBackgroundColor = "00"
                val color: Int = PhotoUtil.getAvatarBackgroundColor(
                    context,
                    defaultBackgroundColor
                )
                val default: Int = PhotoUtil.getDefaultAvatarIcon()
                photoView.setBackgroundColor(resources.getColor(color))
                photoView.setLocalDrawableResource(default)
            } else
                run {
                    var reviewId = review.authorUserId
                    var reviewText = review.authorName
                    // The colour key comes from the author id when it is longer than one
                    // character. Otherwise it comes from PhotoUtil.getAsciiValue of the name, and
                    // otherwise from the default key. Each path feeds
                    // PhotoUtil.getAvatarBackgroundColor, so the colour is always a resource id.
                    val colorRes =
                        if (!TextUtils.isEmpty(reviewId) && reviewId.length > 1) PhotoUtil.getAvatarBackgroundColor(
                            context,
                            reviewId
                        )
                        else {
                            if (TextUtils.isEmpty(reviewText)) PhotoUtil.getAvatarBackgroundColor(
                                context,
                                "00"
                            )
                            else {
                                var value = PhotoUtil.getAsciiValue(reviewText)
                                PhotoUtil.getAvatarBackgroundColor(context, value)
                            }
                        }

                    val default: Int = PhotoUtil.getDefaultAvatarIcon()

                    photoView.setBackgroundColor(resources.getColor(colorRes))

                    photoView.setLocalDrawableResource(default)
                    photoView.setUserInitials(
                        reviewText,
                        19
                    )
                }
        }
    }

    /**
     * A null review returns at once, leaving the row as it was and mReview unchanged. Otherwise
     * every section is bound in turn: the own-review highlight, the reviewer block, the rating,
     * the trusted icon, the date, the title, the helpful count, the body and keywords, the photos
     * and the business response. position is passed only to the review menu sheet.
     */
    fun setData(
        activity: Activity, fragmentManager: FragmentManager, review: Review?,
        position: Int
    ) {
        if (review == null) {
            return
        }
        mReview = review
        val youLabel = findViewById<TextView>(R.id.current_user_Review)
        // The highlight applies only when the author id equals the signed-in profile's userId. Any
        // missing user, profile or author id falls to the plain background with the label and
        // warnings hidden.
        if (mShowYourReview) {
            val yourUser: User? = Data.appSession().user
            val authorUserId = review.authorUserId
            if (yourUser == null || yourUser.profile == null || authorUserId == null || authorUserId != yourUser.profile.userId) {
                youLabel.visibility = GONE
                findViewById<View>(R.id.local_review_warning_overlay).visibility = GONE
                findViewById<View>(R.id.local_review_warning).visibility = GONE
                setBackgroundResource(R.drawable.bg_listitem)
            } else {
                youLabel.visibility = VISIBLE
                setBackgroundColor(-2346)
                val userProfile = yourUser?.profile
                // The verification warning and its overlay appear only on the user's own review,
                // and only when that profile is not verified.
                if (userProfile != null && !userProfile.verified) {
                    findViewById<View>(R.id.local_review_warning_overlay).visibility = VISIBLE
                    findViewById<View>(R.id.local_review_warning).visibility = VISIBLE
                }
            }
        } else {
            youLabel.visibility = GONE
            findViewById<View>(R.id.local_review_warning_overlay).visibility = GONE
            findViewById<View>(R.id.local_review_warning).visibility = GONE
            setBackgroundResource(R.drawable.bg_listitem)
        }
        var photoView: CircularNetworkImageView
        // Source 0 shows the reviewer block: avatar, name, menu, location and profile counts. Any
        // other source hides the whole details layout.
        if (mReviewSource == 0) {
            photoView = findViewById<CircularNetworkImageView>(R.id.review_user_avatar)
            setAvatar(photoView, review)
            val title = findViewById<TextView>(R.id.review_user_name)
            if (!TextUtils.isEmpty(review.authorName)) {
                title.text = review.authorName
                title.visibility = VISIBLE
                title.setTextColor(
                    mContext!!
                        .getColor(R.color.text_color_highlighted_blue)
                )
                // Only reviews whose source string contains "YP" get a clickable blue name. Other
                // sources, or a null source, get plain black text with the listener removed.
                if (review.source != null) {
                    if (review.source.contains("YP")) {
                        // Opens the author profile. It is the private variant when the signed-in
                        // YP user is the author, and the public one built from review.userProfile
                        // in every other case, including when nobody is signed in.
                        title.setOnClickListener {
                            val profileIntent =
                                ProfileIntent(
                                    getContext()
                                )
                            profileIntent.putExtra(
                                "business",
                                mBusiness
                            )
                            val userProfile: User? = Data.appSession().user
                            if (userProfile != null && userProfile.isSignedInToYP && userProfile.profile != null) {
                                if (userProfile
                                        .profile.userId == review.authorUserId
                                ) {
                                    profileIntent.setProfilePrivate()
                                } else {
                                    profileIntent.setProfilePublic(
                                        review.userProfile
                                    )
                                }
                            } else {
                                profileIntent.setProfilePublic(
                                    review.userProfile
                                )
                            }
                            getContext().startActivity(profileIntent)
                        }
                    } else {
                        title.setOnClickListener(null)
                        title.isClickable = false
                        title.setTextColor(Color.BLACK)
                    }
                } else {
                    title.setOnClickListener(null)
                    title.isClickable = false
                    title.setTextColor(Color.BLACK)
                }
            } else {
                title.visibility = GONE
            }
            val menuButton =
                findViewById<View>(R.id.menu) as ImageView
            // Each tap builds a new bottom sheet, with the review, business and position in its
            // arguments. Its callbacks change review.thumbsUp in place and update this row's
            // helpful count.
            menuButton.setOnClickListener {
                val menuBottomSheet = ReviewMenuBottomSheetFragment()
                val bundle = Bundle()
                bundle.putParcelable("review", mReview)
                bundle.putParcelable("business", mBusiness)
                bundle.putInt("POSITION", position)
                menuBottomSheet.arguments = bundle
                menuBottomSheet.setOnReviewOptionsClickListener(object :
                    ReviewMenuBottomSheetFragment.OnReviewOptionsClickListener {
                    // The count goes up locally with no floor or cap. The label is hidden again
                    // only if the result is exactly zero.
                    override fun onHelpfulClick() {
                        review.thumbsUp++

                        activity.runOnUiThread {
                            if (review.thumbsUp == 0) {
                                findViewById<TextView>(R.id.review_helpful_count).visibility =
                                    View.GONE
                            } else {
                                findViewById<TextView>(R.id.review_helpful_count).visibility =
                                    View.VISIBLE
                            }
                            findViewById<TextView>(R.id.review_helpful_count).text =
                                review.thumbsUp.toString()
                        }
                    }

                    // Decrements but never goes below zero. For example, 0 stays 0 and 3 becomes
                    // 2.
                    override fun onUnHelpfulClick() {
                        if (review.thumbsUp - 1 < 0) {
                            review.thumbsUp = 0
                        } else {
                            review.thumbsUp = review.thumbsUp - 1
                        }

                        activity.runOnUiThread {
                            if (review.thumbsUp == 0) {
                                findViewById<TextView>(R.id.review_helpful_count).visibility =
                                    View.GONE
                            } else {
                                findViewById<TextView>(R.id.review_helpful_count).visibility =
                                    View.VISIBLE
                            }
                            findViewById<TextView>(R.id.review_helpful_count).text =
                                review.thumbsUp.toString()
                        }
                    }
                })
                menuBottomSheet.show(
                    fragmentManager, "ReviewMenuBottomSheetFragment"
                )
            }
            val locationView = findViewById<TextView>(R.id.review_user_location)
            val reviewerProfile = review.userProfile
            // The location is shown only when both city and state are present, and is passed to
            // UIUtil.formatAddress with no street or zip.
            if (reviewerProfile != null && reviewerProfile.city != null && review.userProfile.state != null) {
                locationView.visibility = VISIBLE
                locationView.text = UIUtil.formatAddress(
                    null, review.userProfile.city,
                    review.userProfile.state, null
                )
            } else {
                locationView.visibility = GONE
            }
            // Each of the three counts is hidden when it is zero, so a reviewer with 0 photos
            // shows no photo count rather than a "0".
            if (review.userProfile != null && mReviewSource == 0) {
                val reviewCountView = findViewById<TextView>(R.id.user_review_count)
                if (review.userProfile.reviewsCount != 0) {
                    reviewCountView.text = review.userProfile.reviewsCount.toString()
                    reviewCountView.visibility = VISIBLE
                } else {
                    reviewCountView.visibility = GONE
                }
                val photoCountView = findViewById<TextView>(R.id.user_photo_count)
                if (review.userProfile.imagesCount != 0) {
                    photoCountView.text = review.userProfile.imagesCount.toString()
                    photoCountView.visibility = VISIBLE
                } else {
                    photoCountView.visibility = GONE
                }
                val helpfulCountView = findViewById<TextView>(R.id.user_helpful_count)
                if (review.userProfile.totalHelpfulVotes != 0) {
                    helpfulCountView.text = review.userProfile.totalHelpfulVotes.toString()
                    helpfulCountView.visibility = VISIBLE
                } else {
                    helpfulCountView.visibility = GONE
                }
            } else {
                findViewById<View>(R.id.user_review_count).visibility = GONE
                findViewById<View>(R.id.user_photo_count).visibility = GONE
                findViewById<View>(R.id.user_helpful_count).visibility = GONE
            }
        } else {
            val userDetails =
                findViewById<View>(R.id.review_user_details_layout)
            userDetails
                .visibility = GONE
        }
        val tripRatingBar =
            findViewById<View>(R.id.listitem_trip_rating) as RatingBar
        val reviewRatingBar =
            findViewById<View>(R.id.listitem_review_rating) as RatingBar
        // Only one of the two rating bars is visible at a time. Source 0 uses the review bar and
        // any other source uses the trip bar. Secondary progress is cleared on each call.
        if (mReviewSource == 0) {
            reviewRatingBar.rating = review.rating.toFloat()
            reviewRatingBar.secondaryProgress = 0
            reviewRatingBar.visibility = VISIBLE
            tripRatingBar.visibility = GONE
        } else {
            tripRatingBar.rating = review.rating.toFloat()
            tripRatingBar.secondaryProgress = 0
            tripRatingBar.visibility = VISIBLE
            reviewRatingBar.visibility = GONE
        }
        val trustedIcon = findViewById<ImageView>(R.id.review_trusted_icon)
        val reviewDateContainer =
            findViewById<RelativeLayout>(R.id.review_date_container)
        // The trusted icon shows only for source 0 reviews with a non-zero promoId. Its click
        // opens a web view at the debug-settings base URL joined to the trusted_icon_click_url
        // string.
        if (mReviewSource == 0 && review.promoId != 0) {
            trustedIcon.visibility = VISIBLE
            reviewDateContainer.visibility = VISIBLE
            val trustedIconClickListener = OnClickListener {
                val reviewIntent = WebViewIntent(mContext!!)
                reviewIntent.setUrl(Data.debugSettings().ypWebUrl().get() + resources.getString(R.string.trusted_icon_click_url))
                reviewIntent.setTitle(resources.getString(R.string.yp_for_schools_webview_title))
                mContext!!.startActivity(reviewIntent)
            }
            trustedIcon.setOnClickListener(trustedIconClickListener)
        } else {
            trustedIcon.visibility = GONE
        }
        val labelView = findViewById<View>(R.id.review_date) as TextView
        val sb = StringBuilder()
        // For source 1, the date label drops its END_OF anchor, since an anchor id of 0 clears the
        // rule, and is aligned to the parent end. The label text then starts with "name, ".
        if (mReviewSource == 1) {
            // Shift review date to end
            val labelLayoutParams = labelView
                .layoutParams as RelativeLayout.LayoutParams
            labelLayoutParams.addRule(RelativeLayout.END_OF, 0)
            labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            labelView.layoutParams = labelLayoutParams
            if (!TextUtils.isEmpty(review.authorName)) {
                sb.append(String.format("%s, ", review.authorName))
            }
        }
        // A date is shown only when the review has one and the author name is set and is not the
        // literal "Your Name". Otherwise the label becomes INVISIBLE, so it still keeps its space.
        if ((review.updatedAt != null || review.createdAt != null) &&
            review.authorName != null && review.authorName != "Your Name"
        ) {
            // Set date label, author name prefix in bold
            var authorNameString = sb.length
            // The date prefers updatedAt over createdAt and is formatted as MM/dd/yyyy.
            sb.append(
                if (review.updatedAt != null) String.format(
                    "%s",
                    UIUtil.formatDate(review.updatedAt, "MM/dd/yyyy")
                ) else String.format(
                    "%s", UIUtil.formatDate(review.createdAt, "MM/dd/yyyy")
                )
            )
            if (!TextUtils.isEmpty(sb)) {
                val builder = SpannableStringBuilder(sb)
                builder.setSpan(
                    StyleSpan(Typeface.BOLD), 0, authorNameString,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                labelView.text = builder
            }
            labelView.visibility = VISIBLE
            reviewDateContainer.visibility = VISIBLE
        } else {
            labelView.visibility = INVISIBLE
        }
        val titleView = findViewById<View>(R.id.review_title) as TextView
        // The subject is rendered as HTML and hidden when null or empty.
        if (review.subject != null && review.subject.length > 0) {
            titleView.text = Html.fromHtml(review.subject)
            titleView.visibility = VISIBLE
        } else {
            titleView.visibility = GONE
        }

        // A non-zero helpful count also forces the date container visible, even when the review
        // has no date.
        if (review.thumbsUp != 0) {
            findViewById<TextView>(R.id.review_helpful_count).visibility = View.VISIBLE
            reviewDateContainer.visibility = VISIBLE
            findViewById<TextView>(R.id.review_helpful_count).text =
                review.thumbsUp.toString()
        } else {
            findViewById<TextView>(R.id.review_helpful_count).visibility = View.GONE
        }
        val bodyView = findViewById<TextView>(R.id.review_body)
        // Built on every call and used only to attach the expandable body text below.
        val readMoreTextView = ReadmoreTextView.Builder(context)
            .moreLabel("more")
            .lessLabel(" less")
            .textLength(190, 2)
            .textLengthType(2)
            .build()
        val attributeLayout = findViewById<FlexboxLayout>(R.id.rating_keyword_container)
        // This clears keyword chips left from a previous bind before any new ones are added.
        attributeLayout.removeAllViews()

        if (review.body != null) {
            if (review.body.isNullOrEmpty() == false) {
                // A body containing "#" is split so that element 0 is the text and later elements
                // are rating keywords. For example, "Great food#Friendly#Clean" gives the body
                // "Great food" and the chips "Friendly" and "Clean", if BPPUtil's filter keeps
                // them. When element 0 is blank, only the chips show.
                if (review.body.contains("#")) {
                    val ratingKeywordArray: Array<String> =
                        review.body.split("#").toTypedArray()
                    val keywords = BPPUtil.getFilteredInvalidRatingKeywords(ratingKeywordArray)
                    if (keywords[0].isNullOrBlank()) {
                        bodyView.visibility = GONE
                    } else {
                        val spannedBody = Html.fromHtml(keywords[0], Html.FROM_HTML_MODE_LEGACY)
                        readMoreTextView.addReadMoreTo(bodyView, spannedBody)
                        bodyView.visibility = VISIBLE
                    }
                    addAttributeKeywords(keywords)
                } else {
                    val spannedBody = Html.fromHtml(review.body, Html.FROM_HTML_MODE_LEGACY)
                    readMoreTextView.addReadMoreTo(bodyView, spannedBody)
                    bodyView.visibility = VISIBLE
                }
            } else {
                bodyView.visibility = GONE
            }
        } else {
            bodyView.visibility = GONE
        }
        val gridView = findViewById<GridView>(R.id.review_image_grid)
        // The grid is shown only for a non-empty linkedImageArray. calculateLayout runs first so
        // mColumns and mItemSize are ready for the height, the adapter and the grid columns.
        if (review.linkedImageArray != null) {
            if (review.linkedImageArray.isNotEmpty()) {
                calculateLayout()

                // The array is copied into a new list and handed to the adapter.
                val photos = ArrayList(listOf(*review.linkedImageArray))
                val gridLayoutParams = gridView
                    .layoutParams as RelativeLayout.LayoutParams
                // The row count is rounded up so a partial row gets room too.
                // With 7 columns, 3 or 7 photos give a height of one row, while 8 photos give two.
                gridLayoutParams.height = mItemSize * ((photos.size + mColumns - 1) / mColumns)
                gridView.layoutParams = gridLayoutParams

                val adapter = UserPhotoGridAdapter(
                    mContext!!,
                    mColumns, mItemSize
                )
                adapter.addImageList(photos)
                adapter.setBackgroundResourceEnable(false)
                gridView.numColumns = mColumns
                gridView.columnWidth = mItemSize
                gridView.visibility = VISIBLE
                gridView.adapter = adapter
                gridView.setOnItemClickListener(null)
            } else {
                gridView.visibility = GONE
            }
        } else {
            gridView.visibility = GONE
        }
        val businessResponseLayout =
            findViewById<View>(R.id.review_business_response_layout) as LinearLayout
        // The response section appears only when responseBody is non-null. The business image
        // comes from srpImgShaFullPath when one is set, and otherwise from PhotoUtil's default
        // thumbnail for the stored business name.
        if (review.responseBody != null) {
            businessResponseLayout.visibility = VISIBLE
            val businessImage = findViewById<YPNetworkImageView>(R.id.business_image)
            if (!TextUtils.isEmpty(review.srpImgShaFullPath)) {
                businessImage.setImageGlideDownload(context, review.srpImgShaFullPath)
            } else {
                PhotoUtil.setDefaultBizThumbnail(mContext, mBusinessName, businessImage)
            }
            val businessName = findViewById<View>(R.id.business_name) as TextView
            // The name is written only when one was set, so a null name leaves the TextView's
            // existing text.
            if (mBusinessName != null) {
                businessName.text = mBusinessName
            }

            // Prefers the response's updated date over its created date. When both are null,
            // response_date is not written.
            if (review.responseCreatedAt != null || review.responseUpdatedAt != null) {
                val responseDateLabel =
                    if (review.responseUpdatedAt != null) String.format(
                        "%s",
                        UIUtil.formatDate(review.responseUpdatedAt, "MM/dd/yyyy")
                    ) else String.format(
                        "%s", UIUtil.formatDate(review.responseCreatedAt, "MM/dd/yyyy")
                    )
                findViewById<TextView>(R.id.response_date).text = responseDateLabel
            }
            val responseBodyTextView = findViewById<TextView>(R.id.business_response_body)
            responseBodyTextView.text = Html.fromHtml(review.responseBody)
        } else {
            businessResponseLayout.visibility = GONE
        }

        // Source 1 rows swap the end divider for the top margin holder.
        if (mReviewSource == 1) {
            findViewById<View>(R.id.review_item_end_divider).visibility = GONE
            findViewById<View>(R.id.review_item_end_top_margin_holder).visibility = VISIBLE
        }
    }

    /**
     * This is only stored here, and is read later when the name or menu is clicked.
     */
    fun setBusiness(business: Business) {
        mBusiness = business
    }

    fun setBusinessName(businessName: String?) {
        mBusinessName = businessName
    }

    /**
     * Must be called before setData, because setData branches on this value throughout.
     */
    fun setReviewSource(reviewSource: Int) {
        mReviewSource = reviewSource
    }

    /**
     * Must be called before setData for the highlight to apply.
     */
    fun showYourReview(showYourReview: Boolean) {
        mShowYourReview = showYourReview
    }

    /**
     * Adds one chip for each keyword from index 1 on, because index 0 holds the review body. It
     * clears the container first, so calling it twice does not duplicate chips.
     */
    private fun addAttributeKeywords(keywordArray: Array<String>) {
        val attributeLayout = findViewById<FlexboxLayout>(R.id.rating_keyword_container)
        attributeLayout.removeAllViews()

        val size = keywordArray.size
        // For a one-element array, the range 1 until 1 is empty and no chips are added.
        for (i in 1 until size) {
            // skip blank keywords
            var keyword = keywordArray[i]
            // Blank or whitespace-only entries are skipped, but the chip receives the untrimmed
            // original string.
            if (TextUtils.isEmpty(keyword.trim { it <= ' ' })) continue

            val viewName = RestaurantReviewItemView(mContext!!)
            viewName.setData(keywordArray[i])
            val keywordButton =
                viewName.findViewById<View>(R.id.ratting_keyword_item_text) as Button
            keywordButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            // The container is made visible only once at least one chip is added. Each chip gets
            // 13sp text and is marked selected after it is added.
            attributeLayout.visibility = VISIBLE
            attributeLayout.addView(viewName)
            viewName.isSelected = true
        }
    }
}
