package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException

import java.util.ArrayList

// This task is used to link multiple photo blobs to a business
class MultiplePhotosLinkToBusinessTask(private val mContext: Context) : Task<ArrayList<Image>>() {

    private var mBusiness: Business? = null
    private var mImageList: ArrayList<Image>? = null

    // Returns an ArrayList of Images for which the link operation has failed;
    // requires a business and a non-empty image list
    override fun execute(): ArrayList<Image> {

        var imageFailedList: ArrayList<Image>? = null

        if (mBusiness != null && mImageList != null) {
            if (mImageList!!.size > 0) {
                val size = mImageList!!.size
                // Sized for the worst case in which every image fails to link.
                imageFailedList = ArrayList(size)
                var count = 0

                // Each image is linked with its own request, one after another, and a failure on
                // one image does not stop the rest.
                for (i in 0 until mImageList!!.size) {
                    val caption = mImageList!![i].caption
                    val id = mImageList!![i].id
                    val ypId = mBusiness!!.impression.ypId!!
                    val errorType = linkToBusiness(caption, id, ypId)
                    // The error code is stored on the image itself, so callers can read why each
                    // returned image failed.
                    mImageList!![i].errorType = errorType
                    if (errorType != 0) {
                        // AddPhotoView shows each failed image again and needs its message.
                        mImageList!![i].errorMessage = mImageList!![i].errorMessage ?: ""
                        // Since count always equals the list size here, this adds the image at the
                        // end and keeps the input order.
                        imageFailedList.add(count, mImageList!![i])
                        count++
                    } else {
                        linkedPhotoList.add(mImageList!![i])
                    }
                }
            }
        }
        return imageFailedList!!
    }

    private val linkedPhotoList = java.util.ArrayList<Image>()

    fun setBusiness(business: Business?) {
        mBusiness = business
    }

    fun setImageList(images: ArrayList<Image>?){
        mImageList = images
    }

    // Returns 0 on success, 1 on a bad request and 3 on any other failure
    private fun linkToBusiness(caption: String?, imagePath: String?, ypid: String): Int {
        var errType = 0
        try {
            val uploadTask = PhotoLinkToBusinessTask(mContext)
            uploadTask.setYpid(ypid)
            if (caption != null) {
                uploadTask.setCaption(caption)
            }
            // With no signed-in user this throws inside the try, and the generic catch turns it
            // into error code 3.
            val accessToken = Data.appSession().user!!.accessToken
            uploadTask.setAccessToken(accessToken)
            uploadTask.setImagePath(imagePath)
            uploadTask.execute()
        } catch (e: HttpTaskResponseException) {
            val statusCode = e.statusCode

            // A 400 is the only HTTP status given its own error code; a server error or any other
            // status is 3.
            errType = if (statusCode == 400) 1 else 3
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
            errType = 3
        }

        return errType
    }

}
