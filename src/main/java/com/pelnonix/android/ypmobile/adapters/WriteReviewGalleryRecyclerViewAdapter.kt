/*
 * Shows the review's selected images in a RecyclerView, one freshly built AddPhotoView per row
 * placed in the holder's container. Each AddPhotoView knows its position and calls back
 * onRemovePhoto. That method tells the outside listener which image was removed, then deletes it
 * from the caller's list in place and rebinds every row.
 */
package com.pelnonix.android.ypmobile.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.view.AddPhotoView

class WriteReviewGalleryRecyclerViewAdapter(private val context: Context, private val mSelectedImages: ArrayList<Image>?) : RecyclerView.Adapter<WriteReviewGalleryRecyclerViewAdapter.ImageViewHolder>(), AddPhotoView.RemovePhotoListener {
    private val layoutInflater: LayoutInflater
    var writeReviewGalleryListener: WriteReviewGalleryListener? = null

    override fun getItemCount(): Int {
        return mSelectedImages!!.size
    }

    init {
        layoutInflater = LayoutInflater.from(context)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val image = mSelectedImages!![position]

        // A new view is built on every bind, and the position it is given is what it reports back
        // when removed.
        val addPhotoView = AddPhotoView(context, true)
        addPhotoView.setData(image, position, this@WriteReviewGalleryRecyclerViewAdapter)
        addPhotoView.setPhotoCaptionChangeListener(object : AddPhotoView.OnPhotoCaptionChanged {
            override fun onCaptionUpdated() {}
        })

        // Recycled holders still contain the previous row's photo view, so it must be cleared
        // before adding the new one.
        holder.photoContainer.removeAllViews()
        holder.photoContainer.addView(addPhotoView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = layoutInflater.inflate(R.layout.listitem_write_review_image, parent, false)

        return ImageViewHolder(view)
    }

    override fun onRemovePhoto(position: Int) {
        if (writeReviewGalleryListener != null) {
            // The image is fetched before removeAt, because afterwards the index points at the
            // next image.
            writeReviewGalleryListener!!.onRemovePhoto(mSelectedImages!![position])
        }

        mSelectedImages?.removeAt(position)
        // A full rebind hands every later AddPhotoView its shifted position; without it, removing
        // a later row would delete the wrong image.
        notifyDataSetChanged()

    }

    interface WriteReviewGalleryListener {
        fun onRemovePhoto(image: Image)
    }

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var photoContainer: LinearLayout

        init {
            photoContainer = itemView.findViewById(R.id.photo_list_container)
        }


    }
}
