/*
 * Builds the Intent for CropPhotoActivity, passing the source and destination paths, the target
 * crop size and a square-frame choice as extras.
 */
package com.pelnonix.android.ypmobile.intent

import android.content.Context
import android.content.Intent

import com.pelnonix.android.ypmobile.CropPhotoActivity

class CropPhotoIntent(context: Context?) :
    Intent(context, CropPhotoActivity::class.java) {

    companion object

    /**
     * Note the argument order, height then width. Each goes to its own key, so 400 and 300 give
     * crop_image_height 400 and crop_image_width 300.
     */
    fun setCroppedImageHeightWidth(cropHeight: Int, cropWidth: Int) {
        putExtra("crop_image_height", cropHeight)
        putExtra("crop_image_width", cropWidth)
    }

    fun setDestinationPath(destinationPath: String?) {
        putExtra("destinationPath", destinationPath)
    }

    fun setSourcePath(sourcePath: String?) {
        putExtra("sourcePath", sourcePath)
    }

    fun setUseSquareFrame(useSquareFrame: Boolean) {
        putExtra("use_square_frame", useSquareFrame)
    }
}
