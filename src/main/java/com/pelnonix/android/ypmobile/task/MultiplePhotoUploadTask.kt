/*
 * Sends a batch of images for one business and returns the ones that failed, each marked with an
 * errorType and often an errorMessage. Images that have both an id and a fullImagePath are only
 * linked to the business. The rest are read as LocalImage, compressed by PhotoUtil, uploaded with
 * PhotoUploadTask, and linked only when linkToBusiness(true) was called. Successes collect in
 * uploadedPhotoList, which execute never clears, so it grows across calls. Call setBusiness and
 * setImageList before execute; the helpers write error messages back into mImageList by index.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.LocalImage
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException
import com.pelnonix.android.ypmobile.log.Log
import com.pelnonix.android.ypmobile.util.LogUtil
import com.pelnonix.android.ypmobile.util.PhotoUtil
import org.json.JSONException
import org.json.JSONObject

class MultiplePhotoUploadTask(private val mContext: Context) : Task<ArrayList<Image>>() {
    /**
     * The same list that execute fills, not a copy.
     */
    val uploadedPhotoList = ArrayList<Image>()
    private var mBusiness: Business? = null

    private var mImageList: ArrayList<Image>? = null
    /**
     * Affects only freshly uploaded images, since images that are already hosted are always
     * linked.
     */
    private var mLinkToBusiness = false

    fun linkToBusiness(linkToBusiness: Boolean) {
        mLinkToBusiness = linkToBusiness
    }

    fun setBusiness(business: Business?) {
        mBusiness = business
    }

    fun setImageList(imageList: ArrayList<Image>?) {
        mImageList = imageList
    }

    override fun execute(): ArrayList<Image> {

        val business = mBusiness
        val imageList = mImageList
        var failedList: ArrayList<Image>? = null

        // If any of these checks fails, failedList stays null and the return below throws a
        // NullPointerException.
        if (business != null && imageList != null && imageList.size > 0) {
            failedList = ArrayList(imageList.size)
            var errorType: Int
            var failed: Boolean
            var i = 0
            for (n in 0 until imageList.size) {
                failed = false
                if (!TextUtils.isEmpty(imageList[n].id) &&
                    !TextUtils.isEmpty(imageList[n].fullImagePath)
                ) {
                    errorType = linkToBusiness(
                        imageList[n].caption,
                        imageList[n].id,
                        business.impression.ypId!!,
                        n
                    )
                    // The error codes used here are 0 for success, 1 from a 400, 3 for other
                    // failures, and 5 when compression fails.
                    imageList[n].errorType = errorType
                    if (errorType != 0) {
                        failed = true
                    } else {
                        uploadedPhotoList.add(BusinessPhoto(imageList[n]))
                    }
                } else {
                    // Any image that fails the check above must be a LocalImage, or this cast
                    // throws ClassCastException.
                    val filePath = (imageList[n] as LocalImage).localImagePath
                    val rotatedPicData = PhotoUtil.scaleRotateCompress(filePath)
                    if (rotatedPicData == null) {
                        imageList[n].errorType = 5
                        imageList[n].errorMessage = "Failed to compress image"
                        failed = true
                    } else {
                        errorType = uploadImage(business, rotatedPicData, imageList[n].caption, n)
                        imageList[n].errorType = errorType
                        if (errorType != 0) {
                            failed = true
                        }
                    }
                }
                if (failed) {
                    // Because i always equals failedList's size, this appends and keeps the input
                    // order.
                    failedList.add(i, imageList[n])
                    i++
                }
            }

        }
        return failedList!!
    }

    /**
     * Returns the error code for one link, and records a message on mImageList[index] for a 403,
     * for other statuses, and for non-HTTP exceptions.
     */
    private fun linkToBusiness(caption: String?, imageId: String?, ypId: String, index: Int): Int {
        return try {
            val task = PhotoLinkToBusinessTask(mContext).apply {
                setYpid(ypId)
                caption?.let { setCaption(caption) }
                setAccessToken(Data.appSession().user!!.accessToken)
                setImagePath(imageId)
            }
            task.execute()
            0
        } catch (e: HttpTaskResponseException) {
            when {
                // A 5xx reply returns 0, so execute treats the image as linked and adds it to
                // uploadedPhotoList.
                e.statusCode >= 500 -> {
                    e.printStackTrace()
                    0
                }
                // A 400 sets no message, so errorMessage stays as it was.
                e.statusCode == 400 -> {
                    e.printStackTrace()
                    1
                }

                e.statusCode == 403 -> {
                    mImageList!![index].errorMessage = "Forbidden"
                    e.printStackTrace()
                    3
                }
                else -> {
                    mImageList!![index].errorMessage = "Unknown error"
                    e.printStackTrace()
                    3
                }
            }

        } catch (e: Exception) {
            // This also catches a null session user in setAccessToken's argument, which gives 3.
            mImageList!![index].errorMessage = "Unknown error"
            e.printStackTrace()
            3
        }
    }

    private fun uploadImage(business: Business, rotatedPicData: ByteArray, caption: String?, index: Int): Int {
        // Stays 0 when the upload succeeds and either no link is requested or the link returns 0.
        var errorType = 0

        val task = PhotoUploadTask(mContext).apply {
            caption?.let { setCaption(caption) }
            setRequestId(business.impression.requestId)
            setAccessToken(Data.appSession().user!!.accessToken)
            setContentType("image/jpeg")
            setData(rotatedPicData)
        }


        try {
            val image = task.execute()

            // Link the photo with the business
            if (mLinkToBusiness) {
                // A failed link leaves the photo uploaded but keeps it out of uploadedPhotoList.
                errorType = linkToBusiness(caption, image!!.id, business.impression.ypId!!, index)
            }

            // Only if no error
            if (errorType == 0) {
                image!!.caption = caption
                uploadedPhotoList.add(image)
            }
            // Analytics are sent after every upload that returns, even when linking failed. A
            // caption "Nice" gives "event36, event73", while a null or empty caption gives
            // "event36".
            val categoryCode = LogUtil.getCategoryCode(business)
            val extra = Bundle()
            extra.putString(
                "events",
                if (caption != null && caption.length > 0) "event36, event73" else "event36"
            )
            extra.putString("prop65", categoryCode)
            Log.admsClick(mContext, extra)

        } catch (e: HttpTaskResponseException) {
            val statusCode = e.statusCode
            // Both catch paths stop the upload task's notification with a failure before setting
            // the code.
            task.stopAndShowFailedNotification()
            if (statusCode >= 500) {
                errorType = 3
                mImageList!![index].errorMessage = "Unknown Error"
            } else {
                errorType = 3
                // For statuses below 500, the body's JSON "message" becomes the errorMessage with
                // code 3. If the body is not JSON or lacks "message", a 400 becomes 1 and other
                // statuses stay 3 with no message. For example, a 400 with {"message":"Too large"}
                // gives 3 and "Too large", and a 400 with plain text gives 1.
                try {
                    val jsonRoot = JSONObject(e.error)
                    mImageList!![index].errorMessage = jsonRoot.getString("message")
                } catch (e1: JSONException) {
                    if (e.statusCode == 400) {
                        errorType = 1
                    }
                    e1.printStackTrace()
                }
            }
            e.printStackTrace()
        } catch (e: Exception) {
            // This includes a null result from task.execute, which is hit by image!! above.
            errorType = 3
            task.stopAndShowFailedNotification()
            e.printStackTrace()
            mImageList!![index].errorMessage = "Unknown Error"
        }
        return errorType
    }
}
