package com.pelnonix.android.ypmobile.util;

import com.pelnonix.android.ypmobile.data.Image;

import java.util.ArrayList;

/**
 * The photos of the grid or review last opened, handed to the photo detail screen that pages
 * through them (the intent carries only their count and the position tapped).
 */
public class PhotoList {
    private static PhotoList s_instance;

    public ArrayList<Image> images;

    public static synchronized PhotoList getInstance() {
        if (s_instance == null) {
            s_instance = new PhotoList();
        }
        return s_instance;
    }
}
