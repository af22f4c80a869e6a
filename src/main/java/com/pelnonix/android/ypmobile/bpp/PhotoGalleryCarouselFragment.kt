package com.pelnonix.android.ypmobile.bpp

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import com.bumptech.glide.Glide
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
import com.pelnonix.android.ypmobile.view.BPPGalleryPhotoGridItem
import com.pelnonix.android.ypmobile.view.YPVideoView
import java.util.Arrays
import java.util.WeakHashMap

/**
 * Gallery tags run in one sequence: the YP360 preview takes 0, the video takes the next value, and
 * photo tiles follow, so photo indexes depend on which of those sections exist.
 */
class PhotoGalleryCarouselFragment : Fragment(), LoaderManager.LoaderCallbacks<MediaData?>, View.OnClickListener, MediaPlayer.OnCompletionListener {
    private var mLoader: BusinessGalleryLoader? = null
    private var mBusiness: Business? = null
    private var mBppViewModel: BPPViewModel? = null
    private var mCoverPhotoPresent = false
    private var mCallback: OnGalleryFragmentListner? = null

    private lateinit var binding:FragmentGalleryBinding
    private val YP_360_PREVIEW_HEIGHT = 100
    private val PHOTO_CONTAINER_HEIGHT = 140
    private val MAX_PHOTO_COUNT = 4
    private var mFirstTime = false

    // Interface implemented by the host activity.
    interface OnGalleryFragmentListner {
        /**
         * Callback when gallery information changes, and activity
         * needs to re-generate the content.
         */
        fun onGalleryUpdated(photoOnly: Boolean)
    }

    /**
     * Retrieve photo path that is suitable for the image size. Creates
     * CDN image URL if required.
     *
     * @param item      view containing the image to be loaded
     * @param path      source image path
     * @param sourcePath If true, path is returned as is.
     * Otherwise, a CDN image URL is created from path.
     * @return actual image path
     */
    private fun getCDNImageUrl(item: BPPGalleryPhotoGridItem, path: String?, sourcePath: Boolean): String? {
        // TripAdvisor paths are used unchanged. Other paths become a square CDN URL sized to the
        // tile width; for a 300 px tile that is createCDNImageUrl(300, 300, path, 1200).
        return if (sourcePath) path else PhotoUtil.createCDNImageUrl(item.getWidth(), item.getWidth(), path, 1200)
    }

    /**
     * Returns the real photo image index, which is view tag adjusted by number
     * of cover photos.
     *
     * @param view YPPhotoGridItem
     * @return real photo image index
     */
    private fun getViewTag(view: View): Int {
        // Tag 0 is never shifted. With a cover photo, tag 2 maps to index 1.
        var tag = view.tag as Int
        if (tag > 0) {
            if (mCoverPhotoPresent) {
                tag -= 1
            }
        }
        return tag
    }

    /**
     * Launches a PhotoDetailActivity showing the business photos.
     *
     * @param view ImageView whose tag is the index of the displayed photo
     */
    private fun launchPhotoDetailActivity(view: View) {
        val business = mBppViewModel!!.business!!
        val intent = PhotoDetailIntent(context, true)
        intent.setFromProfile(false)
        intent.setIsPrivate(false)
        val photos = business.mediaData.mdPhotos
        if (photos != null) {
            // Sorted with the same comparator as setYPPhotos, so a tile's tag points at the same
            // photo here.
            Arrays.sort(photos, BusinessPhoto.tagComparator)
            intent.setBusinessPhotos(ArrayList(listOf(*photos)))
            if (mCoverPhotoPresent) {
                // A cover photo is counted in media_total_count but not offered here, so it is
                // subtracted. For example, 10 with a cover gives 9.
                intent.setBusinessPhotosTotal(business.media_total_count - 1)
            } else {
                intent.setBusinessPhotosTotal(business.media_total_count)
            }
            val tripAdvisor = business.tripAdvisor
            if (tripAdvisor != null) {
                val taPhotos = tripAdvisor.images
                if (taPhotos != null) {
                    intent.setTripAdvisorPhotoTotal(taPhotos.size)
                }
            }
        }
        intent.setBusiness(business)
        intent.setImagePosition(getViewTag(view))
        intent.setBusinessHasProfilePhoto(false)
        // The detail screen result comes back to the host activity, not to this fragment.
        requireActivity().startActivityForResult(intent, 6)
    }

    /**
     * Opens the YP360 detail screen for the business.
     */
    private fun onClickYP360Button() {
        val intent = YP360DetailIntent(getActivity())
        intent.setBusiness(mBppViewModel!!.business)
        startActivity(intent)
    }

    /**
     * Opens the photo picker to add a photo to the business.
     */
    private fun runTaskAddPhoto() {
        val business = mBppViewModel!!.business
        if (business!= null) {
            val intent = PhotoPickerIntent(context, false)
            intent.setBusiness(business)
            requireActivity().startActivityForResult(intent, 7)
        }
    }

    /**
     * Gets the photo URL and sets it to the photoGridItem
     *
     * @param photoGridItem Container that holds the image
     * @param tagPosition Position of the current tag id
     * @param taIndex position of the current photo in the photoGridItem
     * @param taPhotos The photo to show
     * @return the next tag position
     */
    private fun setImage(photoGridItem: BPPGalleryPhotoGridItem, tagPosition: Int, taIndex: Int, taPhotos: BusinessPhoto?, taSize: Int): Int {
        var tagPosition = tagPosition
        // A null photo is not TripAdvisor, and the !! below then throws.
        val isSourcePath = taPhotos?.userType == "TripAdvisor"

        // The URL is built once the tile has been laid out, so its width is known.
        photoGridItem.post {
            val imageUrl = if (isSourcePath) {
                getCDNImageUrl(photoGridItem, taPhotos!!.fullImagePath, true)
            } else {
                getCDNImageUrl(photoGridItem, taPhotos!!.imagePath, false)
            }
            photoGridItem.setPhoto(imageUrl)
        }
        // Tags the tile with the current value and returns the value after it for the next tile.
        photoGridItem.tag = tagPosition++
        photoGridItem.setOnClickListener(this)
        return tagPosition
    }

    private fun setYP360(business: Business?, yp360Tag: Int): Int {
        var yp360Tag = yp360Tag
        binding.bppGallery360ContainerLabel.visibility = View.VISIBLE
        binding.bppGallery360Container.visibility = View.VISIBLE

        binding.bppGallery360PhotoImage!!.setOnClickListener(this)
        // The id comes from mediaData when present, otherwise from the business. The preview is
        // the screen width minus 32 wide and 100 high.
        val imageUrl = getString(R.string.yp360_preview_url_no_overlay,
                if (business!!.mediaData != null) business.mediaData.mdYp360Id else business.yp360Id,
                ViewUtil.getScreenWidth() - 32,
                YP_360_PREVIEW_HEIGHT)
        ImageLoadingUtil.instance.setGlideImageLoading(context, imageUrl, binding!!.bppGallery360PhotoImage)
        binding.bppGalleryPhotosLabel.visibility = View.VISIBLE
        binding.bppGallery360PhotoImage!!.tag = yp360Tag++
        return yp360Tag
    }

    private fun setYPPhotos(business: Business?, photoTag: Int) {
        var photoTag = photoTag
        // mediaData may be null. If mediaData exists, mdPhotos must not be null, or !! throws
        // here.
        val noBusinessPhotos = business!!.mediaData == null || business.mediaData.mdPhotos!!.size == 0
        if (!noBusinessPhotos) {
            binding.bppGalleryPhotosContainer1.visibility = View.VISIBLE
            binding.bppGalleryPhotosContainer1.removeAllViews()

            // Sorting the BusinessPhoto array so that the order of images stays the same
            val photos: Array<BusinessPhoto> = business.mediaData.mdPhotos!!
            // Sorting is done in place on the shared array.
            Arrays.sort(photos, BusinessPhoto.tagComparator)

            val packageName = requireContext().packageName
            // At most four tiles. Their ids bpp_gallery_photo_0..3 are the only ones onClick sends
            // to the detail screen, so MAX_PHOTO_COUNT must match those ids.
            for (i in 0 until Math.min(MAX_PHOTO_COUNT, photos.size)) {
                val item = BPPGalleryPhotoGridItem(requireContext()) // Create one for each index
                item.id = ViewUtil.getResId(requireContext(), "$packageName:id/bpp_gallery_photo_%d", i)
                photoTag = setImage(item, photoTag, i, photos[i], photos.size)
                binding!!.bppGalleryPhotosContainer1.addView(item)
            }
        } else {
            binding.bppGalleryPhotosLabel.visibility = View.GONE
            binding.bppGalleryPhotosContainer1.removeAllViews()
            binding.bppGalleryPhotosContainer1.visibility = View.GONE
        }
    }

    private fun setYPVideo(business: Business?, yp360Tag: Int): Int {
        var yp360Tag = yp360Tag
        binding.bppGalleryPhotosLabel.visibility = View.VISIBLE
        binding.bppGalleryVideoContainerLabel.visibility = View.VISIBLE
        binding.bppGalleryVideoContainer.visibility = View.VISIBLE
        binding.bppGalleryVideoOverlay.setOnClickListener(this)
        binding.bppGalleryVideoOverlay.tag = "play"
        //video overlay icon should support a play pause
        binding.bppGalleryVideoView.setPlayPauseListener(object : YPVideoView.PlayPauseListener {
            override fun onPlay() {
                showPauseIcon()
            }
            override fun onPause() {
                showPlayIcon()
            }
        })
        // Returns false so the touch still reaches the video view's own handling.
        binding.bppGalleryVideoView.setOnTouchListener(View.OnTouchListener { v, event ->
            if (binding.bppGalleryVideoView.isPlaying) {
                showPauseIcon()
            }
            false
        })
        binding.bppGalleryVideoView.setOnCompletionListener(this)
        val videoID = business!!.mediaData.mdVideoId

        // With id "abc" this gives video_url + "abc/abc_360.mp4".
        val videoURL = String.format("%s%s/%s_360.mp4", getString(R.string.video_url), videoID, videoID)
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(videoURL)
        //retrieve frame at 4.5 seconds
        val thumbNail = mediaMetadataRetriever.getFrameAtTime(4500000L)
        mediaMetadataRetriever.release()
        if (thumbNail !== null) {
            binding.videoViewThumbnail.setImageBitmap(thumbNail)
        } else {
            //video thumbnail image is shown if no frame could be retrieved
            val glideLoader = Glide.with(this).load(business.mediaData.mdVideoImgPath)
            glideLoader.into(binding.videoViewThumbnail)
        }
        binding.bppGalleryVideoOverlay.bringToFront()
        binding.bppGalleryVideoView.setVideoURI(Uri.parse(videoURL))

        //seek to 100ms
        binding.bppGalleryVideoView.seekTo(100)
        // The tag is stored under the view's id key, so the view's plain tag stays free.
        binding.bppGalleryVideoView.setTag(binding.bppGalleryVideoView.getId(), yp360Tag)

        yp360Tag++
        return yp360Tag
    }

    /**
     * Setup gallery content based on valid gallery data. Because
     * this function is called both in onLoadFinished and onViewCreated,
     * it's setup to not conflict and cause duplication.
     */
    private fun setupGallery(force: Boolean) {
        val business = mBppViewModel!!.business ?: return
        // The add-photo button, YP360 preview and video are set up only on the first pass. Later
        // passes only rebuild the photo tiles.
        if (mFirstTime) {
            if (business.photosUploadAllowed) {
                binding.bppGalleryAddPhoto.setOnClickListener(this)
                binding.bppGalleryAddPhoto.setVisibility(View.VISIBLE)
            }
        }

        //here we add the TripAdvisor photos to the business photo so its easier
        //to remove / add tripAdvisor photos
        val tripAdvisor = business.tripAdvisor
        if (tripAdvisor != null && !(mTripAdvisorMerged.containsKey(business) &&
                mTripAdvisorMerged[business] === business.mediaData)
        ) {
            val taPhotos = tripAdvisor.images
            if (taPhotos != null) {
                var photoCount = business.media_total_count
                val tripAdvisorSize: Int
                // If business photos count is within the threshold, manually add them into the media data photos
                if (photoCount <= 8) {
                    val photosConverted = PhotoUtil.constructBusinessPhotos(taPhotos)

                    // Initialize with media data photos, if exists.
                    if (business.mediaData == null || business.mediaData.mdPhotos == null) {
                        business.mediaData = MediaData()
                        business.mediaData.mdPhotos = photosConverted.toTypedArray()
                    } else {
                        val businessPhotos: Array<BusinessPhoto> = business.mediaData.mdPhotos!!
                        val tempList = java.util.ArrayList(listOf(*businessPhotos))
                        tempList.addAll(photosConverted)
                        business.mediaData.mdPhotos = tempList.toTypedArray()
                    }
                    photoCount = business.media_total_count
                    tripAdvisorSize = photosConverted.size
                } else {
                    tripAdvisorSize = taPhotos.size
                }
                // For example, 5 business photos and 3 TripAdvisor photos give a total of 8.
                business.media_total_count = photoCount + tripAdvisorSize
                mTripAdvisorMerged[business] = business.mediaData
            }
        }
        val photoCount: Int = business.media_total_count
        // Starts at 1 so that, on later passes with a YP360 present, its slot 0 is still skipped.
        var tag = 1
        if (photoCount > 0) {
            //photo total count is greater than zero
            binding.bppPhotoGalleryLabelContainer.visibility = View.VISIBLE
            binding.bppBtnPhotoViewall.setOnClickListener(this)
            if (requireActivity() is EditBusinessActivity) {
                //highlighted add photo text
                binding.addPhoto.setTextColor(resources.getColor(R.color.text_color_highlighted_blue))
            }
            var viewAll = "See All"
            // A count of 5 gives "See All 5". A single photo shows just "See All".
            if (photoCount > 1) {
                viewAll = viewAll + " " + photoCount
            }
            binding.bppBtnPhotoViewall.setText(viewAll)
        } else {
            // This business has no photos, hide photo gallery label.
            binding.bppPhotoGalleryLabelContainer.visibility = View.GONE
        }
        if (!business.photosUploadAllowed) {
            if (business.mediaData != null && business.mediaData.mdYp360Id != null || business.mediaData != null && business.mediaData.mdVideoThumb != null) {
                binding.bppBtnPhotoViewall.visibility = View.GONE
            }
        }
        // On later passes tag stays 1 here, which keeps the slot the preview took on the first
        // pass.
        if (business.mediaData != null && business.mediaData.mdYp360Id != null || business.yp360Id != null) {
            if (mFirstTime) {
                tag = setYP360(business, 0)
            }
        } else {
            tag = 0
        }
        if (business.mediaData != null && (business.mediaData.mdVideoThumb != null || business.videoImageUrl != null)) {
            if (mFirstTime) {
                tag = setYPVideo(business, tag)
            } else {
                // The video slot is still counted so photo tags match those from the first pass.
                tag++
            }
        }
        setYPPhotos(business, tag)

        // Notifies activity gallery data has been updated.
        mCallback!!.onGalleryUpdated(force)
        // Cleared last, so every later call goes down the rebuild-only path.
        mFirstTime = false
    }

    private  fun showPauseIcon() {
        //here we disable the video thumbnail and show the SurfaceView playing the video
        binding.videoViewThumbnail.setVisibility(View.GONE)
        binding.bppGalleryVideoOverlay.tag = "pause"
        binding.bppGalleryVideoOverlay.setImageResource(R.drawable.ic_bpp_pause_video)
        binding.bppGalleryVideoOverlay.setVisibility(View.VISIBLE)
        // If playback is still running after 1 s, the pause icon is hidden so it does not cover
        // the video.
        Handler().postDelayed({
            if (binding.bppGalleryVideoView.isPlaying) {
                binding.bppGalleryVideoOverlay.setVisibility(View.GONE)
            }
        }, 1000)

    }

    private  fun showPlayIcon() {
        //here we enable the thumbnail view and hide the SurfaceView
        binding.videoViewThumbnail.setVisibility(View.VISIBLE)
        binding.bppGalleryVideoOverlay.setImageResource(R.drawable.ic_video_play_overlay_54x54)
        // onClick reads this tag to decide between start and pause.
        binding.bppGalleryVideoOverlay.tag = "play"
        binding.bppGalleryVideoOverlay.setVisibility(View.VISIBLE)
    }

    fun contentChanged() {
        if (mLoader != null) {
            // Sets the shared flag so the next background load downloads media data again, not
            // just returning the cached copy.
            mDownloadRequired = true
            mLoader!!.onContentChanged()
        }
    }

    /**
     * Loads Media Data from business API call.
     */
    private class BusinessGalleryLoader(context: Context, businessViewModel: BPPViewModel) : AsyncTaskLoader<MediaData?>(context) {
        private val mContext: Context = context
        private val mBppViewModel: BPPViewModel = businessViewModel
        override fun loadInBackground(): MediaData? {
            val business = mBppViewModel.business
            // The loader is a static nested class and reads the companion flags, not fragment
            // fields.
            if (mDownloadRequired) {
                if (business!!.impression != null) {
                    BPPNetworkCalls.getInstance()!!.downloadMediaData(mContext, business.impression.ypId)
                }
                // Tells onStartLoading to hand the current mediaData over straight away on its
                // next start.
                mGalleryDataChangedUpdateUI = true
            }
            return business?.mediaData
        }

        override fun deliverResult(data: MediaData?) {
            // Results that arrive after a reset, or while stopped, are dropped.
            if (isReset) {
                // The Loader has been reset; ignore the result
                return
            }
            if (isStarted) {
                super.deliverResult(data)
            }
        }

        override fun onReset() {
            onStopLoading()
        }

        override fun onStartLoading() {

            // Delivers the cached mediaData without a new load. A load is forced only if content
            // changed while stopped.
            if (mGalleryDataChangedUpdateUI) {
                val business = mBppViewModel.business
                deliverResult(business!!.mediaData)
            }
            if (takeContentChanged()) {
                forceLoad()
            }
        }

        override fun onStopLoading() {
            cancelLoad()
        }


    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the listener fails the cast. The exception is
            // rethrown with a clearer message.
            mCallback = activity as OnGalleryFragmentListner?
            if (requireActivity() is BPPActivity && BPPViewModel.getInstance((requireActivity() as BPPActivity).tabId) != null) {
                mBppViewModel = BPPViewModel.getInstance((requireActivity() as BPPActivity).tabId)
            }else{
                // standalone tab id
                mBppViewModel = BPPViewModel.getInstance(12)
                mBusiness = requireActivity().intent.getParcelableExtra("business")
                mBppViewModel?.business = mBusiness
            }
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnGalleryFragmentListner")
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.bpp_gallery_add_photo -> runTaskAddPhoto()
            R.id.bpp_gallery_360_photo_image -> onClickYP360Button()
            R.id.bpp_gallery_photo_0, R.id.bpp_gallery_photo_1, R.id.bpp_gallery_photo_2, R.id.bpp_gallery_photo_3 -> launchPhotoDetailActivity(v)
            R.id.bpp_btn_photo_viewall -> BPPUtil.launchPhotoGalleryActivity(requireActivity(), 8)
            R.id.bpp_gallery_video_overlay -> if (v.tag == "play") { //clicking the video overlay either plays the video
                //or pauses it depending on the tag used
                binding.bppGalleryVideoView.start()
            } else if (v.tag == "pause") {
                binding.bppGalleryVideoView.pause()
            }
            else -> {
            }
        }
        // Every click is logged, including ids that match no branch.
        BPPLogging.logClick(context, id, mBppViewModel!!.business)
    }

    // Loader Callback
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<MediaData?> {
        mLoader = BusinessGalleryLoader(context!!, mBppViewModel!!)
        return mLoader as BusinessGalleryLoader
    }

    override fun onLoadFinished(loader: Loader<MediaData?>, data: MediaData?) {
        setupGallery(false)
        // Cleared so a later onStartLoading does not redeliver the same data.
        mGalleryDataChangedUpdateUI = false
    }

    override fun onLoaderReset(loader: Loader<MediaData?>) {

    }

    override fun onCompletion(mp: MediaPlayer?) {
        if (!binding.bppGalleryVideoView.isPlaying) {
            binding.bppGalleryVideoView.seekTo(100)
        }
        // Completion always returns the overlay to the play state.
        showPlayIcon()
    }

    companion object {
        /**
         * Companion state is shared by every instance and by the loader. Creating a new instance
         * overwrites the download flag.
         */
        var mDownloadRequired = false
        private var mGalleryDataChangedUpdateUI = false
        private val mTripAdvisorMerged = WeakHashMap<Business, MediaData?>()
        fun newInstance(requiresDownload: Boolean): PhotoGalleryCarouselFragment {
            val fragment = PhotoGalleryCarouselFragment()
            mDownloadRequired = requiresDownload
            return fragment
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirstTime = true
        if (savedInstanceState == null) {
            // Only on a fresh create. After a restore, the gallery is built in onViewCreated.
            loaderManager.initLoader(1, Bundle(), this).forceLoad()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentGalleryBinding.inflate(layoutInflater)
        ESAPIService.sharedService().setApiKey(getString(R.string.rallerex_api_key))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            // On a restore, the gallery is built straight from the view model. force is passed to
            // the host as photoOnly.
            setupGallery(true)
        }

        if (requireActivity() is EditBusinessActivity) {
            //outlined blue background for the add photo button when editing a business
            binding.bppGalleryAddPhoto.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.bg_round_rect_blue_hollow, requireActivity().theme))

        }
    }

    override fun onResume() {
        super.onResume()
        // Resets the overlay to the play state whenever the screen returns.
        showPlayIcon()

    }
}
