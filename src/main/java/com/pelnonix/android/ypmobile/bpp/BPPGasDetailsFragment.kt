/*
 * Shows a gas station's details inside a bottom sheet hosted by BPPActivity. The station and its
 * price ranking come from the fragment arguments in onCreate. After the view exists, onViewCreated
 * tells the host listener and calls setUpGasDetails to fill the price rows, amenity grid and
 * address. The host must implement BPPDetailsFragment.OnDetailFragmentListener and must also be a
 * BPPActivity, because onCreate and onClick cast it to one. setupDirectionsContent and
 * setupGoogleAddressImage work on the binding, so they must only be called after onCreateView has
 * set it.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.ReportPriceActivity
import com.pelnonix.android.ypmobile.data.DirectionsData
import com.pelnonix.android.ypmobile.data.GasPricesRanking
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.databinding.FragmentGasBusinessDetailsBinding
import com.pelnonix.android.ypmobile.intent.DirectionsIntent
import com.pelnonix.android.ypmobile.util.UIUtil

class BPPGasDetailsFragment : Fragment(), View.OnClickListener {
    private var mContext: Context? = null
    private var mGasStation: GasStation? = null
    private var mGasPricesRanking: GasPricesRanking? = null
    private var mCallback: BPPDetailsFragment.OnDetailFragmentListener? = null
    private var mBppViewModel: BPPViewModel? = null

    private lateinit var binding: FragmentGasBusinessDetailsBinding

    /**
     * Matches the amenity label by substring, and the first match wins; for example "ATM and
     * Store" gets the ATM icon.
     */
    private fun getAmenitiesDrawable(amenity: String): Int {
        return if (amenity.contains("ATM")) {
            R.drawable.ic_gas_amenities_atm
        } else if (amenity.contains("Store")) {
            R.drawable.ic_gas_amenities_store
        } else if (amenity.contains("Eatery")) {
            R.drawable.ic_gas_amenities_eatery
        } else if (amenity.contains("Auto Repair")) {
            R.drawable.ic_gas_amenities_repair
        } else if (amenity.contains("Cash Discount")) {
            R.drawable.ic_gas_amenities_cash_discount
        } else if (amenity.contains("Car Wash")) {
            R.drawable.ic_gas_amenities_carwash
        } else if (amenity.contains("24 Hours")) {
            R.drawable.ic_gas_amenities_24_hrs
        } else if (amenity.contains("Emergency")) {
            R.drawable.ic_gas_amenities_emergency
        } else {
            // Zero means no drawable, so setCompoundDrawablesWithIntrinsicBounds leaves an
            // unmatched label without an icon.
            0
        }
    }

    /**
     * Both mGasStation and mGasPricesRanking must be non-null or the !! calls throw. The amenity
     * container is never cleared, so calling this a second time would append duplicate amenity
     * views.
     */
    private fun setUpGasDetails() {
        // Each row gets its grade key, and the divider step below then reads each row's
        // visibility.
        binding.gasPriceRegular.setData(mGasPricesRanking!!, mGasStation!!, "regular")
        binding.gasPriceMidgrade.setData(mGasPricesRanking!!, mGasStation!!, "midgrade")
        binding.gasPricePremium.setData(mGasPricesRanking!!, mGasStation!!, "premium")
        binding.gasPriceDiesel.setData(mGasPricesRanking!!, mGasStation!!, "diesel")


        // collapse the bottom sheet when the map image is tapped
        binding.bppAddressGoogleMap.setOnClickListener(this)

        // add amenities
        var params: ViewGroup.MarginLayoutParams
        if (mGasStation!!.features?.amenities != null) {
            for (i in mGasStation!!.features.amenities!!.indices) {
                val text = TextView(context)
                text.text = mGasStation!!.features.amenities!![i]
                text.setTextColor(requireContext().getColor(R.color.text_color_black55))
                // Weight 1 in both the row and column specs makes each amenity share the grid's
                // space evenly with the others.
                text.layoutParams = GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)
                )
                binding.gasAmenitiesContainer.addView(text)
                text.textSize = 12f
                // The cast works because GridLayout.LayoutParams extends MarginLayoutParams;
                // setMargins then changes that same params object, which the view is already
                // using.
                params = text.layoutParams as ViewGroup.MarginLayoutParams
                // The !! on the element means a null entry in the amenities list throws here.
                val drawable = getAmenitiesDrawable(mGasStation!!.features.amenities!![i]!!)
                text.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
                text.compoundDrawablePadding = ViewUtil.convertDp(12, requireActivity())
                params.setMargins(
                    0,
                    ViewUtil.convertDp(10, requireActivity()),
                    0,
                    ViewUtil.convertDp(10, requireActivity())
                )
            }
        }

        // add Open 24 hours as amenity
        if (mGasStation!!.open24Hours) {
            val text = TextView(context)
            text.layoutParams = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)
            )
            text.setText(R.string.open24hours)
            binding.gasAmenitiesContainer.addView(text)
            text.textSize = 12f
            params = text.layoutParams as ViewGroup.MarginLayoutParams
            text.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_gas_amenities_24_hrs,
                0,
                0,
                0
            )
            text.compoundDrawablePadding = ViewUtil.convertDp(12, requireActivity())
            params.setMargins(
                0,
                ViewUtil.convertDp(10, requireActivity()),
                0,
                ViewUtil.convertDp(10, requireActivity())
            )
        }

        //set visibility if no amenities
        if (binding.gasAmenitiesContainer.childCount == 0) {
            binding.gasAmenitiesTitle.visibility = View.GONE
            binding.gasAmenitiesContainer.visibility = View.GONE
        }

        //remove divider if it is last
        if (binding.gasPriceDiesel.visibility == View.VISIBLE)
            binding.gasPriceDiesel.removeBottomDivider()
        else if (binding.gasPricePremium.visibility == View.VISIBLE)
            binding.gasPricePremium.removeBottomDivider()
        else if (binding.gasPriceMidgrade.visibility == View.VISIBLE)
            binding.gasPriceMidgrade.removeBottomDivider()
        else if (binding.gasPriceRegular.visibility == View.VISIBLE)
            binding.gasPriceRegular.removeBottomDivider()

        // update text view margins
        ViewUtil.adjustTextViewMargins(binding.root)

        binding.bppBusinessAddress.text = UIUtil.formatGasAddress(mGasStation!!)
        binding.bppBusinessAddress.visibility = View.VISIBLE
        binding.bppAddressLayout.isClickable = true
        // The directions intent uses the context stored in onAttach and the current station,
        // including any distance that setupDirectionsContent has written into it.
        binding.bppAddressLayout.setOnClickListener {
            mContext!!.startActivity(
                DirectionsIntent(
                    mContext,
                    mGasStation!!
                )
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // check if the host class implements the listener interface
        try {
            // A host that does not implement the interface fails the cast, and the exception is
            // rethrown with a clearer message.
            mCallback = activity as BPPDetailsFragment.OnDetailFragmentListener?
        } catch (e: ClassCastException) {
            // Could not cast to listener. The host class does not support the callback.
            throw ClassCastException("$activity must implement OnDetailFragmentListener")
        }
    }

    override fun onClick(v: View?) {
        // Only the map image registers this fragment as its listener, so every other view falls
        // through. The map tap requires the host to be a BPPActivity.
        when (v) {
            binding.bppAddressGoogleMap -> {
                (requireActivity() as BPPActivity).collapseBottomSheet()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is looked up by the host's tabId; context is the attached activity, and
        // it must be a BPPActivity.
        mBppViewModel = BPPViewModel.getInstance((context as BPPActivity?)!!.tabId)
        // These keys must match the ones written in newInstance.
        mGasStation = requireArguments().getParcelable("gasStation")
        mGasPricesRanking = requireArguments().getParcelable("gasRanking")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflates with no parent, and the root that is returned becomes the fragment's view.
        binding = FragmentGasBusinessDetailsBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tells the host before the details are filled in; mCallback was set in onAttach.
        mCallback!!.onDetailsDownloaded()
        setUpGasDetails()

        // open the report prices screen
        view.findViewById<View>(R.id.gas_report_prices)
            .setOnClickListener {
                val reportGasPriceIntent = Intent(context, ReportPriceActivity::class.java)
                // Hands the station and ranking to ReportPriceActivity under the extras "biz" and
                // "rank", using request code 1.
                reportGasPriceIntent.putExtra("biz", mGasStation)
                reportGasPriceIntent.putExtra("rank", mGasPricesRanking)
                startActivityForResult(reportGasPriceIntent, 1)
            }
    }

    /**
     * Directions data can still be null when this runs. In that case only the address is shown and
     * the distance line stays hidden.
     */
    fun setupDirectionsContent() {
        binding.bppBusinessAddress.text = UIUtil.formatGasAddress(mGasStation!!)
        binding.bppBusinessAddress.visibility = View.VISIBLE

        val dData: DirectionsData? = mBppViewModel!!.directionsData
        // Writes the distance into the shared station object, so the directions intent and the
        // report intent carry it later.
        if (mGasStation != null && dData != null) {
            mGasStation!!.distance = dData.distance
        }
        // A distance of 300 or more is not shown. For example, a distance of 2.345 with a
        // drivingTime of 754 shows "2.3 mi away - 12 min", assuming drivingTime is an integer type
        // so the division by 60 truncates.
        if (dData != null && dData.distance < 300) {
            val distanceTimeStr = String.format(
                "%.1f mi away - %d min",
                dData.distance,
                dData.drivingTime / 60
            )
            binding.bppAddressDistanceTime.text = distanceTimeStr
            binding.bppAddressDistanceTime.visibility = View.VISIBLE
        }

        binding.bppAddressLayout.isClickable = true
    }

    /**
     * A null bitmap leaves the image as it was. Otherwise Glide center-crops the bitmap and rounds
     * its corners with a radius of 20 pixels.
     */
    fun setupGoogleAddressImage(bitmap: Bitmap?) {
        if (bitmap != null) {
            val requestOptions =
                RequestOptions().transforms(CenterCrop(), RoundedCorners(20))
            Glide.with(requireContext()).load(bitmap).apply(requestOptions)
                .into(binding.bppAddressGoogleMap)
        }
    }

    companion object {
        /**
         * Both values are nullable here, but setUpGasDetails later requires them to be non-null.
         */
        fun newInstance(
            gasStation: GasStation?,
            gasPricesRanking: GasPricesRanking?
        ): BPPGasDetailsFragment {
            val f = BPPGasDetailsFragment()

            val args = Bundle()
            args.putParcelable("gasStation", gasStation)
            args.putParcelable("gasRanking", gasPricesRanking)
            f.arguments = args

            return f
        }
    }
}
