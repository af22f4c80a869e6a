/*
 * onCreate decodes the source photo reduced and turned upright, builds a CropView with the frame's
 * aspect ratio, and wires Done and Cancel. CropView keeps the frame in photo pixels, draws it
 * scaled onto the view and moves it as the user drags. On Done, writeCrop reads the frame through
 * crop() and scales it when a size was asked for. onClick finishes the screen on either button.
 */
package com.pelnonix.android.ypmobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.pelnonix.android.ypmobile.util.PhotoUtil
import java.io.File
import java.io.FileOutputStream

/**
 * Crops the photo at "sourcePath" and writes the crop as a JPEG to "destinationPath". The frame
 * has the shape "crop_image_width" by "crop_image_height" asks for (square with
 * "use_square_frame" or when no size is given) and the user drags it over the photo. Done
 * returns RESULT_OK, back or Cancel RESULT_CANCELED.
 */
class CropPhotoActivity : YPActivity(), View.OnClickListener {

    /**
     * Null until onCreate builds it; writeCrop relies on it with !!.
     */
    private var mCropView: CropView? = null
    private var mDestinationPath: String? = null
    private var mCropWidth = 0
    private var mCropHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop_photo)
        mDestinationPath = intent.getStringExtra("destinationPath")
        mCropWidth = intent.getIntExtra("crop_image_width", 0)
        mCropHeight = intent.getIntExtra("crop_image_height", 0)
        // A missing or non-positive width or height also forces a square, which keeps the division
        // below from using a zero height.
        val square = intent.getBooleanExtra("use_square_frame", false) || mCropWidth <= 0 || mCropHeight <= 0
        val bitmap = decodeUpright(intent.getStringExtra("sourcePath"))
        // With no readable photo or no destination there is nothing to crop, so the screen cancels
        // at once.
        if (bitmap == null || mDestinationPath == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // For example 400 by 300 gives an aspect of about 1.33, a frame wider than it is tall.
        val aspect = if (square) 1f else mCropWidth.toFloat() / mCropHeight
        mCropView = CropView(this, bitmap, aspect)
        findViewById<FrameLayout>(R.id.crop_photo_container).addView(mCropView)
        findViewById<View>(R.id.crop_photo_done).setOnClickListener(this)
        findViewById<View>(R.id.crop_photo_cancel).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // A Done whose write fails is reported as RESULT_CANCELED too.
        if (v.id == R.id.crop_photo_done && writeCrop()) {
            setResult(RESULT_OK)
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    private fun writeCrop(): Boolean {
        var crop = mCropView!!.crop()
        // A requested size scales the crop to it (a square frame to its smaller side); without one the crop keeps the photo's pixels.
        if (mCropWidth > 0 && mCropHeight > 0) {
            val side = if (intent.getBooleanExtra("use_square_frame", false)) minOf(mCropWidth, mCropHeight) else 0
            crop = Bitmap.createScaledBitmap(crop, if (side > 0) side else mCropWidth, if (side > 0) side else mCropHeight, true)
        }
        return try {
            val file = File(mDestinationPath!!)
            // Creates any missing parent folders; a failure here surfaces when the stream below
            // opens.
            file.parentFile?.mkdirs()
            // The result is whether compress wrote the JPEG at quality 90; use closes the stream
            // even when compress throws.
            FileOutputStream(file).use { crop.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Decodes at most MAX_SIDE pixels a side and turns the photo as its EXIF orientation says.
     */
    private fun decodeUpright(path: String?): Bitmap? {
        if (path == null) return null
        val options = BitmapFactory.Options()
        // This first pass reads only the photo's size into outWidth and outHeight.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inJustDecodeBounds = false
        // Doubles the sample size until both sides fit: a 5000x3000 photo tries 1, then 2 (2500
        // still too wide), then 4, giving 1250x750.
        while (options.outWidth / options.inSampleSize.coerceAtLeast(1) > MAX_SIDE ||
            options.outHeight / options.inSampleSize.coerceAtLeast(1) > MAX_SIDE) {
            options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
        }
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        val rotation = PhotoUtil.getExifRotation(path)
        if (rotation == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(rotation.toFloat())
        // The rotated copy is filtered so turned pixels stay smooth.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Shows the photo fitted to the view with the frame over it; outside the frame is dimmed.
     * The frame is the largest of its shape that fits the photo and starts centred.
     */
    private class CropView(context: Context, private val mBitmap: Bitmap, aspect: Float) : View(context) {
        // The frame in photo pixels.
        private val mFrame: RectF
        /**
         * Where the photo lands on the view, recomputed on every draw.
         */
        private val mShown = RectF()
        private val mDim = Paint()
        private val mBorder = Paint()
        /**
         * The last touch position, so each move is measured from the one before.
         */
        private var mLastX = 0f
        private var mLastY = 0f

        init {
            // The frame is as wide as the photo unless that makes it too tall: a 1000x800 photo at
            // aspect 1.33 gives 1000 by 750, placed at top 25.
            val w = minOf(mBitmap.width.toFloat(), mBitmap.height * aspect)
            val h = w / aspect
            val left = (mBitmap.width - w) / 2
            val top = (mBitmap.height - h) / 2
            mFrame = RectF(left, top, left + w, top + h)
            // Black at alpha 160 of 255 darkens the photo outside the frame.
            mDim.color = Color.argb(160, 0, 0, 0)
            mBorder.color = Color.WHITE
            mBorder.style = Paint.Style.STROKE
            mBorder.strokeWidth = 3f
        }

        fun crop(): Bitmap {
            val r = Rect()
            // The frame is rounded to whole pixels and clipped to the photo, so rounding past an
            // edge cannot ask createBitmap for pixels outside it.
            mFrame.round(r)
            r.intersect(0, 0, mBitmap.width, mBitmap.height)
            return Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height())
        }

        /**
         * Scales the photo to fit the view whole; before layout, when the view has no size yet, it
         * uses 1.
         */
        private fun scale(): Float = if (width == 0 || height == 0) 1f
            else minOf(width.toFloat() / mBitmap.width, height.toFloat() / mBitmap.height)

        override fun onDraw(canvas: Canvas) {
            val s = scale()
            // Offsets that centre the scaled photo and leave equal bars on the sides it does not
            // fill.
            val dx = (width - mBitmap.width * s) / 2
            val dy = (height - mBitmap.height * s) / 2
            mShown.set(dx, dy, dx + mBitmap.width * s, dy + mBitmap.height * s)
            canvas.drawBitmap(mBitmap, null, mShown, null)
            val f = RectF(dx + mFrame.left * s, dy + mFrame.top * s, dx + mFrame.right * s, dy + mFrame.bottom * s)
            // Four bands, above, below, left and right of the frame, dim everything but the frame
            // itself.
            canvas.drawRect(mShown.left, mShown.top, mShown.right, f.top, mDim)
            canvas.drawRect(mShown.left, f.bottom, mShown.right, mShown.bottom, mDim)
            canvas.drawRect(mShown.left, f.top, f.left, f.bottom, mDim)
            canvas.drawRect(f.right, f.top, mShown.right, f.bottom, mDim)
            canvas.drawRect(f, mBorder)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_MOVE) {
                val s = scale()
                // The finger's movement is turned into photo pixels and clamped so the frame stays
                // inside the photo; at scale 0.5, a 20-pixel drag moves it 40 photo pixels.
                val dx = ((event.x - mLastX) / s).coerceIn(-mFrame.left, mBitmap.width - mFrame.right)
                val dy = ((event.y - mLastY) / s).coerceIn(-mFrame.top, mBitmap.height - mFrame.bottom)
                mFrame.offset(dx, dy)
                invalidate()
            }
            // Updated on every event, ACTION_DOWN included, so a new drag starts from where the
            // finger lands.
            mLastX = event.x
            mLastY = event.y
            // Claiming every event keeps the move events of the gesture coming to this view.
            return true
        }
    }

    companion object {
        /**
         * The most pixels a side that decodeUpright keeps after sampling.
         */
        private const val MAX_SIDE = 2048
    }
}
