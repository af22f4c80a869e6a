/*
 * Loads the photos attached to one review from the "media/reviews" endpoint through YupTask, which
 * returns the response as text, and builds an Image for each JSON image entry. setReviewId must be
 * called before execute, because the same id is sent as ids[] and also used as the key into the
 * response.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;
import android.text.TextUtils;

import com.pelnonix.android.data.Image;
import com.pelnonix.android.task.Task;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewPhotosTask extends Task<Image[]> {
    private YupTask m_task;
    private String mReviewId;

    public ReviewPhotosTask(Context context) {
        this.m_task = new YupTask(context);
        this.m_task.setPath("media/reviews");
        this.m_task.setRequestMethod("GET");
    }

    public void setLimit(int limit) {
        this.m_task.setParam("limit", Integer.toString(limit));
    }

    public void setReviewId(String reviewId) {
        this.m_task.setParam("ids[]", reviewId);
        this.mReviewId = reviewId;
    }

    /**
     * Returns null for an empty response, a missing or empty images list, or any parse exception.
     * Otherwise it returns an array with one Image per entry, in response order; for example, an
     * images array of two objects yields two Images.
     */
    public Image[] execute() throws Exception {
        Image[] images;
        String response = this.m_task.execute();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                JSONArray imageArray = jsonResponse.optJSONObject(this.mReviewId).optJSONArray("images");
                if (imageArray != null && imageArray.length() > 0) {
                    images = new Image[imageArray.length()];
                    for (int i = 0; i < imageArray.length(); i++) {
                        JSONObject image = imageArray.getJSONObject(i);
                        images[i] = new Image(image);
                    }
                    return images;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
