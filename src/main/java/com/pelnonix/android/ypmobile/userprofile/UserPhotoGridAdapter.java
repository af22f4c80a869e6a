/*
 * Supplies the gallery grid with one square PhotoGridItem per image, sized from the column and
 * item size given at construction. The image list can be appended page by page or replaced
 * outright, and getImageList hands out the same list object it renders. Each cell is tagged with
 * its position so click handlers can map a view back to its image.
 */
package com.pelnonix.android.ypmobile.userprofile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.view.PhotoGridItem;

import java.util.ArrayList;

public class UserPhotoGridAdapter extends BaseAdapter {

    private final Context m_context;
    private ArrayList<Image> m_images;
    private final int m_columns;
    private final int m_itemSize;
    /**
     * Frame size passed to every PhotoGridItem layout together with the square item size.
     */
    private final int FRAME_SIZE = 2;
    private boolean m_setBackgroundResource = true;

    public UserPhotoGridAdapter(Context context, int columns, int itemSize) {
        m_images = new ArrayList<Image>();
        m_context = context;
        m_columns = columns;
        m_itemSize = itemSize;
    }

    public void setBackgroundResourceEnable(boolean enable) {
        m_setBackgroundResource = enable;
    }

    public void setImageList(ArrayList<Image> images) {
        // Keeps the caller's list itself, so later changes to it show up in the grid after
        // notifyDataSetChanged.
        m_images = images;
    }

    public void addImageList(ArrayList<Image> images) {
        m_images.addAll(images);
    }

    public ArrayList<Image> getImageList() {
        return m_images;
    }

    public int getNumColumns() {
        return m_columns;
    }

    @Override
    public int getCount() {
        return m_images.size();
    }

    @Override
    public Image getItem(int position) {
        return m_images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across list replacement.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position 0 always gets a newly built item instead of reusing convertView, so it goes
        // through the retagging branch below.
        if (position == 0) convertView = createPhotoGridItem();
        if (convertView == null) {  // If it's a regular child, initialize it if necessary
            convertView = new PhotoGridItem(m_context, m_setBackgroundResource);
            ((PhotoGridItem) convertView).setLayout(m_itemSize, m_itemSize, FRAME_SIZE);
            convertView.setId(R.id.user_profile_photo_item);
            convertView.setTag(position); // Required for correct behaviour
        } else {
            // Recycled cells are retagged because they may have shown a different position before.
            convertView.setTag(position);
        }

        Image img = m_images.get(position);
        String path = img.imagePath;
        ((PhotoGridItem) convertView).configureCDN(path,
                2131689489,
                position,
                (img.caption != null));
        convertView.setVisibility(View.VISIBLE);
        return convertView;
    }

    private PhotoGridItem createPhotoGridItem() {
        PhotoGridItem convertView = new PhotoGridItem(m_context, m_setBackgroundResource);
        convertView.setLayout(m_itemSize, m_itemSize, FRAME_SIZE);
        convertView.setId(R.id.user_profile_photo_item);
        return convertView;
    }
}
