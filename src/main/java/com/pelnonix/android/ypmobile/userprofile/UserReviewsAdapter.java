package com.pelnonix.android.ypmobile.userprofile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.view.ProfileReviewListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that shows one ProfileReviewListItem per review.
 */
public class UserReviewsAdapter extends BaseAdapter {

	private List<Review> mReviewsList = new ArrayList<Review>();
	private Context mContext;

	public UserReviewsAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Set the list of reviews to populate the adapter
	 * 
	 * @param reviews
	 *            List of reviews to display
	 */
	public void setReviews(List<Review> reviews) {
		// Keeps the caller's list itself. Later addReviews calls append into that same list, so it
		// must be mutable.
		mReviewsList = reviews;
		notifyDataSetChanged();
	}

	/**
	 * Add additional reviews to the adapter
	 * 
	 * @param reviews Additional reviews to be appended to the adapter
	 */
	public void addReviews(List<Review> reviews) {
		mReviewsList.addAll(reviews);
		notifyDataSetChanged();
	}

	/**
	 * Obtain the list of reviews used to populate the adapter
	 * 
	 * @return List of reviews used by the adapter
	 */
	public List<Review> getReviewList(){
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
		// The id is the position, so ids are not stable after setReviews replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		if (convertView == null) {
			view = new ProfileReviewListItem(mContext);
			view.setId(R.id.review_list_item_layout_id);
			// The tag holds the row's current position and is rewritten whenever a view is reused.
			view.setTag((Integer) position);
		} else {
			view = (View) convertView;
			view.setTag((Integer) position);
		}

		Review review = mReviewsList.get(position);
		((ProfileReviewListItem)view).setData(review);
		
		return view;
	}

}
