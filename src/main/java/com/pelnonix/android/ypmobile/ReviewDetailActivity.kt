/*
 * Shows reviews one per page in a swipeable pager, and lets the signed-in user vote them helpful,
 * edit or delete their own, and open profiles, photos and business pages. The reviews are either a
 * business's reviews or one user's reviews. The inner ReviewDetailsPageAdapter builds each page
 * straight from the shared m_Reviews list. When the user reaches the first page not yet loaded,
 * the next batch of 10 is fetched. Network and dialog work is queued by numeric task code and
 * handled in runTask, whose handlers change m_Reviews, m_offset and m_totalReviewsAvailable and
 * then refresh the pager. Changes the caller must see go into m_resultIntent, and a local
 * broadcast receiver keeps the current page in step with review and photo changes.
 */
package com.pelnonix.android.ypmobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.flexbox.FlexboxLayout
import com.pelnonix.android.data.DataBlob
import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessReviewsResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.RatingAttribute
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.data.UserReviewsResult
import com.pelnonix.android.ypmobile.dialog.AboutVerifyAccountDialog
import com.pelnonix.android.ypmobile.dialog.DeleteReviewDialog
import com.pelnonix.android.ypmobile.dialog.ResendEmailConfirmationDialog
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent
import com.pelnonix.android.ypmobile.intent.ProfileIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.intent.WriteReviewIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.me.UserPhotoGridAdapter
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask
import com.pelnonix.android.ypmobile.task.BusinessReviewsTask
import com.pelnonix.android.ypmobile.task.DeleteUserReviewTask
import com.pelnonix.android.ypmobile.task.GetReviewByReviewId
import com.pelnonix.android.ypmobile.task.ReviewDetailActionActivityTask
import com.pelnonix.android.ypmobile.task.SubmitHelpfulVoteForReviewTask
import com.pelnonix.android.ypmobile.task.UserProfileTask
import com.pelnonix.android.ypmobile.task.UserReviewsTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.util.PhotoList
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.ToastUtil
import com.pelnonix.android.ypmobile.util.UIUtil
import com.pelnonix.android.ypmobile.view.BusinessCardView
import com.pelnonix.android.ypmobile.view.ButtonDrawableAligned
import com.pelnonix.android.ypmobile.view.CircularNetworkImageView
import com.pelnonix.android.ypmobile.view.RatingAttributeItemDisplayView
import com.pelnonix.android.ypmobile.view.RestaurantReviewItemView
import com.pelnonix.android.ypmobile.view.YPViewPager

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

import org.apache.commons.collections4.map.HashedMap

class ReviewDetailActivity : YPContainerActivity(), View.OnClickListener, ViewPager.OnPageChangeListener {
    private var mBusiness: Business? = null

    /**
     * Profile whose reviews are shown in profile mode; its userId drives the paged fetch in
     * runTaskDownloadReviews.
     */
    private var m_profile: UserProfile? = null

    /**
     * Backing list for every page: pager position N shows m_Reviews[N], so every insert, removal
     * or swap must be followed by notifyDataSetChanged.
     */
    private var m_Reviews: ArrayList<Review?>? = null

    private var m_viewPager: YPViewPager? = null

    /**
     * Assigned in onCreate before the pager is attached, so page builders and click handlers can
     * rely on it.
     */
    private lateinit var mReviewDetailsPageAdapter: ReviewDetailsPageAdapter

    /**
     * When set from the "review_id" extra, the activity shows only that review, fetched by id, and
     * the toolbar title drops its "n of total" counter.
     */
    private var m_ReviewId: String? = null
    /**
     * Read from the "reviewSource" extra, default 0. Value 1 takes author data from
     * business.tripAdvisor, shows a fixed attribution and disables header and count click-through.
     * Only 0 shows the helpful footer button and the action menu.
     */
    private var m_reviewSource = 0

    /**
     * Number of reviews loaded so far. A page whose position + 1 exceeds it is drawn as the
     * loading page, and selecting it starts the next fetch.
     */
    var m_offset = 0
        private set
    /**
     * True when a "profile" or "isPrivate" extra arrived. It selects addUserReviewToItem and
     * UserReviewsTask over the business variants.
     */
    var m_fromProfile = false
        private set
    var m_isPrivate = false
        private set
    /**
     * Total number of reviews to page through; -1 until known. With -1 (single-review mode)
     * getCount never adds a loading page, because size < -1 is always false.
     */
    private var m_totalReviewsAvailable = -1
    /**
     * Set when the author's profile is opened from a review header, so that onResume refetches the
     * current review and picks up votes made there.
     */
    private var m_refreshCurrentReview = false
    /**
     * Set after the login screen returns from a helpful tap made while signed out; onResume then
     * retries that vote once and clears the flag.
     */
    private var m_userLoginScreenHelpfulButton = false

    private var mToolbarTitle: String? = null
    private var mToolbar: Toolbar? = null
    /**
     * Custom title view inflated into the toolbar. It is removed and re-inflated on every title
     * change so that only one sits on the toolbar.
     */
    private var mToolbarView: View? = null
    private var mReceiver: ReviewBroadcastReceiver? = null
    /**
     * Maps a review id to the layout and position of the page last built for it, so vote buttons
     * can be redrawn in place without rebuilding the pager. Rebuilt pages overwrite entries
     * instead of removing them, and onCreate clears the map.
     */
    private val m_reviewIdInternalDataMap: MutableMap<Any?, Any?> = HashedMap()
    /**
     * Collects the extras returned to the caller ("reviews", "totalReviewsCount", "action",
     * "reviewHasImages", "reviewsSwapped"). Handlers that change the list hand it to setResult
     * with RESULT_OK.
     */
    private var m_resultIntent: Intent? = null

    /**
     * Entry of m_reviewIdInternalDataMap: position indexes m_Reviews, and layout is the page view
     * whose footer is updated.
     */
    private inner class ReviewDetailInternalData {
        var layout: RelativeLayout? = null
        var position = 0
    }

    /**
     * Handles the local broadcasts registered in onCreate and applies them only to the review on
     * the currently shown page.
     */
    private inner class ReviewBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == YPBroadcast.REVIEW_WRITTEN) {
                reviewAddedOnMipFlow(intent)
            } else if (action == YPBroadcast.LOCAL_REVIEW_SUBMITTED) {
                // A true "status" extra queues code 25, which swaps the current review for the
                // server copy. False queues code 27, which removes the current review and lowers
                // both counters by one.
                if (intent.getBooleanExtra("status", false)) {
                    execBG(25)
                } else {
                    execUI(27)
                }
            } else if (action == YPBroadcast.PHOTO_DELETED) {
                // The photo id is looked up in the review on the visible page, not in whichever
                // review the photo came from.
                val review = m_Reviews!![m_viewPager!!.currentItem]
                val photoId = intent.getStringExtra("photoId")
                if (photoId != null && review != null) {
                    val linkedImages = review.linkedImageArray
                    if (linkedImages != null && linkedImages.isNotEmpty()) {
                        val list = ArrayList(linkedImages.toList())
                        for (i in 0 until list.size) {
                            if (photoId == list[i].id) {
                                list.removeAt(i)
                                val profile = review.userProfile
                                // The guard keeps imagesCount from going negative: 3 becomes 2,
                                // while 0 stays 0.
                                if (profile != null && profile.imagesCount > 0) {
                                    var count: Int = review.userProfile.imagesCount
                                    count--
                                    review.userProfile.imagesCount = count
                                }
                                // Only the first image with a matching id is removed, and breaking
                                // right away also stops the loop from indexing past the shortened
                                // list.
                                break
                            }
                        }
                        // The array is written back even when no id matched, and code 3 then
                        // rebuilds every page and the title.
                        review.linkedImageArray = list.toTypedArray()
                        execUI(3)
                        return
                    }
                }
            } else if (action == YPBroadcast.PHOTO_CAPTION_UPDATED) {
                val review = m_Reviews!![m_viewPager!!.currentItem]
                val photoId = intent.getStringExtra("photoId")
                if (photoId != null && review != null) {
                    val linkedImages = review.linkedImageArray
                    if (linkedImages != null && linkedImages.isNotEmpty()) {
                        val list = ArrayList(linkedImages.toList())
                        for (i in 0 until list.size) {
                            if (photoId == list[i].id) {
                                // getStringExtra gives null when "caption" is absent, which clears
                                // the caption.
                                list[i].caption = intent.getStringExtra("caption")
                                break
                            }
                        }
                        review.linkedImageArray = list.toTypedArray()
                        execUI(3)
                        return
                    }
                }
            }
        }
    }

    /**
     * Builds each page on demand from m_Reviews. Each page is a plain view that is also its own
     * key object, as isViewFromObject checks.
     */
    private inner class ReviewDetailsPageAdapter(private val mContext: Context) : PagerAdapter() {
        /**
         * EDGE_PADDING and MIN_SIZE are dp values that calculateLayout converts to pixels for the
         * photo grid.
         */
        private val EDGE_PADDING = 10
        private val MIN_SIZE = 84
        private var mColumns = 0
        private var mItemSize = 0
        override fun getCount(): Int {
            // One extra page is added while more reviews remain, and it renders as the loading
            // page. Example: 10 loaded of 25 gives 11 pages, while 25 of 25 gives 25.
            return if (m_Reviews!!.size < m_totalReviewsAvailable) {
                m_Reviews!!.size + 1
            } else {
                m_Reviews!!.size
            }
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val layout: RelativeLayout
            // Positions at or past m_offset are not loaded yet. Example: with m_offset 10 and
            // total 25, position 10 gives 11 > 10 and 10 < 25, so the loading layout is used;
            // onPageSelected applies the same test to start the fetch.
            if (position + 1 > m_offset && m_offset < m_totalReviewsAvailable) {
                layout = LayoutInflater.from(this@ReviewDetailActivity).inflate(R.layout.view_review_detail_loading_page,
                    null) as RelativeLayout
                collection.addView(layout)
            } else {
                layout = LayoutInflater.from(this@ReviewDetailActivity).inflate(R.layout.view_review_detail_page,
                    null) as RelativeLayout
                layout.tag = position
                if (m_fromProfile) {
                    addUserReviewToItem(layout, position)
                } else if (m_Reviews != null) {
                    addBusinessReviewToItem(layout, position)
                }
                collection.addView(layout)
            }
            return layout
        }

        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        /**
         * POSITION_NONE makes ViewPager destroy and re-create every page on each
         * notifyDataSetChanged. Every refresh therefore rebuilds views from m_Reviews and
         * re-registers them in m_reviewIdInternalDataMap.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }

        /**
         * Redraws the vote button and count of a review whose page is registered; unknown ids are
         * ignored. With userTapIsSource true the number shown is moved by one, because the tap is
         * drawn before review.thumbsUp changes; with false the count is taken as final. Example:
         * count 4, increase, tap gives a green thumb and "5".
         */
        fun notifyHelpfulButtonClicked(
            reviewId: String, helpfulCount: Int, increase: Boolean, isCurrentUser: Boolean,
            userTapIsSource: Boolean
        ) {
            var count = helpfulCount
            if (m_reviewIdInternalDataMap.containsKey(reviewId)) {
                val data = m_reviewIdInternalDataMap[reviewId] as ReviewDetailInternalData?
                val layout = data!!.layout
                if (increase) {
                    setupFooterButtons(
                        layout!!, R.drawable.helpful_green_thumb,
                        UIUtil.formatItemCount(if (userTapIsSource) count + 1 else count), isCurrentUser
                    )
                    val helpfulCountText = layout.findViewById<View>(R.id.helpful_vote_count) as TextView
                    if (userTapIsSource) {
                        count++
                    }
                    helpfulCountText.text = UIUtil.formatItemCount(count)
                } else {
                    setupFooterButtons(
                        layout!!, R.drawable.helpful_white_thumb,
                        UIUtil.formatItemCount(if (userTapIsSource) count - 1 else count), isCurrentUser
                    )
                    val helpfulCountText = layout.findViewById<View>(R.id.helpful_vote_count) as TextView
                    if (userTapIsSource) {
                        count--
                    }
                    helpfulCountText.text = UIUtil.formatItemCount(count)
                }
            }
        }

        /**
         * Blocks repeat taps while a vote request is pending. onClickHelpfulButton disables the
         * button, and runTaskAddHelpfulVote or runTaskRevertHelpfulVote enables it again.
         */
        fun enableDisableHelpfulButton(reviewId: String, enabled: Boolean) {
            if (m_reviewIdInternalDataMap.containsKey(reviewId)) {
                val data = m_reviewIdInternalDataMap[reviewId] as ReviewDetailInternalData?
                val layout = data!!.layout
                layout!!.findViewById<View>(R.id.helpful_review_btn).isClickable = enabled
            }
        }

        /**
         * Returns false when nobody is signed in or the user has no profile. In feed mode a review
         * matches when its authorUserId equals the user's id or is null. Otherwise the review
         * needs a userProfile, and it matches on that profile's currentUser flag or userId.
         */
        fun isCurrentUser(review: DataBlob?, isFeedReview: Boolean): Boolean {
            var isCurrentUser = false
            if (Data.appSession().user != null && Data.appSession().user!!
                    .profile != null
            ) {
                isCurrentUser = if (isFeedReview) {
                    (Data.appSession().user!!
                        .profile.userId == (review as Review).authorUserId
                            || review.authorUserId == null)
                } else {
                    if ((review as Review).userProfile == null) {
                        return false
                    }
                    review.userProfile.currentUser || Data.appSession().user!!
                        .profile.userId == review.userProfile.userId
                }
            }
            return isCurrentUser
        }

        /**
         * Fits photo cells across the screen width minus twice EDGE_PADDING, each at least
         * MIN_SIZE dp, and spreads the leftover pixels over the columns. Example at density 3 on
         * 1080 px: padding 60, min 252, space 1020, 4 columns, remainder 12, 3 extra each, cells
         * 255 px.
         */
        private fun calculateLayout() {
            val width = mContext.resources.displayMetrics.widthPixels
            val padding: Int = ViewUtil.convertDp(EDGE_PADDING * 2, mContext)
            val min: Int = ViewUtil.convertDp(MIN_SIZE, mContext)
            val totalPadding = width - padding
            mColumns = totalPadding / min
            val p = totalPadding % min
            val extra = p / mColumns
            mItemSize = min + extra
        }

        /*
         * Helper method to add store data to reviewItem at specified position
         */
        private fun addBusinessReviewToItem(reviewItem: ViewGroup, position: Int) {
            // Business-mode page: fills the author header, photos, body, keywords, ratings, owner
            // response and footer for m_Reviews[position].
            val review = m_Reviews!![position]
            var currentUser = false
            var currentAppUser: User? = null
            if (Data.appSession().user != null) {
                currentAppUser = Data.appSession().user
                // currentUser is computed only when a user is signed in, and it is passed to the
                // photo viewer as its private flag.
                currentUser = currentAppUser!!.profile.userId == review!!.authorUserId
            }
            currentAppUser = Data.appSession().user
            // The local-review warning is offered for reviews flagged currentUser, reviews
            // authored under the signed-in user's id, and reviews under the literal name "Your
            // Name". setupLocalReviewWarning still hides it unless a user exists and is
            // unverified.
            if (!review!!.currentUser) {
                if (currentAppUser != null && currentAppUser.profile != null && review.authorUserId != null && review.authorUserId == currentAppUser.profile.userId) {
                    setupLocalReviewWarning(reviewItem, currentAppUser, review)
                } else if ("Your Name" == review.authorName) {
                    setupLocalReviewWarning(reviewItem, currentAppUser, review)
                }
            } else {
                setupLocalReviewWarning(reviewItem, currentAppUser, review)
            }
            var profile = review.userProfile
            // For reviewSource 1, the author profile is rebuilt from business.tripAdvisor.reviews.
            // The entry is picked by parsing authorUserId as an integer, so authorUserId must be a
            // valid index into that list.
            if (m_reviewSource == 1 && mBusiness!!.tripAdvisor != null) {
                val tripAdvisorReview = mBusiness!!.tripAdvisor.reviews[review.authorUserId.toInt()]
                profile = UserProfile()
                profile.avatarUrl = tripAdvisorReview.avatarUrlLarge
                profile.displayName = tripAdvisorReview.userName
            }
            reviewItem.findViewById<View>(R.id.review_detail_biz_photo).visibility = View.GONE
            val userPhoto = reviewItem.findViewById<View>(R.id.review_detail_public_user_photo) as CircularNetworkImageView
            userPhoto.visibility = View.VISIBLE
            // The avatar colour key is authorUserId when it has more than one character, else the
            // ASCII form of authorName, else "00". The same author therefore gets the same colour
            // on every rebuild.
            var randColorId = -1
            if (!TextUtils.isEmpty(review.authorUserId) && review.authorUserId!!.length > 1) {
                randColorId = PhotoUtil.getAvatarBackgroundColor(mContext, review.authorUserId)
            } else if (!TextUtils.isEmpty(review.authorName)) {
                val asciiName = PhotoUtil.getAsciiValue(review.authorName)
                randColorId = PhotoUtil.getAvatarBackgroundColor(mContext, asciiName)
            } else {
                randColorId = PhotoUtil.getAvatarBackgroundColor(mContext, "00")
            }
            val avatarId = PhotoUtil.getDefaultAvatarIcon()
            userPhoto.setBackgroundColor(resources.getColor(randColorId))
            userPhoto.setLocalDrawableResource(avatarId)
            userPhoto.setUserInitials(review.authorName, 22)
            // The initials and colour remain as the fallback, and a download starts only when an
            // avatar URL exists.
            if (profile != null && profile.avatarUrl != null) {
                userPhoto.setImageGlideDownload(profile.avatarUrl)
            }
            val userName = reviewItem.findViewById<View>(R.id.review_detail_public_user_name) as TextView
            // Name fallback order: the profile's displayName, then authorName unless it is empty
            // or "Your Name". For those two cases it is "<source> Reviewer" when a source is set,
            // empty for reviewSource 1, else "Your Name". Example: no profile, author "Your Name",
            // source "Web" gives "Web Reviewer".
            val displayName: String = if (profile != null && !TextUtils.isEmpty(profile.displayName)) {
                profile.displayName!!
            } else if (TextUtils.isEmpty(review.authorName) || "Your Name" == review.authorName) {
                if (!TextUtils.isEmpty(review.source)) {
                    String.format("%s Reviewer", review.source)
                } else if (m_reviewSource == 1) {
                    ""
                } else {
                    "Your Name"
                }
            } else {
                review.authorName!!
            }
            userName.text = displayName
            reviewItem.findViewById<View>(R.id.review_detail_business_address).visibility = View.GONE
            if (m_reviewSource == 1 && mBusiness!!.tripAdvisor != null) {
                val tripAdvisorReview = mBusiness!!.tripAdvisor.reviews[review.authorUserId.toInt()]
                if (tripAdvisorReview.locationName != null) {
                    val businessAddress = reviewItem.findViewById<View>(R.id.review_detail_business_address) as TextView
                    businessAddress.text = tripAdvisorReview.locationName
                    businessAddress.visibility = View.VISIBLE
                }
            }
            val reviewCount = reviewItem.findViewById<View>(R.id.review_detail_public_review_count) as TextView
            if (profile != null && profile.reviewsCount > 0) {
                reviewCount.text = profile.reviewsCount.toString()
                reviewCount.visibility = View.VISIBLE
            } else {
                reviewCount.visibility = View.GONE
            }
            val photoCount = reviewItem.findViewById<View>(R.id.review_detail_public_photo_count) as TextView
            if (profile != null && profile.imagesCount > 0) {
                photoCount.text = profile.imagesCount.toString()
                photoCount.visibility = View.VISIBLE
                // The counts link to the profile tabs through handleClick only when reviewSource
                // is not 1.
                if (m_reviewSource != 1) {
                    photoCount.setOnClickListener(this@ReviewDetailActivity)
                }
            } else {
                photoCount.visibility = View.GONE
            }
            val helpfulCount = reviewItem.findViewById<View>(R.id.review_detail_public_helpful_count) as TextView
            if (profile != null && profile.totalHelpfulVotes > 0) {
                helpfulCount.text = profile.totalHelpfulVotes.toString()
                helpfulCount.visibility = View.VISIBLE
                if (m_reviewSource != 1) {
                    helpfulCount.setOnClickListener(this@ReviewDetailActivity)
                }
            } else {
                helpfulCount.visibility = View.GONE
            }
            if (m_reviewSource != 1) {
                reviewItem.findViewById<View>(R.id.review_detail_public_header)
                    .setOnClickListener(this@ReviewDetailActivity)
            }
            val reviewImageGrid = reviewItem.findViewById<View>(R.id.review_image_grid) as GridView
            val images = review.linkedImageArray

            if (images != null && images.isNotEmpty()) {
                calculateLayout()
                val photoList = ArrayList(images.toList())
                val params = reviewImageGrid.layoutParams as RelativeLayout.LayoutParams
                // The row count is rounded up, so the grid gets a fixed pixel height. With
                // 4 columns, 5 or 8 photos give 2 rows and 9 photos give 3 rows.
                val numOfRows = (photoList.size + mColumns - 1) / mColumns
                val height = numOfRows * mItemSize
                params.height = height
                reviewImageGrid.layoutParams = params
                val adapter = UserPhotoGridAdapter(mContext, mColumns, mItemSize)
                adapter.addImageList(photoList)
                reviewImageGrid.numColumns = mColumns
                reviewImageGrid.columnWidth = mItemSize
                reviewImageGrid.visibility = View.VISIBLE
                reviewImageGrid.adapter = adapter
                reviewImageGrid.onItemClickListener =
                    AdapterView.OnItemClickListener { _, _, imagePosition, _ ->
                        openImageGallery(
                            photoList, imagePosition,
                            profile, currentUser
                        )
                    }
            } else {
                reviewImageGrid.visibility = View.GONE
            }
            // The subject line is hidden when it is null or empty, so the layout does not keep a
            // blank row.
            if (review.subject != null && !TextUtils.isEmpty(review.subject)) {

                val reviewSubject = reviewItem.findViewById<View>(R.id.review_detail_subject) as TextView
                reviewSubject.text = Html.fromHtml(review.subject)
            } else {
                reviewItem.findViewById<View>(R.id.review_detail_subject).visibility = View.GONE
            }
            // A body containing "#" is split into segments. Element 0 of the filtered array
            // becomes the body text, and later elements become keyword chips. Example:
            // "Tasty#Friendly staff#" splits into ["Tasty", "Friendly staff", ""]; if the filter
            // keeps them, that gives text "Tasty" and one chip, since addAttributeKeywords skips
            // the blank.
            if (review.body != null && review.body!!.isNotEmpty() && review.body!!.contains("#")) {
                val reviewBody = reviewItem.findViewById<View>(R.id.review_detail_body) as TextView
                val bodyTexts = review.body!!.split("#").toTypedArray()
                val filteredBodyText = BPPUtil.getFilteredInvalidRatingKeywords(bodyTexts)
                if (null == filteredBodyText[0] || filteredBodyText[0]!!.isBlank()) {
                    reviewBody.visibility = View.GONE
                } else {
                    reviewBody.text = Html.fromHtml(filteredBodyText[0])
                    reviewBody.visibility = View.VISIBLE
                }
                addAttributeKeywords(filteredBodyText, reviewItem)
            } else if (review.body != null && review.body!!.isNotEmpty()) {
                val reviewBody = reviewItem.findViewById<View>(R.id.review_detail_body) as TextView
                reviewBody.text = Html.fromHtml(review.body)
            } else {
                reviewItem.findViewById<View>(R.id.review_detail_body).visibility = View.GONE
            }
            // Attribution: reviewSource 0 with a source not containing "YP" shows "From <source>".
            // reviewSource 1 shows the fixed provided-by text. Every other case hides the line.
            if (m_reviewSource == 0 && !TextUtils.isEmpty(review.source) && !review.source!!.contains(
                    "YP"
                )
            ) {
                val attribution = reviewItem.findViewById<View>(R.id.review_detail_attribution) as TextView
                attribution.text = String.format("From %s", review.source)
                reviewItem.findViewById<View>(R.id.review_detail_attribution).visibility = View.VISIBLE
            } else {
                if (m_reviewSource == 1) {
                    val attribution = reviewItem.findViewById<View>(R.id.review_detail_attribution) as TextView
                    attribution.setText("Provided by TripAdvisor")
                    reviewItem.findViewById<View>(R.id.review_detail_attribution).visibility = View.VISIBLE
                } else {
                    reviewItem.findViewById<View>(R.id.review_detail_attribution).visibility = View.GONE
                }
            }
            if (m_reviewSource != 1) {
                val helpfulVoteCount = reviewItem.findViewById<View>(R.id.helpful_vote_count) as TextView
                helpfulVoteCount.text = UIUtil.formatItemCount(review.thumbsUp)
                reviewItem.findViewById<View>(R.id.helpful_vote_count).visibility = View.VISIBLE
            }
            val trustedIcon = reviewItem.findViewById<View>(R.id.review_detail_trusted_icon) as ImageView
            // The trusted icon appears only for reviewSource 0 with a non-zero promoId, and
            // tapping it opens the page built in onClickTrustedIcon.
            if (m_reviewSource == 0 && review.promoId != 0) {
                trustedIcon.visibility = View.VISIBLE
                trustedIcon.setOnClickListener(this@ReviewDetailActivity)
            } else {
                trustedIcon.visibility = View.GONE
            }
            // Reviews shown under "Your Name" get no date line; otherwise updatedAt is preferred
            // over createdAt.
            if ("Your Name" == displayName) {
                reviewItem.findViewById<View>(R.id.review_detail_date).visibility = View.GONE
            } else if (review.updatedAt != null) {
                val reviewDate = reviewItem.findViewById<View>(R.id.review_detail_date) as TextView
                reviewDate.text = UIUtil.formatDate(review.updatedAt, "MM/dd/yy")
            } else if (review.createdAt != null) {
                val reviewDate = reviewItem.findViewById<View>(R.id.review_detail_date) as TextView
                reviewDate.text = UIUtil.formatDate(review.createdAt, "MM/dd/yy")
            } else {
                reviewItem.findViewById<View>(R.id.review_detail_date).visibility = View.GONE
            }
            val overallRating = reviewItem.findViewById<View>(R.id.overall_rating_display) as RatingAttributeItemDisplayView
            // reviewSource 0 uses bar size 0 with 18sp text, and every other source uses bar size
            // 2.
            if (m_reviewSource == 0) {
                overallRating.setRatingBarSize(0)
                overallRating.setTextSize(18.0f)
            } else {
                overallRating.setRatingBarSize(2)
            }
            val attributes = review.ratingAttributes
            val ratingsContainer = reviewItem.findViewById<View>(R.id.rating_additional_attributes) as LinearLayout
            // Only attributes scored above zero get a row. Each row keeps its score in its tag,
            // and the second pass calls setRating from that tag after all rows are added.
            if (attributes != null && attributes.isNotEmpty()) {
                overallRating.setData(getString(R.string.review_overall), review.rating.toInt())
                for (attr in attributes) {
                    if (attr.score > 0) {
                        val reviewAttributeItemToDisplayView = RatingAttributeItemDisplayView(mContext)
                        reviewAttributeItemToDisplayView.setData(attr.name, attr.score)
                        reviewAttributeItemToDisplayView.setRatingBarSize(1)
                        reviewAttributeItemToDisplayView.tag = attr.score
                        ratingsContainer.addView(reviewAttributeItemToDisplayView)
                    }
                }
                if (ratingsContainer.childCount > 0) {
                    for (i in 0 until ratingsContainer.childCount) {
                        val reviewAttributeItemDisplayView = ratingsContainer.getChildAt(i) as RatingAttributeItemDisplayView
                        reviewAttributeItemDisplayView.setRating((reviewAttributeItemDisplayView.tag as Int))
                    }
                }
            } else {
                overallRating.setRating(review.rating.toInt())
                reviewItem.findViewById<View>(R.id.rating_attributes_divider).visibility = View.GONE
                ratingsContainer.visibility = View.GONE
            }

            // handle review response
            if (review.responseBody != null) {
                reviewItem.findViewById<View>(R.id.review_detail_response_layout).visibility = View.VISIBLE

                if (review.responseUpdatedAt != null) {
                    val date = reviewItem.findViewById<View>(R.id.review_detail_response_date) as TextView
                    date.text = UIUtil.formatDate(review.responseUpdatedAt, "'on' MM/dd/yy")
                } else if (review.responseCreatedAt != null) {
                    val date = reviewItem.findViewById<View>(R.id.review_detail_response_date) as TextView
                    date.text = UIUtil.formatDate(review.responseCreatedAt, "'on' MM/dd/yy")
                } else {
                    reviewItem.findViewById<View>(R.id.review_detail_response_date).visibility = View.GONE
                }

                val body = reviewItem.findViewById<View>(R.id.review_detail_response_body) as TextView
                body.text = Html.fromHtml(review.responseBody)

            } else {
                reviewItem.findViewById<View>(R.id.review_detail_response_layout).visibility =
                    View.GONE
            }
            // The vote button starts hidden. For reviewSource 0 with an id, the page is registered
            // in m_reviewIdInternalDataMap, either as a new entry or by overwriting the old one
            // with the newest layout and position. updateFooterButtons(data) then decides whether
            // to show the button.
            if (m_reviewSource == 0 && review.id != null) {
                reviewItem.findViewById<View>(R.id.helpful_review_btn).visibility = View.GONE
                val data: ReviewDetailInternalData
                if (!m_reviewIdInternalDataMap.containsKey(review.id)) {
                    data = ReviewDetailInternalData()
                    data.layout = reviewItem as RelativeLayout
                    data.position = position
                    m_reviewIdInternalDataMap[review.id] = data
                    if (review.id == null) {
                        return
                    }
                } else {
                    data = (m_reviewIdInternalDataMap[review.id] as ReviewDetailInternalData?)!!
                    data.layout = reviewItem as RelativeLayout
                    data.position = position
                    if (review.id == null) {
                        return
                    }
                }
                updateFooterButtons(data)
            } else {
                reviewItem.findViewById<View>(R.id.helpful_review_btn).visibility = View.GONE
            }
        }

        /**
         * Profile-mode page: the same review fields as the business page, but with a
         * BusinessCardView for the reviewed business in place of the author header, and with
         * review.value as the rating.
         */
        private fun addUserReviewToItem(reviewItem: ViewGroup, position: Int) {
            val review = m_Reviews!![position]
            val appUser = Data.appSession().user
            // Here the warning is offered only for the signed-in author while unverified, or for
            // reviews flagged currentUser.
            if (!review!!.currentUser) {
                if (appUser != null && appUser.profile != null && review.authorUserId != null &&
                    appUser.profile.userId == review.authorUserId && !appUser.profile.verified
                ) {
                    setupLocalReviewWarning(reviewItem, appUser, review)
                }
            } else {
                setupLocalReviewWarning(reviewItem, appUser, review)
            }
            val reviewDetailsImageGrid = reviewItem.findViewById<View>(R.id.review_image_grid) as GridView
            val images = review.linkedImageArray
            if (images != null && images.isNotEmpty()) {
                calculateLayout()
                val photoList = ArrayList(images.toList())
                val mAdapter = UserPhotoGridAdapter(mContext, mColumns, mItemSize)
                val params = reviewDetailsImageGrid.layoutParams as RelativeLayout.LayoutParams
                val numOfRows = (photoList.size + mColumns - 1) / mColumns
                val height = numOfRows * mItemSize
                params.height = height
                reviewDetailsImageGrid.layoutParams = params
                mAdapter.addImageList(photoList)
                reviewDetailsImageGrid.numColumns = mColumns
                reviewDetailsImageGrid.columnWidth = mItemSize
                reviewDetailsImageGrid.visibility = View.VISIBLE
                reviewDetailsImageGrid.adapter = mAdapter
                // In profile mode the photo viewer gets the profile being viewed and the
                // activity's private flag, instead of the review's author data.
                reviewDetailsImageGrid.onItemClickListener =
                    AdapterView.OnItemClickListener { _, _, imagePosition, _ ->
                        openImageGallery(
                            photoList, imagePosition,
                            m_profile, m_isPrivate
                        )
                    }
            } else {
                reviewDetailsImageGrid.visibility = View.GONE
            }
            if (review.subject != null) {
                val reviewSubject = reviewItem.findViewById<View>(R.id.review_detail_subject) as TextView
                reviewSubject.text = Html.fromHtml(review.subject)
            } else {
                reviewItem.findViewById<View>(R.id.review_detail_subject).visibility = View.GONE
            }
            if (review.body != null && review.body!!.isNotEmpty() &&
                review.body!!
                    .contains("#")
            ) {
                val reviewBody = reviewItem.findViewById<View>(R.id.review_detail_body) as TextView
                val bodyTexts = review.body!!.split("#").toTypedArray()
                val filteredBodyText = BPPUtil.getFilteredInvalidRatingKeywords(bodyTexts)
                if (filteredBodyText[0] == null || filteredBodyText[0]!!.isBlank()) {
                    reviewBody.visibility = View.GONE
                } else {
                    reviewBody.text = Html.fromHtml(filteredBodyText[0])
                    reviewBody.visibility = View.VISIBLE
                }
                addAttributeKeywords(filteredBodyText, reviewItem)
            } else if (review.body != null && review.body!!.isNotEmpty()) {
                val reviewBody = reviewItem.findViewById<View>(R.id.review_detail_body) as TextView
                reviewBody.text = Html.fromHtml(review.body)
            } else {
                reviewItem.findViewById<View>(R.id.review_detail_body).visibility = View.GONE
            }
            val overallRating = reviewItem.findViewById<View>(R.id.overall_rating_display) as RatingAttributeItemDisplayView
            overallRating.setRatingBarSize(0)
            overallRating.setTextSize(18.0f)
            val attributes = review.ratingAttributes
            val ratingsContainer = reviewItem.findViewById<View>(R.id.rating_additional_attributes) as LinearLayout
            if (attributes != null && attributes.isNotEmpty()) {
                overallRating.setData(getString(R.string.review_overall), review.value)
                for (attr in attributes) {
                    if (attr.score > 0) {
                        val score = RatingAttributeItemDisplayView(mContext)
                        score.setData(attr.name, attr.score)
                        score.tag = attr.score
                        score.setRatingBarSize(1)
                        ratingsContainer.addView(score)
                    }
                }
                if (ratingsContainer.childCount > 0) {
                    for (i in 0 until ratingsContainer.childCount) {
                        (ratingsContainer.getChildAt(i) as RatingAttributeItemDisplayView).setRating(
                            (ratingsContainer.getChildAt(
                                i
                            ) as RatingAttributeItemDisplayView).tag as Int
                        )
                    }
                }
            } else {
                overallRating.setRating(review.value)
                reviewItem.findViewById<View>(R.id.rating_attributes_divider).visibility = View.GONE
                ratingsContainer.visibility = View.GONE
            }
            // The attribution text is set here without filtering "YP" sources and without changing
            // its visibility.
            if (!TextUtils.isEmpty(review.source)) {
                val attribution = reviewItem.findViewById<View>(R.id.review_detail_attribution) as TextView
                attribution.text = String.format("From %s", review.source)
            }
            val helpfulCount = reviewItem.findViewById<View>(R.id.helpful_vote_count) as TextView
            helpfulCount.text = "" + review.thumbsUp
            reviewItem.findViewById<View>(R.id.helpful_vote_count).visibility = View.VISIBLE
            val trustedIcon = reviewItem.findViewById<View>(R.id.review_detail_trusted_icon) as ImageView
            if (review.promoId != 0) {
                trustedIcon.visibility = View.VISIBLE
                trustedIcon.setOnClickListener(this@ReviewDetailActivity)
            } else {
                trustedIcon.visibility = View.GONE
            }
            if (review.updatedAt != null) {
                val reviewDate = reviewItem.findViewById<View>(R.id.review_detail_date) as TextView
                reviewDate.text = UIUtil.formatDate(review.updatedAt, "MM/dd/yy")
            } else if (review.createdAt != null) {
                val reviewDate = reviewItem.findViewById<View>(R.id.review_detail_date) as TextView
                reviewDate.text = UIUtil.formatDate(review.createdAt, "MM/dd/yy")
            } else {
                reviewItem.findViewById<View>(R.id.review_detail_date).visibility = View.GONE
            }

            // handle review response
            if (review.responseBody != null) {
                reviewItem.findViewById<View>(R.id.review_detail_response_layout).visibility = View.VISIBLE
                if (review.responseUpdatedAt != null) {
                    val date = reviewItem.findViewById<View>(R.id.review_detail_response_date) as TextView
                    date.text = UIUtil.formatDate(review.responseUpdatedAt, "'on' MM/dd/yy")
                } else if (review.responseCreatedAt != null) {
                    val date = reviewItem.findViewById<View>(R.id.review_detail_response_date) as TextView
                    date.text = UIUtil.formatDate(review.responseCreatedAt, "'on' MM/dd/yy")
                } else {
                    reviewItem.findViewById<View>(R.id.review_detail_response_date).visibility = View.GONE
                }
                val body = reviewItem.findViewById<View>(R.id.review_detail_response_body) as TextView
                body.text = Html.fromHtml(review.responseBody)
            } else {
                reviewItem.findViewById<View>(R.id.review_detail_response_layout).visibility = View.GONE
            }
            // The author-centric views are hidden and the business card is shown instead, tagged
            // with the "account_profile_review_detail" page name.
            reviewItem.findViewById<View>(R.id.photo_review_count)!!.visibility = View.GONE
            reviewItem.findViewById<View>(R.id.review_detail_public_user_photo)!!.visibility = View.GONE
            val businessCardView = reviewItem.findViewById<View>(R.id.review_details_business_card_view) as BusinessCardView
            businessCardView.visibility = View.VISIBLE
            businessCardView.setData(review.business, "account_profile_review_detail", true)
            reviewItem.findViewById<View>(R.id.review_detail_public_header)!!.visibility = View.GONE
            // A review with an id is registered. A new entry is configured by the calls at the end
            // of the method, while an existing entry is also configured right away. Reviews
            // without an id lose the vote button.
            if (review.id != null) {
                if (!m_reviewIdInternalDataMap.containsKey(review.id)) {
                    val data = ReviewDetailInternalData()
                    data.layout = reviewItem as RelativeLayout
                    data.position = position
                    m_reviewIdInternalDataMap[review.id] = data
                } else {
                    val data = m_reviewIdInternalDataMap[review.id] as ReviewDetailInternalData?
                    data!!.layout = reviewItem as RelativeLayout
                    data.position = position
                    updateFooterButtons(data)
                }
            } else {
                reviewItem.findViewById<View>(R.id.helpful_review_btn).visibility = View.GONE
            }
            // Works on the pager's current item rather than this page, and hides that page's
            // button when its review is the signed-in user's.
            updateFooterButtons()
            // Makes sure a page that was just registered also gets its footer configured from its
            // own review.
            if (review.id != null && m_reviewIdInternalDataMap.containsKey(review.id)) {
                val data = m_reviewIdInternalDataMap[review.id] as ReviewDetailInternalData?
                updateFooterButtons(data)
            }
        }

        /**
         * Shows the warning panel only when a user is signed in and unverified. The
         * review-with-photos message is picked when the review has linked images, and the user's
         * email is formatted into either message. The create-account button is hidden, and "need
         * help" opens AboutVerifyAccountDialog through handleClick.
         */
        private fun setupLocalReviewWarning(
            reviewItem: ViewGroup, appUser: User?,
            review: Review
        ) {
            val layout = reviewItem.findViewById<View>(R.id.local_review_warning) as LinearLayout
            val createAccountBtn = layout.findViewById<View>(R.id.create_yp_account_btn) as Button
            val needHelpBtn = layout.findViewById<View>(R.id.need_help_btn) as Button
            if (appUser == null || appUser.profile.verified) {
                layout.visibility = View.GONE
            } else {
                layout.visibility = View.VISIBLE
                val warningText = layout.findViewById<View>(R.id.warning_message) as TextView
                val reviewImages = review.linkedImageArray
                var warningString: String
                if (reviewImages != null && reviewImages.isNotEmpty()) {
                    warningString = resources.getString(R.string.unverified_user_photo_local_review_warning)
                    warningString = String.format(warningString, appUser.profile.email)
                } else {
                    warningString = resources.getString(R.string.local_review_warning_user_not_verified)
                    warningString = String.format(warningString, appUser.profile.email)
                }
                warningText.text = warningString
                createAccountBtn.visibility = View.GONE
                needHelpBtn.visibility = View.VISIBLE
                needHelpBtn.setOnClickListener(this@ReviewDetailActivity)
            }
        }

        /**
         * Opens the photo viewer at the tapped image. The business comes from the current page's
         * review when it has one, else from mBusiness. The image list goes through the PhotoList
         * singleton, while only its size and start index are set on the intent.
         */
        private fun openImageGallery(photoList: ArrayList<Image>, position: Int, profile: UserProfile?, isPrivate: Boolean) {
            val intent = PhotoDetailIntent(mContext, false)
            val business =
                if (m_Reviews!![m_viewPager!!.currentItem] != null && m_Reviews!![m_viewPager!!.currentItem]?.business != null) {
                    m_Reviews!![m_viewPager!!.currentItem]?.business
                } else {
                    mBusiness
                }
            intent.setBusiness(business)
            intent.setFromReview(true)
            intent.setUserProfile(profile)
            intent.setIsPrivate(isPrivate)
            PhotoList.getInstance().images = photoList
            intent.setImagesTotal(photoList.size)
            intent.setImagePosition(position)
            startActivity(intent)
        }
    }

    override fun onClick(v: View) {
        handleClick(v)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_detail)
        // Extras read here pick the mode: "isPrivate" or "profile" means profile mode, and
        // "business" arrives wrapped in a Bundle. On API 33 and above the typed getParcelable
        // overload is used.
        m_isPrivate = intent.getBooleanExtra("isPrivate", false)
        val profile = intent.getParcelableExtra<UserProfile>("profile")
        if (intent.hasExtra("business")) {
            mBusiness = if (Build.VERSION.SDK_INT >= 33) {
                intent.getBundleExtra("business")?.getParcelable("business", Business::class.java)
            } else {
                intent.getBundleExtra("business")?.getParcelable<Business>("business")
            }
        }
        // Single-review mode starts with an empty list and fetches the review by id through code
        // 21, leaving m_totalReviewsAvailable at -1 and m_offset at 0. Otherwise the list comes
        // from the "reviews" extra.
        m_ReviewId = intent.getStringExtra("review_id")
        if (!TextUtils.isEmpty(m_ReviewId)) {
            m_Reviews = ArrayList<Review?>()
            showLoadingDialog()
            execBG(21, m_ReviewId, false, false)
        } else {
            m_Reviews = intent.getParcelableArrayListExtra("reviews")
            val totalCount: Int
            // In profile mode the total is the profile's reviewsCount, or the list size when the
            // view is private with no profile. Business mode finishes at once without a list, and
            // uses mBusiness.ratingCount as the total.
            if (profile != null || m_isPrivate) {
                m_fromProfile = true
                m_profile = profile
                totalCount = if (profile != null) {
                    profile.reviewsCount
                } else {
                    m_Reviews!!.size
                }
            } else {
                if (m_Reviews == null) {
                    finish()
                    return
                }
                m_fromProfile = false
                totalCount = mBusiness!!.ratingCount
            }
            m_totalReviewsAvailable = totalCount
            // Everything passed in counts as loaded, so paging continues after the last review
            // supplied.
            m_offset = m_Reviews!!.size
        }
        m_reviewSource = intent.getIntExtra("reviewSource", 0)
        // An explicit "totalReviewsCount" extra overrides whichever total was derived above.
        if (intent.hasExtra("totalReviewsCount")) {
            m_totalReviewsAvailable = intent.getIntExtra("totalReviewsCount", 0)
        }

        // Click Tracking
        val rootView = window.decorView
        ViewUtil.addOnClickListeners(rootView, LogClickListener.get(this))

        // Review Pager
        m_viewPager = findViewById<View>(R.id.review_detail_pager) as YPViewPager?
        m_viewPager?.setOnPageChangeListener(this)
        // The adapter is attached before currentItem is set, so the "position" extra selects a
        // real page.
        mReviewDetailsPageAdapter = ReviewDetailsPageAdapter(this)
        m_viewPager?.adapter = mReviewDetailsPageAdapter
        val position = intent.getIntExtra("position", 0)
        m_viewPager?.currentItem = position
        // Example: position 2 with 25 total gives "Review Detail 3 of 25". Single-review, private
        // and reviewSource 1 views show plain "Review Detail".
        mToolbarTitle =
            if (m_reviewSource != 1 && TextUtils.isEmpty(m_ReviewId) && !m_isPrivate) {
                "Review Detail " + (position + 1) + " of " + m_totalReviewsAvailable
            } else {
                "Review Detail"
            }
        m_resultIntent = Intent()
        // The caller sees RESULT_CANCELED unless a later change calls setResult with RESULT_OK and
        // m_resultIntent.
        setResult(RESULT_CANCELED)
        m_reviewIdInternalDataMap.clear()
        mReceiver = ReviewBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(YPBroadcast.REVIEW_WRITTEN)
        intentFilter.addAction(YPBroadcast.LOCAL_REVIEW_SUBMITTED)
        intentFilter.addAction(YPBroadcast.PHOTO_DELETED)
        intentFilter.addAction(YPBroadcast.PHOTO_CAPTION_UPDATED)
        // The receiver is registered here and unregistered in onDestroy, so broadcasts reach it
        // only while the activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver!!, intentFilter)
        val bundle = Bundle()
        // In profile mode the impression logs the first review's business, so the list passed in
        // must not be empty there.
        bundle.putParcelable("business", if (m_fromProfile) m_Reviews!![0]!!.business else mBusiness)
        Log.ypcstImpression(this, bundle)

        // update toolbar title
        updatedToolbarReviewCounter()
    }

    /**
     * Request code 0 comes from the edit screen (startEditReview) and 1 from the business page
     * (runTaskBusinessDetails). RESULT_OK with data refetches the edited review by its "reviewId"
     * extra through code 8. Result code 3 removes the current review.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0 || requestCode == 1) {
            if (resultCode == RESULT_OK && data != null) {
                execBG(8, data.getStringExtra("reviewId"))
            } else if (resultCode == 3) {
                reviewDeletedOnMipFlow()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver registered in onCreate, so broadcasts stop reaching this
        // finished activity.
        mReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The primary menu item opens the edit/delete chooser through code 17.
        if (item.itemId == R.id.menu_item_primary) {
            onClickActionMenu()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // ======================================= ViewPager handling
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * Each page change updates the title and action menu. Reaching the unloaded page, by the same
     * test as instantiateItem, queues code 5 with -1 to fetch the next batch.
     */
    override fun onPageSelected(position: Int) {
        updateHeaderBar(position)
        if (position + 1 > m_offset && m_offset < m_totalReviewsAvailable) {
            execBG(5, -1)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onResume() {
        super.onResume()
        val bundle = Bundle()
        bundle.putString("pageName", "account_profile_review_detail")
        Log.admsPageView(this, bundle)
        val ypcstBundle = Bundle()
        ypcstBundle.putString("pageId", "741")
        Log.ypcstPageView(this, ypcstBundle)
        actionBarToolbar?.title = null
        if (m_reviewSource == 0) {
            if (Data.appSession().user != null && m_viewPager != null) {
                updateActionMenu(m_viewPager!!.currentItem)
            }
        }
        // The refetch runs only for a user signed in to YP. Code 21 with the current review's id
        // swaps in the server copy and redraws the vote button when its count changed.
        if (m_refreshCurrentReview) {
            m_refreshCurrentReview = false
            if (Data.appSession().user != null && Data.appSession().user!!.isSignedInToYP) {
                showLoadingDialog()
                execBG(21, m_Reviews!![m_viewPager!!.currentItem]!!.id)
            }
        }
        // Resumes a helpful tap that was interrupted by login. If the current review is not the
        // user's own, the vote is sent; if it is, a toast says it cannot be marked. The user's
        // review is then moved to the first page.
        if (m_userLoginScreenHelpfulButton) {
            m_userLoginScreenHelpfulButton = false
            if (!updateFooterButtons()) {
                onClickHelpfulButton(true, m_viewPager!!.currentItem)
            } else {
                ToastUtil(this).showCustomMessage(
                    getString(R.string.current_user_review_cannot_mark_helpful),
                    1500L
                )
            }
            placeCurrentReviewOnTop()
        }
    }

    /**
     * Keys each attribute by its id, so the last of several duplicate ids wins. Null or empty
     * input gives an empty map.
     */
    private fun convertArrayToMap(attrs: Array<RatingAttribute?>?): MutableMap<Any?, Any?> {
        val attrMap: MutableMap<Any?, Any?> = HashMap<Any?, Any?>()
        if (attrs != null && attrs.isNotEmpty()) {
            for (a in attrs) {
                attrMap[a!!.id] = a
            }
        }
        return attrMap
    }

    private fun updateHeaderBar(position: Int) {
        // A negative position means the pager's current item. Title and action menu are both
        // rebuilt from that index.
        val current = if (position >= 0) {
            position
        } else {
            m_viewPager!!.currentItem
        }
        mToolbarTitle =
            if (m_reviewSource != 1 && TextUtils.isEmpty(m_ReviewId) && !m_isPrivate) {
                "Review Detail " + (current + 1) + " of " +
                        m_totalReviewsAvailable
            } else {
                "Review Detail"
            }
        // mToolbar stays null until updatedToolbarReviewCounter first runs from onCreate; after
        // that, the old title view is removed before a new one is added.
        if (mToolbar != null) {
            mToolbar!!.removeView(mToolbarView)
            updatedToolbarReviewCounter()
        }

        if (m_reviewSource == 0 && Data.appSession().user != null) {
            updateActionMenu(current)
        }
    }

    // ========================================== Helpers
    private fun updatedToolbarReviewCounter() {
        // Inflates a fresh title view on every call and adds it to the toolbar. Callers remove the
        // previous one first, as updateHeaderBar does, or the title views would stack.
        mToolbar = actionBarToolbar
        mToolbarView = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(mToolbarView!!)
        val view = mToolbarView!!.findViewById<View>(R.id.nav_cancel)
        resizeNavigationButton(view)
        reformToolbarTitle(mToolbarTitle, mToolbarView!!, true)
        mToolbar!!.addView(mToolbarView)
    }

    /**
     * Rebuilds the keyword chips from element 1 onward, since element 0 is body text.
     * Whitespace-only keywords are skipped, and the container becomes visible only once a chip is
     * added.
     */
    private fun addAttributeKeywords(bodyAttributes: Array<out String?>, reviewItem: ViewGroup) {
        val mRoot = reviewItem.findViewById<View>(R.id.rating_keyword_container) as FlexboxLayout
        mRoot.removeAllViews()
        for (i in 1 until bodyAttributes.size) {
            val keyword = bodyAttributes[i]!!
            if (!TextUtils.isEmpty(keyword.trim { it <= ' ' })) {
                val item = RestaurantReviewItemView(this)
                item.setData(keyword)
                val view = item.findViewById<View>(R.id.ratting_keyword_item_text) as Button
                view.textSize = 13f
                mRoot.visibility = View.VISIBLE
                mRoot.addView(item)
                item.isSelected = true
            }
        }
    }

    private fun handleClick(v: View) {
        // Routes clicks registered by the page builders. The header opens the business in profile
        // mode and the author's profile on tab 0 elsewhere, while the photo count opens tab 1.
        when (v.id) {
            R.id.need_help_btn -> showDialogAboutVerifyAccount()
            R.id.review_detail_public_photo_count -> onClickPublicHeader(1)
            R.id.review_detail_public_header -> if (m_fromProfile) {
                onClickVisitBusiness()
            } else {
                onClickPublicHeader(0)
            }
            R.id.helpful_review_btn -> onClickHelpfulButton(
                true, m_viewPager!!.currentItem
            )
            // Code 19 with 2 opens the login flow, and on success runTaskUserLogin shows the
            // loading dialog.
            R.id.create_yp_account_btn -> execBG(19, 2)
            R.id.review_detail_trusted_icon -> onClickTrustedIcon()
        }
    }

    private fun showDialogAboutVerifyAccount() {
        val fm = supportFragmentManager
        val loginInfoScreenDialog = AboutVerifyAccountDialog()
        loginInfoScreenDialog.show(fm, "fragment_login_info_screen")
    }

    /**
     * Returns one entry per business rating attribute, in business order. It uses the review's
     * attribute when the ids match and a zero-score copy otherwise. Example: business A, B, C with
     * review A=4 gives A=4, B=0, C=0. Returns null when the business has no attributes.
     */
    private fun getRatingAttributes(business: Business?, attrMap: MutableMap<Any?, Any?>): Array<RatingAttribute?>? {
        val bAttrs = business!!.businessRatingAttributes
        if (bAttrs != null && bAttrs.isNotEmpty()) {
            val attrs = arrayOfNulls<RatingAttribute>(bAttrs.size)
            for (i in bAttrs.indices) {
                if (attrMap.containsKey(bAttrs[i].id)) {
                    attrs[i] = attrMap[bAttrs[i].id] as RatingAttribute?
                } else {
                    attrs[i] = RatingAttribute(bAttrs[i].id, bAttrs[i].name, 0)
                }
            }
            return attrs
        }
        return null
    }

    /*
     * Click handlers
     */
    private fun onClickActionMenu() {
        // Code 17 shows the edit/delete chooser in runTaskActionMenu.
        execBG(17)
    }

    private fun onClickDeleteButton() {
        val review = m_Reviews!![m_viewPager!!.currentItem]
        // Code 1 asks for confirmation and deletes in runTaskDeleteReview. The click analytics
        // below are logged on the tap, whatever the dialog outcome.
        execBG(1, m_viewPager!!.currentItem, review)
        var bundle = Bundle()
        bundle.putString("prop6", "371")
        bundle.putString("eVar6", "371")
        bundle.putString("prop8", "account_profile_review_detail")
        bundle.putString("eVar8", "account_profile_review_detail")
        Log.admsClick(this, bundle)
        bundle = Bundle()
        bundle.putString("linkType", "371")
        Log.ypcstClick(this, bundle)
    }

    private fun onClickEditButton() {
        // In business-list mode mBusiness already is the reviewed business. Single-review and
        // profile modes go through code 7, which first loads the business by the review's ypId.
        // The rating comes from rating here and from value there.
        if (!m_fromProfile && TextUtils.isEmpty(m_ReviewId)) {
            val review = m_Reviews!![m_viewPager!!.currentItem]
            val attrMap = convertArrayToMap(review!!.ratingAttributes)
            val attrs = getRatingAttributes(mBusiness, attrMap)
            startEditReview(
                mBusiness, attrs, review.body,
                review.id, review.rating.toInt(), review.linkedImageArray
            )
        } else {
            val review = m_Reviews!![m_viewPager!!.currentItem]
            execBG(7, review)
        }
    }

    /**
     * Order matters: the button is redrawn from the old count and flag, and only then are thumbsUp
     * and currentUserMarkedHelpful flipped. A second call with submitVote false, from
     * runTaskRevertHelpfulVote, flips both back. Example: 4 and unmarked shows 5 and stores 5 and
     * marked; the revert shows 4 and stores 4 and unmarked.
     */
    private fun onClickHelpfulButton(submitVote: Boolean, position: Int) {
        if (Data.appSession().user == null || !Data.appSession()
                .user!!.isSignedInToYP
        ) {
            // Users who are signed out go to login through code 19 with 0, and runTaskUserLogin
            // then arms the retry that onResume performs.
            execBG(19, 0)
            return
        }
        val review = m_Reviews!![position]
        val isCurrentUserReview = mReviewDetailsPageAdapter.isCurrentUser(review, false)
        val increase = !review!!.currentUserMarkedHelpful

        // update the helpful button before the vote is sent
        val reviewId = review.id
        mReviewDetailsPageAdapter.notifyHelpfulButtonClicked(
            review.id, review.thumbsUp, increase, isCurrentUserReview,
            true
        )

        // increase the count if increase is true or decrease it by 1 if increase is false
        review.thumbsUp = if (review.currentUserMarkedHelpful) --review.thumbsUp else ++review.thumbsUp
        m_Reviews?.get(position)?.let {
            it.thumbsUp = review.thumbsUp
        }

        // switch review.currentUserMarkedHelpful true to false et vice-versa
        review.currentUserMarkedHelpful = !review.currentUserMarkedHelpful
        if (submitVote) {
            // The vote carries the business ypid: the review's own when positive, else mBusiness's
            // impression ypId parsed as an integer.
            if (review.ypid > 0) {
                execBG(
                    10, review.id, increase, position,
                    review.ypid
                )
            } else {
                val ypid = mBusiness!!.impression.ypId!!.toInt()
                execBG(10, review.id, increase, position, ypid)
            }
            // The button stays disabled until runTaskAddHelpfulVote or runTaskRevertHelpfulVote
            // enables it again.
            mReviewDetailsPageAdapter.enableDisableHelpfulButton(reviewId, false)
        } else {
            hideLoadingDialog()
            mReviewDetailsPageAdapter.enableDisableHelpfulButton(reviewId, true)
        }
        // Outside profile mode the caller receives the updated list with RESULT_OK after every
        // vote or revert.
        if (!m_fromProfile) {
            m_resultIntent!!.putParcelableArrayListExtra("reviews", m_Reviews)
            setResult(RESULT_OK, m_resultIntent)
        }
        val bundle = Bundle()
        bundle.putString("prop27", if (increase) "2285" else "2286")
        Log.admsClick(this, bundle)

        // Rebuilds all pages from the updated list; posted to the UI thread because the revert
        // path can reach this method from a task handler.
        runOnUiThread { m_viewPager?.adapter?.notifyDataSetChanged() }
    }

    private fun onClickPublicHeader(clickType: Int) {
        // clickType picks the profile tab. The signed-in user's own profile opens as private and
        // anyone else's as public. A review without a userProfile opens nothing and does not arm
        // the refresh.
        if (!m_fromProfile && m_Reviews != null) {
            val review = m_Reviews!![m_viewPager!!.currentItem]
            if (review!!.authorUserId != null) {
                val intent = ProfileIntent(this)
                val bundle = Bundle()
                bundle.putParcelable("business", mBusiness)
                intent.putExtra("business", bundle)
                val profile = review.userProfile
                if (profile == null) {
                    return
                } else {
                    val user = Data.appSession().user
                    if (user != null && user.isSignedInToYP
                        && user.profile != null
                    ) {
                        if (user.profile.userId == profile.userId) {
                            intent.setProfilePrivate()
                        } else {
                            intent.setProfilePublic(profile)
                        }
                    } else {
                        intent.setProfilePublic(profile)
                    }
                }
                intent.setSelectedTab(clickType)
                m_refreshCurrentReview = true
                startActivity(intent)
            }
        }
    }

    private fun onClickVisitBusiness() {
        // Code 2 loads the business of the current review and opens its page; the analytics below
        // are logged only for the private view.
        execBG(2, m_viewPager!!.currentItem)
        if (m_isPrivate) {
            val bundle = Bundle()
            bundle.putString("prop6", "480")
            bundle.putString("eVar6", "480")
            bundle.putString("prop8", "account_profile_review_detail")
            bundle.putString("eVar8", "account_profile_review_detail")
            Log.admsClick(this, bundle)
        }
    }

    private fun onClickTrustedIcon() {
        // The URL is the configured web base URL followed by the trusted-icon path resource.
        val url = Data.debugSettings().ypWebUrl().get() as String + resources.getString(R.string.trusted_icon_click_url)
        val intent = WebViewIntent(this)
        intent.setUrl(url)
        intent.setTitle(resources.getString(R.string.yp_for_schools_webview_title))
        startActivity(intent)
    }

    private fun reviewAddedOnMipFlow(intent: Intent) {
        // Code 26 fetches the signed-in user's review for the "BUSINESS_YPID" business and inserts
        // it as the first page.
        execBG(26, intent.getStringExtra("BUSINESS_YPID"))
    }

    private fun reviewDeletedOnMipFlow() {
        // Removes the current review after the edit screen reported result code 3. Both counters
        // drop by one, and the activity finishes through code 0 once the list is empty.
        val position = m_viewPager!!.currentItem
        m_Reviews!!.removeAt(position)
        m_totalReviewsAvailable--
        m_offset--
        m_resultIntent!!.putParcelableArrayListExtra("reviews", m_Reviews)
        m_resultIntent!!.putExtra("totalReviewsCount", m_totalReviewsAvailable)
        m_resultIntent!!.putExtra("action", true)
        setResult(RESULT_OK, m_resultIntent)
        if (m_Reviews!!.size == 0) {
            execUI(0)
        } else {
            execUI(3)
        }
    }

    /*
     * Task handlers
     */
    override fun runTask(taskCode: Int, vararg params: Any?) {
        // Dispatches the numeric codes queued through execBG and execUI. params are cast by
        // position, so callers must pass values in the order and types each branch expects. Any
        // exception is printed and the loading dialog hidden.
        try {
            when (taskCode) {
                0 -> runTaskActivityFinish()
                1 -> runTaskDeleteReview(params[0] as Int, params[1] as Review)
                2 -> runTaskBusinessDetails(params[0] as Int)
                3 -> runTaskDatasetChanged()
                4 -> runTaskShowToast(params[0] as String)
                5 -> runTaskDownloadReviews(params[0] as Int)
                6 -> runTaskUpdateUI(params[0] as Int, params[1] as DataBlob)
                7 -> runTaskEditReview(*params)
                8 -> runTaskUpdateReview(params[0] as String)
                9 -> runTaskUpdateViewPager()
                10 -> runTaskAddHelpfulVote(
                    params[0] as String, params[1] as Boolean,
                    params[2] as Int, params[3] as Int
                )

                17 -> runTaskActionMenu()
                19 -> runTaskUserLogin(params[0] as Int)
                20 -> runTaskRevertHelpfulVote(params[0] as Int, params[1] as String)
                21 -> runTaskGetReviewByReviewId(params[0] as String)
                22 -> runTaskUpdateHelpfulVote(params[0] as Review)
                23 -> runTaskEmailVerify()
                // Code 24 only queues code 25 again.
                24 -> execBG(25)
                25 -> runTaskGetSubmittedLocalReview()
                26 -> runTaskGetWrittenReviewOnMip(params[0] as String)
                27 -> runTaskLocalReviewDeleted()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
        }
    }

    private fun runTaskActionMenu() {
        try {
            val user = Data.appSession().user
            val review = m_Reviews!![m_viewPager!!.currentItem]
            // isMyReview is true when the user's id matches the author, the author id is null, the
            // view is private or the author is "Your Name". The && groups tighter than the ||s, so
            // the user check applies only to the id match.
            val isMyReview =
                user != null && user.profile.userId == review!!.authorUserId || review!!.authorUserId == null || m_isPrivate || "Your Name" == review.authorName
            val task = ReviewDetailActionActivityTask(this, isMyReview)
            // The task returns the id of the chosen item; any other result does nothing.
            when (task.execute()) {
                R.id.review_detail_custom_actions_edit_review -> onClickEditButton()
                R.id.review_detail_custom_actions_delete_review -> onClickDeleteButton()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun runTaskActivityFinish() {
        hideLoadingDialog()
        finish()
    }

    /**
     * A non-empty JSON response counts as success and enables the button again. A null or empty
     * response queues code 20 to undo the local change. Both of these paths broadcast the current
     * page's review, while an exception only undoes.
     */
    private fun runTaskAddHelpfulVote(reviewId: String, increase: Boolean, position: Int, ypid: Int) {
        val task = SubmitHelpfulVoteForReviewTask(this)
        showLoadingDialog(false)
        try {
            task.setReviewId(reviewId)
            task.setUserId(Data.appSession().user!!.profile.userId)
            // A score of 1 adds the vote and -1 withdraws it, matching the increase flag from
            // onClickHelpfulButton.
            task.setScore(if (increase) 1 else -1)
            val responseJSON = task.execute()
            if (responseJSON != null && responseJSON.length() != 0) {
                hideLoadingDialog()
                mReviewDetailsPageAdapter.enableDisableHelpfulButton(reviewId, true)
                YPBroadcast.Companion.reviewHelpFulEdited(
                    this, Integer.toString(ypid), m_Reviews?.get(m_viewPager!!.currentItem)!!, m_viewPager!!.currentItem
                )
            } else {
                execUI(20, position, reviewId)
                YPBroadcast.Companion.reviewHelpFulEdited(
                    this, Integer.toString(ypid), m_Reviews?.get(m_viewPager!!.currentItem)!!, m_viewPager!!.currentItem
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            execUI(20, position, reviewId)
        }
    }

    private fun runTaskBusinessDetails(position: Int) {
        // Profile mode only: loads the business by the review's ypid and opens its page with
        // request code 1. If loading or launching throws, a toast is shown through code 4, and the
        // dialog is hidden either way.
        if (m_fromProfile && m_Reviews != null) {
            val review = m_Reviews!![position]
            val ypid = review!!.ypid.toString()
            val task = BusinessDetailsTask(this, ypid)
            try {
                showLoadingDialog()
                val biz = task.execute()
                val bppClass = BPPUtil.getBPPActivity()
                val bppIntent = BPPIntent(this, bppClass)
                bppIntent.setBusiness(biz)
                startActivityForResult(bppIntent, 1)
            } catch (e: Exception) {
                execUI(4, "Business listing not found")
                e.printStackTrace()
            } finally {
                hideLoadingDialog()
            }
        }
    }

    private fun runTaskDatasetChanged() {
        val pagerAdapter = m_viewPager!!.adapter
        pagerAdapter!!.notifyDataSetChanged()
        updateHeaderBar(-1)
    }

    private fun runTaskDeleteReview(position: Int, review: Review?) {
        val dialog = DialogTask(this)
        dialog.setDialog(DeleteReviewDialog::class.java)
        var result = 0
        try {
            result = dialog.execute()!!
            // Only a dialog result of -1 continues to the deletion. Any other result, or a dialog
            // error, leaves the review untouched.
            if (result != -1) {
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        val task = DeleteUserReviewTask(this, review!!)
        val at = Data.appSession(false).user!!.accessToken
        task.setAccessToken(at)
        try {
            showLoadingDialog()
            task.execute()
            // The list and counters change in a block posted to the UI thread, where the pager
            // reads them.
            runOnUiThread {
                m_Reviews!!.removeAt(position)
                m_totalReviewsAvailable--
                m_offset--
                m_resultIntent!!.putExtra("totalReviewsCount", m_totalReviewsAvailable)
                m_viewPager!!.adapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        } finally {
            hideLoadingDialog()
        }
        m_resultIntent!!.putParcelableArrayListExtra("reviews", m_Reviews)
        m_resultIntent!!.putExtra("action", true)
        execUI(4, getString(R.string.review_detail_deleted))
        // The broadcast reports whether the deleted review had photos, and the caller learns the
        // same through "reviewHasImages".
        if (review!!.linkedImageArray != null && review.linkedImageArray!!.isNotEmpty()) {
            m_resultIntent!!.putExtra("reviewHasImages", true)
            YPBroadcast.Companion.reviewDeleted(this, true, review.ypid.toString())
        } else {
            YPBroadcast.Companion.reviewDeleted(this, false, review.ypid.toString())
        }
        setResult(RESULT_OK, m_resultIntent)
        runOnUiThread {
            // An empty list ends the activity through code 0; otherwise code 3 rebuilds the pages
            // and the title.
            if (m_Reviews!!.size == 0) {
                execUI(0)
            } else {
                execUI(3)
            }
        }
    }

    private fun runTaskDownloadReviews(offsetIncrement: Int) {
        if (m_fromProfile) {
            /* User Reviews */
            val task = UserReviewsTask(this)
            task.setUserId(m_profile!!.userId)
            // Only a negative offsetIncrement sets up a paged request, with the offset reset to
            // the list size and a limit of 10. Example: 10 loaded gives offset 10, limit 10. Code
            // 6 appends the result.
            if (offsetIncrement < 0) {
                m_offset = m_Reviews!!.size
                task.setOffset(m_offset)
                task.setLimit(10)
            }
            try {
                val result = task.execute()
                execUI(6, offsetIncrement, result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Business mode pages through the business's reviews by its impression ypId, and adds
            // the user's access token when signed in.
            val ypid = mBusiness!!.impression.ypId
            val task = BusinessReviewsTask(this, ypid)
            val user = Data.appSession().user
            if (user != null) {
                task.setAccessToken(user.accessToken)
            }
            if (offsetIncrement < 0) {
                m_offset = m_Reviews!!.size
                task.setOffset(m_offset)
                task.setLimit(10)
            }
            try {
                val result = task.execute()
                execUI(6, offsetIncrement, result)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun runTaskEditReview(vararg params: Any?) {
        try {
            showLoadingDialog()
            val review = params[0] as Review
            // Loads the full business first, because the edit screen needs its rating attribute
            // list; the review's business must carry an impression ypId.
            val bizTask = BusinessDetailsTask(this, review.business.impression.ypId)
            val business = bizTask.execute()
            val attrMap = convertArrayToMap(review.ratingAttributes)
            val attrs = getRatingAttributes(business, attrMap)
            if (business != null) {
                startEditReview(
                    business, attrs, review.body,
                    review.id, review.value, review.linkedImageArray
                )
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            hideLoadingDialog()
        }
    }

    private fun runTaskEmailVerify() {
        val dialog = DialogTask(this)
        if (!dialog.isDialogInForeground) {
            dialog.setDialog(ResendEmailConfirmationDialog::class.java)
            dialog.setFlag("hideWelcome", true)
            try {
                dialog.execute()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * With reviews present, as in the onResume refresh, the current entry is replaced by the
     * fetched review, and code 22 redraws the vote button when thumbsUp changed. With an empty
     * list, as in single-review start, the fetched review becomes the only entry. A null result or
     * a different id changes nothing.
     */
    private fun runTaskGetReviewByReviewId(reviewId: String) {
        if (TextUtils.isEmpty(reviewId)) {
            hideLoadingDialog()
            return
        }
        val task = GetReviewByReviewId(this, reviewId)
        try {
            val review = task.execute()
            if (review != null) {
                if (reviewId == review.id) {
                    if (m_Reviews != null && m_Reviews!!.size != 0) {
                        val oldReview = m_Reviews!![m_viewPager!!.currentItem]
                        if (oldReview!!.thumbsUp != review.thumbsUp) {
                            oldReview.thumbsUp = review.thumbsUp
                            oldReview.currentUserMarkedHelpful = review.currentUserMarkedHelpful
                            execUI(22, review)
                        } else {
                            hideLoadingDialog()
                        }
                        oldReview.currentUserFollowing = review.currentUserFollowing
                        m_Reviews!![m_viewPager!!.currentItem] = review
                    } else {
                        m_Reviews = ArrayList()
                        m_Reviews!!.add(review)
                        execUI(3)
                        hideLoadingDialog()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideLoadingDialog()
        }
    }

    /**
     * Fetches the signed-in user's review for that business and puts it first. Both counters rise
     * by one so that paging stays aligned with the list.
     */
    private fun runTaskGetWrittenReviewOnMip(ypId: String) {
        val task = UserReviewsTask(this)
        task.setUserId(Data.appSession().user!!.profile.userId)
        task.setYpId(ypId)
        try {
            val result = task.execute()!!
            if (result.reviews != null && result.reviews!![0] != null) {
                runOnUiThread {
                    m_Reviews!!.add(0, result.reviews!![0])
                    m_totalReviewsAvailable++
                    m_offset++
                    m_viewPager!!.adapter!!.notifyDataSetChanged()
                    updateHeaderBar(-1)
                    m_resultIntent!!.putParcelableArrayListExtra("reviews", m_Reviews)
                    m_resultIntent!!.putExtra("totalReviewsCount", m_totalReviewsAvailable)
                    setResult(RESULT_OK, m_resultIntent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskLocalReviewDeleted() {
        // Handles code 27 from the receiver: the current review is removed, both counters shrink
        // and the caller gets the new list and total.
        m_Reviews!!.removeAt(m_viewPager!!.currentItem)
        m_totalReviewsAvailable--
        m_offset--
        m_viewPager!!.adapter!!.notifyDataSetChanged()
        updateHeaderBar(-1)
        m_resultIntent!!.putParcelableArrayListExtra("reviews", m_Reviews)
        m_resultIntent!!.putExtra("totalReviewsCount", m_totalReviewsAvailable)
        setResult(RESULT_OK, m_resultIntent)
        hideLoadingDialog()
    }

    /**
     * Runs after an edit. It replaces the current entry with the user's review fetched by id, then
     * attaches the freshly loaded user profile. Each fetch fails on its own without stopping the
     * other, and code 9 then redraws the pages.
     */
    private fun runTaskUpdateReview(review_id: String?) {
        val appUser = Data.appSession().user
        var user: UserProfile? = null
        if (review_id != null) {
            val task = UserReviewsTask(this)
            if (appUser != null) {
                task.setUserId(appUser.profile.userId)
            }
            task.setReviewId(review_id)
            try {
                val result = task.execute()!!
                if (result.reviews != null && result.reviews!![0] != null) {
                    m_Reviews!![m_viewPager!!.currentItem] = result.reviews!![0]
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (appUser != null) {
            val task = UserProfileTask(this)
            task.setAccessToken(appUser.accessToken)
            try {
                user = task.execute()
                if (user != null) {
                    m_Reviews!![m_viewPager!!.currentItem]!!.userProfile = user
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        m_resultIntent!!.putParcelableArrayListExtra("reviews", m_Reviews)
        m_resultIntent!!.putExtra("totalReviewsCount", m_totalReviewsAvailable)
        setResult(RESULT_OK, m_resultIntent)
        execUI(9)
    }

    private fun runTaskRevertHelpfulVote(position: Int, reviewId: String) {
        // Calling with submitVote false flips the count and flag back without sending anything.
        onClickHelpfulButton(false, position)
        execUI(4, getString(R.string.could_not_complete_request))

        // enable the like button
        mReviewDetailsPageAdapter.enableDisableHelpfulButton(reviewId, true)
        hideLoadingDialog()
    }

    private fun runTaskShowToast(message: String) {
        ToastUtil(this).showCustomMessage(message, 1500L)
    }

    private fun runTaskUpdateHelpfulVote(review: Review?) {
        // Redraws from the server's values. userTapIsSource is false, so the count shown is
        // thumbsUp unchanged.
        val isCurrentUserReview = mReviewDetailsPageAdapter.isCurrentUser(review!!, false)
        mReviewDetailsPageAdapter.notifyHelpfulButtonClicked(
            review.id, review.thumbsUp, review.currentUserMarkedHelpful,
            isCurrentUserReview, false
        )
        hideLoadingDialog()
    }

    /**
     * Appends a fetched batch and advances m_offset by its size. Example: m_offset 10 plus a batch
     * of 10 gives 20, and getCount keeps a loading page until 20 reaches the total. Business
     * results are appended without a null or empty check.
     */
    private fun runTaskUpdateUI(offsetIncrement: Int, data: DataBlob?) {
        hideLoadingDialog()
        if (data == null) {
            return
        }
        if (offsetIncrement < 0) {
            if (m_fromProfile) {
                val result = data as UserReviewsResult
                if (result.reviews != null && result.reviews!!.isNotEmpty()) {
                    m_Reviews!!.addAll(result.reviews!!.toList())
                    m_offset += result.reviews!!.size
                }
            } else {
                val result = data as BusinessReviewsResult
                m_Reviews!!.addAll(result.reviews!!.toList())
                m_offset += result.reviews!!.size
            }
            val pageAdapter = m_viewPager!!.adapter
            pageAdapter!!.notifyDataSetChanged()
        }
        if (m_reviewSource == 0 && Data.appSession().user != null) {
            updateActionMenu(m_viewPager!!.currentItem)
        }
    }

    private fun runTaskUpdateViewPager() {
        mReviewDetailsPageAdapter.notifyDataSetChanged()
        m_viewPager!!.invalidate()
    }

    /**
     * On a non-null login result, code 0 (helpful tap) arms the retry in onResume and code 2
     * (create account) shows the loading dialog.
     */
    private fun runTaskUserLogin(taskCode: Int) {
        val task = JoinLandingActivityTask(this)
        try {
            val result = task.execute()
            if (result != null) {
                when (taskCode) {
                    0 -> m_userLoginScreenHelpfulButton = true
                    2 -> showLoadingDialog()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun placeCurrentReviewOnTop() {
        // Profile mode keeps its order. Elsewhere the signed-in user's review is swapped to index
        // 0: a review at index 3 trades places with the review at 0. The caller is told through
        // "reviewsSwapped", and a signed-in user is required.
        if (m_fromProfile) return
        var currentUserReviewIndex = -1
        for (i in 0 until m_Reviews!!.size) {
            val review: Review = m_Reviews!!.get(i)!!
            val appUser = Data.appSession().user
            val userId = appUser!!.profile.userId
            if (userId == review.authorUserId) {
                currentUserReviewIndex = i
                break
            }
        }
        if (currentUserReviewIndex == 0) return
        if (currentUserReviewIndex > 0) {
            // swap first and current user review
            Collections.swap(m_Reviews, 0, currentUserReviewIndex)
            mReviewDetailsPageAdapter.notifyDataSetChanged()
            m_resultIntent!!.putExtra("reviewsSwapped", true)
        }
    }

    /**
     * Replaces the current page's review with the server copy of the user's review for mBusiness,
     * with the user's profile attached. The loading dialog is hidden on every path.
     */
    private fun runTaskGetSubmittedLocalReview() {
        val task = UserReviewsTask(this)
        val user = Data.appSession().user
        if (user != null) {
            task.setUserId(user.profile.userId)
        }
        task.setYpId(mBusiness!!.impression.ypId)
        try {
            val result = task.execute()!!
            if (result.reviews != null && result.reviews!![0] != null) {
                val review = result.reviews!![0]
                review!!.userProfile = user!!.profile
                runOnUiThread {
                    m_Reviews!!.removeAt(m_viewPager!!.currentItem)
                    m_Reviews!!.add(m_viewPager!!.currentItem, result.reviews!![0])
                    m_viewPager!!.adapter!!.notifyDataSetChanged()
                    hideLoadingDialog()
                }
            } else {
                hideLoadingDialog()
            }
        } catch (e: Exception) {
            hideLoadingDialog()
            e.printStackTrace()
        }
    }

    /*
     * Updates footer buttons
     */
    private fun updateFooterButtons(data: ReviewDetailInternalData?) {
        // Shows the vote button for other people's reviews, with a green thumb if already marked
        // and a white one if not. It hides the button for the user's own reviews and, in profile
        // mode, when the review's business has no name. It also reserves a 54dp bottom margin on
        // the scroll view for the footer.
        val review = m_Reviews!![data!!.position] as Review
        val markedHelpful = review.currentUserMarkedHelpful
        val numThumbsUp = review.thumbsUp
        val businessName = if (m_fromProfile) {
            (review.business as Business).name
        } else {
            null
        }
        val layout = data.layout
        layout!!.findViewById<View>(R.id.helpful_review_btn).visibility = View.VISIBLE
        val isCurrentUserReview = mReviewDetailsPageAdapter.isCurrentUser(review, m_fromProfile)
        val onClickHelpfulListener = layout.findViewById<View>(R.id.helpful_review_btn) as Button
        if (!isCurrentUserReview) {
            onClickHelpfulListener.setOnClickListener(this)
            setupFooterButtons(
                layout,
                if (!markedHelpful) R.drawable.helpful_white_thumb else R.drawable.helpful_green_thumb,
                UIUtil.formatItemCount(numThumbsUp), false
            )
        } else {
            onClickHelpfulListener.visibility = View.GONE
        }

        val reviewScrollView =
                layout.findViewById<View>(R.id.review_scroll)
        val params = reviewScrollView.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(0, 0, 0, ViewUtil.convertDp(54, this))
        if (isCurrentUserReview || m_fromProfile && TextUtils.isEmpty(businessName)) {
            layout.findViewById<View>(R.id.helpful_review_btn).visibility = View.GONE
        }
    }

    /**
     * Returns true, and hides the button, when the current page's review belongs to the signed-in
     * user by the feed rules (author id match or null). It returns false otherwise, or when the
     * page is not registered.
     */
    private fun updateFooterButtons(): Boolean {
        var result = false
        val reviewId = m_Reviews!![m_viewPager!!.currentItem]!!.id
        val review = m_Reviews!![m_viewPager!!.currentItem] as Review
        if (m_reviewIdInternalDataMap.containsKey(reviewId)) {
            val data = m_reviewIdInternalDataMap[reviewId] as ReviewDetailInternalData?
            val isCurrentUserReview = mReviewDetailsPageAdapter.isCurrentUser(review, true)
            val layout = data!!.layout
            val helpfulButton = layout!!.findViewById<View>(R.id.helpful_review_btn)
            if (isCurrentUserReview) {
                helpfulButton.visibility = View.GONE
                result = true
            } else {
                helpfulButton.visibility = View.VISIBLE
            }
        }
        return result
    }

    /**
     * A green thumb gets the plain helpful label and a white thumb the label plus "?", each
     * followed by a space and the count. The text colour follows the thumb, and the user's own
     * reviews hide the button.
     */
    private fun setupFooterButtons(layout: ViewGroup, icon: Int, text: String, isCurrentUserReview: Boolean) {
        var buttonText = ""
        var viewId = 0
        when (icon) {
            R.drawable.helpful_green_thumb -> {
                buttonText = getString(R.string.helpful_review)
                viewId = R.id.helpful_review_btn
            }

            R.drawable.helpful_white_thumb -> {
                buttonText = getString(R.string.helpful_review) + "?"
                viewId = R.id.helpful_review_btn
            }
        }

        val ev = layout.findViewById<View>(viewId) as ButtonDrawableAligned? ?: return
        buttonText = String.format("%s %s", buttonText, text)
        ev.text = buttonText
        if (viewId == R.id.helpful_review_btn) {
            val resId = if (icon == R.drawable.helpful_green_thumb) R.color.helpful_btn_green else R.color.helpful_btn_white
            ev.setTextColor(UIUtil.getColor(this, resId))
        }
        ev.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        ev.compoundDrawablePadding = ViewUtil.convertDp(8, this)
        if (isCurrentUserReview) {
            layout.findViewById<View>(R.id.helpful_review_btn).visibility = View.GONE
        }
    }

    /**
     * Opens the write-review screen in edit mode with request code 0, so onActivityResult
     * afterwards refetches or removes the review. A null business does nothing.
     */
    private fun startEditReview(
        business: Business?, attrs: Array<RatingAttribute?>?, reviewText: String,
        reviewId: String?, reviewRating: Int, images: Array<Image>?
    ) {
        if (business == null) return
        val intent = WriteReviewIntent(this)
        intent.setEditReview(true, reviewText, reviewId, reviewRating)
        if (attrs != null) {
            intent.setRatingAttributes(attrs)
        }
        intent.setBusiness(business)
        if (images != null && images.isNotEmpty()) {
            val list = ArrayList(images.toList<Image>())
            intent.setLinkedImageList(list)
        }
        startActivityForResult(intent, 0)
    }

    /**
     * Shows the three-dot menu for the user's own reviews or "Your Name" reviews by setting the
     * toolbar's tag, then asks Android to rebuild the options menu. A position past the list, the
     * loading page, clears it. Feed rules apply in profile or private view.
     */
    private fun updateActionMenu(position: Int) {
        var currentUserReview = false
        var localReview = false

        if (position < m_Reviews!!.size) {
            currentUserReview = mReviewDetailsPageAdapter.isCurrentUser(m_Reviews!![position], m_profile != null || m_isPrivate)
        }
        if (position < m_Reviews!!.size && "Your Name" == m_Reviews!![position]!!.authorName) {
            localReview = true
        }
        mToolbar?.let {
            it.tag = if (currentUserReview || localReview) {
                ToolbarMenuItem.MENU_ITEM_3DOT_ICON
            } else {
                null
            }
            invalidateOptionsMenu()
        }
    }

    companion object
}
