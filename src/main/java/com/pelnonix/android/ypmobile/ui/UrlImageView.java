package com.pelnonix.android.ypmobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.util.Task;
import com.pelnonix.android.ypmobile.util.TaskRunner;
import com.pelnonix.android.ypmobile.util.YPLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Future;

/**
 * Custom View extended from ImageView
 */
public class UrlImageView extends ImageView implements TaskRunner {
    /**
     * The pending download; only the latest URL's result is ever shown.
     */
    private Future<?> mDownloadTask;
    private String mDownloadUrl;

    private final String TAG = "UrlImageView";
    private final int DOWNLOAD_ID = 0;

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURL(String url) {
        // We either set a new download url or a new task

        mDownloadUrl = url;

        if (mDownloadTask != null) {
            // Cancel old task, also interrupt it's thread so it can exit early
            // if any IO is going
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }

        // A null or empty URL cancels any pending download but keeps the current image.
        if (url != null && url.length() > 0) {
            mDownloadTask = startDownloading(url);
        }
    }

    private Future<?> startDownloading(String url) {
        // Start a task
        Bundle args = new Bundle();
        args.putString("url", url);

        return Tasks.submit(new Task(DOWNLOAD_ID, args, this));
    }

    /*
     * Blocking procedures - these run on Tasks threads, do not call or
     * access from the main thread
     */
    private Bitmap downloadBitmap(String url) {
        InputStream feedStream = null;
        try {
            URL feedURL = new URL(url);
            feedStream = feedURL.openStream();
            BufferedInputStream bis = new BufferedInputStream(feedStream);
            Bitmap bm = BitmapFactory.decodeStream(bis);
            // Throws if the task was cancelled with interrupt, so the method returns null instead
            // of a bitmap.
            Thread.sleep(1); // Gives ability to interrupt thread

            return bm;

        } catch (MalformedURLException e) {
            YPLog.e(TAG, "Url is invalid");
        } catch (IOException e) {
            YPLog.e(TAG, "Error getting the image from the server");
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (feedStream != null) {
                try {
                    feedStream.close();
                } catch (IOException e) {
                    // Nothing more to do once the image is read or abandoned
                }
            }
        }
        return null;

    }

    /**
     * Runs on a Tasks thread; the bitmap is handed to the UI thread through post.
     */
    public void runTask(int id, Bundle args) {
        String url = args.getString("url");
        final Bitmap bm = downloadBitmap(url);

        // A failed download or undecodable data posts nothing, so the old image stays.
        if (bm != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Drops a result whose URL was replaced while it was downloading.
                    if (url.equals(mDownloadUrl)) {
                        setImageBitmap(bm);
                        mDownloadTask = null;
                    }
                }
            });
        }
    }

}
