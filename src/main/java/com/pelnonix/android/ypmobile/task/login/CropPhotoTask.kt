/*
 * Runs the crop screen through an ActivityResultTask and returns the path of the cropped image. It
 * returns null when the screen does not report RESULT_OK or when anything throws. The output file
 * sits in the external cache directory under a fixed name. The constructor deletes it, so the file
 * left by an earlier crop is removed before the new crop is requested.
 */
package com.pelnonix.android.ypmobile.task.login

import android.app.Activity
import android.content.Context
import com.pelnonix.android.task.ActivityResultTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.ypmobile.intent.CropPhotoIntent
import java.io.File

class CropPhotoTask(context: Context, sourcePath: String?, height: Int, width: Int, useSquareFrame: Boolean) : Task<String>() {
    private val m_art: ActivityResultTask
    private val m_previewFile: File

    init {
        val srcDestIntent = CropPhotoIntent(context)
        m_previewFile = File(context.externalCacheDir, "cropped_image")
        if (m_previewFile.exists()) {
            m_previewFile.delete()
        }

        srcDestIntent.setSourcePath(sourcePath)
        srcDestIntent.setDestinationPath(m_previewFile.path)
        srcDestIntent.setCroppedImageHeightWidth(height, width)
        srcDestIntent.setUseSquareFrame(useSquareFrame)

        m_art = ActivityResultTask(context)
        m_art.setIntent(srcDestIntent)
    }

    override fun execute(): String? = try {
        if (m_art.execute().code == Activity.RESULT_OK) {
            m_previewFile.path
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

    companion object
}
