/*
 * Shows a user's reviews as a list that loads ten at a time on infinite scroll, and opens a detail
 * screen for a tapped review. onViewCreated reads the counts and profile from the arguments, then
 * asks for task 0. The fetch in runTaskReviews asks for task 1 to append a page, task 2 to show
 * the empty message, or task 3 to make the list ready again. The fetch and the list code share
 * mReviewsOffset and mReviewsTotal, and these decide when paging stops. A result from the detail
 * screen replaces the loaded reviews and the total.
 */
package com.pelnonix.android.ypmobile.userprofile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.data.UserReviewsResult;
import com.pelnonix.android.ypmobile.fragments.YPFragment;
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.task.UserReviewsTask;
import com.pelnonix.android.ypmobile.view.InfiniteListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserReviewsFragment extends YPFragment implements AdapterView.OnItemClickListener, InfiniteListView.OnInfiniteScrollListener {
    private Context mContext;
    private UserProfile mUserProfile;
    private UserReviewsAdapter mReviewsAdapter;
    private InfiniteListView mReviewsListView;
    private ReviewFragmentBroadCastReceiver mBroadcastReceiver;
    /**
     * Total number of reviews, -1 until onViewCreated reads it from the arguments; any value of 0
     * or below counts as unknown, so paging does not stop on the total.
     */
    private int mReviewsTotal = -1;
    /**
     * Number of reviews fetched so far, sent as the offset of the next page; it grows by each
     * page's actual size, not by the limit.
     */
    private int mReviewsOffset = 0;
    private boolean mIsPrivateProfile;
    private View mView;

    /**
     * The bundle exists from construction, so callers can fill it before the fragment is attached,
     * and the later callbacks read from it.
     */
    public UserReviewsFragment() {
        Bundle args = new Bundle();
        setArguments(args);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
        // Registered here and removed in onDestroy, so the receiver lives for the whole fragment
        // lifetime, not only while its view exists.
        this.mBroadcastReceiver = new ReviewFragmentBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnonix.android.PHOTO_DELETED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this.mBroadcastReceiver, intentFilter);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mView = inflater.inflate(R.layout.ypm_tabbed_profile_reviews, container, false);
        this.mReviewsListView = (InfiniteListView) this.mView.findViewById(R.id.user_profile_review_list_view);
        this.mReviewsAdapter = new UserReviewsAdapter(this.mContext);
        this.mReviewsListView.setOnInfiniteScrollListener(this);
        this.mReviewsListView.setAdapter(this.mReviewsAdapter);
        this.mReviewsListView.setOnItemClickListener(this);
        // The list starts in the end state and is set to ready only by updateReviews or task 3,
        // after a page fetch returns.
        this.mReviewsListView.end();
        return this.mView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mReviewsTotal = getArguments().getInt("total_reviews");
        this.mIsPrivateProfile = getArguments().getBoolean("is_private_profile");
        this.mUserProfile = (UserProfile) getArguments().getParcelable("user_profile");
        // The header count comes from the arguments before any page arrives; the helpful-vote line
        // is shown only when that count is above zero, and task 1 later overwrites it with the
        // fetched total.
        setReviewCount(this.mReviewsTotal);
        if (this.mReviewsTotal > 0) {
            setHelpfulVotesCount(getArguments().getInt("total_helpful_votes"));
        }
        execBG(0);
    }

    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.mBroadcastReceiver);
        super.onDestroy();
    }

    private void setReviewCount(int reviewCount) {
        TextView reviewCountTextView = (TextView) this.mView.findViewById(R.id.user_profile_tv_reviews_count);
        String titleWithCount = getResources().getString(R.string.ypm_tab_label_reviews);
        if (reviewCount > 0) {
            // The count is appended only when positive: with a label "Reviews" and a count of 3
            // the header reads "Reviews (3)", while 0 or -1 leaves the bare label.
            titleWithCount = String.format(titleWithCount + " (%d)", new Object[]{Integer.valueOf(reviewCount)});
        }
        reviewCountTextView.setText(titleWithCount);
    }

    private void setHelpfulVotesCount(int voteCount) {
        TextView helpfulVoteTV = (TextView) this.mView.findViewById(R.id.user_profile_reviews_helpful_val);
        helpfulVoteTV.setText(String.format(getResources().getString(R.string.ypm_profile_helpful_clicks), new Object[]{Integer.valueOf(voteCount)}));
        helpfulVoteTV.setVisibility(View.VISIBLE);
    }

    /**
     * Task 0 fetches a page; tasks 1 to 3 update views. Task 1 needs a List in params[0] and an
     * Integer in params[1]. Any exception is printed and swallowed.
     */
    public void runTask(int taskID, Object... params) {
        try {
            switch (taskID) {
                case 0:
                    runTaskReviews();
                    return;
                case 1:
                    runTaskUpdateProfileUIWithReviews((List) params[0], ((Integer) params[1]).intValue());
                    return;
                case 2:
                    runTaskUpdateEmptyView();
                    return;
                case 3:
                    this.mReviewsListView.ready();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskReviews() {
        // Fetches when the total is unknown or not yet reached. With a total of 25, pages start at
        // offsets 0, 10 and 20; the last page returns 5, the offset becomes 25, and no further
        // request is made.
        if (this.mReviewsTotal <= 0 || this.mReviewsOffset < this.mReviewsTotal) {
            String userProfileID = getArguments().getString("user_profile_id");
            UserReviewsTask userReviewsTask = new UserReviewsTask(getActivity());
            userReviewsTask.setUserId(userProfileID);
            userReviewsTask.setOffset(this.mReviewsOffset);
            userReviewsTask.setLimit(10);
            boolean isPrivateProfile = getArguments().getBoolean("is_private_profile", false);
            // The token is attached when the profile is private or when a signed-in user has one,
            // so public profiles are also fetched with the user's credentials when these are
            // available.
            if (isPrivateProfile || (Data.appSession().getUser() != null && Data.appSession().getUser().accessToken != null)) {
                userReviewsTask.setAccessToken(Data.appSession().getUser().accessToken);
            }
            try {
                UserReviewsResult results = userReviewsTask.execute();
                // A null result on a private profile shows the empty message; on a public profile
                // nothing is sent to the view.
                if (results == null || results.getReviews() == null) {
                    if (isPrivateProfile) {
                        execUI(2);
                        return;
                    }
                    return;
                }
                // The offset is advanced on the fetch path, so the next page starts after the
                // reviews just received even when fewer than 10 came back.
                this.mReviewsOffset += results.getReviews().length;
                execUI(1, Arrays.asList(results.getReviews()), results.totalHelpfulVotes);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the offset is unchanged, so after the list is made ready the next
                // fetch asks for the same page.
                execUI(3);
            }
        }
    }

    private void runTaskUpdateProfileUIWithReviews(List<Review> reviews, int totalHelpfulVotes) {
        setHelpfulVotesCount(totalHelpfulVotes);
        updateReviews(reviews);
    }

    private void runTaskUpdateEmptyView() {
        // The private-profile message replaces the list only when nothing has been loaded; pages
        // already shown stay visible.
        if (this.mReviewsAdapter.getCount() < 1) {
            this.mReviewsListView.setVisibility(View.GONE);
            TextView emptyTextView = (TextView) this.mView.findViewById(R.id.user_profile_review_empty_view);
            emptyTextView.setVisibility(View.VISIBLE);
            emptyTextView.setText(getResources().getString(R.string.ypm_profile_private_empty_review));
        }
    }

    private void updateReviews(List<Review> moreReviews) {
        this.mReviewsAdapter.addReviews(moreReviews);
        this.mReviewsAdapter.notifyDataSetChanged();
        this.mReviewsListView.invalidate();
        // The list stays ready only when the page was non-empty and more reviews remain; an empty
        // page ends paging even while the total is unknown, so a total of 0 or -1 cannot cause
        // endless empty fetches.
        if (!moreReviews.isEmpty() && (this.mReviewsTotal <= 0 || this.mReviewsOffset < this.mReviewsTotal)) {
            this.mReviewsListView.ready();
        } else {
            this.mReviewsListView.end();
        }
        if (this.mReviewsOffset <= 10) {
            this.mReviewsListView.setOnInfiniteScrollListener(this);
        }
    }

    public void onInfiniteScrolled(InfiniteListView ilv) {
        execBG(0);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == this.mReviewsListView) {
            ReviewDetailIntent reviewIntent = new ReviewDetailIntent(this.mContext);
            reviewIntent.setIsPrivate(this.mIsPrivateProfile);
            reviewIntent.setUserProfile(this.mUserProfile);
            // The detail screen gets every review loaded so far, plus the total and the tapped
            // position; request code 0 routes its result to onActivityResult.
            reviewIntent.setReviews((ArrayList) this.mReviewsAdapter.getReviewList());
            reviewIntent.setReviewsTotal(this.mReviewsTotal);
            reviewIntent.setReviewPosition(position);
            startActivityForResult(reviewIntent, 0);
            // Each opening is also logged as an analytics click with fixed property values.
            Bundle admsBundle = new Bundle();
            admsBundle.putString("prop6", "1174");
            admsBundle.putString("eVar6", "1174");
            admsBundle.putString("prop8", "account_profile_review");
            admsBundle.putString("eVar8", "account_profile_review");
            Log.admsClick(this.mContext, admsBundle);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // The detail screen returns the edited list and the new total, which replace the
                // adapter contents and the count. A missing total becomes 0.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<Review> editedReviews = data.getParcelableArrayListExtra("reviews");
                    this.mReviewsAdapter.setReviews(editedReviews != null ? editedReviews : new ArrayList<Review>());
                    this.mReviewsTotal = data.getIntExtra("totalReviewsCount", 0);
                    // The shared profile object is updated too, so later detail screens get the
                    // new count.
                    this.mUserProfile.reviewsCount = this.mReviewsTotal;
                    setReviewCount(this.mReviewsTotal);
                    // With no reviews left, task 2 shows the empty message; otherwise the list is
                    // redrawn with the replaced contents.
                    if (editedReviews == null || editedReviews.size() <= 0) {
                        execUI(2);
                        return;
                    } else {
                        this.mReviewsListView.invalidate();
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    private class ReviewFragmentBroadCastReceiver extends BroadcastReceiver {
        private ReviewFragmentBroadCastReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    }
}
