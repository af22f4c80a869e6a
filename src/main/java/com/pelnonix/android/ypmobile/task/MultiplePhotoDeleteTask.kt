/*
 * Deletes every image in the list for one ypid, running one DeleteUserImageTask per image in turn.
 * After each delete it broadcasts photoDeleted and, for an unverified user, drops the stored local
 * photo for that ypid. A failure inside one delete is printed and the loop goes on, and execute
 * returns null in every case. A null or empty list, or an empty ypid, does nothing.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.text.TextUtils
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.YPBroadcast
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.util.LocalStorageUtil

class MultiplePhotoDeleteTask(private val mContext: Context) : Task<Array<String>?>() {
    private var mYpId: String? = null
    private var mImageList: ArrayList<Image>? = null

    fun setImageList(imageList: ArrayList<Image>?) {
        mImageList = imageList
    }

    fun setYpid(ypid: String?) {
        mYpId = ypid
    }

    override fun execute(): Array<String>? {

        mImageList?.let { imageList->
            if (imageList.size > 0 && !TextUtils.isEmpty(mYpId)) {
                for (i in 0 until imageList.size) {
                    // A null id or reviewId throws before deletePhoto's try block and ends the
                    // loop.
                    deletePhoto(imageList[i].id!!, mYpId, imageList[i].reviewId!!)
                }
            }
        }

        return null
    }

    private fun deletePhoto(id: String, ypid: String?, reviewId: String) {
        val task = DeleteUserImageTask(mContext)
        task.setImageIdAndYpid(id, ypid)
        // A null session user throws here, which is also outside the try block.
        task.setAccessToken(Data.appSession(false).user!!.accessToken)
        task.setReason("6", Data.appSession(false).user!!.accessToken)
        try {
            task.execute()
            // Fire global message that the photo was deleted
            YPBroadcast.photoDeleted(mContext, id, false, ypid, !TextUtils.isEmpty(reviewId), true)
            val user = Data.appSession().user
            if (user != null && !user.profile.verified) {
                LocalStorageUtil.getInstance().deleteUnverifiedUserPhoto(ypid!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
