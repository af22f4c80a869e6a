/*
 * Turns up to five TripAdvisor reviews of the business passed in the fragment arguments into
 * Review objects during onCreate, and then lists them in onViewCreated. Each row is a
 * ReviewListItem whose view id is its list position. The shared click listener uses that id to
 * open the review detail screen at that position. A separate link opens the full TripAdvisor
 * review page in a web view, and it appears only when the business has more than five reviews.
 * setRetainInstance keeps the converted list across configuration changes.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.data.TripAdvReview
import com.pelnonix.android.ypmobile.data.UserProfile
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.view.ReviewListItem

class TAReviewsFragment : Fragment() {
    private var mBusiness: Business? = null
    /**
     * Set in onAttach and cleared in onDetach. viewReview dereferences it with !!, so it is only
     * valid while the fragment is attached.
     */
    private var mContext: Context? = null
    private var taReviews: ArrayList<Review>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRetainInstance(true)
        // The arguments must exist and hold the business under "business_object".
        mBusiness = requireArguments().getParcelable("business_object")
        mContext = getActivity()
        taReviews = ArrayList()
        if (mBusiness != null && mBusiness?.tripAdvisor != null && mBusiness?.tripAdvisor?.reviews != null) {
            var i = 0
            // At most five TripAdvisor reviews are shown
            while (i < mBusiness?.tripAdvisor?.reviews!!.size && i < 5) {
                val review = Review()
                convertToBusinessReview(mBusiness?.tripAdvisor?.reviews!!.get(i), review, i)
                taReviews!!.add(review)
                i++
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ta_reviews, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setReviewResults(taReviews, view)
        view.tag = "TAREVIEW"
    }

    /**
     * Copies the TripAdvisor fields into the given Review. authorUserId is set to the list
     * position, so the third review gets "2". Nothing is copied when either argument is null.
     */
    private fun convertToBusinessReview(tripAdvReview: TripAdvReview?, review: Review?, index: Int) {
        if (tripAdvReview != null && review != null) {
            val userProfile = UserProfile()
            userProfile.displayName = tripAdvReview.userName
            userProfile.avatarUrl = tripAdvReview.avatarUrlLarge
            review.userProfile = userProfile
            review.authorName = tripAdvReview.userName
            review.body = tripAdvReview.text
            review.createdAt = tripAdvReview.publishedDate
            review.rating = java.lang.Double.valueOf(tripAdvReview.rating).toDouble()
            review.subject = tripAdvReview.title
            review.authorUserId = index.toString()
        }
    }

    /**
     * Each read of this getter builds a new listener. Any click that is not on the see-more link
     * is treated as a review row, and the view id is used as the row index.
     */
    private val onClickListener: View.OnClickListener
        private get() = View.OnClickListener { v ->
            if (v.id == R.id.bpp_ta_see_more_reviews) {
                launchTAWebView()
                BPPLogging.logClick(context, R.id.bpp_ta_see_more_reviews, mBusiness)
            } else {
                viewReview(v.id)
            }
        }

    private fun launchTAWebView() {
        val webIntent = WebViewIntent(requireContext())
        // Uses the business's own TripAdvisor reviews URL, and falls back to the ta_web_url string
        // resource when the business has no TripAdvisor data.
        webIntent.setUrl(
            if (mBusiness!!.tripAdvisor != null) mBusiness!!.tripAdvisor.reviewsUrl else resources.getString(
                R.string.ta_web_url
            )
        )
        webIntent.setTitle(resources.getString(com.pelnonix.android.ypmobile.R.string.mip_trip_advisor_reviews_webview_title))
        requireContext().startActivity(webIntent)
    }

    private fun setReviewResults(reviews: ArrayList<Review>?, view: View) {
        val reviewList = view.findViewById<LinearLayout>(R.id.business_mip_reviews_list)
        reviewList.setVisibility(View.VISIBLE)
        val reviewCount = reviews!!.size
        for (i in 0 until reviewCount) {
            val reviewItem = ReviewListItem(requireActivity())
            reviewItem.setReviewSource(1)
            reviewItem.setData(requireActivity(), childFragmentManager, reviews[i], i)
            // The row's id is its position (0 to count-1), which viewReview later uses as the
            // review position.
            reviewItem.setId(i)
            reviewItem.setTag(reviews[i]?.id)
            reviewItem.setOnClickListener(onClickListener)
            reviewList.addView(reviewItem)
        }
        val seeMoreReviews = view.findViewById<View>(R.id.bpp_ta_see_more_reviews) as TextView
        // The link is shown only when the total exceeds the five listed rows. With reviewCount 12
        // it is visible, and with 5 it stays hidden.
        if (mBusiness!!.tripAdvisor != null && mBusiness!!.tripAdvisor.reviewCount > 5) {
            seeMoreReviews.visibility = View.VISIBLE
            seeMoreReviews.setOnClickListener(onClickListener)
        } else {
            seeMoreReviews.visibility = View.GONE
        }
    }

    private fun viewReview(index: Int) {
        val reviewDetailIntent = ReviewDetailIntent(mContext!!)
        reviewDetailIntent.setBusiness(mBusiness)
        // The total is capped at 5 to match the converted list. With 8 TripAdvisor reviews it
        // sends 5, and with 3 it sends 3.
        val reviewCount =
            if (mBusiness!!.tripAdvisor != null) mBusiness!!.tripAdvisor.reviews.size else 0
        reviewDetailIntent.setReviews(taReviews)
        if (reviewCount > 5) {
            reviewDetailIntent.setReviewsTotal(5)
        } else {
            reviewDetailIntent.setReviewsTotal(reviewCount)
        }
        reviewDetailIntent.setReviewSource(1)
        reviewDetailIntent.setReviewPosition(index)
        startActivity(reviewDetailIntent)
    }

}
