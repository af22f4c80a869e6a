/*
 * Holds three resource ids for one OOBE item (image, top line, bottom line). They are set once in
 * the constructor, read through getters and never changed elsewhere in the class.
 */
package com.pelnonix.android.ypmobile.oobe;

public final class OOBEItem {

    private int mImageResourceId;
    private int mTopLineResourceId;
    private int mBottomLineResourceId;

    public OOBEItem(int imageResourceId, int topLineResourceId, int bottomLineResourceId) {
        mImageResourceId = imageResourceId;
        mTopLineResourceId = topLineResourceId;
        mBottomLineResourceId = bottomLineResourceId;
    }

    public int getMImageResourceId() {
        return mImageResourceId;
    }

    public int getMTopLineResourceId() {
        return mTopLineResourceId;
    }

    public int getMBottomLineResourceId() {
        return mBottomLineResourceId;
    }

}
