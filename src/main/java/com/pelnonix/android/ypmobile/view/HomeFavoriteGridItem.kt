/*
 * HomeFavoriteGridItem is a home-screen grid tile for one business: it shows a thumbnail, the
 * name, a two-line address and an optional rating with a review count. The tile registers itself
 * as its own click listener. A tap opens the business profile with a shared-element transition on
 * the name and address, then logs a "favorited" business click. setData must be called first,
 * because onClick reads the business stored there.
 */
package com.pelnonix.android.ypmobile.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.YPContainerActivity
import com.pelnonix.android.ypmobile.bpp.BPPUtil
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.log.HomeLogging
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.util.ThumbnailUtil
import com.pelnonix.android.ypmobile.util.UIUtil

class HomeFavoriteGridItem : RelativeLayout, View.OnClickListener {
    private var mContext: Context? = null
    private var mBusiness: Business? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    private fun init(context: Context) {
        mContext = context
        inflate(context, R.layout.griditem_home_favorite_new, this)
        // Adds 6dp of right padding only, converted to pixels for this context's display density.
        setPadding(0, 0, ViewUtil.convertDp(6, context), 0)
        ViewUtil.adjustTextViewMargins(this)
        setOnClickListener(this)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setThumbnailPhoto(biz: Business) {
        val image = findViewById<YPNetworkImageView>(R.id.home_favorite_griditem_photo)
        image.setPadding(0, 0, 0, 0)
        image.setBackgroundResource(R.drawable.bg_round_rect_yellow_border)
        // A downloaded photo is used only when the business allows photo display and a first photo
        // URL exists. getFirstPhotoUrl is evaluated twice, once for this check and once to build
        // the URL.
        if (biz.photosDisplayAllowed && !TextUtils.isEmpty(getFirstPhotoUrl(biz))) {
            // The CDN URL is requested at 190 by 154 with the flag set to true.
            val url = PhotoUtil.getCDNPhotoUrl(getFirstPhotoUrl(biz), 190, 154, true)
            image.setImageGlideDownload(mContext!!, url)
        } else {
            // Falls back to a default thumbnail chosen from the business name. The tag records
            // that thumbnail's local resource id so other code can read which drawable was used.
            PhotoUtil.setDefaultBizThumbnail(mContext, biz.name, image, 45)
            image.tag = ThumbnailUtil.instance.getDefaultThumbnail(biz.name).localResourceId
        }
    }

    /**
     * Uses the business from the last setData call. If setData never ran, a null business is
     * passed to the intent.
     */
    override fun onClick(v: View) {
        val biz = mBusiness
        val intent = BPPIntent(
            mContext,
            BPPUtil.getBPPActivity()
        )
        intent.setBusiness(biz)
        val activity = mContext as YPContainerActivity?
        val options: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
            activity!!,
            Pair.create(
                findViewById(R.id.home_favorite_griditem_name),
                "businessName"
            ), Pair.create(
                findViewById(R.id.home_favorite_griditem_address),
                "businessAddress"
            )
        )
        mContext!!.startActivity(intent, options.toBundle())
        HomeLogging.loggingBusinessClick(mContext, "favorited", mBusiness)
    }

    fun setData(biz: Business, isFavorited: Boolean) {
        mBusiness = biz
        setThumbnailPhoto(biz)
        (findViewById<View>(R.id.home_favorite_griditem_name) as TextView).text = biz.name
        val address = UIUtil.formatBusinessAddressTwoLine(biz)
        (findViewById<View>(R.id.home_favorite_griditem_address) as TextView).text = address
        // The rating row is shown only for rateable businesses with an average above zero. An
        // unrated business has the whole container hidden.
        if (biz.rateable && biz.averageRating > 0) {
            findViewById<View>(R.id.home_favorite_griditem_rating_bar_container).setVisibility(
                View.VISIBLE
            )
            val ratingBar = findViewById<RatingBar>(R.id.home_favorite_griditem_rating)
            ratingBar.rating = biz.averageRating.toFloat()
            // Clears any secondary progress left on the bar from earlier data.
            ratingBar.secondaryProgress = 0
            val rating: String
            // Only counts above 1 take the plural form: 2 gives " 2 Reviews", while 1 gives " 1
            // Review". Both strings start with a space.
            rating = if (biz.ratingCount > 1) String.format(
                " %d Reviews", biz.ratingCount
            ) else String.format(" %d Review", biz.ratingCount)
            (findViewById<View>(R.id.home_favorite_griditem_rating_count) as TextView).text =
                rating
        } else {
            findViewById<View>(R.id.home_favorite_griditem_rating_bar_container).setVisibility(
                View.GONE
            )
        }
    }

    companion object {
        /**
         * Looks first at photos[0], then at mediaData.mdPhotos[0], and returns null when neither
         * has a non-empty fullImagePath. Only the first element of each list is checked: an empty
         * path in photos[0] skips straight to the media list without looking at photos[1].
         */
        private fun getFirstPhotoUrl(biz: Business): String? {
            val photo: Image
            if (biz.photos != null && !biz.photos.isEmpty() && !TextUtils.isEmpty(biz.photos[0].fullImagePath)) {
                photo = biz.photos[0]
            } else {
                if (biz.mediaData == null || biz.mediaData.mdPhotos == null || biz.mediaData.mdPhotos.size <= 0
                    || TextUtils.isEmpty(biz.mediaData.mdPhotos[0].fullImagePath)
                ) {
                    return null
                }
                photo = biz.mediaData.mdPhotos[0]
            }
            return photo.fullImagePath
        }
    }
}
