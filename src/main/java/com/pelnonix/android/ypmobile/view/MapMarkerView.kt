/*
 * A business or gas-station map pin, built by inflating a layout into this view, styling it and
 * then rendering it to a bitmap that becomes the Google Maps marker icon. Each setData overload
 * fills in text, star or logo and background for either the selected (large) or the normal state.
 * It then sets the icon, stores the data object in the marker tag and raises large markers above
 * others with zIndex. After a first styling call, this same view is kept in mLargeTagSet or
 * mRegularTagSet, and later calls that reach the cached branches only re-render it without
 * restyling.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.util.UIUtil

class MapMarkerView(context: Context) : FrameLayout(context) {
    /**
     * Once set, both fields hold this same view, not separate copies, so a bitmap taken from
     * either shows whatever was styled last.
     */
    var mLargeTagSet: View? = null
    var mRegularTagSet: View? = null
    /**
     * Captured from the text view on the first business call, so a later regular-size call can
     * undo the white text set for large markers.
     */
    private var mDefaultTextColors: ColorStateList? = null

    init {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.view_gas_map_marker, this)
    }

    fun createBitmap(): Bitmap {
        return ViewUtil.createBitmapFromView(this)
    }

    fun setData(business: Business?, marker: Marker, large: Boolean, searchTerm: String) {
        if (business == null) {
            // A null business only refreshes the icon from the cached view, which a previous call
            // must have set.
            val view = if (large) mLargeTagSet else mRegularTagSet
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(ViewUtil.createBitmapFromView(view!!)))
        } else {
            // The business layout replaces the gas layout only before anything is cached, so it is
            // inflated once per view.
            if (mRegularTagSet == null && mLargeTagSet == null) {
                removeAllViews()
                inflate(context, R.layout.view_business_map_marker, this)
            }
            val textView = findViewById<TextView>(R.id.bpp_rating)
            if (business.rateable) {
                val rating = business.averageRating
                // A rating of 0.0 reads as "not yet rated": the text becomes the rate_it_ string
                // and the star turns gray, while 4.5 shows "4.5".
                val rateString = if (rating == 0.0) {
                    context.getString(R.string.rate_it_)
                } else {
                    rating.toString()
                }
                textView.text = rateString
                if (business.averageRating == 0.0) {
                    val imageView = findViewById<ImageView>(R.id.bpp_star)
                    imageView.setImageResource(R.drawable.ic_star_gray)
                }
            } else {
                val imageView = findViewById<ImageView>(R.id.bpp_star)
                imageView.setImageResource(R.drawable.ic_star_yellow)
            }
            val defaultColors = mDefaultTextColors ?: textView.textColors.also { mDefaultTextColors = it }
            if (large) {
                textView.setTextColor(UIUtil.getColor(context, android.R.color.white))
            } else {
                textView.setTextColor(defaultColors)
            }
            this.setBackgroundResource(if (large) R.drawable.bg_map_marker_selected else R.drawable.bg_map_marker)
            // The bitmap is taken after text, colors and background are applied, so the icon
            // reflects this call's state.
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(createBitmap()))
            marker.tag = business
            val zIndex: Float
            // zIndex 1 draws selected markers over regular ones at 0.
            if (large) {
                zIndex = 1.0f
                mLargeTagSet = this
            } else {
                zIndex = 0.0f
                mRegularTagSet = this
            }
            marker.zIndex = zIndex
        }
    }

    fun setData(gasStation: GasStation?, searchTerm: String?, marker: Marker, large: Boolean, logoResId: Int, isMapCategory: Boolean) {
        if (gasStation == null) {
            return
        }

        // Styling happens only while nothing is cached; after that the else branch just re-renders
        // the cached view.
        if (mRegularTagSet == null && mLargeTagSet == null) {
            // Non-gas entries swap the inflated gas layout for the category layout; gas stations
            // keep the one inflated in init.
            if (!gasStation.isGasStation) {
                this.removeAllViews()
                inflate(context, R.layout.view_gas_map_category_marker, this)
            }

            val textView = findViewById<TextView>(R.id.gas_map_marker_text)
            val logoIconView = findViewById<ImageView>(R.id.gas_logo)

            if (gasStation.isGasStation) {
                // price text only for gas stations; the logo is set for every marker below
                textView.setText(UIUtil.formatGasPriceWithDollar(gasStation, searchTerm))

                if (large) {
                    textView.setTextColor(UIUtil.getColor(context, android.R.color.white))
                }
            }

            if (gasStation.isGasStation) {
                this.setBackgroundResource(if (large) R.drawable.bg_gas_map_marker_selected else R.drawable.bg_gas_map_marker)
            } else {
                // Category markers use ad pin drawables in place of the gas price bubble.
                this.setBackgroundResource(if (large) R.drawable.ic_ad_map_pin_lrg else R.drawable.ic_ad_map_pin_sml)
            }

            logoIconView.setImageResource(logoResId)
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(createBitmap()))

            marker.tag = gasStation
            val zIndex: Float
            if (large) {
                zIndex = 1.0f
                mLargeTagSet = this
            } else {
                zIndex = 0.0f
                mRegularTagSet = this
            }

            marker.zIndex = zIndex
        } else {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(if (large) ViewUtil.createBitmapFromView(mLargeTagSet!!) else ViewUtil.createBitmapFromView(mRegularTagSet!!)))
        }
    }
}
