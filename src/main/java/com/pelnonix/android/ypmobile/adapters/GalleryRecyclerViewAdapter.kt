/*
 * Feeds a RecyclerView grid that mixes tiles for images on the device with a business's remote
 * photos, each shown in a square card sized by the builder's image size. Positions below the size
 * of the local-image list become selectable local tiles. All other positions are bound from the
 * remote photo list, and reaching past that list's end asks the listener for more. Selection state
 * lives on each LocalImage object and is redrawn by toggleLocalImageState. It runs either in
 * single-selection mode, which remembers the last selected tile so it can be cleared, or in
 * multi-selection mode, capped by a count the caller supplies. Callers configure through the
 * Builder, then push new totals, lists, counts and mode through the setters.
 */
package com.pelnonix.android.ypmobile.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.LocalImage
import com.pelnonix.android.ypmobile.listeners.GalleryAdapterListener
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.view.YPNetworkImageView

/**
 * The constructor is private, so instances come only from Builder.build(), which copies the
 * builder's current values into the fields below.
 */
class GalleryRecyclerViewAdapter private constructor(builder: Builder) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Elements are cast to BusinessPhoto at bind time, so any other element type here fails that
     * cast.
     */
    private val m_images: ArrayList<Any>?
    private var m_galleryAdapterListener: GalleryAdapterListener? = null
    private val m_coverPhoto: BusinessPhoto?
    private val m_context: Context
    /**
     * Used as both width and height, for every card and for each cropped photo URL, so tiles are
     * always square.
     */
    private val m_imgSize: Int
    /**
     * The count the grid reports, before the cover-photo adjustment. It may exceed the loaded
     * photo list, and those trailing positions trigger a fetch for more.
     */
    private var m_totalImages: Int
    /**
     * Set when getMoreImages is requested and cleared only by setUpdatedLocalImages. This keeps
     * repeated binds of unloaded positions from requesting again in the meantime.
     */
    private var m_downloadInProgress: Boolean = false

    /**
     * Entries are cast to LocalImage when bound. Its size decides how many leading positions are
     * local tiles.
     */
    private var mLocalImages: ArrayList<*>?
    private var m_selectedLocalImages: Int = 0
    private var mSingleImageSelction: Boolean = false
    private val mBusiness: Business?
    private var mPreviousImage: LocalImage? = null
    private var mPreviousImageViewHolder: LocalImageViewHolder? = null
    private var mPreviousImagePosition: Int = 0

    init {
        this.m_images = builder.images
        this.mLocalImages = builder.localImages
        this.mBusiness = builder.business
        this.m_coverPhoto = builder.coverPhoto
        this.m_context = builder.context
        this.m_imgSize = builder.imgSize

        this.m_totalImages = builder.totalImages
    }

    /**
     * A fluent builder: each with-method stores one value and returns the same builder, so calls
     * can be chained before build().
     */
    class Builder(val context: Context) {

        var images: ArrayList<Any>? = null
            private set
        var business: Business? = null
            private set
        var coverPhoto: BusinessPhoto? = null
            private set
        var imgSize: Int = 0
            private set
        var totalImages: Int = 0
            private set
        var localImages: ArrayList<*>? = null
            private set

        fun withTotalImages(totalImages: Int): GalleryRecyclerViewAdapter.Builder {
            this.totalImages = totalImages
            return this
        }

        fun withEachImageSize(imgSize: Int): GalleryRecyclerViewAdapter.Builder {
            this.imgSize = imgSize
            return this
        }

        fun withLocalImages(localImages: ArrayList<*>?): GalleryRecyclerViewAdapter.Builder {
            this.localImages = localImages
            return this
        }

        fun build(): GalleryRecyclerViewAdapter {
            return GalleryRecyclerViewAdapter(this)
        }
    }

    /**
     * Starts the Glide download into the main image and gives that view an id telling which kind
     * of photo it shows. It then shows the type badge only for a nonzero drawable id, and the
     * caption marker only when asked.
     */
    private fun setHolderImages(galleryRecyclerViewHolder: GalleryRecyclerViewHolder, imgUrl: String?, imgTypeResourceId: Int, hasCaption: Boolean, viewId: Int) {
        galleryRecyclerViewHolder.networkImageView.setImageGlideDownload(
                m_context, imgUrl)
        galleryRecyclerViewHolder.networkImageView.id = viewId

        if (imgTypeResourceId != 0) {
            galleryRecyclerViewHolder.overlayImage.setImageResource(imgTypeResourceId)
            galleryRecyclerViewHolder.overlayImage.setVisibility(View.VISIBLE)
        } else {
            galleryRecyclerViewHolder.overlayImage.setVisibility(View.GONE)
        }

        val captionImage = galleryRecyclerViewHolder.captionImage

        if (hasCaption) {
            captionImage.setVisibility(View.VISIBLE)
        } else {
            captionImage.setVisibility(View.GONE)
        }
    }

    /**
     * For example, 25 total images with a cover photo present gives 24 grid items.
     */
    override fun getItemCount(): Int {
        return m_totalImages - if (m_coverPhoto != null) 1 else 0
    }

    /**
     * For example, with 3 local images, positions 0 to 2 are local tiles and 3 onward are remote
     * photos. A null local list makes every position remote.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mLocalImages != null && mLocalImages!!.size > position && position >= 0) ITEM_VIEW_TYPE_LOCAL_IMAGE else ITEM_VIEW_TYPE_M360_IMAGE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {

            ITEM_VIEW_TYPE_M360_IMAGE -> {

                val galleryRecyclerViewHolder = holder as GalleryRecyclerViewHolder
                // A position beyond the loaded photos is not bound. Instead it requests the next
                // page once, while no download is in progress.
                if (m_images != null && position >= m_images.size) {
                    //means we need to fetch more
                    if (m_galleryAdapterListener != null && !m_downloadInProgress) {
                        m_downloadInProgress = true
                        m_galleryAdapterListener!!.getMoreImages()
                    }
                    return
                }

                // A null or empty photo list leaves the holder unbound.
                if (m_images != null && !m_images.isEmpty()) {

                    val photo = m_images[position] as BusinessPhoto

                    val imgUrl: String?
                    val resourceId: Int
                    var hasCaption = false
                    var viewId = 0

                    val tags = photo.tags
                    // Checked before the generic image branch. Profile photos get the same square
                    // crop and caption rule, and differ only in the view id.
                    val isProfileImage = photo.blobMediaType == "image" && tags != null && tags.contains("profile")

                    if (isProfileImage) {
                        imgUrl = createCropUrl(m_imgSize, m_imgSize, photo.imagePath)
                        resourceId = 0
                        hasCaption = !TextUtils.isEmpty(photo.caption)
                        viewId = R.id.griditem_photo_profile
                    } else if (photo.blobMediaType == "yp360") {
                        imgUrl = photo.imagePath
                        resourceId = R.drawable.ic_thumb_yp360
                        viewId = R.id.griditem_photo_360
                    } else if (photo.blobMediaType == "video_ad") {
                        imgUrl = photo.imagePath
                        resourceId = R.drawable.ic_thumb_video
                        viewId = R.id.griditem_photo_video
                    } else if (photo.blobMediaType == "image") {
                        imgUrl = createCropUrl(m_imgSize, m_imgSize, photo.imagePath)
                        resourceId = 0
                        hasCaption = !TextUtils.isEmpty(photo.caption)
                        viewId = R.id.griditem_photo
                    } else {
                        // An unrecognised media type leaves the recycled holder as it was.
                        return
                    }

                    setHolderImages(galleryRecyclerViewHolder, imgUrl, resourceId, hasCaption, viewId)
                }
            }

            ITEM_VIEW_TYPE_LOCAL_IMAGE -> {

                val localImageViewHolder = holder as LocalImageViewHolder

                // getItemViewType returns the local type only when this list is non-null and the
                // position is inside it.
                val localImage = mLocalImages!![position] as LocalImage

                localImageViewHolder.cameraTextView.setOnClickListener {
                    if (m_galleryAdapterListener != null) {
                        m_galleryAdapterListener!!.onCameraButtonClicked()
                    }
                }

                ImageLoadingUtil.instance.setGlideImageCenterCrop(m_context,
                        localImage.localImagePath,
                        localImageViewHolder.localImageView)

                // When a tile already marked selected is bound in single-selection mode, it is
                // recorded as the previous selection. A later click on another tile can then clear
                // it even after scrolling.
                if (mSingleImageSelction && localImage.selected) {
                    mPreviousImage = localImage
                    mPreviousImageViewHolder = localImageViewHolder
                    mPreviousImagePosition = holder.getAdapterPosition()

                }

                // Draws the tile for its current selected flag before any click happens.
                toggleLocalImageState(localImage, localImageViewHolder, position)

                localImageViewHolder.localImageView.setOnClickListener(View.OnClickListener {

                    if (mSingleImageSelction) {
                        // deselect previous selected image first if any
                        if (mPreviousImage != null && mPreviousImage !== localImage) {
                            // The previous tile is cleared only when its recorded position is
                            // valid. Its selected flag is reset and its holder redrawn at the
                            // stored position.
                            if (mPreviousImagePosition != RecyclerView.NO_POSITION && mPreviousImageViewHolder != null) {
                                // deselect previous image and update UI
                                mPreviousImage!!.selected = false
                                toggleLocalImageState(mPreviousImage!!, mPreviousImageViewHolder!!, mPreviousImagePosition)
                            }
                        }
                        if (!localImage.selected) {
                            // select image if unselected and update UI

                            localImage.selected = true
                            mPreviousImage = localImage
                            mPreviousImageViewHolder = localImageViewHolder
                            // The position is read when the click happens, so it reflects any
                            // shifts since the bind.
                            mPreviousImagePosition = holder.getAdapterPosition()
                        } else {

                            // deselect image if same image is selected again
                            localImage.selected = false
                        }

                    } else {
                        /*
                         * If current image is already selected, deselect it.
                         * If current image is unselected, select it while
                         * fewer than 10 local images are selected.
                         */
                        if (!localImage.selected) {
                            // With the cap at 10: if the caller reports 10 already selected, the
                            // click leaves the image unselected, but the listener is still told
                            // about the click below.
                            if (m_selectedLocalImages < 10) {

                                localImage.selected = true
                            }
                        } else {
                            localImage.selected = false
                        }
                    }
                    // Redraws the clicked tile after either mode has changed its flag, then
                    // reports the click to the listener.
                    toggleLocalImageState(localImage, localImageViewHolder, holder.getAdapterPosition())
                    if (m_galleryAdapterListener != null) {
                        m_galleryAdapterListener!!.onLocalImageClicked(localImage)
                    }
                })
            }
        }

    }

    /**
     * Both layouts are inflated without a parent and then given plain LayoutParams of m_imgSize by
     * m_imgSize on their card. Any unknown view type falls back to the remote-photo layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val layoutInflater = LayoutInflater.from(parent.context)

        val viewHolder: RecyclerView.ViewHolder

        when (viewType) {

            ITEM_VIEW_TYPE_M360_IMAGE -> {
                val view = layoutInflater.inflate(R.layout.griditem_gallery_view, null)
                val cardView = view.findViewById(R.id.card_view) as CardView
                cardView.layoutParams = ViewGroup.LayoutParams(m_imgSize, m_imgSize)
                viewHolder = GalleryRecyclerViewHolder(view) // default

            }

            ITEM_VIEW_TYPE_LOCAL_IMAGE -> {
                val localImagesView = layoutInflater.inflate(R.layout.griditem_photo_picker_view, null)
                val localImageCardView = localImagesView.findViewById(R.id.local_image_card_view) as CardView
                localImageCardView.layoutParams = ViewGroup.LayoutParams(m_imgSize, m_imgSize)
                viewHolder = LocalImageViewHolder(localImagesView)
            }

            else -> {
                val view = layoutInflater.inflate(R.layout.griditem_gallery_view, null)
                val cardView = view.findViewById(R.id.card_view) as CardView
                cardView.layoutParams = ViewGroup.LayoutParams(m_imgSize, m_imgSize)
                viewHolder = GalleryRecyclerViewHolder(view) // default

            }
        }
        return viewHolder
    }

    /**
     * May be null. Every callback site checks for null first, so no listener just means clicks and
     * paging requests are dropped.
     */
    fun setAdapterListener(galleryAdapterListener: GalleryAdapterListener?) {
        this.m_galleryAdapterListener = galleryAdapterListener
    }

    /**
     * The caller's current count of selected local images, which the 10-image cap in
     * multi-selection mode reads.
     */
    fun setSelectedLocalImagesCount(count: Int) {
        m_selectedLocalImages = count
    }

    inner class GalleryRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val networkImageView: YPNetworkImageView
        val overlayImage: ImageView
        val captionImage: ImageView

        init {
            networkImageView = itemView.findViewById(R.id.griditem_photo_image) as YPNetworkImageView
            overlayImage = itemView.findViewById(R.id.griditem_photo_overlay) as ImageView
            captionImage = itemView.findViewById(R.id.griditem_photo_caption) as ImageView
            itemView.setOnClickListener(this)
        }

        /**
         * Reports the holder's position to the listener. The position is read when clicked, not
         * when bound.
         */
        override fun onClick(v: View) {
            if (m_galleryAdapterListener != null) {
                m_galleryAdapterListener!!.onItemClick(getPosition())
            }
        }
    }

    inner class LocalImageViewHolder(localImageView: View) : RecyclerView.ViewHolder(localImageView) {

        val localImageView: ImageView
        val imageCheckedIcon: ImageView
        val cameraTextView: TextView
        val imageLayout: FrameLayout


        init {
            imageLayout = localImageView.findViewById(R.id.image_layout) as FrameLayout
            this.localImageView = localImageView.findViewById(R.id.griditem_local_image) as ImageView
            imageCheckedIcon = localImageView.findViewById(R.id.image_selection_checkbox) as ImageView
            cameraTextView = localImageView.findViewById(R.id.camera_icon) as TextView
        }
    }

    /**
     * Changes the item count without notifying the RecyclerView, so the caller must trigger a
     * refresh.
     */
    fun setUpdatedImagesCount(count: Int) {
        m_totalImages = count
    }

    /**
     * Replaces the local list and clears the download-in-progress flag, so the next bind past the
     * loaded photos can request more again.
     */
    fun setUpdatedLocalImages(localImages: ArrayList<*>?) {
        mLocalImages = localImages
        m_downloadInProgress = false
    }

    /**
     * Chooses between single selection, which tracks the previous tile, and capped multi-selection
     * in the click handler.
     */
    fun setSingleImageSelection(isSingleImageSelection: Boolean) {
        mSingleImageSelction = isSingleImageSelection
    }

    /**
     * Picks one of three looks. Position 0 of the "All Albums" list becomes the camera tile with a
     * dashed border. A selected image gets a blue border and a checked icon. Any other image gets
     * no border and an unchecked icon.
     */
    fun toggleLocalImageState(localImage: LocalImage,
                                      localImageViewHolder: LocalImageViewHolder,
                                      position: Int) {
        //Condition added to show the camera described image as +
        // with blue dotted border around it
        if (position == 0 && localImage.albumName == "All Albums") {
            localImageViewHolder.cameraTextView.visibility = View.VISIBLE
            localImageViewHolder.localImageView.visibility = View.GONE
            localImageViewHolder.imageCheckedIcon.visibility = View.GONE
            localImageViewHolder.imageLayout.setPadding(0, 0, 0, 0)
            localImageViewHolder.imageLayout.background = ResourcesCompat.getDrawable(
                    m_context.resources, R.drawable.btn_blue_dashed_add, null)
        } else {
            if (localImage.selected) {
                localImageViewHolder.cameraTextView.visibility = View.GONE
                localImageViewHolder.localImageView.visibility = View.VISIBLE
                localImageViewHolder.imageCheckedIcon.visibility = View.VISIBLE
                // The 2dp inset lets the blue border background show around the image.
                val padding = ViewUtil.convertDp(2, m_context)
                localImageViewHolder.imageLayout.setPadding(padding, padding, padding, padding)
                localImageViewHolder.imageLayout.background = ResourcesCompat.getDrawable(
                        m_context.resources, R.drawable.bg_image_blue_border, null)
                localImageViewHolder.imageCheckedIcon.setImageDrawable(ResourcesCompat.getDrawable(
                        m_context.resources, R.drawable.ic_circle_checked, null))
            } else {
                localImageViewHolder.cameraTextView.visibility = View.GONE
                localImageViewHolder.localImageView.visibility = View.VISIBLE
                localImageViewHolder.imageCheckedIcon.visibility = View.VISIBLE
                localImageViewHolder.imageLayout.setPadding(0, 0, 0, 0)
                // Clearing the background removes any border left from the holder's earlier use,
                // since holders are recycled.
                localImageViewHolder.imageLayout.background = null
                localImageViewHolder.imageCheckedIcon.setImageDrawable(ResourcesCompat.getDrawable(
                        m_context.resources, R.drawable.ic_circle_unchecked, null))
            }
        }
    }

    companion object {

        private const val ITEM_VIEW_TYPE_M360_IMAGE = 0

        private const val ITEM_VIEW_TYPE_LOCAL_IMAGE = 1

        /**
         * Builds the CDN URL for a photo, optionally sized. For example, width 1600 and height 800
         * scale to 1200 by 600, giving path + "_1200x600_crop.jpg". Width 300 with height 0 gives
         * "_300_crop.jpg", and width 0 adds no suffix at all.
         */
        fun createCropUrl(imgWidth: Int, imgHeight: Int, imagePath: String?): String {

            var width = imgWidth
            var height = imgHeight

            val sb = StringBuilder(Data.debugSettings().cdnUrl().get())
            sb.append(imagePath)

            if (width > 0) {
                // crop, capping the width at 1200 and scaling the height to match
                if (width > 1200) {
                    // Scales by float to keep the aspect ratio, then truncates. For example,
                    // 900/1500*1200 = 720.
                    height = (height.toFloat() / width * 1200).toInt()
                    width = 1200
                }
                sb.append("_").append(width)
                if (height > 0) {
                    sb.append("x").append(height)
                }
                sb.append("_crop.jpg")
            }

            return sb.toString()
        }
    }
}
