package com.pelnonix.android.ypmobile.photouploader;

/**
 * A business video in the photo grid: where to play it and the still shown for it.
 */
public class VideoData {
    public String videoUrl;
    public String imageUrl;
}
