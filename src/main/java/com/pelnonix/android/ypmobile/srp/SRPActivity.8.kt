package com.pelnonix.android.ypmobile.srp

import android.text.method.LinkMovementMethod
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.pelnonix.android.libhelper.google.IAndroidPermissionListener
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.data.Session
import com.pelnonix.android.ypmobile.databinding.ActivitySrpListBinding
import com.pelnonix.android.ypmobile.gas.FilterItemListener
import com.pelnonix.android.ypmobile.listeners.ButtonClickListener
import com.pelnonix.android.ypmobile.srp.listeners.SrpViewModelListener

class SRPActivity : YPContainerActivity(), SrpViewModelListener, View.OnClickListener, Session.Listener,
    IAndroidPermissionListener, FilterItemListener, GoogleMap.OnMarkerClickListener, ViewPager.OnPageChangeListener,
    ButtonClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener {
    private lateinit var binding: ActivitySrpListBinding
    @JvmField
    var mSrpViewModel: SRPViewModel? = null

    override fun showNearByGasSuggestionBar() {
        // Throws if mSrpViewModel is still null. The gas stations string replaces any corrected
        // term already stored, before the bar is shown.
        mSrpViewModel!!.mSearchParameters.correctSearchTerm = getString(R.string.gas_stations)
        binding.srpDidYouMeanTextview.visibility = View.VISIBLE
        binding.srpDidYouMeanTextview.setText(R.string.need_gas_prices_nearby)
        // Passing zeros removes any compound drawables this text view already carries, so the bar
        // shows text only.
        binding.srpDidYouMeanTextview.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        // Lets link spans in the text respond to taps.
        binding.srpDidYouMeanTextview.movementMethod = LinkMovementMethod.getInstance()
        // Taps go to this activity's onClick.
        binding.srpDidYouMeanTextview.setOnClickListener(this)
    }

    companion object
}
