package com.pelnonix.android.ypmobile.mystuff;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Image;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.view.PhotoGridItem;

import java.util.ArrayList;

/**
 * Grid adapter of square photo cells. Each cell is tagged with its current position.
 */
public class UserPhotoGridAdapter extends BaseAdapter {
    private final Context m_context;
    private ArrayList<Image> m_images = new ArrayList<Image>();

    private final int m_columns;
    private final int m_itemSize;

    private final int FRAME_SIZE = 2;

    private boolean m_setBackgroundResource = true;

    public UserPhotoGridAdapter(Context context, int columns, int list_width) {
        m_context = context;
        m_columns = columns;
        // list_width is used as both the width and the height of every cell. columns is only
        // reported back by getNumColumns.
        m_itemSize = list_width;

    }

    public void setBackgroundResourceEnable(boolean enable){
        m_setBackgroundResource = enable;
    }

    /**
     * Appends without notifying. The grid shows the new images only after notifyDataSetChanged.
     */
    public void addImageList(ArrayList<Image> images) {
        m_images.addAll(images);
    }

    /**
     * Removes only the first image with a matching id and does nothing if none matches. The grid
     * is not notified. An image with a null id would throw.
     */
    public void removePhoto(String photo_id) {
        for (int i = 0; i < m_images.size(); i++) {
            Image img = m_images.get(i);
            if (img.id.equals(photo_id)) {
                m_images.remove(i);
                return;
            }
        }
    }

    public ArrayList<Image> getImageList() {
        return m_images;
    }

    public void clearAll() {
        m_images.clear();
        notifyDataSetChanged();
    }

    public int getNumColumns() {
        return m_columns;
    }

    // Adapter methods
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
        // Ids are positions, so they shift when an image is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Position 0 always gets a newly built cell and never the recycled view.
        if (position == 0) {
            convertView = createPhotoGridItem();
        }

        if (convertView == null) {
            convertView = new PhotoGridItem(m_context, m_setBackgroundResource);
            ((PhotoGridItem) convertView).setLayout(m_itemSize, m_itemSize, FRAME_SIZE);
            convertView.setId(R.id.image_grid_item);
            convertView.setTag(Integer.valueOf(position));
        }
        else {
            // Recycled views get their tag refreshed so it matches the position now shown.
            convertView.setTag(Integer.valueOf(position));
        }

        Image image = m_images.get(position);

        String path = image.imagePath;

        ((PhotoGridItem) convertView).configureCDN(
                path,
                R.id.altView,
                position,
                image.caption != null
        );

        convertView.setVisibility(View.VISIBLE);

        //If the logged-in user owns this photo and has not been verified,
        // grey it out with the background and opacity effect
        User loggedInUser = Data.appSession().getUser();
        if(loggedInUser != null && loggedInUser.profile != null &&
                image.getUserId() != null && image.getUserId().equals(loggedInUser.profile.userId) && !loggedInUser.profile.getVerified()) {
            ((PhotoGridItem)convertView).setBackgroundAndOpacity();
        }

        return convertView;
    }

    private PhotoGridItem createPhotoGridItem() {
        PhotoGridItem item = new PhotoGridItem(m_context, m_setBackgroundResource);
        item.setLayout(m_itemSize, m_itemSize, FRAME_SIZE);
        item.setId(R.id.image_grid_item);

        return item;
    }
}
