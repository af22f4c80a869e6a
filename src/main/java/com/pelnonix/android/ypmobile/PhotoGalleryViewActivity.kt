/*
 * Shows a business's photos and media in a vertical gallery list, with an optional cover image
 * above it. onCreate reads the photo list and counts from the launching intent, removes the
 * cover-tagged photo, inserts entries for the yp360 and video media, gives
 * BusinessPhotoGalleryAdapter a copy of the list and registers a local broadcast receiver for
 * uploads and deletions. More pages are fetched in the background through execBG(2, ...), which
 * reaches runTask and then downloadImagesFromServer; the results are merged on the UI thread and
 * the adapter is refreshed through execUI(1). m_businessPhotos is the shared state: later changes
 * are copied into the adapter, and the list is also put into the result intent so the caller gets
 * it back.
 */
package com.pelnonix.android.ypmobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.adapters.BusinessPhotoGalleryAdapter
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.LocalImage
import com.pelnonix.android.ypmobile.data.User
import com.pelnonix.android.ypmobile.databinding.ActivityPhotoGalleryBinding
import com.pelnonix.android.ypmobile.enums.ToolbarMenuItem
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.listeners.GalleryAdapterListener
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.log.LogClickListener
import com.pelnonix.android.ypmobile.task.BusinessPhotosTask
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.PhotoUtil

class PhotoGalleryViewActivity : YPContainerActivity(), GalleryAdapterListener {
    private var mBusiness: Business? = null
    /**
     * Gallery entries in display order, including the inserted yp360/video entries and any
     * appended TripAdvisor photos; the cover-tagged photo is removed from it in onCreate.
     */
    private var m_businessPhotos: ArrayList<BusinessPhoto?>? = null
    private var m_coverPhoto: BusinessPhoto? = null
    private var m_hasBusinessProfile = false
    /**
     * Server-side media count from the intent; it is raised by upload broadcasts and lowered by
     * deletions, and it bounds how much downloadImagesFromServer asks for.
     */
    private var m_mediaDataTotal = 0
    private var m_tripAdvisorPhotosTotal = 0
    private var m_resultIntent: Intent? = null
    private var m_imgSize = 0
    /**
     * Minimum cell width in dp, used by calculateLayout.
     */
    private val MIN_SIZE = 84
    private var m_columns = 0
    private var m_galleryRecyclerViewAdapter: BusinessPhotoGalleryAdapter? = null
    private var mReceiver: BroadcastReceiver? = null
    /**
     * Edge padding in dp per side; calculateLayout doubles it for both edges.
     */
    private val EDGE_PADDING = 10
    private var m_fromProfile = false
    private val m_currOffset = 8
    private val onBackClickListener = View.OnClickListener { onClickBackButton() }

    private lateinit var binding: ActivityPhotoGalleryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These extra keys must match the ones the launching screen sets; a missing list leaves
        // m_businessPhotos null and skips the cover and media steps below.
        m_businessPhotos = intent.getParcelableArrayListExtra("businessPhotos")
        mBusiness = intent.getParcelableExtra("business")
        m_coverPhoto = intent.getParcelableExtra("cover")
        m_hasBusinessProfile = intent.getBooleanExtra("hasBusinessProfilePhoto", false)
        m_mediaDataTotal = intent.getIntExtra("businessMediaDataTotal", 0)
        m_tripAdvisorPhotosTotal = intent.getIntExtra("tripAdvisorPhotosTotal", 0)
        m_fromProfile = intent.getBooleanExtra("fromProfile", false)
        binding = ActivityPhotoGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        calculateLayout()
        ViewUtil.addOnClickListeners(window.decorView, LogClickListener.get(this))
        // The return value of excludeCoverPhoto is dropped; the cover is shown from the separate
        // "cover" extra instead.
        if (m_businessPhotos != null) {
            if (m_businessPhotos!!.size > 0) {
                excludeCoverPhoto()
            }
        }
        // yp360/video entries are inserted only when the intent reported a positive media total.
        if (m_businessPhotos != null && m_mediaDataTotal > 0) {
            AddYp360YpVideoImages(calculateIndexPos())
        }
        if (m_coverPhoto != null && m_businessPhotos != null) {
            val screenWidth = resources.displayMetrics.widthPixels
            // The cover is a third of the screen width high, e.g. a 1080 px wide screen gives
            // 1080x360 and a URL ending "_1080x360_crop.jpg".
            val screenHeight = screenWidth / 3
            val coverImgPath =
                createCropUrl(
                    screenWidth,
                    screenHeight,
                    m_coverPhoto!!.imagePath
                )
            binding.coverImage.layoutParams = LinearLayout.LayoutParams(screenWidth, screenHeight)
            binding.coverImage.setImageGlideDownload(applicationContext, coverImgPath)
            binding.coverImage.visibility = View.VISIBLE
        } else {
            binding.coverImage.visibility = View.GONE
        }
        binding.galleryRecyclerView.setLayoutManager(LinearLayoutManager(this))
        // The adapter receives its own copy of the list, so later changes reach it only through
        // updateArrayOfImages.
        m_galleryRecyclerViewAdapter = BusinessPhotoGalleryAdapter(
            this,
            ArrayList(m_businessPhotos),
            m_mediaDataTotal, this
        )
        binding.galleryRecyclerView.setAdapter(m_galleryRecyclerViewAdapter)
        // The result is set up front so that leaving by back still returns the list with the
        // FromGalleryActivity flag.
        if (m_resultIntent == null) m_resultIntent = Intent()
        m_resultIntent!!.putExtra("businessPhotos", m_businessPhotos)
        m_resultIntent!!.putExtra("FromGalleryActivity", true)
        setResult(RESULT_OK, m_resultIntent)
        // Registered here and unregistered in onDestroy; the two must stay paired.
        mReceiver = PhotoBroadcastReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(YPBroadcast.MULTIPLE_PHOTOS_UPLOADED)
        intentFilter.addAction(YPBroadcast.PHOTO_DELETED)
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.registerReceiver(mReceiver!!, intentFilter)
        setUpToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.unregisterReceiver(mReceiver!!)
    }

    /**
     * Adapter callback for the next page; false means append from the current offset instead of
     * reloading.
     */
    override fun getMoreImages() {
        execBG(2, false)
    }

    /**
     * Task ids: 1 refreshes the adapter, 2 downloads with args[0] as the reload flag, 0 finishes;
     * exceptions are only printed.
     */
    override fun runTask(taskId: Int, vararg args: Any?) {
        try {
            when (taskId) {
                1 -> {
                    runTaskDatasetChanged()
                }
                2 -> {
                    val m:Boolean = args[0] as Boolean
                    downloadImagesFromServer(m)
                }
                0 -> {
                    runTaskActivityFinish()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun runTaskDatasetChanged() {
        m_galleryRecyclerViewAdapter!!.notifyDataSetChanged()
    }

    private fun runTaskActivityFinish() {
        finish()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the list saved below under the same "photos" key and pushes it to the adapter.
        m_businessPhotos = savedInstanceState.getParcelableArrayList("photos")
        updateAdapter()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("photos", m_businessPhotos)
    }

    override fun onResume() {
        super.onResume()
        // Clears the default title, since setUpToolbar supplies its own centred title view.
        val toolbarCenterTxt = actionBarToolbar
        if (toolbarCenterTxt != null) {
            toolbarCenterTxt.setTitle(null)
        }
        val adms = Bundle()
        adms.putString("pageName", "photo_video_gallery")
        Log.admsPageView(this, adms)
        val ypcst = Bundle()
        ypcst.putString("pageId", "350")
        Log.ypcstPageView(this, ypcst)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_item_primary) {
            onClickAddButton()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back is routed through onClickBackButton so the back click is logged before finishing.
     */
    override fun onBackPressed() {
        onClickBackButton()
    }

    private fun onClickBackButton() {
        Log.admsClick(this, getAdms("338", "photo_video_gallery", false))
        val ypcst = Bundle()
        ypcst.putString("linkType", "338")
        Log.ypcstClick(this, ypcst)
        finish()
    }

    private fun onClickAddButton() {
        if (mBusiness != null) {
            // Started with request code 0; onActivityResult here acts only on code 2, so nothing
            // in this class reads the picker's result.
            val intent = PhotoPickerIntent(this, false)
            intent.setBusiness(mBusiness)
            startActivityForResult(intent, 0)

            //log to adms
            Log.admsClick(this, getAdms("1783", "photo_video_gallery", false))
            val bundle = Bundle()
            bundle.putString("linkType", "1783")
            Log.ypcstClick(this, bundle)
        }
    }

    /**
     * Builds an analytics bundle with each value in both its prop and eVar key; the business
     * category code is added only when logCategory is true.
     */
    private fun getAdms(linkType: String, pageName: String, logCategory: Boolean): Bundle {
        val adms = Bundle()
        adms.putString("prop6", linkType)
        adms.putString("eVar6", linkType)
        adms.putString("prop8", pageName)
        adms.putString("eVar8", pageName)
        if (logCategory) adms.putString(
            "prop65",
            LogUtil.getCategoryCode(mBusiness)
        )
        return adms
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Request code 2 is the photo detail screen; its returned list replaces the local one and
        // is republished as this activity's result.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (intent != null) {
                val photos = intent.getParcelableArrayListExtra<BusinessPhoto>("businessPhotos")!!
                if (photos != null) {
                    m_businessPhotos = ArrayList<BusinessPhoto?>(photos)
                    if (m_resultIntent == null) m_resultIntent = Intent()
                    m_resultIntent!!.putExtra("businessPhotos", m_businessPhotos)
                    m_resultIntent!!.putExtra("FromGalleryActivity", true)
                    setResult(RESULT_OK, m_resultIntent)
                } else {
                    m_businessPhotos!!.clear()
                }
                updateAdapter()
            }
        }
    }

    private fun setUpToolbar() {
        // Requires mBusiness to be non-null; it comes from the "business" extra.
        val toolbar = actionBarToolbar!!
        val actionBarLayout = layoutInflater.inflate(R.layout.toolbar_actionbar, null)
        enableToolbarSearchBackButton(actionBarLayout)
        val buttonCancel: View = actionBarLayout.findViewById(R.id.nav_cancel)
        resizeNavigationButton(buttonCancel)
        reformToolbarTitle(mBusiness!!.name, actionBarLayout, false)
        val title = actionBarLayout.findViewById<TextView>(R.id.toolbar_center_title_item)
        title.setSingleLine()
        title.setEllipsize(TextUtils.TruncateAt.END)
        // The toolbar is tagged with the add-photo item only for an open business (closed == 0)
        // that allows uploads.
        if (mBusiness!!.closed == 0) {
            if (mBusiness!!.photosUploadAllowed) {
                toolbar.tag = ToolbarMenuItem.MENU_ITEM_ADD_PHOTO
            }
        }
        toolbar.addView(actionBarLayout)
    }

    override fun onItemClick(index: Int) {
        launchPhotoDetailActivity(index)
    }

    private fun launchPhotoDetailActivity(index: Int) {
        val intent: PhotoDetailIntent = PhotoDetailIntent(this, true)
        intent.setFromProfile(false)
        intent.setIsPrivate(false)
        if (m_businessPhotos != null) intent.setBusinessPhotos(m_businessPhotos)
        intent.setBusiness(mBusiness)
        // The count passed on is one less when a cover exists, e.g. a media total of 12 with a
        // cover passes 11.
        val businessPhotosTotal =
            if (m_coverPhoto != null) m_mediaDataTotal - 1 else m_mediaDataTotal
        intent.setBusinessPhotosTotal(businessPhotosTotal)
        intent.setImagePosition(index)
        intent.setFromGallery(true)
        intent.setBusinessHasProfilePhoto(m_hasBusinessProfile)
        // Event numbers: yp360 is 3, video_ad is 2, an image is 0, or 1 when tagged "profile"; any
        // other type keeps -1, which doLogs ignores.
        var eventNum = -1
        val photo = m_businessPhotos!![index]
        if (photo != null) {
            if (photo.blobMediaType != null) {
                when (photo.blobMediaType) {
                    "yp360" -> {
                        eventNum = 3
                    }
                    "video_ad" -> {
                        eventNum = 2
                    }
                    "image" -> {
                        eventNum = if (photo.tags == null || !photo.tags!!.contains("profile")) {
                            0
                        } else {
                            1
                        }
                    }
                }
            }
            doLogs(eventNum)
        }
        startActivityForResult(intent, 2)
    }

    /**
     * Returns 1 when any photo carries a "profile" tag, otherwise 0; it is used as the insertion
     * index for the media entries, and every entry must be non-null.
     */
    private fun calculateIndexPos(): Int {
        for (i in 0 until m_businessPhotos!!.size) {
            val photo = m_businessPhotos!![i]!!
            val tags = photo.tags
            if (tags != null && tags.contains("profile")) {
                return 1
            }
        }
        return 0
    }

    // fits as many columns as the screen allows and spreads the leftover width over them
    private fun calculateLayout() {
        val screenWidth = resources.displayMetrics.widthPixels
        val padding = ViewUtil.convertDp(EDGE_PADDING * 2, this)
        val minSize = ViewUtil.convertDp(MIN_SIZE, this)
        val availableWidth = screenWidth - padding
        // Example: a 1080 px screen at density 3 gives padding 60, minSize 252 and availableWidth
        // 1020, so 4 columns; the leftover 1020 % 252 = 12 is split as 12 / 4 = 3, giving 255 px
        // cells.
        m_columns = availableWidth / minSize
        m_imgSize = minSize + availableWidth % minSize / m_columns
    }

    /**
     * The yp360 entry goes at the given index and the video entry right after it, e.g. index 1
     * with both present puts yp360 at 1 and video at 2.
     */
    private fun AddYp360YpVideoImages(YP360_POS: Int) {
        var index = YP360_POS
        // add at index position, YP360
        if (mBusiness!!.yp360Id != null) {
            val photo = BusinessPhoto()
            photo.imagePath = mBusiness!!.mediaData.mdYp360Id
            photo.blobMediaType = "yp360"
            m_businessPhotos!!.add(index, photo)
            index += 1
        }
        if (mBusiness!!.videoImageUrl != null) {
            val photo = BusinessPhoto()
            photo.imagePath = mBusiness!!.mediaData.mdVideoImgPath
            photo.blobMediaType = "video_ad"
            m_businessPhotos!!.add(index, photo)
        }
    }

    /**
     * Runs on the background thread through execBG, since mediaTask.execute() returns its results
     * directly.
     */
    private fun downloadImagesFromServer(reload: Boolean) {
        val images: Array<out BusinessPhoto?>?
        val mediaTask: BusinessPhotosTask = BusinessPhotosTask(this)
        mediaTask.setYpid(mBusiness!!.impression.ypId)
        var Yp360 = 0.toByte()
        var YpVideo = 0.toByte()
        if (mBusiness!!.yp360Id != null) Yp360++
        if (mBusiness!!.videoImageUrl != null) YpVideo++
        val offset =
            if (reload) 0 else m_businessPhotos!!.size - (Yp360 + YpVideo)
        mediaTask.setOffset(offset)
        // The remaining count is capped at 40 per request, e.g. a total of 100 with offset 20 and
        // two media entries leaves 78, so 40 is requested.
        val ExtraFetch = m_mediaDataTotal - (Yp360 + YpVideo) - offset
        mediaTask.setLimit(if (ExtraFetch > 40) 40 else ExtraFetch)
        try {
            images = mediaTask.execute()
            // A null result ends the call silently with no adapter update.
            if (images == null) return
            runOnUiThread {
            // A reload rebuilds the list from the first page and inserts the media entries again.
            if (reload) {
                m_businessPhotos = ArrayList(images.asList())
                if (m_mediaDataTotal > 0)
                    AddYp360YpVideoImages(calculateIndexPos())
            } else m_businessPhotos!!.addAll(m_businessPhotos!!.size, ArrayList(images.asList()))
            // Fewer than 40 results is taken as the last page, so TripAdvisor photos are appended
            // after the server photos.
            if (images.size < 40 && m_tripAdvisorPhotosTotal > 0) {
                val currentIndex: Int = m_businessPhotos!!.size
                val tripAdvisorImages = mBusiness!!.tripAdvisor.images
                m_businessPhotos!!.addAll(
                    currentIndex,
                    PhotoUtil.constructBusinessPhotos(tripAdvisorImages)
                )
            }
            m_galleryRecyclerViewAdapter!!.updateArrayOfImages(ArrayList(m_businessPhotos), m_mediaDataTotal)
            execUI(1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gallery callbacks for camera and local images have nothing to do on this screen.
     */
    override fun onCameraButtonClicked() {
        // nothing for gallery
    }

    override fun onLocalImageClicked(image: LocalImage?) {
    }

    /**
     * Removes only the first photo tagged "cover"; the break stops the loop once the list has
     * shrunk, and entries must be non-null.
     */
    private fun excludeCoverPhoto(): BusinessPhoto? {
        var photo: BusinessPhoto? = null
        for (i in 0 until m_businessPhotos!!.size) {
            val businessPhoto: BusinessPhoto = m_businessPhotos!![i]!!
            val tags = businessPhoto.tags
            if (tags != null && tags.contains("cover")) {
                photo = m_businessPhotos!!.removeAt(i)
                break
            }
        }
        return photo
    }

    /**
     * Maps the event number to its link type and sends matching adms and ypcst clicks; -1 sends
     * nothing.
     */
    private fun doLogs(eventNum: Int) {
        var linkType = ""
        var bundle: Bundle? = null
        var ypcst: Bundle? = null
        when (eventNum) {
            0 -> {
                linkType = "1499"
                bundle = getAdms(linkType, "photo_video_gallery", true)
                ypcst = Bundle()
                ypcst.putString("linkType", linkType)
            }
            1 -> {
                linkType = "2224"
                bundle = getAdms(linkType, "photo_video_gallery", true)
                ypcst = Bundle()
                ypcst.putString("linkType", linkType)
            }
            2 -> {
                linkType = "40"
                bundle = getAdms(linkType, "photo_video_gallery", true)
                ypcst = Bundle()
                ypcst.putString("linkType", linkType)
            }
            3 -> {
                linkType = "1335"
                bundle = getAdms(linkType, "photo_video_gallery", true)
                ypcst = Bundle()
                ypcst.putString("linkType", linkType)
            }
        }
        if (bundle != null) {
            if (mBusiness != null) {
                val clickEvents = StringBuilder()
                clickEvents.append(LogUtil.getClickEvents(mBusiness))
                // Business click events are added only when LogUtil returns a non-empty string.
                if (clickEvents.length > 0) bundle.putString("events", clickEvents.toString())
            }
            Log.admsClick(this, bundle)
        }
        if (ypcst != null) {
            ypcst.putString("pageId", "350")
            Log.ypcstClick(this, ypcst)
        }
    }

    /**
     * A null list is passed as an empty one; execUI(1) then runs notifyDataSetChanged through
     * runTask.
     */
    private fun updateAdapter() {
        m_galleryRecyclerViewAdapter!!.updateArrayOfImages(
            if (m_businessPhotos == null) ArrayList() else ArrayList(
                m_businessPhotos
            ), m_mediaDataTotal
        )
        execUI(1)
    }

    /**
     * Removes the first entry whose id matches "photoId" and lowers the media total by one; the
     * break is required because size was read before the loop.
     */
    private fun photoDeleted(intent: Intent) {
        val id = intent.getStringExtra("photoId")
        var i = 0
        val size = m_businessPhotos!!.size
        while (i < size) {
            val image: Image? = m_businessPhotos!![i]
            if (image != null) {
                val photoId: String? = image.id
                if (photoId != null && photoId == id) {
                    m_businessPhotos!!.removeAt(i)
                    m_mediaDataTotal -= 1
                    break
                }
            }
            i += 1
        }
        // The adapter is refreshed even when no entry matched.
        updateAdapter()
    }

    private inner class PhotoBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val user: User? = Data.appSession().user
            // Uploads are handled only for a verified user: the total grows by the number of
            // uploaded photos and the gallery reloads from offset 0.
            if (user != null) {
                if (user.profile.verified == true) {
                    if ((YPBroadcast.MULTIPLE_PHOTOS_UPLOADED == action)) {
                        val photos =
                            intent.getSerializableExtra(YPBroadcast.MULTIPLE_PHOTOS) as ArrayList<*>?
                        if (photos != null) {
                            m_mediaDataTotal += photos.size
                        }
                        execBG(2, true)
                        return
                    }
                }
            }
            // Deletions are handled whatever the user state.
            if ((YPBroadcast.PHOTO_DELETED == action)) {
                photoDeleted(intent)
            }
        }
    }

    companion object {
        /**
         * Builds CDN base plus path; widths over 1200 are scaled to 1200 keeping the ratio, e.g.
         * 1440x480 becomes "_1200x400_crop.jpg". A width of 0 or less adds no suffix, and a height
         * of 0 or less drops the "x" part.
         */
        fun createCropUrl(width: Int, height: Int, imagePath: String?): String {
            val imgPath = StringBuilder(Data.debugSettings().cdnUrl().get())
            imgPath.append(imagePath)
            var h = height
            var w = width
            if (w > 0) {
                if (w > 1200) {
                    val heightRatio = h / w.toFloat()
                    w = 1200
                    h = (heightRatio * w).toInt()
                }
                imgPath.append("_").append(w)
                if (h > 0) imgPath.append("x").append(h)
                imgPath.append("_crop.jpg")
            }
            return imgPath.toString()
        }
    }
}
