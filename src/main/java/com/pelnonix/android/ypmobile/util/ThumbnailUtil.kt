/*
 * Picks one of six default thumbnails for a business from the first character of its name, and
 * gives business photo views a bordered background. The list lives in the companion object and is
 * filled by the private constructor. Only the lazily created instance getter calls that
 * constructor, so the list gets its six entries once.
 */
package com.pelnonix.android.ypmobile.util

import android.content.Context
import android.text.TextUtils

import androidx.core.content.res.ResourcesCompat

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.DefaultThumbnail
import com.pelnonix.android.ypmobile.view.YPNetworkImageView

import kotlin.math.abs

class ThumbnailUtil private constructor() {
    private fun initDefaultThumbnails() {
        thumbnailList.add(
            DefaultThumbnail(
                R.drawable.ic_srp_default_thumbnail_1,
                "http://images.example/assets/ic_building_1_normal.jpg"
            )
        )
        thumbnailList.add(
            DefaultThumbnail(
                R.drawable.ic_srp_default_thumbnail_2,
                "http://images.example/assets/ic_building_2_normal.jpg"
            )
        )
        thumbnailList.add(
            DefaultThumbnail(
                R.drawable.ic_srp_default_thumbnail_3,
                "http://images.example/assets/ic_building_3_normal.jpg"
            )
        )
        thumbnailList.add(
            DefaultThumbnail(
                R.drawable.ic_srp_default_thumbnail_4,
                "http://images.example/assets/ic_building_4_normal.jpg"
            )
        )
        thumbnailList.add(
            DefaultThumbnail(
                R.drawable.ic_srp_default_thumbnail_5,
                "http://images.example/assets/ic_building_5_normal.jpg"
            )
        )
        thumbnailList.add(
            DefaultThumbnail(
                R.drawable.ic_srp_default_thumbnail_6,
                "http://images.example/assets/ic_building_6_normal.jpg"
            )
        )
    }

    fun addBackgroundBorder(businessPhoto: YPNetworkImageView, context: Context): YPNetworkImageView {
        // Adds 8dp of bottom padding under the image, converted to pixels for the given context.
        businessPhoto.setPadding(
            0, 0, 0, ViewUtil.convertDp(8, context)
        )
        businessPhoto.background =
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.bg_srp_image_with_border, null
            )
        return businessPhoto
    }

    /**
     * Character.getNumericValue maps digits to 0-9 and letters to 10-35, and returns a negative
     * value for other characters; abs of the remainder keeps the index in 0..5. For example,
     * "Bakery" gives 11 % 6 = 5, "&Co" gives abs(-1 % 6) = 1, and an empty name gives 0.
     */
    fun getDefaultThumbnail(businessName: String): DefaultThumbnail {
        val index = if (!TextUtils.isEmpty(businessName)) abs(
            Character.getNumericValue(
                businessName[0]
            ) % 6
        ) else 0
        return thumbnailList[index]
    }

    companion object {
        private var INSTANCE: ThumbnailUtil? = null
        private val thumbnailList: MutableList<DefaultThumbnail> = ArrayList()
        val instance: ThumbnailUtil
            get() {
                if (INSTANCE == null) INSTANCE = ThumbnailUtil()
                return INSTANCE!!
            }
    }

    init {
        initDefaultThumbnails()
    }
}
