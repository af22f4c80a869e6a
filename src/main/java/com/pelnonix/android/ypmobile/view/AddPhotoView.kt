/*
 * Shows one photo being added, with an editable caption, a remove button and error markers, in a
 * small or full layout chosen at construction. setData binds an Image: it loads the picture, fills
 * the caption, connects the remove button to the given position and shows any error the image
 * carries. The view watches its own caption and calls the OnPhotoCaptionChanged listener after
 * each edit, and that listener then reads the text through getImageCaption.
 */
package com.pelnonix.android.ypmobile.view

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.data.LocalImage
import com.pelnonix.android.ypmobile.util.ImageLoadingUtil

class AddPhotoView(context: Context, small: Boolean) : RelativeLayout(context), TextWatcher {
    interface OnPhotoCaptionChanged {
        fun onCaptionUpdated()
    }

    private var mContext: Context? = null
    private var mImageView: ImageView? = null
    private var mRemovePhotoButton: ImageButton? = null
    private var mPhotoCaption: EditText? = null
    private var mImageError: TextView? = null
    private var mCaptionError: TextView? = null
    private var mRemovePhotoListener: RemovePhotoListener? = null
    private var mOnPhotoCaptionChanged: OnPhotoCaptionChanged? = null

    interface RemovePhotoListener {
        fun onRemovePhoto(position: Int)
    }

    init {
        this.init(context, small)
    }

    private fun init(context: Context?, small: Boolean) {
        mContext = context
        inflate(
            mContext,
            if (small) R.layout.add_photo_item_view_small else R.layout.add_photo_item_view,
            this
        )
        mImageView = findViewById<View>(R.id.add_photo_upload_image) as ImageView
        mRemovePhotoButton = findViewById<View>(R.id.remove_photo_btn) as ImageButton
        mPhotoCaption = findViewById<View>(R.id.photo_upload_caption) as EditText
        mImageError = findViewById(R.id.image_error_tv)
        mCaptionError = findViewById(R.id.caption_inappropriate)
    }

    private fun setRemovePhotoButton(position: Int) {
        mRemovePhotoButton!!.visibility = VISIBLE
        // The position is fixed when the item is bound, while the listener is read at click time;
        // a rebind with a new position replaces this click handler.
        mRemovePhotoButton!!.setOnClickListener {
            if (mRemovePhotoListener != null) {
                mRemovePhotoListener!!.onRemovePhoto(position)
            }
        }
    }

    // errorType 1: caption error, 2: image error, 3: image error with a caption message
    private fun showErrorMessage(errorType: Int, errorMessage: String) {
        // Type 1 turns the caption box border red and shows the caption error view with its layout
        // text. Type 2 shows the image border and the image error view. Both ignore errorMessage.
        // Type 3 shows the image border and puts errorMessage into the caption error view, but
        // shows no text view if the message is empty. Other types do nothing.
        val errorView: TextView?
        if (errorType == 1) {
            val photoCaptionBox =
                findViewById<View>(R.id.photo_caption_box)
            photoCaptionBox.background = ContextCompat.getDrawable(
                mContext!!,
                R.drawable.bg_error_border_red
            )
            errorView = mCaptionError
        } else if (errorType == 2) {
            findViewById<View>(R.id.image_error_border).visibility = VISIBLE
            errorView = mImageError
        } else if (errorType == 3) {
            findViewById<View>(R.id.image_error_border).visibility = VISIBLE
            if (TextUtils.isEmpty(errorMessage)) return
            mCaptionError!!.text = errorMessage
            errorView = mCaptionError
        } else {
            return
        }
        errorView!!.visibility = VISIBLE
    }

    fun setData(
        image: Image?,
        position: Int,
        removePhotoListener: RemovePhotoListener?
    ) {
        mRemovePhotoListener = removePhotoListener
        // Throws if image is null, or if a non-local image has no fullImagePath; after this line
        // image is treated as non-null.
        val path: String = if (image is LocalImage) image.localImagePath else image!!.fullImagePath!!

        // set the image
        ImageLoadingUtil.instance.setGlideImageCenterCrop(mContext, path, mImageView)
        mImageView!!.visibility = VISIBLE

        //Set the Caption
        mPhotoCaption!!.visibility = VISIBLE
        if (!TextUtils.isEmpty(image.caption)) {
            mPhotoCaption!!.setText(image.caption)
        }
        // The watcher is added after setText, so on the first bind the initial caption does not
        // trigger onCaptionUpdated.
        mPhotoCaption!!.addTextChangedListener(this)
        setRemovePhotoButton(position)

        //Image and caption Error
        mImageError!!.visibility = GONE
        mCaptionError!!.visibility = GONE
        val errorType = image.errorType
        if (errorType != 0) {
            val errorMessage = image.errorMessage
            // Any nonzero error type needs a non-null errorMessage, even types 1 and 2, which do
            // not use it.
            showErrorMessage(errorType, errorMessage!!)
        }
    }

    fun setPhotoCaptionChangeListener(photoCaptionChange: OnPhotoCaptionChanged?) {
        mOnPhotoCaptionChanged = photoCaptionChange
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        //Ignore
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        //Ignore
    }

    override fun afterTextChanged(s: Editable) {
        if (mOnPhotoCaptionChanged != null) {
            mOnPhotoCaptionChanged!!.onCaptionUpdated()
        }
    }

    fun getImageCaption(): String {
        val caption = mPhotoCaption!!.text.toString()
        return if (TextUtils.isEmpty(caption)) "" else caption
    }

    companion object
}
