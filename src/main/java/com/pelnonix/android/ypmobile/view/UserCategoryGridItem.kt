/*
 * Builds one grid cell for a user's favorite category, or an add button when the constructor flag
 * is set. The flag picks which layout is inflated and sets the right padding. After construction,
 * callers fill the cell with either setData, for one category, or setDataAllFavorite, for the
 * all-favorites total. Both methods look up the photo and label views by id each time and bring
 * the label in front of the photo.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.FavoriteCategory
import com.pelnonix.android.ypmobile.util.PhotoUtil

class UserCategoryGridItem : RelativeLayout {

    private lateinit var mContext: Context

    constructor(context: Context, isAddButton: Boolean) : super(context) {
        init(context, isAddButton)
    }

    private fun init(context: Context, isAddButton: Boolean) {
        mContext = context
        // Only the label lookup below is null-safe, so a layout without that label id still
        // inflates without failing here.
        View.inflate(mContext, if (isAddButton) R.layout.griditem_add_collection else R.layout.griditem_user_category, this)
        val label = findViewById<TextView>(R.id.category_favorite_griditem_label)
        label?.background = ResourcesCompat.getDrawable(
            mContext.resources,
            R.drawable.bg_round_rect_black_hollow,
            null
        )

        // Right padding is 20 dp for the add button and 6 dp for a category cell; the other sides
        // are zero.
        setPadding(0, 0, ViewUtil.convertDp(if (isAddButton) 20 else 6, mContext), 0)
        ViewUtil.adjustTextViewMargins(this)
    }

    /**
     * Before choosing a source, this clears the photo view's padding and background so that values
     * left from an earlier bind do not remain.
     */
    private fun setThumbnailPhoto(item: FavoriteCategory) {
        val photoView = findViewById<YPNetworkImageView>(R.id.category_favorite_griditem_photo)
        photoView.setPadding(0, 0, 0, 0)
        photoView.background = null

        // An icon gets a 190x140 CDN image and a white-outlined label with white text. With no
        // icon, the cell uses the local collections drawable, a black-outlined label and no photo
        // foreground.
        if (!TextUtils.isEmpty(item.icon)) {
            photoView.setImageGlideDownload(mContext, PhotoUtil.getCDNPhotoUrl(item.icon, 190, 140, true))
            findViewById<TextView>(R.id.category_favorite_griditem_label).apply {
                setTextColor(resources.getColor(android.R.color.white))
                setBackgroundResource(R.drawable.bg_round_rect_white_hollow)
                bringToFront()
            }
        } else {
            photoView.setLocalDrawableResource(R.drawable.bg_category_user_collections)
            findViewById<TextView>(R.id.category_favorite_griditem_label).apply {
                background = context.getDrawable(R.drawable.bg_round_rect_black_hollow)
            }
            findViewById<YPNetworkImageView>(R.id.category_favorite_griditem_photo).foreground = null
        }
    }

    fun setData(category: FavoriteCategory) {
        setThumbnailPhoto(category)
        findViewById<TextView>(R.id.category_favorite_griditem_label).bringToFront()
        // For example, name "Trips" with count 3 gives "Trips (3)".
        findViewById<TextView>(R.id.category_favorite_griditem_label).text = String.format("%s (%d)", category.name, category.count)
    }

    fun setDataAllFavorite(count: Int) {
        findViewById<YPNetworkImageView>(R.id.category_favorite_griditem_photo).setLocalDrawableResource(R.drawable.bg_category_user_collections)
        findViewById<YPNetworkImageView>(R.id.category_favorite_griditem_photo).foreground = null

        findViewById<TextView>(R.id.category_favorite_griditem_label).apply {
            // For example, a count of 12 gives "All Favorites (12)".
            text = String.format("All Favorites (%d)", count)
            background = ResourcesCompat.getDrawable(context.resources, R.drawable.bg_round_rect_black_hollow, null)
            bringToFront()
        }

    }
}
