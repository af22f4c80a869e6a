/*
 * Builds one request queue on the application context rather than the caller's, and an ImageLoader
 * whose cache adapter forwards to an in-memory LRU map keyed by URL. getInstance creates it on the
 * first call under the class lock and returns that same object afterwards, so the contexts of
 * later calls are ignored.
 */
package com.pelnonix.android.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, and an image loader over it that keeps recent bitmaps in memory.
 */
public final class VolleyRequestQueue {
    private static VolleyRequestQueue s_instance;

    private final ImageLoader m_imageLoader;

    private VolleyRequestQueue(Context context) {
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // an eighth of the heap, counted in kilobytes
        final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Must use the same unit as the limit; a bitmap under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
        m_imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new VolleyRequestQueue(context);
        }
        return s_instance;
    }

    public ImageLoader getImageLoader() {
        return m_imageLoader;
    }
}
