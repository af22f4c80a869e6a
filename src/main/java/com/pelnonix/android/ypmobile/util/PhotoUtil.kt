package com.pelnonix.android.ypmobile.util

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import androidx.core.content.FileProvider

import com.pelnonix.android.libhelper.google.AndroidPermissionManager
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.BusinessPhoto
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.TripAdvImage
import com.pelnonix.android.ypmobile.view.YPNetworkImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.ceil

/**
 * Holds the camera-capture state shared by createImageFile and launchCamera. Each capture
 * overwrites the previous values.
 */
object PhotoUtil {

    var photoFileAlt: Uri? = null
        private set

    private var capturedImagePath: String? = null

    var mCurrentImageFile: File? = null

    fun setMCapturedImagePath(mCapturedImagePath: String?) {
        capturedImagePath = mCapturedImagePath
    }

    /**
     * Determine if this business has photos and if so dislpay them,
     * if not then display a predetermined image.
     * @param context
     * @param business
     * @param businessPhoto
     * @param iv
     */
    @JvmStatic
    fun setBusinessThumbnail(context: Context, business: Business, businessPhoto: YPNetworkImageView, iv: ImageView) {
        // Priority order is 360 photo, then video thumbnail, then first photo, then the default
        // image. Only the 360 and video cases show the overlay icon.
        if (!TextUtils.isEmpty(get360Id(business))) {

            // Load Yp360 photo
            val photoObject = context.getString(R.string.yp360_thumb_url)
            val photoUrl = String.format(photoObject, get360Id(business), "0078", "0078")

            businessPhoto.setImageGlideDownload(context, photoUrl)
            iv.setImageResource(R.drawable.ic_thumb_yp360)
            iv.visibility = View.VISIBLE
        } else if (!TextUtils.isEmpty(getVideoImageUrl(business))) {

            // See if it has video thumbnails.
            businessPhoto.setImageGlideDownload(context, getVideoImageUrl(business))
            iv.setImageResource(R.drawable.ic_thumb_video)
            iv.visibility = View.VISIBLE

        } else if (!TextUtils.isEmpty(getFirstPhotoUrl(business))) {

            // See if it has images.
            iv.visibility = View.GONE
            // The first photo is requested as a 92x92 cropped rendition.
            businessPhoto.setImageGlideDownload(context, getCDNPhotoUrl(getFirstPhotoUrl(business), 92, 92, true))
        } else {

            // No Images found, so load default image.
            setDefaultImage(context, business, businessPhoto, iv)
        }
    }

    /**
     * If the business has no image url show a default image based on the business name.
     * @param context
     * @param business
     * @param businessPhoto
     * @param imageOverlay
     */
    @JvmStatic
    fun setDefaultImage(context: Context?, business: Business, businessPhoto: YPNetworkImageView,
                        imageOverlay: ImageView) {
        setDefaultBizThumbnail(context, business.name, businessPhoto)
        // The tag records which local default resource was applied. business.name must not be
        // null.
        businessPhoto.tag = ThumbnailUtil.instance.getDefaultThumbnail(business.name!!)?.localResourceId
        imageOverlay.visibility = View.GONE
    }

    @JvmStatic
    fun getDefaultAvatarIcon(): Int {
        return R.drawable.ic_profile_avatar_default
    }

    /** The avatar icon drawn over the user's avatar color; the app has the one default icon. */
    @JvmStatic
    fun getAvatarIcon(context: Context, userId: String?): Int {
        return getDefaultAvatarIcon()
    }

    /**
     * Creates the CDN image url based upon the desired width/height.
     * @param bizThumbWidth
     * @param bizThumbHeight
     * @param id
     * @param coverImageSize
     * @return
     */
    fun createCDNCoverImageUrl(bizThumbWidth: Int, bizThumbHeight: Int, id: String?, coverImageSize: Int): String {

        // If the height is 0 or more than width / 2.5, use width / 2.5 as the height.

        val actualBizThumbWidth = Math.min(bizThumbWidth, coverImageSize)
        var actualBizThumbHeight = bizThumbHeight

        // The height is capped at width / 2.5. For example, width 1000 with coverImageSize 800
        // becomes 800, and a height of 0 or 500 becomes 320. When the width is 0, a height of 0
        // stays 0.
        if (bizThumbHeight == 0 || (actualBizThumbWidth > 0 && bizThumbHeight > actualBizThumbWidth / 2.5)) {
            actualBizThumbHeight = (actualBizThumbWidth / 2.5).toInt()
        }

        return createCDNImageUrl(actualBizThumbWidth, actualBizThumbHeight, id, coverImageSize)
    }

    /**
     * Creates the CDN image url based upon the desired width/height.
     * @param bizThumbWidth
     * @param bizThumbHeight
     * @param id
     * @param imageSize
     * @return
     */
    @JvmStatic
    fun createCDNImageUrl(bizThumbWidth: Int, bizThumbHeight: Int, id: String?, imageSize: Int): String {
        val cdnUrl = Data.debugSettings().cdnUrl()!!
        val thumbImgUrl = StringBuilder(cdnUrl.get())
        var actualBizThumbWidth = bizThumbWidth
        var actualBizThumbHeight = bizThumbHeight

        thumbImgUrl.append(id)

        if (actualBizThumbWidth > 0) {

            // The height is scaled by the same factor as the width. For example, 1600x640 with
            // imageSize 800 becomes 800x320. With a width of 0, only the id is appended and no
            // size suffix or extension is added.
            if (actualBizThumbWidth > imageSize) {

                // Keep the ratio the same.
                actualBizThumbHeight = (actualBizThumbHeight.toFloat() / actualBizThumbWidth * imageSize).toInt()
                actualBizThumbWidth = imageSize
            }


            // Builds a URL such as <cdn>abc_800x320_crop.jpg. With a height of 0 it builds
            // <cdn>abc_800_crop.jpg.
            thumbImgUrl.append("_").append(actualBizThumbWidth)

            if (actualBizThumbHeight > 0) {
                thumbImgUrl.append("x").append(actualBizThumbHeight)
            }

            thumbImgUrl.append("_crop.jpg")
        }

        return thumbImgUrl.toString()
    }

    @JvmStatic
    fun getCDNPhotoUrl(id: String?, width: Int, height: Int, needCrop: Boolean): String {
        val thumbImgUrl = StringBuilder()
        thumbImgUrl.append(id)

        if (width > 0) {
            thumbImgUrl.append("_").append(width)

            if (height > 0) {
                thumbImgUrl.append("x").append(height)
            }

            if (needCrop) {
                thumbImgUrl.append("_crop")
            }

            thumbImgUrl.append(".jpg")
        }

        return thumbImgUrl.toString()
    }

    /**
     * Same layout as getCDNPhotoUrl, but it uses the _max suffix instead of _crop and the .png
     * extension.
     */
    fun getCDNPhotoPNGUrl(id: String?, width: Int, height: Int, needCrop: Boolean): String {
        val thumbImgUrl = StringBuilder()
        thumbImgUrl.append(id)

        if (width > 0) {
            thumbImgUrl.append("_").append(width)

            if (height > 0) {
                thumbImgUrl.append("x").append(height)
            }

            if (needCrop) {
                thumbImgUrl.append("_max")
            }

            thumbImgUrl.append(".png")
        }

        return thumbImgUrl.toString()
    }

    /**
     * Get the 360 photo id, falling back to the media data.
     * @param business
     * @return
     */
    private fun get360Id(business: Business): String? {

        if (!TextUtils.isEmpty(business.yp360Id)) {
            return business.yp360Id
        } else {
            if (business.mediaData != null && business.mediaData.mdYp360Id != null) {
                return business.mediaData.mdYp360Id
            }
        }

        return null
    }

    /**
     * Get the url for the video image.
     * @param business
     * @return
     */
    private fun getVideoImageUrl(business: Business): String? {

        if (!TextUtils.isEmpty(business.videoImageUrl)) {
            return business.videoImageUrl
        } else if (business.mediaData != null && business.mediaData.mdVideoImageUrl != null) {
            return business.mediaData.mdVideoImageUrl
        }

        return null
    }

    /**
     * Get the cdn url to the 360 photo.
     * @param context -
     * @param businessId -
     * @param desiredWidth -
     * @return
     */
    @JvmStatic
    fun get360SizedImgPath(context: Context, businessId: String?, desiredWidth: Int, desiredHeight: Int): String {
        return context.getString(R.string.yp360_preview_url_no_overlay, businessId, desiredWidth, desiredHeight)
    }

    @JvmStatic
    fun getAsciiValue(reviewSource: String): String {
        val lastChar = reviewSource[reviewSource.length - 1]
        val lastAscii = StringBuilder()

        if (reviewSource.length >= 2) {
            lastAscii.append(reviewSource[reviewSource.length - 2])
            lastAscii.append(lastChar.code)
        } else {
            lastAscii.append(lastChar.code)
        }

        return lastAscii.toString()
    }

    /**
     * Get the url of the first photo.  Give preference to the first photo in
     * the business object.  If that's not available, then fallback to MediaData
     * @param business
     * @return
     */
    private fun getFirstPhotoUrl(business: Business): String? {

        // prefer photo data from top level Business object
        if (business.photos != null && business.photos!!.size > 0 &&
            !TextUtils.isEmpty(business.photos!![0].fullImagePath)) {
            return business.photos!![0].fullImagePath

        } else if (business.mediaData!= null && business.mediaData.mdPhotos != null &&
            business.mediaData.mdPhotos.size > 0 &&
            !TextUtils.isEmpty(business.mediaData.mdPhotos[0].fullImagePath)) {

            return business.mediaData.mdPhotos[0].fullImagePath
        }

        return null
    }

    /**
     * Calculate and return the avatar background color from the user id.
     * @param context
     * @param userId
     * @return
     */
    @JvmStatic
    fun getAvatarBackgroundColor(context: Context, userId: String): Int {
        // Uses the second-to-last character as the color index. For example, "12345" selects index
        // 4. It throws if userId is shorter than 2 characters or that character is not a digit.
        val index = userId.substring(userId.length - 2, userId.length - 1)
        val number = Integer.parseInt(index)
        val colors = context.resources.obtainTypedArray(R.array.avatar_background)
        val colorId = colors.getResourceId(number, android.R.color.black)
        // A TypedArray must be recycled once its values are read.
        colors.recycle()
        return colorId
    }

    @JvmStatic
    fun constructBusinessPhotos(images: Array<TripAdvImage>): ArrayList<BusinessPhoto> {
        val photos = ArrayList<BusinessPhoto>()
        for (image in images) {
            val photo = BusinessPhoto()
            photo.fullImagePath = image.originalUrl
            photo.caption = image.caption
            photo.createdAt = image.publishedDate
            photo.blobMediaType = "image"
            photo.userType = "TripAdvisor"
            photos.add(photo)
        }
        return photos
    }

    @JvmStatic
    fun setDefaultBizThumbnail(context: Context?, bizName: String?, businessPhoto: YPNetworkImageView) {
        val drawable = ThumbnailUtil.instance.addBackgroundBorder(businessPhoto, context!!)!!
        val resId = ThumbnailUtil.instance.getDefaultThumbnail(bizName!!)?.localResourceId
        drawable.setLocalDrawableResource(resId!!)
    }

    fun setDefaultBizThumbnail(context: Context?, bizName: String?, businessPhoto: YPNetworkImageView, padding: Int) {
        val drawable = ThumbnailUtil.instance.addBackgroundBorder(businessPhoto, context!!)!!
        // Top padding is 10 less than the padding value and bottom padding is 10 more, which
        // shifts the image upward. For example, a padding of 20 gives 20, 10, 20, 30 dp.
        drawable.setPadding(
            ViewUtil.convertDp(padding, context),
            ViewUtil.convertDp(padding - 10, context),
            ViewUtil.convertDp(padding, context),
            ViewUtil.convertDp(padding + 10, context)
        )
        val resId = ThumbnailUtil.instance.getDefaultThumbnail(bizName!!)?.localResourceId
        drawable.setLocalDrawableResource(resId!!)
    }

    /**
     * Get photo orientation
     * @param path
     * @return
     */
    @JvmStatic
    fun getExifRotation(path: String?): Int {
        var rotate = 0
        try {
            val exif = ExifInterface(path!!)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                // A 270-degree orientation is expressed as -90. Flip and transpose orientations
                // fall through and leave 0, as does any read error.
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = -90
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rotate
    }

    /**
     * rotate, resize image to the maximum size, and return
     * compressed bytes of the bitmap, return null if failed.
     * @param localImageFullPath
     * @return
     */
    @JvmStatic
    fun scaleRotateCompress(localImageFullPath: String?): ByteArray? {
        // Scale and shrink the received image
        var bm: Bitmap? = null
        val options = BitmapFactory.Options()
        val maxSize = 3200.0f // width or height max of the scaled bitmap

        // first pass gets the bounds without decoding and computes the scale value
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and returns
        // no bitmap.
        BitmapFactory.decodeFile(localImageFullPath, options)
        options.inJustDecodeBounds = false

        // calc the scale value
        val hei = ceil((options.outHeight / maxSize).toDouble()).toInt()
        val wei = ceil((options.outWidth / maxSize).toDouble()).toInt()
        options.inSampleSize = Math.max(hei, wei)

        // if scale, scale the bitmap
        if (options.inSampleSize > 1) {
            // Rounds inSampleSize up to the next power of two. For example, 3 becomes 4 and 5
            // becomes 8, while 2 and 4 stay as they are.
            var n = options.inSampleSize - 1
            n = n or (n shr 1)
            n = n or (n shr 2)
            n = n or (n shr 4)
            n = n or (n shr 8)
            n = n or (n shr 16)
            options.inSampleSize = n + 1
            bm = BitmapFactory.decodeFile(localImageFullPath, options)
        } else { // else keep the origin bitmap
            options.inSampleSize = 1
            bm = BitmapFactory.decodeFile(localImageFullPath, options)
        }

        // decide the rotate based on the exif info.
        val angle = getExifRotation(localImageFullPath)

        // if angle != 0, rotate
        if (angle != 0) {
            val matrix = Matrix()
            matrix.setRotate(angle.toFloat())

            // Used createBitmap API
            val newbm = Bitmap.createBitmap(bm!!, 0, 0, bm.width, bm.height, matrix, true)
            bm.recycle()
            bm = newbm
        }

        // Compress to jpeg
        val stream = ByteArrayOutputStream()
        // If decoding or compression produces nothing, the empty stream is returned as an empty
        // array. Null is returned only when flush fails.
        if (bm!= null && bm.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
            try {
                stream.flush()
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } finally {
                bm.recycle()
            }
        }
        return stream.toByteArray()
    }

    /**
     * Create a temporary image file for saving the captured image.
     *
     * @param ctx application context
     * @return a new temporary file
     * @throws java.io.IOException
     */
    @Throws(IOException::class)
    fun createImageFile(ctx: Context?): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        // createTempFile adds a unique number to the name, so two captures in the same second do
        // not collide.
        val file = File.createTempFile(fileName, ".jpg", storageDir)
        // capturedImagePath is stored with a "file:" prefix. mCurrentImageFile holds the plain
        // File.
        capturedImagePath = "file:" + file.absolutePath
        mCurrentImageFile = file
        return file
    }

    @Suppress("DEPRECATION")
    fun launchCamera(ctx: Context) {
        val activity = ctx as Activity
        // Returns silently without launching anything when camera permission is missing.
        if (!AndroidPermissionManager.isCameraPermissionEnabled(activity)) {
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoURI: Uri?

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            if (takePictureIntent.resolveActivity(activity.packageManager) == null) return

            // Create the File where the photo should go
            val photoFile = try {
                createImageFile(ctx)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }

            // Continue only if the File was successfully created
            if (photoFile == null) return

            photoURI = FileProvider.getUriForFile(
                ctx, "com.pelnonix.android.ypmobile.provider", photoFile
            )

            // Every app that can handle the capture intent is granted read and write access,
            // because the camera app writes to the URI passed in EXTRA_OUTPUT.
            val resInfoList = activity.packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                ctx.grantUriPermission(resolveInfo.activityInfo.packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        } else {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val fileName = "JPEG_" + timeStamp + "_"

            val contentValues = ContentValues()
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH only exists from API 29 onward. Older versions place the row in the
            // default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
            }
            photoFileAlt = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            val path:String = getPath(photoFileAlt, ctx)
            mCurrentImageFile = File(path)
            capturedImagePath = "file:" + mCurrentImageFile!!.absolutePath

            val resInfoList = activity.packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                ctx.grantUriPermission(resolveInfo.activityInfo.packageName,
                    photoFileAlt, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileAlt)
        }

        // The result comes back with request code 100, so onActivityResult must match this value.
        activity.startActivityForResult(takePictureIntent, 100)
    }

    fun getPath(uri: Uri?, context: Context): String {
        var c: Cursor? = null
        try {
            val column = MediaStore.Images.Media.DATA
            val filePathColumn = arrayOf(column)
            // Reads the file path column of the first row returned for the URI. The cursor is closed
            // even if the lookup throws.
            c = context.contentResolver.query(uri!!, filePathColumn, null, null, null)
            val columnIndex = c!!.getColumnIndexOrThrow(filePathColumn[0])
            c.moveToFirst()
            return c.getString(columnIndex)
        } finally {
            c?.close()
        }
    }
}
