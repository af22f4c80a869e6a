/*
 * HomeGasGridItem is a view-binding based quick-search tile for gas on the home screen. It hands
 * its photo and text views to the base class through getImage and getTextView. It shows a station
 * name and a price that is split into a main part and a trailing part, coloured together by
 * setBlackNumber.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.databinding.GriditemHomeGasBinding

class HomeGasGridItem : QuickSearchGridItem {
    override fun getImage(): ImageView {
        return binding.homeGasPhoto
    }
    override fun getTextView(): TextView {
        return binding.homeGasText
    }

    private lateinit var binding: GriditemHomeGasBinding

    constructor(context: Context?) : super(context)

    /**
     * Inflates the binding into this view and gives its root a weight of 1 inside a LinearLayout,
     * with both dimensions wrapping their content.
     */
    override fun init(context: Context?) {
        binding = GriditemHomeGasBinding.inflate(LayoutInflater.from(context), this)
        view = binding.root
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        )
        view?.layoutParams = layoutParams
        ViewUtil.adjustTextViewMargins(getTextView())
    }

    fun setBlackNumber(isBlack: Boolean) {
        // Both price views get the same colour, so the two parts of the split price always match.
        val color = if (isBlack) -0xaaaaaa else -0x9760c8
        binding.homeGasStationPrice.setTextColor(color)
        binding.homeGasStationPriceLastCent.setTextColor(color)
    }

    private var view: View? = null

    fun setStationName(stationName: String?) {
        binding.homeGasStationName.text = stationName
    }

    fun setStationPrice(price: Double) {
        // Prices of zero or below leave the previous text in place. Otherwise the first three
        // characters of the price string go in one view and the rest go in the other: 3.459
        // becomes "3.4" and "59", while 3.0 becomes "3.0" and "".
        if (price > 0) {
            binding.homeGasStationPrice.text = price.toString().subSequence(0,3)
            binding.homeGasStationPriceLastCent.text = price.toString().substring(3)
        }
    }
}
