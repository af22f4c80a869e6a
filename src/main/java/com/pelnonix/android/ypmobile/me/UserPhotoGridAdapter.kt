package com.pelnonix.android.ypmobile.me

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.view.PhotoGridItem

class UserPhotoGridAdapter(private val m_context: Context, /**
                                              * Number of columns of the grid.
                                              */
                                              val numColumns: Int, /**
                                                                   * Width and height of each grid item
                                                                   */
                                                                   private val m_itemSize: Int) : BaseAdapter() {

    //Holds the list of images that this adapter represents.
    val imageList: ArrayList<Image> = ArrayList()
    private val FRAME_SIZE = 2

    override fun getCount(): Int {
        return imageList.size
    }

    override fun getItem(position: Int): Image {
        return imageList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Read only when an item is created, so changing it affects only items created afterwards.
     */
    private var m_setBackgroundResource: Boolean = true

    /**
     * Creates and returns an instance of the PhotoGridItem used to show a photo in the grid view.
     */
    private fun createPhotoGridItem(): PhotoGridItem {
        return PhotoGridItem(m_context, m_setBackgroundResource).apply {
            // Items are square, with m_itemSize used for both width and height.
            setLayout(m_itemSize, m_itemSize, FRAME_SIZE)
            id = R.id.griditem
        }
    }

    /**
     * Reuses the convert view if it exists, except for the first position.
     *
     * @param position    The position in the grid view.
     * @param convertView Potentially reusable convert view.
     * @param parent      Parent of the grid view.
     * @return Grid Item used to render the photo in the grid view at the given position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // Position 0 always gets a freshly created item and never a recycled one.
        if (position == 0) convertView = createPhotoGridItem()
        if (convertView == null) {
            convertView = PhotoGridItem(m_context, m_setBackgroundResource).apply {
                setLayout(m_itemSize, m_itemSize, FRAME_SIZE)
                id = R.id.griditem
            }
        }
        // The tag records the adapter position this view was last bound to.
        convertView!!.tag = position

        // Grab the image
        val image = getItem(position)

        val cdnPath: String? = image.imagePath

        // Configure the view with the image information.
        if (convertView is FrameLayout) {
            (convertView as PhotoGridItem).configureCDN(cdnPath, R.id.griditem_photo, position,
                    image.caption != null)
        }
        convertView.visibility = ViewGroup.VISIBLE

        // Photos of the current user get the background and opacity treatment while the user is unverified.
        val user = Data.appSession().user
        // The treatment applies only when a signed-in user has a profile and the image's userId
        // matches it. A null userId on either side skips it.
        if (user?.profile != null && image.userId != null && image.userId == user.profile.userId) {
            if (!user.profile.verified) {
                val photoView = convertView as PhotoGridItem
                photoView.setBackgroundAndOpacity()
            }
        }

        if (position != 0) notifyDataSetChanged()
        return convertView
    }

    /**
     * Allows clients to clear all the list view data and reset back its initial state.
     */
    fun clearAll() {
        imageList.clear()
        notifyDataSetChanged()
    }

    fun addImageList(list: ArrayList<Image>?) {
        // The !! throws on a null list. Unlike clearAll, this does not notify, so the grid shows
        // added images on its next refresh.
        imageList.addAll(list!!)
    }

    /**
     * Removes only the first image whose id matches. The size is read once, which holds because
     * the loop stops right after removing. This does not notify either.
     */
    fun removePhoto(photoId: String?) {
        var i = 0
        val l = imageList.size
        while (i < l) {
            val image = imageList[i]
            if (image.id == photoId) {
                imageList.removeAt(i)
                break
            }
            i++
        }
    }

    fun setBackgroundResourceEnable(m_setBackgroundResource: Boolean) {
        this.m_setBackgroundResource = m_setBackgroundResource
    }
}
