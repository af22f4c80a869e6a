/*
 * Builds a CDN image URL from the configured base, a path, and optional size and crop suffixes,
 * then downloads the bytes with an HttpTask. The setters must run before execute or
 * buildRequestUrl, because both read the fields at call time.
 */
package com.pelnonix.android.ypmobile.task

import android.content.Context

import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.data.Data

/**
 * Fetches a photo from the CDN
 *
 *
 * Usage:
 *
 *
 * val task = PhotoCDNTask(context)
 * task.setPath(path)
 * task.setWidth(width)
 * task.setHeight(height)
 * task.setCrop(isCropped)
 * task.execute()
 *
 */
class PhotoCDNTask(context: Context?) : Task<ByteArray>() {

    private var mPath: String? = null
    private var mWidth: Int = 0
    private var mHeight: Int = 0
    private var mCrop: Boolean = false
    private val URL: String = Data.debugSettings().cdnUrl().get()

    fun setPath(path: String?) {
        this.mPath = path
    }

    fun setWidth(width: Int) {
        this.mWidth = width
    }

    fun setHeight(height: Int) {
        this.mHeight = height
    }

    fun setCrop(crop: Boolean) {
        this.mCrop = crop
    }

    override fun execute(): ByteArray {
        val fullUrl = buildRequestUrl()
        return HttpTask(fullUrl).execute()!!
    }

    fun buildRequestUrl(): String {
        val fullUrl = StringBuilder(URL)
        // A null path appends the text "null".
        fullUrl.append(mPath)

        formFileName(fullUrl)
        return fullUrl.toString()
    }

    /**
     * Height and crop only count when width is positive. For example, path "a/b" with width 200,
     * height 100 and crop true gives "a/b_200x100_crop.jpg", while width 0 adds nothing, not even
     * ".jpg".
     */
    private fun formFileName(fullUrl: StringBuilder) {
        if (mWidth > 0) {
            fullUrl.append("_").append(mWidth)
            if (mHeight > 0) {
                fullUrl.append("x").append(mHeight)
            }
            if (mCrop) {
                fullUrl.append("_crop")
            }
            fullUrl.append(".jpg")
        }
    }


}
