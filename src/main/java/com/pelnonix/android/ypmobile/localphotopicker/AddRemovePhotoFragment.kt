/*
 * Shows a stack of AddPhotoView rows for a list of images and lets the user remove them one at a
 * time after a confirmation dialog. addPhotoViews builds the rows, tags each one with its image's
 * path and records the image under that path in mImageListMap. photoList later reads the rows back
 * in their current order. A remove tap runs onRemovePhoto, which queues task 2 through execBG to
 * show the dialog, and then task 3 through execUI to drop the row. Removed images that have an id
 * collect in removePhotoList. Task 4 runs DeleteUserImageTask for an uploaded image and broadcasts
 * the deletion.
 */
package com.pelnonix.android.ypmobile.localphotopicker

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelnonix.android.task.DialogTask
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.LocalImage
import com.pelnonix.android.ypmobile.databinding.FragmentAddPhotoBinding
import com.pelnonix.android.ypmobile.dialog.DeletePhotosOnReviewDialog
import com.pelnonix.android.ypmobile.fragments.YPFragment
import com.pelnonix.android.ypmobile.task.DeleteUserImageTask
import com.pelnonix.android.ypmobile.util.LocalStorageUtil
import com.pelnonix.android.ypmobile.view.AddPhotoView

class AddRemovePhotoFragment : YPFragment(), AddPhotoView.RemovePhotoListener {

    /**
     * Called once per local row removal, just before the row leaves the container.
     */
    interface OnPhotoRemovedListener {
        fun onPhotoRemovedLocally()
    }

    private lateinit var binding: FragmentAddPhotoBinding

    /**
     * Path-to-image lookup used by photoList, keyed by the same strings used as row tags; a
     * duplicate path keeps only the last image, and clearAllViews does not empty it.
     */
    private val mImageListMap = java.util.HashMap<String, Image>()

    /**
     * Images removed locally that carry a non-empty id; rows without an id are dropped without
     * being listed here.
     */
    val removePhotoList = java.util.ArrayList<Image>()

    /**
     * These are the original positions each view got from setData. The list is cleared only
     * together with the views, so every later tap can be mapped back to its current child index.
     */
    private val mDeletedPositions = java.util.ArrayList<Int?>()
    /**
     * The very list object passed to addPhotoViews, kept parallel to the container's children:
     * runTaskDeletePhotoLocal removes from both at the same index, which also shortens the
     * caller's list.
     */
    private var mPhotosList: ArrayList<Image>? = null
    private var m_dialogTask: DialogTask? = null

    private var onPhotoRemovedListener: OnPhotoRemovedListener? = null

    /**
     * Shows the delete dialog unless one is already in the foreground, and queues task 3 with the
     * same original index only when execute returns -1. Exceptions are printed and swallowed, so
     * the row stays.
     */
    private fun runTaskDeletePhotoDialog(photoIndex: Int) {
        m_dialogTask = DialogTask(requireActivity())
        if (!m_dialogTask!!.isDialogInForeground) {
            m_dialogTask!!.setDialog(DeletePhotosOnReviewDialog::class.java)
            try {
                if (-1 == m_dialogTask!!.execute()) {
                    execUI(3, photoIndex)
                }
            } catch (dialogTask: Exception) {
                dialogTask.printStackTrace()
            }
        }
    }

    /**
     * Maps the original index to the current child index. For example, with rows 0 to 3 and row 1
     * already removed, tapping original 3 finds one earlier deletion and removes child 2. An index
     * at or beyond childCount does nothing, and the listener fires before the view is removed.
     */
    private fun runTaskDeletePhotoLocal(photoIndex: Int) {
        // Positions are the original ones; shift down for every earlier position already removed
        var adjustedIndex = photoIndex

        if (this.mDeletedPositions.size > 0) {
            val mDeletedPositionsIterator = this.mDeletedPositions.iterator()
            var deletedIndex: Int
            while (mDeletedPositionsIterator.hasNext()) {
                deletedIndex = mDeletedPositionsIterator.next()!!
                if (deletedIndex < photoIndex) {
                    adjustedIndex--
                }
            }
        }
        if (adjustedIndex < binding.photoListContainer.childCount) {
            if (binding.photoListContainer.getChildAt(adjustedIndex) != null) {
                if (onPhotoRemovedListener != null) {
                    onPhotoRemovedListener!!.onPhotoRemovedLocally()
                }
                binding.photoListContainer.removeViewAt(adjustedIndex)
                val image = this.mPhotosList!![adjustedIndex]
                if (!TextUtils.isEmpty(image.id)) {
                    this.removePhotoList.add(image)
                }
                // The original index is stored, not the adjusted one, so later taps shift
                // correctly.
                this.mDeletedPositions.add(photoIndex)
                this.mPhotosList!!.removeAt(adjustedIndex)
            }
        }
    }

    /**
     * Uses the session user's access token. The broadcast and the removal of the locally stored
     * unverified-user photo happen only if execute does not throw. reasonId only decides the
     * broadcast's last flag.
     */
    private fun runTaskDeletePhotoUploaded(imageId: String, ypId: String, reasonId: String) {
        val task = DeleteUserImageTask(requireActivity())
        task.setImageIdAndYpid(imageId, ypId)
        task.setAccessToken(Data.appSession(false).user!!.accessToken)
        task.setReason("6", Data.appSession(false).user!!.accessToken)
        try {
            task.execute()
            YPBroadcast.photoDeleted(activity, imageId, false, ypId, !TextUtils.isEmpty(reasonId))
            val user = Data.appSession().user
            if (user != null && !user.profile.verified) {
                LocalStorageUtil.getInstance().deleteUnverifiedUserPhoto(ypId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null or empty list is ignored and leaves the previous mPhotosList in place. Each row gets
     * its loop position i through setData. If the binding is not inflated yet, rows are built and
     * mapped but never added.
     */
    fun addPhotoViews(
        imageList: java.util.ArrayList<Image>?,
        photoCaptionChangeListener: AddPhotoView.OnPhotoCaptionChanged?
    ) {
        if (imageList != null) {
            if (!imageList.isEmpty()) {
                this.mPhotosList = imageList
                val localImageSize = imageList.size
                for (i in 0 until localImageSize) {
                    val image = imageList[i]
                    val photoView =
                        AddPhotoView(requireContext(), false)
                    photoView.setData(image, i, this)
                    photoView.setPhotoCaptionChangeListener(photoCaptionChangeListener)
                    // Local images are keyed by their local path, others by fullImagePath, which
                    // must be non-null here.
                    if (image is LocalImage) {
                        val localImage = image.localImagePath
                        photoView.setTag(localImage)
                        this.mImageListMap.put(localImage, image)
                    } else {
                        photoView.setTag(image.fullImagePath)
                        val fullImage = image.fullImagePath
                        this.mImageListMap.put(fullImage!!, image)
                    }
                    if (::binding.isInitialized) {
                        binding.photoListContainer.addView(photoView)
                    }
                }
            }
        }
    }

    /**
     * Needs the binding from onCreateView. mDeletedPositions is reset together with the rows so
     * index adjustment starts fresh for the next addPhotoViews.
     */
    fun clearAllViews() {
        if (binding.photoListContainer.childCount > 0) {
            binding.photoListContainer.removeAllViews()
        }
        this.mDeletedPositions.clear()
    }

    /**
     * Walks the container's children in order, so removed rows are left out. Each row's caption is
     * written back into its Image before the image is added. Rows whose tag is null or not in the
     * map are skipped.
     */
    val photoList: java.util.ArrayList<Image>
        get() {
            val photoListData = java.util.ArrayList<Image>(this.mImageListMap.size)
            if (binding.photoListContainer.childCount > 0) {
                for (i in 0 until binding.photoListContainer.childCount) {
                    val photoView = binding.photoListContainer.getChildAt(i) as AddPhotoView
                    if (photoView.tag != null) {
                        val fullImage = photoView.tag as String
                        if (this.mImageListMap.containsKey(fullImage)) {
                            this.mImageListMap[fullImage]!!.caption = photoView.getImageCaption()
                            val selectedImage = this.mImageListMap[fullImage]
                            selectedImage?.let { photoListData.add(it) }
                        }
                    }
                }
            }
            return photoListData
        }

    override fun onCreateView(
        inflater: LayoutInflater
        , container: ViewGroup?
        , savedInstanceState: Bundle?
    ): View? {
        binding =
            FragmentAddPhotoBinding.inflate(layoutInflater)

        return binding.root
    }

    override fun onRemovePhoto(photoIndex: Int) {
        execBG(2, photoIndex)
    }

    /**
     * Handles the ids queued by execBG and execUI and ignores any other id. Task 4 expects the
     * image id, ypId and reason id as strings.
     */
    override fun runTask(taskId: Int, vararg params: Any?) {
        when (taskId) {
            2 -> this.runTaskDeletePhotoDialog(params[0] as Int)
            3 -> this.runTaskDeletePhotoLocal(params[0] as Int)
            4 -> this.runTaskDeletePhotoUploaded(
                params[0] as String,
                params[1] as String,
                params[2] as String
            )
        }
    }

    public fun setOnPhotoRemovedListener(onPhotoRemovedListener: OnPhotoRemovedListener?) {
        this.onPhotoRemovedListener = onPhotoRemovedListener
    }

    companion object {
    }
}
