/*
 * Builds the bitmap icon for a gas station map marker. setData picks a layout from the station
 * kind and price indicator: a category marker for non-gas businesses, a best marker or a regular
 * marker, each in a large or small size. It sets the price text, pin background and logo, draws
 * the view into a bitmap for the marker and tags the marker with the station. After the first
 * render the view stores itself in one of two fields, and later calls redraw that stored view
 * instead of rebuilding it.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.GasStation
import com.pelnonix.android.ypmobile.util.UIUtil
import java.util.Locale

class GasMapMarkerView(context: Context) : FrameLayout(context) {
    /**
     * Both fields hold this same view once it has been rendered at regular or large size; while
     * either is non-null, setData only redraws the stored view.
     */
    var mRegularTagSet: View? = null
    var mLargeTagSet: View? = null

    private fun init(context: Context) {
        FrameLayout.inflate(context, R.layout.view_gas_map_marker, this)
    }

    fun setData(station: GasStation?, fuelCode: String?, marker: Marker, adjMarker: Boolean, resourceId: Int) {
        if (station != null) {
            // Only the first render inflates and binds; a null station does nothing at all.
            if (mRegularTagSet == null && mLargeTagSet == null) {
                val ric = station.getPriceIndicator(fuelCode)

                if (!station.isGasStation) {
                    this.removeAllViews()
                    FrameLayout.inflate(context, R.layout.view_gas_map_category_marker, this)
                    // Category markers and large markers get z-index 1 and small ones get 0, so
                    // larger markers draw above regular ones.
                    marker.zIndex = 1f

                } else if (ric.equals("Best", ignoreCase = true)) {
                    this.removeAllViews()
                    if (adjMarker) {
                        FrameLayout.inflate(context, R.layout.view_gas_map_best_marker_large, this)
                        marker.zIndex = 1f
                    } else {
                        FrameLayout.inflate(context, R.layout.view_gas_map_best_marker, this)
                        marker.zIndex = 0f
                    }
                    val priceIndication = findViewById<TextView>(R.id.gas_map_best_text)
                    priceIndication.text = station.getPriceIndicator(fuelCode).uppercase(Locale.getDefault())
                } else {
                    //this is an else case for regular gas stations
                    if (adjMarker) {
                        this.removeAllViews()
                        FrameLayout.inflate(context, R.layout.view_gas_map_marker_large, this)
                        marker.zIndex = 1f
                    } else {
                        // The small regular marker keeps the layout inflated in init, so no views
                        // are removed.
                        marker.zIndex = 0f
                    }
                }

                // Every layout inflated above must contain these two ids, because both are used
                // without null checks.
                val gasPrice = findViewById<TextView>(R.id.gas_map_marker_text)
                val gasLogo = findViewById<ImageView>(R.id.gas_logo)

                if (station.isGasStation) {
                    gasPrice.text = UIUtil.formatGasPrice(station, fuelCode)
                    // Pin backgrounds follow the indicator, ignoring case: Best, Great and Good
                    // have their own pins, any other value gets the regular pin, and adjMarker
                    // selects the large or small version.
                    if (ric.equals("Best", ignoreCase = true)) {
                        setBackgroundResource(if (adjMarker) R.drawable.ic_pin_best_lrg else R.drawable.ic_pin_best_sml)
                    } else if (ric.equals("Great", ignoreCase = true)) {
                        setBackgroundResource(if (adjMarker) R.drawable.ic_pin_great_lrg else R.drawable.ic_pin_great_sml)
                    } else if (ric.equals("Good", ignoreCase = true)) {
                        setBackgroundResource(if (adjMarker) R.drawable.ic_pin_good_lrg else R.drawable.ic_pin_good_sml)
                    } else {
                        setBackgroundResource(if (adjMarker) R.drawable.ic_pin_regular_lrg else R.drawable.ic_pin_regular_sml)
                    }
                } else {
                    setBackgroundResource(if (adjMarker) R.drawable.ic_ad_map_pin_lrg else R.drawable.ic_ad_map_pin_sml)
                }
                gasLogo.setImageResource(resourceId)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(createBitmap()))
                // The marker's tag carries the station this icon was drawn for.
                marker.tag = station

                if (adjMarker) {
                    // Only the field for the size just drawn is set, and the other stays null.
                    mLargeTagSet = this
                } else {
                    mRegularTagSet = this
                }

            } else {
                // The cached branch redraws the stored view for the requested size and leaves the
                // marker's tag and z-index unchanged.
                if (adjMarker) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(ViewUtil.createBitmapFromView(mLargeTagSet!!)))
                } else {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(ViewUtil.createBitmapFromView(mRegularTagSet!!)))
                }
            }
        }
    }

    fun createBitmap(): Bitmap? {
        // Draws the view as it currently is; setData calls this only after every field has been
        // bound.
        return ViewUtil.createBitmapFromView(this)
    }

    init {
        init(context)
    }
}
