/*
 * Callback interface with four hooks; one receives a clicked position and another receives a
 * LocalImage.
 */
package com.pelnonix.android.ypmobile.listeners;

import com.pelnonix.android.ypmobile.data.LocalImage;

public interface GalleryAdapterListener {

    void onItemClick(int clickedPosition);
    void getMoreImages();
    void onCameraButtonClicked();
    void onLocalImageClicked(LocalImage localImage);

}
