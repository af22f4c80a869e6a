/*
 * Shows a business's reviews in an infinite list. It starts from the reviews passed in the
 * launching intent and fetches further pages of 10 as the list scrolls. A download runs through
 * runTaskDownloadReviews, which strips the signed-in user's own review, then runTaskUpdateUI
 * appends or replaces mReviews and calls end or ready on the list by comparing mOffset with the
 * server total. Every data change ends with onChanged on the one observer the adapter holds, which
 * redraws the rows. Results from the review detail and review posting screens, plus local
 * broadcasts for helpful votes and edits, update mReviews and mBusiness and the result sent back
 * to the caller.
 */
package com.pelnonix.android.ypmobile.bpp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.DataSetObserver
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListAdapter

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessReviewsResult
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.dialog.ResendEmailConfirmationDialog
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent
import com.pelnonix.android.ypmobile.task.BusinessReviewsTask
import com.pelnonix.android.ypmobile.task.UserProfileTask
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask
import com.pelnonix.android.ypmobile.view.InfiniteListView
import com.pelnonix.android.ypmobile.view.ReviewListItem

/**
 * runTask receives integer task ids from execBG and execUI. Each handler reads its params by
 * position, so callers must pass them in the order runTask casts them.
 */
class BusinessReviewsActivity : YPContainerActivity(), AdapterView.OnItemClickListener,
    InfiniteListView.OnInfiniteScrollListener {
    private var mReceiver: BppBroadcastReceiver? = null
    private var mListview: InfiniteListView? = null
    /**
     * Backing list for the adapter; its elements may be null. It is replaced wholesale on a reload
     * or a detail result, and appended to on each scroll page.
     */
    private var mReviews: ArrayList<Review?>? = null
    private var mBusiness: Business? = null
    /**
     * Single observer slot, filled only by ReviewsListAdapter.registerDataSetObserver; calling
     * onChanged on it is how every path refreshes the rows.
     */
    private var mListobserver: DataSetObserver? = null
    /**
     * Total the server reports in the latest result; -1 until onCreate reads the extras.
     */
    private var mTotalreviewsavailable = -1
    /**
     * Server offset of the next page. It starts at the count of passed-in reviews, grows by 10 per
     * appended page, and is set to the limit on a full reload.
     */
    private var mOffset = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_reviews)

        val listAdapter = ReviewsListAdapter()
        mListview = findViewById(R.id.business_reviews_list)
        // Setting the adapter lets the list register its observer, which fills mListobserver.
        mListview?.adapter = listAdapter
        mListview?.setOnInfiniteScrollListener(this@BusinessReviewsActivity)
        mListview?.onItemClickListener = this@BusinessReviewsActivity

        val intent = intent
        val extras: Bundle? = intent.extras
        mBusiness = extras?.getParcelable("business")
        mReviews = extras?.getParcelableArrayList("reviews")
        mTotalreviewsavailable = extras?.getInt("totalReviewsAvailable", 11) ?: 11
        // The "reviews" extra must be present. Example: 3 reviews and no count extra give total
        // 11, and 3 is below both 10 and 11, so a first page is fetched starting at offset 3.
        mOffset = mReviews!!.size
        // Skipped when restoring from saved state. The list is put in its end state here, and
        // runTaskUpdateUI or runTaskListViewReady later switch it to ready or end.
        if (savedInstanceState == null && mOffset < 10 && mOffset < mTotalreviewsavailable) {
            execBG(TASK_DOWNLOAD_REVIEWS, -1)
            mListview?.end()
        }
        if (mOffset >= mTotalreviewsavailable) {
            mListview?.end()
        }

        // The caller gets RESULT_OK even if nothing changes; later paths may replace this with a
        // result carrying data.
        setResult(Activity.RESULT_OK)

        setUpToolbar()

        // register receiver to listen for helpful vote and review edit changes
        mReceiver = BppBroadcastReceiver(this@BusinessReviewsActivity)
        val intentFilter = IntentFilter().apply {
            addAction(YPBroadcast.REVIEW_HELPFUL_EDITED)
            addAction(YPBroadcast.REVIEW_EDITED)
        }
        LocalBroadcastManager.getInstance(this@BusinessReviewsActivity)
            .registerReceiver(mReceiver!!, intentFilter)
    }

    /**
     * Unregisters the receiver registered in onCreate, so mReceiver must have been set there.
     */
    override fun onDestroy() {
        super.onDestroy()

        // unregister broadcast receiver
        LocalBroadcastManager.getInstance(this@BusinessReviewsActivity).unregisterReceiver(mReceiver!!)
    }

    /**
     * -1 selects append mode: 10 reviews from mOffset.
     */
    override fun onInfiniteScrolled(listview: InfiniteListView) {
        execBG(TASK_DOWNLOAD_REVIEWS, -1)
    }

    override fun onItemClick(adapter: AdapterView<*>?, view: View, index: Int, id: Long) {
        viewReview(index)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // After a successful return, reopens the helpful-review dialog on the review menu
            // sheet if it is still attached and the user is signed in.
            100, 101 -> if (resultCode == Activity.RESULT_OK) {
                val user = Data.appSession().user
                if (user != null && user.isSignedInToYP) {
                    var fragment: ReviewMenuBottomSheetFragment? =
                        supportFragmentManager.findFragmentByTag("ReviewMenuBottomSheetFragment") as ReviewMenuBottomSheetFragment?
                    fragment?.showHelpfulReviewDialogFragment()
                }
            }

            0 -> if (resultCode == Activity.RESULT_OK) {
                // A review was posted, so the whole list is reloaded from offset 0. Example: with
                // 20 reviews shown, the limit is 30.
                execBG(TASK_DOWNLOAD_REVIEWS, mReviews!!.size + 10)

                // update overall rating number
                mBusiness!!.isReviewedByCurrentUser = true
                // The business is marked as reviewed and its count raised locally, without waiting
                // for the server.
                mBusiness!!.ratingCount++

                invalidateOptionsMenu()

                setResult(Activity.RESULT_OK)
            }

            1 -> if (resultCode == Activity.RESULT_OK && data != null) {
                // The detail screen returns the full list. It replaces mReviews and is passed on
                // to this activity's caller.
                val reviews: ArrayList<Review?>? = data.getParcelableArrayListExtra("reviews")
                if (reviews != null) {
                    mReviews = reviews
                    if (mListobserver != null) {
                        mListobserver!!.onChanged()
                    }

                    val intent: Intent = Intent()
                    intent.putParcelableArrayListExtra("reviews", mReviews)
                    setResult(Activity.RESULT_OK, intent)

                    // remove overall rating number
                    if (data.getBooleanExtra("action", false)) {
                        // A true "action" extra undoes the reviewed flag and the count bump that
                        // request code 0 applies.
                        mBusiness!!.isReviewedByCurrentUser = false
                        mBusiness!!.ratingCount--

                        invalidateOptionsMenu()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        var toolbar: Toolbar? = actionBarToolbar
        if (toolbar != null) {
            toolbar.title = null
        }

        // refresh the options menu
        invalidateOptionsMenu()
    }

    override fun runTask(task: Int, vararg params: Any?) {
        when (task) {
            // TASK_UPDATE_UI expects (limit, result). TASK_SIGN_IN_BEFORE_LAUNCH expects a Boolean
            // first and forwards the rest as launchActivity params.
            TASK_DOWNLOAD_REVIEWS -> runTaskDownloadReviews(params.get(0) as Int)

            TASK_UPDATE_UI -> runTaskUpdateUI(params.get(0) as Int, params.get(1) as BusinessReviewsResult)

            TASK_LISTVIEW_READY -> runTaskListViewReady()

            TASK_SIGN_IN_BEFORE_LAUNCH -> signInBeforeLaunch(
                params.get(0) as Boolean,
                *params.copyOfRange(1, params.size)
            )

            TASK_LAUNCH_ACTIVITY -> launchActivity(*params)
        }
    }

    /**
     * A positive limit reloads from offset 0 with that limit; any other value fetches the next
     * page of 10 from mOffset. mOffset itself is changed only later, in runTaskUpdateUI.
     */
    private fun runTaskDownloadReviews(limit: Int) {
        val task = BusinessReviewsTask(this@BusinessReviewsActivity, mBusiness!!.impression.ypId)
        val user = Data.appSession().user
        if (user != null) {
            task.setAccessToken(user.accessToken)
        }
        if (limit > 0) {
            task.setOffset(0)
            task.setLimit(limit)
        } else {
            task.setOffset(mOffset)
            task.setLimit(10)
        }

        try {
            val result = task.execute()
            // The user's own review may be dropped from the page, but the limit stays the server
            // offset, e.g. a reload of 30 leaves mOffset at 30.
            removeCurrentReviewFromResult(result)
            execUI(TASK_UPDATE_UI, limit, result)
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure mOffset is left unchanged, so the next scroll asks for the same page
            // again.
            execUI(TASK_LISTVIEW_READY)
        }
    }

    /**
     * Does nothing unless the business has a currentReview. Otherwise it drops the first review
     * that is either flagged currentUser or written by the session user's profile id. Only one
     * review is removed, and true is returned when one was.
     */
    private fun removeCurrentReviewFromResult(result: BusinessReviewsResult): Boolean {
        var removed: Boolean = false
        if (mBusiness!!.currentReview == null) {
            return removed
        }
        // The copy can be indexed with the same x as result.reviews because the loop stops right
        // after its single removal.
        val l = mutableListOf(*result.reviews!!)
        val user = Data.appSession().user
        for (x in 0..<result.reviews!!.size) {
            if (result.reviews!![x] != null && result.reviews!![x]!!.currentUser) {
                // use field if available
                l.removeAt(x)
                removed = true
                break
            } else if (user != null && user.profile != null && result.reviews!![x]!!.authorUserId != null && result.reviews!![x]!!.authorUserId == user.profile.userId) {
                // attempt to compare user ids
                l.removeAt(x)
                removed = true
                break
            }
        }
        result.reviews = l.toTypedArray()
        return removed
    }

    /**
     * With a limit, the result replaces the list and mOffset becomes the limit. Otherwise it is
     * appended and mOffset grows by 10. Example: offset 10 and total 25 give 20 and ready; the
     * next page gives 30, which is 25 or more, so end.
     */
    private fun runTaskUpdateUI(limit: Int, result: BusinessReviewsResult?) {
        if (result != null) {
            mTotalreviewsavailable = result.totalAvailable
            if (limit > 0) {
                mOffset = limit
                mReviews = result.reviews!!.toCollection(ArrayList<Review?>())
            } else {
                mOffset += 10
                mReviews!!.addAll(result.reviews!!.toCollection(ArrayList<Review?>()))
            }

            if (mOffset >= mTotalreviewsavailable) {
                mListview?.end()
            } else {
                mListview?.ready()
            }
        } else {
            // A null result keeps the list scrollable without touching the offset.
            mListview?.ready()
        }

        if (mListobserver != null) {
            mListobserver!!.onChanged()
        }
    }

    /**
     * Runs after a failed download: it re-enables scrolling and redraws.
     */
    private fun runTaskListViewReady() {
        mListview?.ready()
        if (mListobserver != null) {
            mListobserver!!.onChanged()
        }
    }

    private fun setUpToolbar() {
        // toolbar layout
        var toolbar: Toolbar? = actionBarToolbar
        // Inflated with no parent. The view is attached to the action bar toolbar only if one
        // exists.
        val toolbarView: View = layoutInflater.inflate(R.layout.toolbar_actionbar, null)

        enableToolbarSearchBackButton(toolbarView)
        val backButtonView: View = toolbarView.findViewById(R.id.nav_cancel)
        resizeNavigationButton(backButtonView)

        reformToolbarTitle(getString(R.string.reviews), toolbarView, false)

        toolbar?.addView(toolbarView)
    }

    /**
     * params[0] is the Intent, and an optional params[1] is the request code. Example: (intent, 0)
     * starts for a result that onActivityResult handles under code 0, while (intent) alone or a
     * negative code calls a plain startActivity.
     */
    private fun launchActivity(vararg params: Any?) {
        var intent: Intent = params.get(0) as Intent
        val requestCode = if (params.size > 1) params.get(1) as Int else -1
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode)
        } else {
            startActivity(intent)
        }
    }

    /**
     * If the user is not signed in, the join flow runs first; if they are still not signed in
     * afterwards, nothing launches. All exceptions end here without a launch.
     */
    private fun signInBeforeLaunch(needsVerification: Boolean, vararg params: Any?) {
        try {
            var user = Data.appSession().user
            if (user == null || !(user.isSignedInToYP)) {
                user = JoinLandingActivityTask(this@BusinessReviewsActivity).execute()
            }
            if (user != null && user.isSignedInToYP) {
                // download profile again just in case user hasn't verified email yet
                if (needsVerification && !user.profile.verified) {
                    val profileTask = UserProfileTask(this@BusinessReviewsActivity).apply {
                        setAccessToken(user.accessToken)
                    }
                    try {
                        var profile: UserProfile? = profileTask.execute()
                        if (profile != null) {
                            if (!profile.verified) {
                                // user has not yet verified email address
                                val dialogTask: DialogTask = DialogTask(this@BusinessReviewsActivity)
                                if (!dialogTask.isDialogInForeground) {
                                    dialogTask.apply {
                                        setDialog(ResendEmailConfirmationDialog::class.java)
                                        setFlag("hideWelcome", true)
                                    }
                                    try {
                                        dialogTask.execute()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                // An unverified profile stops the launch after the
                                // resend-confirmation dialog, which is shown only when no dialog
                                // is already in the foreground.
                                return
                            } else {
                                // update user profile
                                user.profile = profile
                                Data.appSession().user = user
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Also reached when the profile fetch throws or returns null, so those cases still
                // launch.
                execUI(TASK_LAUNCH_ACTIVITY, *params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun viewReview(index: Int) {
        var intent: Intent = ReviewDetailIntent(this@BusinessReviewsActivity).apply {
            setBusiness(mBusiness)
            setReviews(mReviews as ArrayList<Review>?)
            setReviewPosition(index)
        }
        // Request code 1 brings the possibly edited list back through onActivityResult.
        startActivityForResult(intent, 1)
    }

    /**
     * getItem and getItemId carry no data; rows are bound and clicked purely by position in
     * mReviews.
     */
    private inner class ReviewsListAdapter : ListAdapter {
        override fun getCount(): Int {
            return if (mReviews != null) mReviews!!.size else 0
        }

        override fun getItem(index: Int): Any? {
            return null
        }

        override fun getItemId(index: Int): Long {
            return 0
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun getView(index: Int, view: View?, parent: ViewGroup): View {
            var view: View? = view
            if (view == null) {
                // A new ReviewListItem is created only when the list offers no view to reuse.
                view = ReviewListItem(this@BusinessReviewsActivity)
            }
            if (mReviews != null) {
                try {
                    val review: Review? = mReviews!!.get(index)
                    if (view is ReviewListItem) {
                        view.showYourReview(true)

                        if (mBusiness != null) {
                            (view as ReviewListItem).setBusiness(mBusiness!!)
                            (view as ReviewListItem).setBusinessName(mBusiness!!.name)
                        }
                        (view as ReviewListItem).setData(
                            this@BusinessReviewsActivity,
                            supportFragmentManager,
                            review,
                            index
                        )
                        // The row's own click listener also calls viewReview, alongside the list's
                        // onItemClick.
                        view.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                viewReview(index)
                            }
                        })
                        // The tag is reset on every bind because recycled views move between
                        // positions.
                        view?.setTag(index)
                    }
                } catch (e: IndexOutOfBoundsException) {
                    // An out-of-range index leaves the view unbound, so a reused view keeps its
                    // previous content.
                    e.printStackTrace()
                }
            }
            return view!!
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getItemViewType(index: Int): Int {
            return 0
        }

        override fun isEmpty(): Boolean {
            return getCount() == 0
        }

        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        override fun isEnabled(index: Int): Boolean {
            return true
        }

        /**
         * Holds only one observer; a later registration replaces the earlier one.
         */
        override fun registerDataSetObserver(observer: DataSetObserver) {
            mListobserver = observer
        }

        /**
         * Clears the slot whichever observer is passed.
         */
        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            mListobserver = null
        }
    }

    private inner class BppBroadcastReceiver(private val mContext: Context) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // helpful vote
            if (intent.action == YPBroadcast.REVIEW_HELPFUL_EDITED || intent.action == YPBroadcast.REVIEW_FOLLOW_UNFOLLOW_CHANGED) {
                val businessYpId = mBusiness?.impression?.ypId
                // Only votes for this business trigger a redraw, posted to the UI thread.
                if (businessYpId == intent.getStringExtra("BUSINESS_YPID")) {
                    runOnUiThread {
                        mListobserver?.onChanged()
                    }
                }
            } else if (intent.action == YPBroadcast.REVIEW_EDITED) {
                if (intent.hasExtra("bundle")) {
                    // The edited business from the bundle replaces mBusiness.
                    mBusiness =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            intent.getBundleExtra("bundle")
                                ?.getParcelable("BUSINESS", Business::class.java)
                        else
                            (intent.getBundleExtra("bundle") as Bundle).getParcelable("BUSINESS")
                    // Position 0 is treated as the user's own review and is replaced by the first
                    // review of the edited business.
                    mReviews?.let {
                        var review =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent.getBundleExtra("bundle")?.getParcelable("BUSINESS", Business::class.java)?.reviews?.let {
                                    it[0]
                                }
                            } else {
                                (intent.getBundleExtra("bundle") as Bundle).getParcelable<Business?>("BUSINESS")?.reviews?.let {
                                    it[0]
                                }
                            }
                        it.set(0, review)
                    }
                    // The rating is copied from the business's currentReview into position 0, and
                    // that entry then becomes the currentReview. A null currentReview or rating
                    // throws here.
                    mReviews!!.get(0)?.rating = mBusiness?.currentReview?.rating!!
                    mBusiness?.currentReview = mReviews!!.get(0)
                    mReviews!!.get(0)?.rating = mBusiness?.currentReview?.rating!!
                    if (mListobserver != null) {
                        mListobserver!!.onChanged()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Task ids passed to execBG and execUI and matched in runTask.
         */
        private const val TASK_DOWNLOAD_REVIEWS: Int = 0
        private const val TASK_UPDATE_UI: Int = 1
        private const val TASK_LISTVIEW_READY: Int = 2
        private const val TASK_SIGN_IN_BEFORE_LAUNCH: Int = 4
        private const val TASK_LAUNCH_ACTIVITY: Int = 5
    }
}
