/*
 * Shows a business's coupons, or its related coupons when the related_coupon argument is set, as a
 * vertical list of CouponListItem views. Only the first three start visible. When there are more
 * than three, a label and icon toggle the rest. Tapping a coupon opens the coupon detail screen
 * for request code 105 with the whole array and the tapped index. A returned coupon replaces that
 * array entry. Arguments must come from newInstance, because onCreate reads them before
 * onCreateView builds the list from the chosen array.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessCoupon
import com.pelnonix.android.ypmobile.databinding.FragmentBppCouponsBinding
import com.pelnonix.android.ypmobile.intent.CouponMIPIntent
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.view.CouponListItem

class BPPCouponsFragment : Fragment(), View.OnClickListener {
    private var mBusiness: Business? = null
    private lateinit var binding: FragmentBppCouponsBinding
    private var mIsRelatedCoupon = false
    /**
     * Holds either the coupons or the related coupons, chosen in onCreate; onActivityResult may
     * replace entries in place.
     */
    private var mCouponsArray: Array<BusinessCoupon?>? = null
    /**
     * True while every coupon is shown; false shows only the first three.
     */
    private var mCouponExpanded = false

    /**
     * The view id is set to the coupon's index, which onClick sends to the detail screen as the
     * selected position; only indices 0 to 2 start visible.
     */
    private fun addCouponView(coupon: BusinessCoupon?, i: Int, layout: LinearLayout) {
        val couponView = CouponListItem(requireActivity())
        couponView.setData(coupon!!)
        couponView.id = i
        couponView.setOnClickListener(this)
        couponView.visibility = if (i < 3) View.VISIBLE else View.GONE
        layout.addView(couponView)
    }

    /**
     * Children 0 to 2 stay as they are; every later child is shown or hidden according to
     * mCouponExpanded.
     */
    private fun changeVisibility() {
        if (mCouponExpanded) {
            for (i in 3 until binding.bppCouponContainer.childCount) {
                val view = binding.bppCouponContainer.getChildAt(i)
                view.visibility = View.VISIBLE
            }
        } else {
            for (i in 3 until binding.bppCouponContainer.childCount) {
                val view = binding.bppCouponContainer.getChildAt(i)
                view.visibility = View.GONE
            }
        }
    }

    private fun handleShowAll() {
        if (!mCouponExpanded) {
            mCouponExpanded = true
            changeVisibility()
            binding.bppCouponViewAllTop.text = getString(R.string.bpp_coupon_show_less)
            binding.couponMoreIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_bpp_hours_chevron_up
                )
            )
        } else {
            mCouponExpanded = false
            changeVisibility()
            // Collapsing restores the count label, for example "Show all 5" for five coupons.
            binding.bppCouponViewAllTop.text = "Show all %s".format(mCouponsArray!!.size)
            binding.couponMoreIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_bpp_hours_chevron_down
                )
            )
        }
    }

    private fun setupCouponsView() {
        val coupons = mCouponsArray!!
        mCouponExpanded = false
        // The toggle appears only above three coupons; with five coupons, children 3 and 4 start
        // hidden.
        if (coupons.size > 3) {
            binding.bppCouponViewAllTop.text = "Show all %s".format(coupons.size)
            binding.bppCouponViewAllTop.visibility = View.VISIBLE
            binding.bppCouponViewAllTop.setOnClickListener(this)
            binding.couponMoreIcon.visibility = View.VISIBLE
            binding.couponMoreIcon.setOnClickListener(this)
        }
        for (index in coupons.indices) {
            val coupon = coupons[index]
            addCouponView(coupon, index, binding.bppCouponContainer)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 105 matches the request code used in onClick. The returned coupon replaces the entry at
        // its index (default 0), so the next launch passes the updated coupon. The list views are
        // not rebuilt.
        if (requestCode == 105 && data != null) {
            val coupon = data.getParcelableExtra<BusinessCoupon>(CouponMIPIntent.getKEY_COUPON())
            val index = data.getIntExtra(CouponMIPIntent.getKEY_COUPON_INDEX(), 0)
            if (mCouponsArray != null) {
                mCouponsArray!![index] = coupon
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Coupon views have no layout id and carry their index as id instead, so every click
            // that is not on a toggle control opens the detail screen.
            R.id.bpp_coupon_view_all_top, R.id.coupon_more_icon -> handleShowAll()
            else -> {
                val intent = CouponMIPIntent(context)
                // Casts to a non-null element type because CouponMIPIntent takes
                // Array<BusinessCoupon>.
                intent.setCoupons(mCouponsArray as Array<BusinessCoupon>?)
                intent.setCouponIndex(v.id)
                startActivityForResult(intent, 105)
                BPPLogging.logClick(context, R.id.bpp_coupon_list_item, mBusiness)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBusiness = requireArguments().getParcelable("business")
        mIsRelatedCoupon = requireArguments().getBoolean("related_coupon")
        // A missing "business" argument fails here through !!.
        mCouponsArray = if (mIsRelatedCoupon) {
            mBusiness!!.relatedCoupons
        } else {
            mBusiness!!.coupons
        }
        val bundle = Bundle()
        bundle.putParcelable("business", mBusiness)
        bundle.putBoolean("related_coupon", mIsRelatedCoupon)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflated without the container; the root is returned for the fragment manager to attach.
        binding = FragmentBppCouponsBinding.inflate(layoutInflater)
        setupCouponsView()

        return binding.root
    }

    companion object {
        /**
         * The "business" and "related_coupon" keys must match the ones onCreate reads.
         */
        fun newInstance(business: Business?, isRelatedCoupon: Boolean): BPPCouponsFragment {
            val fragment = BPPCouponsFragment()
            val args = Bundle()
            args.putParcelable("business", business)
            args.putBoolean("related_coupon", isRelatedCoupon)
            fragment.arguments = args
            return fragment
        }
    }
}
