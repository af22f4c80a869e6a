/*
 * Shows a business's media gallery: a 360 preview, a video player and up to four photo tiles, with
 * "View all" and "Add photos" controls. On a fresh create it starts a loader whose background step
 * downloads media data when the shared download flag is set. When loading finishes, setupGallery
 * reads the business from the per-tab BPPViewModel, merges TripAdvisor images into it once per
 * media-data object, and fills the views. Each filled slot gets a sequential integer tag (360
 * first, then video, then photos), and a photo click turns its tag into the image position for the
 * detail screen. The companion object holds flags and a merge record shared by every instance, and
 * the host must be a BPPActivity implementing OnGalleryFragmentListner, which is notified after
 * each setup.
 */
package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import androidx.percentlayout.widget.PercentRelativeLayout

import com.rallerex.android.xmlapi.ESAPIService
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.MediaData
import com.pelnonix.android.ypmobile.databinding.FragmentGalleryBinding
import com.pelnonix.android.ypmobile.intent.PhotoDetailIntent
import com.pelnonix.android.ypmobile.intent.PhotoPickerIntent
import com.pelnonix.android.ypmobile.intent.YP360DetailIntent
import com.pelnonix.android.ypmobile.log.BPPLogging
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil
import com.pelnonix.android.ypmobile.util.PhotoUtil
import com.pelnonix.android.ypmobile.view.YPVideoView

import java.util.ArrayList
import java.util.Arrays
import java.util.WeakHashMap

class BPPGalleryFragment : Fragment(), LoaderManager.LoaderCallbacks<Any?>, View.OnClickListener,
    MediaPlayer.OnCompletionListener {

    /**
     * Assigned in onCreateView; setupGallery and the video callbacks read it, so they must not run
     * before the view is inflated.
     */
    private lateinit var binding: FragmentGalleryBinding
    /**
     * Looked up by the host's tab id in onAttach; the later !! accesses depend on that having run.
     */
    private var mBppViewModel: BPPViewModel? = null

    /**
     * When true, getViewTag lowers tags above zero by one, and the photo total sent to the detail
     * screen is one less than media_total_count.
     */
    private var mCoverPhotoPresent: Boolean = false
    private var mCallback: OnGalleryFragmentListner? = null
    /**
     * True from onCreate until the first setupGallery ends. Only on that pass are the 360 and
     * video slots built and the add-photo control shown.
     */
    private var mFirstTime: Boolean = false
    private var mLoader: BusinessGalleryLoader? = null

    private val YP_360_PREVIEW_HEIGHT = 100
    private val PHOTO_CONTAINER_HEIGHT = 250
    /**
     * Matches the four photo views bpp_gallery_photo_0 to 3 that onClick handles.
     */
    private val MAX_PHOTO_COUNT = 4

    /**
     * seekTo takes milliseconds, so a finished video is moved back 100 ms into the clip and shows
     * that frame instead of a blank end.
     */
    override fun onCompletion(mp: MediaPlayer) {
        if (!binding.bppGalleryVideoView.isPlaying) {
            binding.bppGalleryVideoView.seekTo(100)
        }
        showPlayIcon()
    }

    /**
     * The view model lookup sits inside the try, so a host that is not a BPPActivity also gets the
     * listener message below.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mCallback = activity as OnGalleryFragmentListner?
            this.mBppViewModel = BPPViewModel.getInstance((this.context as BPPActivity?)!!.tabId)
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "$activity must implement OnGalleryFragmentListner"
            )
        }
    }

    /**
     * On a restore the loader is not started here; onViewCreated rebuilds the gallery from view
     * model data instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirstTime = true
        if (savedInstanceState == null) {
            // forceLoad runs loadInBackground at once rather than waiting for a content change.
            loaderManager.initLoader(1, Bundle(), this).forceLoad()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentGalleryBinding.inflate(layoutInflater)
        ESAPIService.sharedService().setApiKey(getString(R.string.rallerex_api_key))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The restore path passes true, which reaches the listener as its boolean argument.
        if (savedInstanceState != null) {
            setupGallery(true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Playback is not resumed, so the overlay is reset to offer play.
        showPlayIcon()
    }


    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Any?> {
        // Kept so contentChanged can signal this loader later.
        mLoader = BusinessGalleryLoader(context!!)
        return mLoader as Loader<Any?>
    }

    /**
     * The loaded value is ignored; setupGallery reads the business from the view model. Clearing
     * the flag stops onStartLoading from redelivering until another download.
     */
    override fun onLoadFinished(
        loader: Loader<Any?>,
        data: Any?
    ) {
        setupGallery(false)
        mGalleryDataChangedUpdateUI = false
    }

    private fun setupGallery(restoringState: Boolean) {
        // With no business it returns before any view changes or the listener call.
        val business: Business = mBppViewModel!!.business ?: return

        if (mFirstTime && business.photosUploadAllowed) {
            binding.bppGalleryAddPhoto.showBottomBoarderLine()
            binding.bppGalleryAddPhoto.setDrawableAndTitle(R.drawable.ic_bpp_add_photo, "Add photos")
            binding.bppGalleryAddPhoto.setOnClickListener(this)
            binding.bppGalleryAddPhoto.setVisibility(View.VISIBLE)
        }

        val tripAdvisor = business.tripAdvisor
        // The merge is skipped only when the map holds the identical (===) MediaData object for
        // this business, so a different MediaData for the same business is merged again.
        if (tripAdvisor != null && !(mTripAdvisorMerged.containsKey(business) &&
                mTripAdvisorMerged[business] === business.mediaData)
        ) {
            val images = tripAdvisor.images
            if (images != null) {
                val totalMedia = business.media_total_count
                // With at most 8 media items, TripAdvisor photos are appended to the business
                // photos and counted. Otherwise only the count grows by images.size. This block
                // runs once per business media data and changes the business in place.
                if (totalMedia <= 8) {
                    // For example, 5 media and 3 TripAdvisor images give 8 photos-or-fewer plus 3
                    // appended, and a count of 8; 10 media and 3 images leave the photos alone and
                    // set the count to 13.
                    val currentBusinessPhotos = PhotoUtil.constructBusinessPhotos(images)
                    val mediaData = business.mediaData
                    if (mediaData != null && mediaData.mdPhotos != null) {
                        val businessPhotosList =
                            ArrayList<BusinessPhoto>(Arrays.asList(*business.mediaData.mdPhotos))
                        businessPhotosList.addAll(currentBusinessPhotos)
                        business.mediaData.mdPhotos = businessPhotosList.toTypedArray()
                        val mediaTotalCount = business.media_total_count
                        business.media_total_count = mediaTotalCount + currentBusinessPhotos.size
                    } else {
                        // A business with no photo array gets a new MediaData holding only the
                        // TripAdvisor photos.
                        val newMediaData = MediaData()
                        business.mediaData = newMediaData
                        newMediaData.mdPhotos = currentBusinessPhotos.toTypedArray()

                        business.media_total_count = business.media_total_count + currentBusinessPhotos.size
                    }
                } else {
                    business.media_total_count = totalMedia + images.size
                }
                // Stores the media data after merging, which in the else branch is the new object,
                // so the identity check matches on the next call.
                mTripAdvisorMerged[business] = business.mediaData
            }
        }
        if (business.media_total_count > 0) {
            binding.bppPhotoGalleryLabelContainer.setVisibility(View.VISIBLE)
            binding.bppPhotoGalleryLabelContainerDivider.setVisibility(View.VISIBLE)
            binding.bppBtnPhotoViewall.setOnClickListener(this)
            var title = "View all"
            // A count of 1 reads "View all"; a count of 12 reads "View all 12".
            if (business.media_total_count > 1) {
                title = "View all " + business.media_total_count
            }
            binding.bppBtnPhotoViewall.setText(title)
        } else {
            binding.bppPhotoGalleryLabelContainer.setVisibility(View.GONE)
            binding.bppPhotoGalleryLabelContainerDivider.setVisibility(View.GONE)
        }

        if (!business.photosUploadAllowed && (business.mediaData != null && business.mediaData.mdYp360Id != null
            || (business.mediaData != null && business.mediaData.mdVideoThumb != null))
        ) {
            binding.bppBtnPhotoViewall.setVisibility(View.GONE)
        }
        // Tag order: with both 360 and video present the 360 view gets 0, the video 1, and the
        // photos 2 to 5.
        var startingTag = 0
        if (business.mediaData != null && business.mediaData.mdYp360Id != null
            || business.yp360Id != null
        ) {
            // Later passes do not rebuild the slot but still reserve its tag, so photo tags keep
            // their first-pass values.
            if (mFirstTime) startingTag = setYP360(business, startingTag) else startingTag += 1
        }

        if (business.mediaData != null && business.mediaData.mdVideoThumb != null
            || business.videoImageUrl != null
        ) {
            if (mFirstTime) startingTag = setYPVideo(business, startingTag) else startingTag += 1
        }

        setYPPhotos(business, startingTag)

        mCallback!!.onGalleryUpdated(restoringState)
        mFirstTime = false
    }

    /**
     * Photo tags continue from startingTag, after any 360 and video slots.
     */
    private fun setYPPhotos(business: Business, startingTag: Int) {
        var startingTag = startingTag
        if (business.mediaData != null && business.mediaData.mdPhotos != null && business.mediaData
                .mdPhotos.size != 0
        ) {

            binding.bppGalleryPhotosContainer1.setVisibility(View.VISIBLE)

            val photos = business.mediaData.mdPhotos
            // Sorts the business's own array in place; launchPhotoDetailActivity sorts it with the
            // same comparator, so tag order and list order agree.
            Arrays.sort(photos, BusinessPhoto.tagComparator)
            // maxSize below receives the full photos.size, not this capped count, so tile sizing
            // knows whether more photos follow.
            val size = minOf(MAX_PHOTO_COUNT, photos.size)

            val packageName = requireContext().packageName
            for (i in 0 until size) {
                // Each view id is found through ViewUtil.getResId from the name pattern and the
                // index i.
                startingTag = setImage(
                    ViewUtil.getResId(requireContext(), "$packageName:id/bpp_gallery_photo_%d", i),
                    startingTag, i, photos[i], photos.size
                )
            }

            // The overlay appears only with five or more photos.
            if (photos.size > MAX_PHOTO_COUNT) {
                binding.bppGalleryViewAllOverlay.setVisibility(View.VISIBLE)
                binding.bppGalleryViewAllOverlay.setOnClickListener(this)
            } else {
                binding.bppGalleryViewAllOverlay.setVisibility(View.GONE)
            }
        } else {
            // The photos label is also hidden, even if 360 or video setup had shown it.
            binding.bppGalleryPhotosLabel.setVisibility(View.GONE)
            binding.bppGalleryPhotosContainer1.setVisibility(View.GONE)
        }
    }

    /**
     * The overlay's string tag ("play" or "pause") is what onClick reads to choose start or pause.
     */
    private fun setYPVideo(business: Business, startingTag: Int): Int {
        var startingTag = startingTag
        binding.bppGalleryPhotosLabel.setVisibility(View.VISIBLE)
        binding.bppGalleryVideoContainerLabel.setVisibility(View.VISIBLE)
        binding.bppGalleryVideoContainer.setVisibility(View.VISIBLE)
        binding.bppGalleryVideoOverlay.setOnClickListener(this)
        binding.bppGalleryVideoOverlay.setTag("play")

        binding.bppGalleryVideoView.setPlayPauseListener(object : YPVideoView.PlayPauseListener {
            override fun onPlay() {
                showPauseIcon()
            }

            override fun onPause() {
                showPlayIcon()
            }
        })
        // Returning false lets the touch continue to the video view's own handling.
        binding.bppGalleryVideoView.setOnTouchListener(View.OnTouchListener { v, event ->
            if (binding.bppGalleryVideoView.isPlaying) {
                showPauseIcon()
            }
            false
        })

        binding.bppGalleryVideoView.setOnCompletionListener(this)

        val videoId = business.mediaData?.mdVideoId
        // If only a video thumbnail exists with no mdVideoId, the slot is shown but no URI is set.
        if (videoId != null) {
            // The URL is the video_url resource, then the id, a slash, the id again and
            // "_360.mp4".
            val videoUrl = String.format(
                "%s%s/%s_360.mp4",
                requireContext().getString(
                    R.string.video_url
                ),
                videoId,
                videoId
            )
            binding.bppGalleryVideoView.setVideoURI(Uri.parse(videoUrl))
            binding.bppGalleryVideoView.seekTo(100)
        }
        // The slot index is stored under the view's id as key, leaving the plain tag unset.
        binding.bppGalleryVideoView.setTag(binding.bppGalleryVideoView.getId(), startingTag)

        return startingTag + 1
    }

    /**
     * The pause icon shows for one second and then hides if the video is still playing; each call
     * posts a new runnable on the current thread's looper.
     */
    private fun showPauseIcon() {
        binding.bppGalleryVideoOverlay.setTag("pause")
        binding.bppGalleryVideoOverlay.setImageResource(R.drawable.ic_bpp_pause_video)

        binding.bppGalleryVideoOverlay.setVisibility(View.VISIBLE)
        val mHandler = Handler()
        mHandler.postDelayed(Runnable {
            if (binding.bppGalleryVideoView.isPlaying) {
                binding.bppGalleryVideoOverlay.setVisibility(View.GONE)
            }
        }, 1000)
    }

    private fun showPlayIcon() {
        binding.bppGalleryVideoOverlay.setImageResource(R.drawable.ic_video_play_overlay_54x54)
        binding.bppGalleryVideoOverlay.setTag("play")
        binding.bppGalleryVideoOverlay.setVisibility(View.VISIBLE)
    }

    /**
     * The preview width is the screen width minus 32, and its height is YP_360_PREVIEW_HEIGHT.
     */
    private fun setYP360(business: Business, startingTag: Int): Int {
        var startingTag = startingTag
        binding.bppGallery360ContainerLabel.setVisibility(View.VISIBLE)
        binding.bppGallery360Container.setVisibility(View.VISIBLE)
        binding.bppGallery360PhotoImage.setOnClickListener(this)

        // When mediaData has a 360 id it is used, even if business.yp360Id is also set.
        val yp360Id =
            business.mediaData?.mdYp360Id ?: business.yp360Id

        val yp360Url = getString(
            R.string.yp360_preview_url_no_overlay,
            yp360Id,
            ViewUtil.getScreenWidth() - 32,
            YP_360_PREVIEW_HEIGHT
        )
        ImageLoadingUtil.instance.setGlideImageLoading(
            context, yp360Url,
            binding.bppGallery360PhotoImage
        )

        binding.bppGalleryPhotosLabel.setVisibility(View.VISIBLE)
        binding.bppGallery360PhotoImage.setTag(startingTag)
        startingTag += 1
        return startingTag
    }

    /**
     * TripAdvisor photos use fullImagePath unchanged; other photos use imagePath resized through
     * the CDN. The !! throws when the chosen path is null.
     */
    private fun setImage(
        imageResId: Int,
        startingTag: Int,
        userIndex: Int,
        photo: BusinessPhoto?,
        maxSize: Int
    ): Int {
        var startingTag = startingTag
        val image = binding.root.findViewById<View>(imageResId) as ImageView
        val imgUrl = if (photo?.userType != null && photo.userType == "TripAdvisor") getCDNImageUrl(
            photo.fullImagePath!!,
            userIndex,
            userIndex < maxSize - 1,
            image,
            true
        ) else getCDNImageUrl(
            photo!!.imagePath!!, userIndex,
            userIndex < maxSize - 1, image, false
        )

        ImageLoadingUtil.instance.setGlideImageLoading(context, imgUrl, image)

        image.setTag(startingTag)
        image.setOnClickListener(this)
        startingTag += 1
        return startingTag
    }

    /**
     * Besides building the URL, this sets the tile's percent width and height. imageNumber is
     * userIndex, plus one unless this is the last photo. With 3 photos: index 0 becomes 1 (half
     * width, full height), index 1 becomes 2 (half by half), and the last, index 2, stays 2 (half
     * by half). With 4 photos, index 3 stays 3 (quarter width, half height). A single photo stays
     * 0, matches no case and fills the container.
     */
    private fun getCDNImageUrl(
        url: String,
        userIndex: Int,
        max: Boolean,
        image: ImageView,
        fullPath: Boolean
    ): String {
        val params = image.getLayoutParams() as PercentRelativeLayout.LayoutParams
        val info = params.getPercentLayoutInfo()

        var numberOfWidthsPerRow = 1
        var numberOfHeightsPerColumn = 1

        var imageNumber = userIndex
        if (max) {
            imageNumber = userIndex + 1
        }

        when (imageNumber) {
            1 -> numberOfWidthsPerRow = 2
            2 -> {
                numberOfWidthsPerRow = 2
                numberOfHeightsPerColumn = 2
            }

            3, 4 -> {
                numberOfWidthsPerRow = 4
                numberOfHeightsPerColumn = 2
            }
        }

        info.widthPercent = 1f / numberOfWidthsPerRow
        info.heightPercent = 1f / numberOfHeightsPerColumn

        var imgURL = url
        if (!fullPath) {
            // The requested size is the screen width split across the row and the container height
            // split across the column, converted through convertDp.
            val screenWidth = ViewUtil.getScreenWidth() / numberOfWidthsPerRow
            val height =
                ViewUtil.convertDp(PHOTO_CONTAINER_HEIGHT / numberOfHeightsPerColumn, requireActivity())

            imgURL = PhotoUtil.createCDNImageUrl(screenWidth, height, url, 1200)
        }

        return imgURL
    }

    /**
     * Every click is logged after dispatch, including ids with no action.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.bpp_gallery_video_overlay -> if (view.tag == "play") {
                binding.bppGalleryVideoView.start()
            } else if (view.tag == "pause") {
                binding.bppGalleryVideoView.pause()
            }
            R.id.bpp_gallery_360_photo_image -> onClickYP360Button()

            // These views' tags come from setImage and become the detail screen's image position
            // through getViewTag.
            R.id.bpp_gallery_photo_0,
            R.id.bpp_gallery_photo_1,
            R.id.bpp_gallery_photo_2,
            R.id.bpp_gallery_photo_3 -> launchPhotoDetailActivity(view)

            R.id.bpp_gallery_add_photo -> runTaskAddPhoto()

            R.id.bpp_btn_photo_viewall,
            R.id.bpp_gallery_view_all_overlay -> BPPUtil.launchPhotoGalleryActivity(requireActivity(), 8)

            else -> {}
        }
        val bppLogging = BPPLogging.getInstance()
        if (bppLogging != null) {
            bppLogging.logClick(context, view.id, mBppViewModel!!.business)
        }
    }

    private fun runTaskAddPhoto() {
        val business = mBppViewModel!!.business
        if (business != null) {
            val intent = PhotoPickerIntent(context, false)
            intent.setBusiness(business)
            requireActivity().startActivityForResult(intent, 7)

        }
    }

    private fun launchPhotoDetailActivity(view: View) {
        val business = mBppViewModel!!.business
        val photoDetailIntent =
            PhotoDetailIntent(context, true)
        photoDetailIntent.setFromProfile(false)
        photoDetailIntent.setIsPrivate(false)
        // mediaData is read without a null check, unlike setupGallery.
        val photos = business!!.mediaData.mdPhotos

        if (photos != null) {
            Arrays.sort(photos, BusinessPhoto.tagComparator)
            // Sends a copy of the sorted array, so the receiver's list is separate from the
            // business's array.
            photoDetailIntent.setBusinessPhotos(java.util.ArrayList(Arrays.asList(*photos.clone())))
            if (mCoverPhotoPresent) photoDetailIntent.setBusinessPhotosTotal(business.media_total_count - 1) else photoDetailIntent.setBusinessPhotosTotal(
                business.media_total_count
            )
            val tripAdvisor = business.tripAdvisor
            if (tripAdvisor != null) {
                val images = tripAdvisor.images
                if (images != null) {
                    photoDetailIntent.setTripAdvisorPhotoTotal(images.size)
                }
            }
        }
        photoDetailIntent.setBusiness(business)
        // With a 360 and a video present, the first photo's tag 2 is sent as position 2.
        photoDetailIntent.setImagePosition(getViewTag(view))
        photoDetailIntent.setBusinessHasProfilePhoto(false)

        requireActivity().startActivityForResult(photoDetailIntent, 6)
    }

    /**
     * The tag must be an Int; with mCoverPhotoPresent, tag 3 becomes 2 and tag 0 stays 0.
     */
    private fun getViewTag(view: View): Int {
        val tag = view.tag as Int
        return if (tag > 0 && mCoverPhotoPresent) tag - 1 else tag
    }

    private fun onClickYP360Button() {
        val intent = YP360DetailIntent(activity)
        intent.setBusiness(mBppViewModel!!.business)
        startActivity(intent)
    }

    /**
     * onContentChanged forces a reload if the loader is started; otherwise takeContentChanged in
     * onStartLoading picks it up and forces the load then.
     */
    fun contentChanged() {
        if (null != mLoader) {
            mDownloadRequired = true
            mLoader!!.onContentChanged()
        }
    }

    override fun onLoaderReset(loader: Loader<Any?>) {

    }

    /**
     * The result comes back through the view model's business; the returned MediaData is the
     * business's current one.
     */
    private class BusinessGalleryLoader(private val mContext: Context) :
        AsyncTaskLoader<MediaData?>(mContext) {
        private val mBppViewModel: BPPViewModel = BPPViewModel.getInstance((mContext as BPPActivity).tabId)

        /**
         * Results are dropped after reset and are only passed on while the loader is started.
         */
        override fun deliverResult(data: MediaData?) {
            if (isReset()) {
                return
            }
            // Do a standard start
            if (isStarted()) {
                super.deliverResult(data)
            }
        }

        override fun onStartLoading() {
            // After a background download, a restart redelivers the current media data at once, so
            // onLoadFinished rebuilds the gallery.
            if (mGalleryDataChangedUpdateUI) {
                val mBusiness = mBppViewModel.business
                deliverResult(mBusiness!!.mediaData)
            }

            if (takeContentChanged()) {
                forceLoad()
            }
        }

        override fun onStopLoading() {
            cancelLoad()
        }

        override fun onReset() {
            onStopLoading()
        }

        /**
         * Runs off the main thread; the download only happens while the shared flag is set and the
         * business has an impression.
         */
        override fun loadInBackground(): MediaData? {
            // Load GALLERY here
            val mBusiness = mBppViewModel.business
            if (mDownloadRequired) {
                if (mBusiness!!.impression != null)
                    BPPNetworkCalls.getInstance()!!
                        .downloadMediaData(mContext, mBusiness.impression.ypId)
                // Set even when no impression existed and no download ran.
                mGalleryDataChangedUpdateUI = true
            }
            return mBusiness?.mediaData
        }

    }

    interface OnGalleryFragmentListner {
        fun onGalleryUpdated(backgroundDownloadRequired: Boolean)
    }


    /**
     * These fields are shared by all instances in the process.
     */
    companion object {

        private var mGalleryDataChangedUpdateUI = false
        var mDownloadRequired = false
        /**
         * Weak keys, so the record does not keep a Business alive.
         */
        private val mTripAdvisorMerged = WeakHashMap<Business, MediaData?>()

        fun newInstance(downloadRequired: Boolean): BPPGalleryFragment {
            val fragment = BPPGalleryFragment()
            // Sets the process-wide flag read by every loader, not a field of the new fragment.
            mDownloadRequired = downloadRequired
            return fragment
        }
    }
}
