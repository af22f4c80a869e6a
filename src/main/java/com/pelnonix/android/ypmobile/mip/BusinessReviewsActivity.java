/*
 * Shows a business's reviews in an endlessly scrolling list, starting from the reviews and total
 * count in the launching Intent and fetching more in pages of ten as the user scrolls. Work is
 * requested with execBG and results come back with execUI, and both arrive in runTask keyed by the
 * TASK_ constants. runTaskUpdateUI then either appends a page or replaces the whole list, and
 * tells the list view whether more can load. The inner adapter reads m_reviews and reports changes
 * to the one DataSetObserver it holds. Results from the write-review and review-detail screens
 * update the list and the business's rating fields.
 */
package com.pelnonix.android.ypmobile.mip;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.BusinessReviewsResult;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Review;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.dialog.ResendEmailConfirmationDialog;
import com.pelnonix.android.ypmobile.intent.ReviewDetailIntent;
import com.pelnonix.android.ypmobile.task.BusinessReviewsTask;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.view.InfiniteListView;
import com.pelnonix.android.ypmobile.view.ReviewListItem;

import java.util.ArrayList;
import java.util.Arrays;

public class BusinessReviewsActivity extends YPMenuActivity implements AdapterView.OnItemClickListener, InfiniteListView.OnInfiniteScrollListener {
    private static final int TASK_DOWNLOAD_REVIEWS = 0;
    private static final int TASK_UPDATE_UI = 1;
    private static final int TASK_LISTVIEW_READY = 2;
    private static final int TASK_SIGNIN_BEFORE_LAUNCH = 4;
    private static final int TASK_LAUNCH_ACTIVITY = 5;

    private static final int REQUEST_WRITING_REVIEW = 0;
    private static final int REQUEST_READING_REVIEW = 1;

    private InfiniteListView m_listView;
    private ListAdapter m_listAdapter;
    private DataSetObserver m_listObserver;

    private Business m_business;
    /**
     * Total count on the server. It is set from the Intent in onCreate and then replaced by each
     * download result's totalAvailable.
     */
    private int m_totalReviewsAvailable = -1;
    private ArrayList<Review> m_reviews;
    /**
     * Server-side start of the next page. It counts requested positions, not reviews held: it
     * rises by ten per page and is set to the limit on a full reload.
     */
    private int m_offset;

    private Toolbar mToolbar;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.business_reviews_activity);

        m_listAdapter = new ReviewsListAdapter();

        m_listView = (InfiniteListView) findViewById(R.id.list_view);
        m_listView.setAdapter(m_listAdapter);
        m_listView.setOnInfiniteScrollListener(this);
        m_listView.setOnItemClickListener(this);

        m_business = getIntent().getParcelableExtra("business");
        m_reviews = getIntent().getParcelableArrayListExtra("reviews");
        // The reviews extra must be present, because its size is read next. A missing total
        // defaults to 11, so with up to ten reviews passed in, the list still expects more.
        m_totalReviewsAvailable = getIntent().getIntExtra("totalReviewsAvailable", 11);

        m_offset = m_reviews.size();

        if (savedInstanceState == null) {
            // A page is fetched at once only on a fresh start, when fewer than ten reviews were
            // passed in and more exist. For example, 4 of 30 fetches ten from offset 4. The list
            // is marked ended until the download's outcome calls ready() or end() again.
            if (m_offset < 10 && m_offset < m_totalReviewsAvailable) {
                // download reviews
                execBG(TASK_DOWNLOAD_REVIEWS, -1);
                m_listView.end();
            }
        }

        // This also covers restored instances. For example, 12 passed reviews of 12 total stop
        // further infinite-scroll loads.
        if (m_offset >= m_totalReviewsAvailable) {
            m_listView.end();
        }

        // OK is the default result even if the user just leaves. The review-detail path replaces
        // it with a result that carries the reviews.
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume(){
        super.onResume();

        mToolbar = getActionBarToolbar();
        mToolbar.setTitle(getString(R.string._yp_business_reviews_label));
        enableToolbarBackButton();

        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_WRITING_REVIEW:
                if (resultCode == RESULT_OK) {
                    // After a review is written, everything is reloaded from offset 0 with room
                    // for ten more than shown, so 25 shown reloads 35. The business flag and
                    // rating count are changed locally without waiting for the server.
                    execBG(TASK_DOWNLOAD_REVIEWS, m_reviews.size() + 10);
                    m_business.isReviewedByCurrentUser = true;
                    ++m_business.ratingCount;
                    invalidateOptionsMenu();
                    setResult(RESULT_OK);
                }
                break;

            case REQUEST_READING_REVIEW:
                if (resultCode == RESULT_OK && data != null) {
                    // The detail screen returns the whole list it was given, possibly edited. It
                    // replaces ours and is forwarded to our own caller.
                    ArrayList<Review> reviews = data.getParcelableArrayListExtra("reviews");

                    if (reviews != null) {

                        m_reviews = reviews;

                        if (m_listObserver != null) {
                            m_listObserver.onChanged();
                        }

                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("reviews", m_reviews);
                        setResult(RESULT_OK, intent);

                        boolean reviewDeleted = data.getBooleanExtra("action", false);
                        if (reviewDeleted) { //only update the business object if the rev has been deleted.
                            m_business.isReviewedByCurrentUser = false;
                            --m_business.ratingCount;

                            invalidateOptionsMenu();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The detail screen gets the full loaded list and the tapped position. Its result returns
        // under REQUEST_READING_REVIEW.
        ReviewDetailIntent startIntent = new ReviewDetailIntent(BusinessReviewsActivity.this);
        startIntent.setBusiness(m_business);
        startIntent.setReviews(m_reviews);
        startIntent.setReviewPosition(position);
        startActivityForResult(startIntent, REQUEST_READING_REVIEW);
    }

    @Override
    public void runTask(int task, Object... params) {
        switch (task) {
            case TASK_DOWNLOAD_REVIEWS:
                runTaskDownloadReviews((Integer) params[0]);
                break;

            case TASK_UPDATE_UI:
                runTaskUpdateUI((Integer) params[0], (BusinessReviewsResult) params[1]);
                break;

            case TASK_LISTVIEW_READY:
                runTaskListViewReady();
                break;

            case TASK_SIGNIN_BEFORE_LAUNCH:
                signInBeforeLaunch(params);
                break;

            case TASK_LAUNCH_ACTIVITY:
                launchActivity(params);
                break;

            default:
                break;
        }
    }

    /**
     * Expects a Boolean "must be verified" flag followed by launchActivity's arguments. A user who
     * is not signed in goes through the join flow first, and if still not signed in nothing
     * launches. If verification is required and the stored profile is unverified, a fresh profile
     * is fetched. If it is still unverified, the resend-confirmation dialog is shown (unless a
     * dialog is already up) and nothing launches. If it is verified, it is saved to the session. A
     * null or failed fetch falls through to the launch.
     */
    private void signInBeforeLaunch(Object... params) {
        try {
            User user = Data.appSession().getUser();
            if (user == null || !user.isSignedInToYP()) {
                JoinLandingActivityTask task = new JoinLandingActivityTask(this);
                user = task.execute();
            }

            if (user != null && user.isSignedInToYP()) {

                boolean mustBeVerified = (Boolean)params[0];
                if (mustBeVerified && !user.profile.verified) {
                    UserProfileTask getProfileTask = new UserProfileTask(this);
                    getProfileTask.setAccessToken(user.accessToken);
                    try {
                        UserProfile a_profile = getProfileTask.execute();
                        if (a_profile != null) {
                            if (!a_profile.verified) {
                                DialogTask m_dialogTask = new DialogTask(this);
                                if (!m_dialogTask.isDialogInForeground()) {
                                    m_dialogTask.setDialog(ResendEmailConfirmationDialog.class);
                                    m_dialogTask.setFlag("hideWelcome", true);
                                    try {
                                        m_dialogTask.execute();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return;
                            }
                            else {
                                user.profile = a_profile;
                                Data.appSession().setUser(user);
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // drop the verification flag and launch with the remaining arguments
                Object[] newParams = new Object[(params.length-1)];
                // For example, {true, intent, 0} becomes {intent, 0}.
                for (int i=0; i<(params.length-1); i++) {
                    newParams[i] = params[(i+1)];
                }
                execUI(TASK_LAUNCH_ACTIVITY, newParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchActivity(Object... params) {
        Intent intent = (Intent) params[0];
        // With no second argument the code stays -1 and the activity starts without expecting a
        // result. Any code of 0 or more uses startActivityForResult.
        int requestCode = -1;
        if(params.length>1) {
            requestCode = (Integer) params[1];
        }

        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * This runs only when the business has a current review. It removes the first review that is
     * flagged as the current user's, or whose author id matches the signed-in profile's userId, so
     * at most one is dropped from the result's array.
     */
    private boolean removeCurrentReviewFromResult(BusinessReviewsResult result){
        boolean currentReviewRemoved = false;
        if(m_business.currentReview != null) {
            ArrayList<Review> reviews = new ArrayList<Review>(Arrays.asList(result.reviews));

            for (int i = 0; i < result.reviews.length; i++) {
                User user = Data.appSession().getUser();
                Review review = result.reviews[i];
                if (review.currentUser || (user != null && user.profile != null && (review.authorUserId != null && review.authorUserId.equals(user.profile.userId)))) {
                    currentReviewRemoved = true;
                    // Breaking right after the removal keeps index i valid, because the copy and
                    // the array line up only until the first removal.
                    reviews.remove(i);
                    break;
                }
            }
            result.reviews = reviews.toArray(new Review[reviews.size()]);
        }
        return currentReviewRemoved;
    }

    /**
     * An offset above 0 means a full reload of the first offset reviews, so 35 fetches positions 0
     * to 34. Any other value fetches the next ten from m_offset. The same value is passed on so
     * runTaskUpdateUI knows whether to replace or append.
     */
    private void runTaskDownloadReviews(int offset) {
        BusinessReviewsTask task = new BusinessReviewsTask(this, m_business.impression.ypId);

        User user = Data.appSession().getUser();

        if(user != null){
            task.setAccessToken(user.accessToken);
        }

        if(offset > 0){
            task.setOffset(0);
            task.setLimit(offset);
        }
        else {
            task.setOffset(m_offset);
            task.setLimit(10);
        }

        try {
            BusinessReviewsResult result = task.execute();

            // The user's own review may be dropped from the page, but the offset stays the
            // server offset, so a reload of 30 leaves m_offset at 30.
            removeCurrentReviewFromResult(result);
            execUI(TASK_UPDATE_UI, offset, result);
        } catch (Exception e) {
            e.printStackTrace();
            execUI(TASK_LISTVIEW_READY);
        }
    }

    private void runTaskUpdateUI(int offset, BusinessReviewsResult result) {
        if (result != null) {
            m_totalReviewsAvailable = result.totalAvailable;


            // A reload replaces the list and sets m_offset to the limit. A page appends and
            // advances by ten even if fewer came back: offset 10 with 7 returned becomes 20, and
            // with 17 available the list then ends.
            if(offset > 0){
                m_offset = offset;
                m_reviews = new ArrayList<Review>(Arrays.asList(result.reviews));
            }
            else {
                m_offset = m_offset + 10;
                m_reviews.addAll(Arrays.asList(result.reviews));
            }

            if (m_offset >= m_totalReviewsAvailable) {
                m_listView.end();
            } else {
                m_listView.ready();
            }
        } else {
            m_listView.ready();
        }

        if (m_listObserver != null) {
            m_listObserver.onChanged();
        }
    }

    private void runTaskListViewReady() {
        m_listView.ready();

        if (m_listObserver != null) {
            m_listObserver.onChanged();
        }
    }

    @Override
    public void onInfiniteScrolled(InfiniteListView listView) {
        execBG(TASK_DOWNLOAD_REVIEWS, -1);
    }

    /**
     * The adapter holds only one observer. Registering replaces it, and unregistering clears it
     * whatever is passed. Items have no objects or ids, so clicks are resolved by position.
     */
    private class ReviewsListAdapter implements ListAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return (m_reviews != null) ? m_reviews.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = new ReviewListItem(BusinessReviewsActivity.this);
            }

            if (m_reviews != null) {
                // the position can occasionally be out of bounds; skip such items
                try {
                    Review review = m_reviews.get(position);

                    if (view instanceof ReviewListItem) {
                        ((ReviewListItem) view).showYourReview(true);
                        ((ReviewListItem) view).setBusinessName(m_business.name);
                        ((ReviewListItem) view).setData(BusinessReviewsActivity.this, getSupportFragmentManager(), review, position);
                        view.setTag(position);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            m_listObserver = observer;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            m_listObserver = null;
        }
    }
}
