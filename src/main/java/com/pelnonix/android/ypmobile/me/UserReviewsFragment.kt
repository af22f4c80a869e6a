/*
 * Shows one user's reviews as a paged list, fetching ten at a time and switching to an empty-state
 * message when no reviews are loaded. runTask maps the integer codes passed to execBG and execUI
 * onto three steps: METHOD_REVIEWS fetches a page and then posts either
 * METHOD_UPDATE_PROFILE_UI_WITH_REVIEWS or METHOD_UPDATE_EMPTY_VIEW. The offset, total, ready and
 * end fields are shared by the fetch, the list update and the broadcast receiver. The receiver
 * resets the offset and clears the adapter whenever reviews change elsewhere, then refetches.
 * Arguments are read in onViewCreated or updateBundleData before createView starts the first
 * fetch, and the adapter only exists after onCreateView.
 */
package com.pelnonix.android.ypmobile.me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.databinding.FragmentListViewBinding
import com.pelnonix.android.ypmobile.fragments.YPFragment
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent
import com.pelnonix.android.ypmobile.intent.UGCSearchIntent
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.task.UserReviewsTask
import com.pelnonix.android.ypmobile.view.InfiniteListView

/**
 * The host activity must implement OnProfileReviewsFragmentListener, which onAttach enforces, and
 * it receives every count change.
 */
class UserReviewsFragment : YPFragment(),
    InfiniteListView.OnInfiniteScrollListener,
    View.OnClickListener {

    /**
     * Assigned in onCreateView, so any method that touches the views before then throws.
     */
    private lateinit var binding: FragmentListViewBinding

    private var mIsPrivateProfile = false
    /**
     * -1 or 0 means the total is unknown, and the stop checks require a positive total, so paging
     * then never stops by count.
     */
    private var mReviewsTotal: Int = -1
    /**
     * Number of reviews fetched so far, used as the offset of the next request and reset to 0
     * before every reload.
     */
    private var mReviewsOffset: Int = 0
    private var mUserProfile: UserProfile? = null
    private var mUserId : String? = null

    private var mReviewsAdapter: UserReviewsAdapter? = null
    private var mCallback: OnProfileReviewsFragmentListener? = null
    /**
     * Set by updateReviews once a page arrives with more to come, and cleared by loadNewItems so a
     * second fetch is not queued meanwhile.
     */
    private var mReady: Boolean = false
    /**
     * Once true, loadNewItems does nothing until resetData clears it.
     */
    private var mEnd: Boolean = false
    private var mBroadcastReceiver: ReviewFragmentBroadCastReceiver? = null
    private var mBusiness: Business? = null

    /**
     * An empty Bundle means requireArguments cannot throw even when the caller never supplies
     * arguments; a bundle set later replaces it.
     */
    init {
        arguments = Bundle()
    }

    // when initial create of view
    private fun createView() {
        // this is the profile
        if (mUserProfile != null) {
            // load from network
            execBG(METHOD_REVIEWS)
        } else {
            // go through the path of no data
            execUI(METHOD_UPDATE_EMPTY_VIEW)
        }

    }

    /**
     * Passes the reviews loaded so far, the known total and the clicked position, so the detail
     * screen gets the whole loaded list rather than one review.
     */
    private fun onReviewItemClick(position: Int) {
        val uiIntent = ReviewDetailIntent(requireContext())
        uiIntent.setBusiness(this.mBusiness)
        uiIntent.setIsPrivate(this.mIsPrivateProfile)
        uiIntent.setUserProfile(this.mUserProfile)
        uiIntent.setReviews(this.mReviewsAdapter?.reviewList as ArrayList<Review>)
        uiIntent.setReviewsTotal(this.mReviewsTotal)
        uiIntent.setReviewPosition(position)
        startActivity(uiIntent)

        // ADMS - update count and category data
        val admsBundle = Bundle()
        // Analytics payload sent through Log.admsClick after the detail screen is started.
        admsBundle.putString("prop6", "1174")
        admsBundle.putString("eVar6", "1174")
        admsBundle.putString("prop8", "account_profile_review")
        admsBundle.putString("eVar8", "account_profile_review")
        Log.admsClick(this.requireContext(),admsBundle)
    }

    // this is for the infinite scroll
    private fun runTaskReviews() {
        try {
            // With total 25, an offset of 30 returns here, while an offset of 20 still fetches one
            // more page of up to 10.
            if (mReviewsTotal > 0 && mReviewsOffset >= mReviewsTotal) {
                return
            }
            val task = UserReviewsTask(this.activity)
            task.setUserId(mUserId)
            task.setOffset(mReviewsOffset)
            task.setLimit(10)

            // If the profile is private but no session user exists, the !! throws and the catch
            // below shows the empty view.
            if (this.mIsPrivateProfile || (Data.appSession().user!= null && Data.appSession().user!!.accessToken != null)) {
                    task.setAccessToken(Data.appSession().user!!.accessToken!!)
            }

            // The result is used immediately, so execute blocks until the page is returned.
            val result = task.execute()
            if (result.reviews != null && result.reviews!!.isNotEmpty()) {
                // Only the first review is checked. When it is unverified, the total is pinned to
                // what has been loaded: offset 10 plus 4 returned gives a total of 14, so once the
                // offset reaches 14 the list counts as ended.
                if(!result.reviews!![0].verified) {
                    mReviewsTotal = mReviewsOffset + result.reviews!!.size
                    if(mUserProfile != null) {
                        mUserProfile!!.reviewsCount = mReviewsOffset + result.reviews!!.size
                    }
                }
                // The offset grows by the returned count and not by the limit, so a short page is
                // not skipped over.
                mReviewsOffset += result.reviews!!.size
                execUI(METHOD_UPDATE_PROFILE_UI_WITH_REVIEWS, result.reviews!!.toList(), result.totalHelpfulVotes)
            } else {
                // runTaskUpdateEmptyView only changes the views when the adapter is empty or there
                // is no profile, so an empty later page leaves the loaded list visible.
                execUI(METHOD_UPDATE_EMPTY_VIEW)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            execUI(METHOD_UPDATE_EMPTY_VIEW)
        }
    }

    private fun runTaskUpdateEmptyView() {
        // The !! requires onCreateView to have run first.
        if (mReviewsAdapter!!.count < 1 || mUserProfile == null) {
            binding.fragmentListview.visibility = View.GONE
            binding.emptyUgcMsgHeader.visibility = View.VISIBLE

            if (mIsPrivateProfile) {
                // load self view no reviews
                binding.emptyUgcMsgHeader.text = this.resources.getString(R.string.profile_no_reviews_updated)

                binding.userProfileAddUgc.visibility = View.VISIBLE
                binding.userProfileAddUgc.setOnClickListener(this)

                binding.emptyUgcMsgPrivateProfileLayout.visibility = View.VISIBLE
                // need to set the BulletSpan
                val lead = BulletSpan(40, Color.BLACK)
                var bullet1 = SpannableString(getString(R.string.profile_no_reviews_updated1))
                bullet1.setSpan(lead, 0, bullet1.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.emptyUgcMsgLine1.text = bullet1
                var bullet2 = SpannableString(getString(R.string.profile_no_reviews_updated2))
                bullet2.setSpan(lead, 0, bullet2.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.emptyUgcMsgLine2.text = bullet2
                var bullet3 = SpannableString(getString(R.string.profile_no_reviews_updated3))
                bullet3.setSpan(lead, 0, bullet3.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                binding.emptyUgcMsgLine3.text = bullet3

            } else {
                // load public view no reviews
                binding.emptyUgcMsgHeader.text = this.resources.getString(R.string.public_profile_no_reviews_updated)
            }
        }
    }

    /**
     * Delegates to updateReviews, which appends the page and decides whether paging continues.
     */
    private fun runTaskUpdateProfileUIWithReviews(reviews: List<Review>, count: Int) {
        updateReviews(reviews)
    }

    /**
     * With no attached listener this does nothing.
     */
    private fun setReviewCount(mCount: Int) {
        mCallback?.onReviewsCountChanged(mCount)
    }

    private fun updateReviews(reviews: List<Review>?) {
        binding.fragmentListview.visibility = View.VISIBLE
        binding.emptyUgcMsgHeader.visibility = View.GONE
        binding.emptyUgcMsgPrivateProfileLayout.visibility = View.GONE

        // Adds the page to what is already loaded, so a reload must clear the adapter first, as
        // the receiver does.
        mReviewsAdapter!!.addReviews(reviews)
        mReviewsAdapter!!.notifyDataSetChanged()
        binding.fragmentListview.invalidate()
        // With total 14 and offset 14, the list ends and the loader is hidden; with offset 10 the
        // list is marked ready for the next scroll.
        if (mReviewsTotal > 0 && mReviewsOffset >= mReviewsTotal) {
            mEnd = true
            binding.fragmentListview.end()
            mReviewsAdapter!!.hideLoader()
        } else {
            mReady = true
            binding.fragmentListview.ready()
        }

        // Resizes the list to the combined height of all loaded rows after every page.
        setListViewHeightBasedOnChildren(binding.fragmentListview)
    }

    /**
     * Each handled action restarts paging at offset 0 on an empty adapter before refetching. Only
     * the submitted, written and deleted branches reach setReviewCount at the end.
     */
    private inner class ReviewFragmentBroadCastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action == YPBroadcast.PHOTO_DELETED) {
                // load network
                if (!intent.getBooleanExtra("isMultiDelete", false)) {
                    mReviewsOffset = 0
                    mReviewsAdapter!!.clearReviews()
                    execBG(METHOD_REVIEWS)
                }
                return
            } else if (action == YPBroadcast.LOCAL_REVIEW_SUBMITTED) {
                // A false status returns without touching any state.
                if (intent.getBooleanExtra("status", false)) {
                    mReviewsOffset = 0
                    mReviewsAdapter!!.clearReviews()
                    // The total grows even when there is no profile; from the unknown value -1 it
                    // becomes 0.
                    mReviewsTotal += 1

                    if(mUserProfile != null) {
                        // A refetch happens only when the remaining-reviews extra is 0 or absent,
                        // but the profile count is incremented either way.
                        if(intent.getIntExtra("Remaining Reviews",0) == 0) {
                            execBG(METHOD_REVIEWS)
                        }
                        mUserProfile!!.reviewsCount = mUserProfile!!.reviewsCount +1
                    }
                } else {
                    return
                }

            } else if (action == YPBroadcast.REVIEW_EDITED || action == YPBroadcast.REVIEW_HELPFUL_EDITED || action == YPBroadcast.REVIEW_FOLLOW_UNFOLLOW_CHANGED) {
                mReviewsOffset = 0
                mReviewsAdapter!!.clearReviews()
                if (mUserProfile != null) {
                    execBG(METHOD_REVIEWS)
                }
                return
            } else if (action == YPBroadcast.REVIEW_WRITTEN) {
                mReviewsOffset = 0
                mReviewsAdapter!!.clearReviews()
                if (mUserProfile != null) {
                    execBG(METHOD_REVIEWS)
                    mUserProfile!!.reviewsCount += 1
                    mReviewsTotal += 1
                }
            } else if (action == YPBroadcast.REVIEW_DELETED) {
                mReviewsOffset = 0
                mReviewsAdapter!!.clearReviews()
                // Without a profile, the cleared list is replaced by the empty message instead of
                // a fetch.
                if (mUserProfile == null) {
                    execUI(METHOD_UPDATE_EMPTY_VIEW)
                } else {
                    execBG(METHOD_REVIEWS)
                    mUserProfile!!.reviewsCount -= 1
                    mReviewsTotal -= 1
                }
            } else {
                return
            }
            // Reports mReviewsTotal, which may still be -1 or 0 if the total was never known.
            setReviewCount(mReviewsTotal)
        }
    }

    val listView: View
        get() = binding.fragmentListview

    /**
     * Public entry for more items. The mReady gate allows one pending fetch at a time, and
     * updateReviews re-arms it.
     */
    fun loadNewItems() {
        if (mEnd) {
            return
        }
        if (mReady) {
            execBG(METHOD_REVIEWS)
            mReady = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A null activity passes the nullable cast; an activity of the wrong type is rethrown
            // with a clearer message.
            this.mCallback = activity as OnProfileReviewsFragmentListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnProfileReviewsFragmentListener")
        }

    }

    /**
     * Only the add-review button, wired in runTaskUpdateEmptyView, is handled.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.user_profile_add_ugc) {
            openAddReview(v)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         // someone wants to pass in a business object to the fragment
        if(requireArguments().containsKey("business")) {
            // On API 33 and newer the typed getParcelable overload is used; older versions use the
            // untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mBusiness = requireArguments().getParcelable("business", Business::class.java)
            } else {
                mBusiness = requireArguments().getParcelable("business")
            }
        }

        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // fragment lifetime, even while no view exists.
        this.mBroadcastReceiver = ReviewFragmentBroadCastReceiver()
        val filter = IntentFilter()
        filter.addAction(YPBroadcast.PHOTO_DELETED)
        filter.addAction(YPBroadcast.REVIEW_HELPFUL_EDITED)
        filter.addAction(YPBroadcast.REVIEW_WRITTEN)
        filter.addAction(YPBroadcast.LOCAL_REVIEW_SUBMITTED)
        filter.addAction(YPBroadcast.REVIEW_DELETED)
        filter.addAction(YPBroadcast.REVIEW_EDITED)
        filter.addAction(YPBroadcast.REVIEW_FOLLOW_UNFOLLOW_CHANGED)
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(this.mBroadcastReceiver!!, filter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentListViewBinding.inflate(layoutInflater)
        // A new adapter is made for each view, so anything loaded into a previous view is dropped.
        mReviewsAdapter = UserReviewsAdapter(requireContext())
        mReviewsAdapter!!.setOnItemClickListener(object : UserReviewsAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                onReviewItemClick(position)
            }
        })

        binding.fragmentListview.adapter = mReviewsAdapter
        // The list starts in the end state; updateReviews switches it to ready once a page arrives
        // with more to come.
        binding.fragmentListview.end()
        return binding.root
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mBroadcastReceiver!!)
        super.onDestroy()
    }

    /**
     * Unlike loadNewItems, this skips the mReady and mEnd checks and relies only on the offset and
     * total guard in runTaskReviews.
     */
    override fun onInfiniteScrolled(listView: InfiniteListView) {
        execBG(Companion.METHOD_REVIEWS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.tag = "USRREVIEW"

        // These keys must match the ones read in updateBundleData. A missing total reads as 0,
        // which disables the stop check.
        mReviewsTotal = requireArguments().getInt("total_reviews")
        mIsPrivateProfile = requireArguments().getBoolean("is_private_profile")
        mUserProfile = requireArguments().getParcelable("user_profile")
        mUserId = requireArguments().getString("user_profile_id")

        createView()
    }

    /**
     * Same setup as onViewCreated, for a fragment that is already showing. Call resetData first
     * for a fresh list.
     */
    fun updateBundleData(bundle: Bundle) {
        // Replacing the arguments keeps later requireArguments reads consistent with the new data.
        arguments = bundle
        mReviewsTotal = bundle.getInt("total_reviews")
        mIsPrivateProfile = bundle.getBoolean("is_private_profile")
        mUserProfile = bundle.getParcelable("user_profile")
        mUserId = bundle.getString("user_profile_id")
        createView()
    }

    /**
     * The total and mReady are left alone; updateBundleData overwrites the total, and the next
     * page sets mReady again.
     */
    fun resetData() {
        mReviewsOffset = 0
        mEnd = false
        mReviewsAdapter?.clearReviews()
    }

    fun openAddReview(view: View?) {
        val intent = UGCSearchIntent(requireContext())
        intent.isUGCFlow(true)
        startActivity(intent)

        Data.appSession().currentBottomNavId = R.id.action_me

        // ADMS this is add review
        val data = Bundle()
        data.putString("prop6", "23")
        data.putString("eVar6", "23")
        data.putString("prop8", "account_profile_review")
        data.putString("eVar8", "account_profile_review")
        Log.admsClick(this.requireContext(),data)
    }

    /**
     * Exceptions from any step are printed and swallowed. For the profile update, args must be the
     * review list followed by an Int.
     */
    override fun runTask(taskType: Int, vararg args: Any?) {
        try {
            when (taskType) {
                METHOD_REVIEWS -> runTaskReviews()
                METHOD_UPDATE_EMPTY_VIEW -> runTaskUpdateEmptyView()
                METHOD_UPDATE_PROFILE_UI_WITH_REVIEWS -> runTaskUpdateProfileUIWithReviews(
                    args[0] as List<Review>,
                    args[1] as Int
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Implemented by the host activity and called with the total whenever the receiver changes it.
     */
    interface OnProfileReviewsFragmentListener {
        fun onReviewsCountChanged(count: Int)
    }

    /**
     * Measures every row at a width no larger than the list's and an unconstrained height, then
     * adds the padding and one divider between each pair of rows. For example, 3 rows of 100 px
     * with padding of 10 and 10 and 2 px dividers give 320 + 4 = 324.
     */
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        val listAdapter = listView.adapter ?: return
        var totalHeight = listView.paddingTop + listView.paddingBottom
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.AT_MOST)
        var i = 0
        val len = listAdapter.count
        while (i < len) {
            val listItem = listAdapter.getView(i, null, listView)
            if (listItem != null) {
                // Each freshly created row gets wrap-content params before it is measured.
                listItem.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
                totalHeight += listItem.measuredHeight
            }
            ++i
        }
        val params = listView.layoutParams
        params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1)
        listView.layoutParams = params
    }

    /**
     * Task codes shared by execBG, execUI and the dispatch in runTask.
     */
    companion object {

        private const val METHOD_REVIEWS = 0
        private const val METHOD_UPDATE_PROFILE_UI_WITH_REVIEWS = 1
        private const val METHOD_UPDATE_EMPTY_VIEW = 2

    }
}
