/*
 * Shows a list of LocalImage items in a grid whose column count and cell size are fitted to the
 * screen width. onCreateView inflates the layout and computes the grid metrics. onViewCreated then
 * reads the image list and the profile_picture flag from the arguments and builds a
 * GalleryRecyclerViewAdapter with them. The adapter reports to the host activity, which onAttach
 * requires to implement GalleryAdapterListener. The public update methods work only once
 * onViewCreated has built the adapter.
 */
package com.pelnonix.android.ypmobile.localphotopicker

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.adapters.GalleryRecyclerViewAdapter
import com.pelnonix.android.ypmobile.data.LocalImage
import com.pelnonix.android.ypmobile.databinding.ActivityPhotoGalleryBinding
import com.pelnonix.android.ypmobile.fragments.YPFragment
import com.pelnonix.android.ypmobile.listeners.GalleryAdapterListener

class LocalPhotoGalleryFragment : YPFragment() {
    private lateinit var binding: ActivityPhotoGalleryBinding

    private var mActivityAdapterInterface: GalleryAdapterListener? = null
    private var mColumns = 0
    private var mImgsize = 0
    private var mIsProfilePicture = false

    /**
     * Starts empty so the adapter gets a list when the arguments carry none.
     */
    private var localImageList: ArrayList<LocalImage>? =
        ArrayList<LocalImage>()
    private var mRecyclerviewadapter: GalleryRecyclerViewAdapter? =
        null

    private val MIN_SIZE = 120
    private val EDGE_PADDING = 10

    /**
     * Fits as many 120 dp cells as possible into the width left after a 10 dp margin on each side,
     * then spreads the leftover pixels evenly over the columns. If convertDp gives 60 and 360 px
     * on a 1080 px screen, width is 1020, mColumns is 2, and mImgsize is 360 + 300 / 2 = 510.
     */
    private fun calculateLayout() {
        val screenWidth: Int = resources.displayMetrics.widthPixels
        val edgePadding: Int =
            ViewUtil.convertDp(EDGE_PADDING * 2, activity)

        val size: Int = ViewUtil.convertDp(MIN_SIZE, activity)
        val width = screenWidth - edgePadding
        mColumns = width / size
        mImgsize = size + width % size / mColumns
    }

    /**
     * If the host does not implement GalleryAdapterListener, a ClassCastException naming the
     * activity is thrown.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            mActivityAdapterInterface = activity as GalleryAdapterListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement ActivityAdapterInterface")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater
        , container: ViewGroup?
        , savedInstanceState: Bundle?
    ): View {
        binding =
            ActivityPhotoGalleryBinding.inflate(layoutInflater)
        calculateLayout()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbarActionbar.toolbarActionbar.visibility = View.GONE
        val arguments = arguments
        arguments?.let {
            if (arguments.containsKey("local_image_list")) {
                localImageList = arguments.getParcelableArrayList("local_image_list")
            }
        }
        if (arguments != null && arguments.containsKey("profile_picture")) {
            mIsProfilePicture = arguments.getBoolean("profile_picture", false)
        }
        // mColumns must already be set by calculateLayout in onCreateView.
        binding.galleryRecyclerView.setLayoutManager(
            GridLayoutManager(
                activity,
                mColumns
            )
        )
        mRecyclerviewadapter = GalleryRecyclerViewAdapter.Builder(requireActivity())
            .withEachImageSize(mImgsize)
            .withTotalImages(localImageList!!.size)
            .withLocalImages(localImageList)
            .build()

        mRecyclerviewadapter?.setAdapterListener(mActivityAdapterInterface)
        // In profile-picture mode the adapter allows only a single selected image.
        mRecyclerviewadapter?.setSingleImageSelection(mIsProfilePicture)

        binding.galleryRecyclerView.setAdapter(mRecyclerviewadapter)
    }

    /**
     * This method and the two below rely on the adapter from onViewCreated; before that, the !!
     * throws.
     */
    fun setSingleSelection(isSingleSelection: Boolean) {
        mRecyclerviewadapter!!.setSingleImageSelection(isSingleSelection)
    }

    /**
     * Replaces both the list and the count in the adapter and redraws the whole grid;
     * localImageData must be non-null.
     */
    fun updateGallery(localImageData: ArrayList<LocalImage>?) {
        localImageList = localImageData
        mRecyclerviewadapter!!.setUpdatedLocalImages(localImageData)
        mRecyclerviewadapter!!.setUpdatedImagesCount(localImageData!!.size)
       mRecyclerviewadapter!!.notifyDataSetChanged()
    }

    /**
     * Passes the number of currently chosen images to the adapter.
     */
    fun updateSelectedImageCount(count: Int) {
        mRecyclerviewadapter!!.setSelectedLocalImagesCount(count)
    }
}
