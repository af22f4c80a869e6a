/*
 * Shows a business's own reviews in a fragment. onCreate reads the parcelled Business from the
 * arguments, copies its reviews into ypReviews and notes whether TripAdvisor has any reviews, and
 * onViewCreated then runs setupYPReviews on the inflated layout. setupYPReviews toggles the
 * overall-rating row, the empty-state layout and the review list, and setReviewResults fills the
 * list with one ReviewListItem per review. Each row's view id is its index, which the click
 * listener passes to viewReview to open the detail screen at that position. updateReviews swaps in
 * a new Business and redraws through the kept mView, while onReviewUpdate replaces one review and
 * rebinds its matching row.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.view.children
import androidx.fragment.app.Fragment

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Review
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent
import com.pelnonix.android.ypmobile.view.ReviewListItem

import java.util.Arrays

class YPReviewsFragment : Fragment() {
    /**
     * True only when the business carries TripAdvisor data with a review count above zero; it then
     * keeps the YP overall rating row hidden.
     */
    private var mTripAdvisorReviewsAvailable = false
    private var mBusiness: Business? = null
    /**
     * Index-aligned with the rows of the review list, so a row's view id doubles as a position
     * here; null entries are allowed and give rows with no tag.
     */
    private var ypReviews: ArrayList<Review?>? = null
    /**
     * Kept from onCreateView so updateReviews can redraw later; it stays null until the layout is
     * inflated.
     */
    private var mView: View? = null
    private var mContext: Context? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Cleared again in onDetach, so viewReview, which reads it with !!, needs the fragment
        // attached.
        mContext = getActivity()
    }

    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps mBusiness and ypReviews across configuration changes; onCreate
        // does not run again then, so onAttach is what refreshes mContext.
        retainInstance = true
        // The arguments must hold a Business under this key, or every later mBusiness!! throws.
        mBusiness = requireArguments().getParcelable("business_object")
        mContext = getActivity()
        // A null reviews array becomes an empty list, so ypReviews!! below never meets null; the
        // new list holds the same Review objects as the array.
        ypReviews = if (mBusiness!!.reviews != null) {
            ArrayList(Arrays.asList(*mBusiness!!.reviews))
        } else {
            ArrayList()
        }

        if (mBusiness!!.tripAdvisor != null) {
            if (mBusiness!!.tripAdvisor.reviewCount > 0) {
                mTripAdvisorReviewsAvailable = true
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_yp_reviews, container, false)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupYPReviews(view)
        view.tag = "YPREVIEW"
    }

    private fun setupYPReviews(v: View?) {
        // The overall rating row is only shown for YP ratings when no TripAdvisor reviews exist
        if (mTripAdvisorReviewsAvailable || mBusiness!!.ratingCount <= 0) {
            val ll = if (v != null) v.findViewById<View>(R.id.business_mip_overall_rating_row) else null
            ll?.visibility = View.GONE
            val separator = if (v != null) v.findViewById<View>(R.id.bottom_divider) else null
            separator?.visibility = View.GONE
        } else {
            val ll = if (v != null) v.findViewById<View>(R.id.business_mip_overall_rating_row) else null
            ll?.visibility = View.VISIBLE
            val reviews = if (v != null) v.findViewById<RatingBar>(R.id.business_mip_overall_rating) else null
            // The average becomes the star fill, and secondaryProgress is cleared so only the
            // primary fill shows.
            reviews?.rating = mBusiness!!.averageRating.toFloat()
            reviews?.secondaryProgress = 0

            val reviewsCount = if (v != null) v.findViewById<TextView>(R.id.business_mip_overall_rating_count) else null
            if (mBusiness!!.ratingCount > 0 && reviewsCount != null) {
                // With a ratingCount of 12 this shows "(12)".
                reviewsCount.text = "(" + mBusiness!!.ratingCount + ")"
            }

            val separator = if (v != null) v.findViewById<View>(R.id.bottom_divider) else null
            separator?.visibility = View.VISIBLE
        }

        // The empty-state layout and the list are mutually exclusive: with an empty ypReviews it
        // shows and the list is hidden, otherwise the list is rebuilt.
        val vNoReviews = if (v != null) v.findViewById<View>(R.id.no_reviews_layout) else null
        if (vNoReviews != null) {
            vNoReviews.visibility =
                if (ypReviews!!.size == 0) View.VISIBLE else View.GONE
        }

        if (ypReviews!!.size > 0) {
            setReviewResults(ypReviews!!, v)
        } else {
            val reviews = if (v != null) v.findViewById<View>(R.id.business_mip_reviews_list) else null
            reviews?.visibility = View.GONE
        }
    }

    private fun setReviewResults(reviews: ArrayList<Review?>, v: View?) {
        // The list is cleared first, so calling this again rebuilds the rows rather than appending
        // to them.
        requireActivity().runOnUiThread {
            val mReviewsList = if (v != null) v.findViewById<LinearLayout>(R.id.business_mip_reviews_list) else null
            mReviewsList?.visibility = View.VISIBLE
            mReviewsList?.removeAllViews()
            val size = reviews.size
            for (i in 0 until size) {
                val item = ReviewListItem(requireActivity())
                item.showYourReview(true)
                if (mBusiness != null) {
                    // A non-empty business name is used and also attaches the Business to the row;
                    // otherwise each row falls back to its review's own businessName.
                    if (!TextUtils.isEmpty(mBusiness!!.name)) {
                        item.setBusinessName(mBusiness!!.name)
                        item.setBusiness(mBusiness!!)
                    } else {
                        item.setBusinessName(reviews[i]?.businessName)
                    }
                } else {
                    item.setBusinessName(reviews[i]?.businessName)
                }
                if (reviews[i] != null) {
                    // Stamps each review with the business's ypId as an Int, or 0 when the
                    // impression or ypId is missing; this changes the shared Review objects.
                    reviews[i]!!.ypid = mBusiness?.impression?.ypId?.toInt() ?: 0
                }
                item.setData(
                    requireActivity(), childFragmentManager, reviews[i], i
                )
                // The index stored as id is read back by onClickListener to choose the position
                // for viewReview; the tag holds the review id.
                item.id = i
                item.tag = reviews[i]?.id
                item.setOnClickListener(onClickListener)
                mReviewsList?.addView(item)
            }
        }
    }

    private fun viewReview(position: Int) {
        // Hands the detail screen the whole list, the total from ratingCount and the tapped
        // position; it is started from the activity, so the result arrives there with request code
        // 0.
        val intent = ReviewDetailIntent(mContext!!)
        val businessBundle = Bundle()
        businessBundle.putParcelable("business", mBusiness)
        intent.putExtra("business", businessBundle)
        intent.setReviews(ypReviews as ArrayList<Review>?)
        intent.setReviewsTotal(mBusiness!!.ratingCount)
        intent.setReviewSource(0)
        intent.setReviewPosition(position)
        requireActivity().startActivityForResult(intent, 0)
    }

    fun onReviewUpdate(reviewUpdate: Review?, position: Int) {
        // Positions at or past the list end are ignored. Rows are matched by review id rather than
        // by position, and a matching row is rebound with its child index.
        if (ypReviews!!.size > position) {
            val view = getView()
            val reviewsLayout =
                if (view != null) view.findViewById<LinearLayout>(R.id.business_mip_reviews_list) else null
            if (ypReviews != null) {
                ypReviews!![position] = reviewUpdate
            }
            if (reviewsLayout != null) {
                val childrenList = reviewsLayout.children
                var i = 0
                for (view in childrenList) {
                    // Each child is expected to be a ReviewListItem, as setReviewResults adds
                    // nothing else to this layout.
                    val rowItem = view as ReviewListItem
                    if (reviewUpdate?.id == rowItem.review?.id) {
                        rowItem.setData(
                            requireActivity(), childFragmentManager, reviewUpdate, i
                        )
                    }
                    i++
                }
            }
        }
    }

    private val onClickListener: View.OnClickListener
        get() = View.OnClickListener { v -> viewReview(v.id) }

    fun updateReviews(business: Business) {
        mBusiness = business
        // As in onCreate, null reviews become an empty list. If onCreateView has not run yet,
        // mView is null, and only the view lookups are skipped.
        ypReviews = if (business.reviews != null) {
            ArrayList(Arrays.asList(*business.reviews))
        } else {
            ArrayList()
        }
        setupYPReviews(mView)
    }
}
