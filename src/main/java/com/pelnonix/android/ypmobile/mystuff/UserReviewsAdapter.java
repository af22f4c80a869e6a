/*
 * Supplies review rows to a list, each row a ProfileReviewListItem filled from one Review.
 * addReviews appends and clearReviews empties the list, and both notify the view so it redraws.
 * getReviewList returns the live list itself.
 */
package com.pelnonix.android.ypmobile.mystuff;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.view.ProfileReviewListItem;

import java.util.ArrayList;
import java.util.List;

public class UserReviewsAdapter extends BaseAdapter {

    private List<Review> mReviewsList = new ArrayList<>();
    private Context mContext;

    public UserReviewsAdapter(Context context) {
        mContext = context;
    }

    public void addReviews(List<Review> reviewList) {
        mReviewsList.addAll(reviewList);
        notifyDataSetChanged();
    }

    public void clearReviews() {
        mReviewsList.clear();
        notifyDataSetChanged();
    }

    public List<Review> getReviewList() {
        return mReviewsList;
    }

    @Override
    public int getCount() {
        return mReviewsList.size();
    }

    @Override
    public Review getItem(int position) {
        return mReviewsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift when reviews are cleared and reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view is reused, and only its tag and data are refreshed. Every view passed in
        // must therefore be a ProfileReviewListItem for the cast below.
        if (convertView == null) {
            convertView = new ProfileReviewListItem(mContext);
            convertView.setId(R.id.profile_review_item);
            convertView.setTag(position);
        }
        else {
            convertView.setTag(position);
        }

        ((ProfileReviewListItem) convertView).setData(mReviewsList.get(position));

        return convertView;
    }
}
