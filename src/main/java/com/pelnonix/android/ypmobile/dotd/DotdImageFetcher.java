/*
 * Loads a coupon's small and large images off the UI thread and stores them on the coupon. One
 * shared fetcher starts an AsyncTask for each coupon. The task downloads each non-null URL in turn
 * and hands the bitmaps to the coupon's synchronized setters. It then notifies the given observer
 * on the UI thread, so views can redraw from the coupon's getters.
 */
package com.pelnonix.android.ypmobile.dotd;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helper class to fetch an image for a DotdCoupon object.
 */
public class DotdImageFetcher {

    private static DotdImageFetcher instance;

    private DotdImageFetcher() {
        // Hide constructor.
    }

    public static DotdImageFetcher getInstance() {
        // Created on the first request and reused after that.
        if (instance == null) {
            instance = new DotdImageFetcher();
        }
        return instance;
    }

    public void fetchImage(DotdCoupon coupon, DataSetObserver observer) {
        // A coupon with no small image URL starts no task. A null large URL is passed on and
        // skipped in the background step.
        if (coupon.imageUrl != null) {
            ImageFetcher fetcher = new ImageFetcher(coupon, observer);
            fetcher.execute(coupon.imageUrl, coupon.imageUrlLarge);
        }
    }

    private class ImageFetcher extends AsyncTask<String, Void, Void> {
        public ImageFetcher(DotdCoupon coupon, DataSetObserver observer) {
            this.coupon = coupon;
            this.observer = observer;
        }

        DotdCoupon coupon;
        DataSetObserver observer;

        private Bitmap fetch(String url) {
            // Returns null when the connection or read fails, or when the stream cannot be decoded
            // as an image.
            Bitmap bm = null;
            URL aURL;
            HttpURLConnection conn = null;
            InputStream is = null;
            try {
                aURL = new URL(url);
                conn = (HttpURLConnection) aURL.openConnection();
                is = new BufferedInputStream(conn.getInputStream(), 65536);
                bm = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return bm;
        }

        @Override
        protected Void doInBackground(String... params) {
            if (params[0] != null) {
                this.coupon.setImage(fetch(params[0]));
            }
            if (params[1] != null) {
                this.coupon.setImageLarge(fetch(params[1]));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after both fetches even if they returned null, so the observer must cope with
            // missing bitmaps.
            if (observer != null) {
                observer.onChanged();
            }
        }
    }
}
