/*
 * Binds the comments of one review into a RecyclerView, with the loaded list reversed for display.
 * The row count comes from the total comment count, not the loaded list. It is capped at 10 unless
 * the list type flag is set. A row beyond the loaded comments asks the ActivityAdapterInterface
 * for more, and setUpdatedReviewComments swaps in the new list. Each bound row shows an avatar,
 * name, relative time and body. Its delete button shows only on the signed-in user's comments.
 * Avatar and delete clicks go to a single external listener, with a tag that holds the comment's
 * index before reversal.
 */
package com.pelnonix.android.ypmobile.view;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelnonix.android.net.VolleyRequestQueue;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.ReviewComments;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.util.PhotoUtil;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ReviewCommentsAdapter extends RecyclerView.Adapter<ReviewCommentsAdapter.ReviewCommentsViewHolder> {

    private ArrayList<ReviewComments> m_reviewComments;
    private Context m_context;
    private View.OnClickListener m_onClickListener;
    /**
     * Drives getItemCount, so it can be larger than the number of comments loaded.
     */
    private int m_totalComments;
    /**
     * Set when a fetch is requested and cleared only by setUpdatedReviewComments, so at most one
     * request is outstanding.
     */
    private boolean m_downloadInProgress;
    private String m_reviewId;
    private ActivityAdapterInterface m_activityAdapterInterface;
    /**
     * True shows every comment; false shows at most 10, taken from the end of the reversed list.
     */
    private boolean m_listType;

    public interface ActivityAdapterInterface
    {
        void getMoreComments(String reviewId);
    }

    public ReviewCommentsAdapter(Context context, ArrayList<ReviewComments> reviewComments, int totalComments, String reviewId) {
        m_context = context;
        m_reviewComments = reviewComments;
        // Display the comments in reverse order
        Collections.reverse(m_reviewComments);
        m_totalComments = totalComments;
        m_reviewId = reviewId;
    }

    @Override
    public ReviewCommentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(m_context).inflate(R.layout.my_review_comment_list_item, null);
        ReviewCommentsViewHolder viewHolder = new ReviewCommentsViewHolder(layoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ReviewCommentsViewHolder holder, int position) {
        // The item count comes from the total, so it can exceed the loaded comments. The fetch is
        // requested once until setUpdatedReviewComments clears the flag. Meanwhile the holder's
        // text is cleared and its delete button hidden.
        if (m_reviewComments != null && position >= m_reviewComments.size()) {
            holder.userName.setText(null);
            holder.commentTime.setText(null);
            holder.body.setText(null);
            holder.deleteButton.setVisibility(View.GONE);
            if (m_activityAdapterInterface != null && !m_downloadInProgress) {
                m_downloadInProgress = true;
                m_activityAdapterInterface.getMoreComments(m_reviewId);
            }
        } else {
            if(m_reviewComments != null) {
                // Example: 15 loaded comments with the flag false give diff 5, so rows 0..9 show
                // reversed indices 5..14.
                if(!m_listType && m_reviewComments.size() > 10){
                    int diff = m_reviewComments.size() - 10;
                    position = position + diff;
                }
            }
            // With a null list nothing is rebound, and the holder keeps whatever it showed before.
            if (m_reviewComments != null && !m_reviewComments.isEmpty()) {
                ReviewComments reviewCommentDetails = m_reviewComments.get(position);
                String avatarLetter;
                int avatarColor;
                int avatarIcon;
                // The avatar key is the userId when it is longer than one character, otherwise the
                // ASCII form of the display name, otherwise the fixed key "00".
                if (reviewCommentDetails.userProfile != null && !TextUtils.isEmpty(reviewCommentDetails.userProfile.userId) && reviewCommentDetails.userProfile.userId.length() > 1) {
                    avatarColor = PhotoUtil.getAvatarBackgroundColor(m_context, reviewCommentDetails.userProfile.userId);
                    avatarIcon = PhotoUtil.getAvatarIcon(m_context, reviewCommentDetails.userProfile.userId);
                } else if (reviewCommentDetails.userProfile != null && !TextUtils.isEmpty(reviewCommentDetails.userProfile.displayName)) {
                    avatarLetter = PhotoUtil.getAsciiValue(reviewCommentDetails.userProfile.displayName);
                    avatarColor = PhotoUtil.getAvatarBackgroundColor(m_context, avatarLetter);
                    avatarIcon = PhotoUtil.getAvatarIcon(m_context, avatarLetter);
                } else {
                    avatarLetter = "00";
                    avatarColor = PhotoUtil.getAvatarBackgroundColor(m_context, avatarLetter);
                    avatarIcon = PhotoUtil.getAvatarIcon(m_context, avatarLetter);
                }
                // avatarColor is a color resource id and is resolved to a color value here.
                holder.userProfileImage.setBackgroundColor(m_context.getResources().getColor(avatarColor));
                holder.userProfileImage.setLocalDrawableResource(avatarIcon);
                // Load the commenter's avatar
                if (reviewCommentDetails.userProfile != null && reviewCommentDetails.userProfile.avatarUrl != null) {
                    holder.userProfileImage.setImageUrl(reviewCommentDetails.userProfile.avatarUrl, VolleyRequestQueue.getInstance(m_context).getImageLoader());
                }
                // Maps the reversed index back to the index before reversal. Example: 15 comments
                // at reversed position 5 give 9. The click listener reads this from the tag.
                int originalArrayPos = m_reviewComments.size() - 1 - position;
                holder.userProfileImage.setTag(originalArrayPos);

                String userNameTextString = null;

                if (reviewCommentDetails.userProfile != null && !TextUtils.isEmpty(reviewCommentDetails.userProfile.displayName)){
                    userNameTextString = reviewCommentDetails.userProfile.displayName;
                }
                holder.userName.setText(userNameTextString);

                // TimeUnit.convert truncates, so 90 minutes counts as 1 hour. Creation times in
                // the future give zero or negative values and fall into the minutes branch, which
                // shows "Just now" when the minutes are not positive.
                long hrs = getDateDiff(reviewCommentDetails.createdAt, new Date(), TimeUnit.HOURS);
                String timeString = "";
                if(hrs <= 0){
                    long mins = getDateDiff(reviewCommentDetails.createdAt, new Date(), TimeUnit.MINUTES);
                    timeString = String.format("%d mins ago", mins);

                    if(mins <= 0){
                        timeString = "Just now";
                    }
                } else if(hrs > 0 && hrs <= 1){
                    timeString = String.format("%d hr ago", hrs);
                } else if(hrs > 1 && hrs <= 24) {
                    timeString = String.format("%d hrs ago", hrs);
                } else if(hrs > 24 && hrs <= 48) {
                    timeString = "Yesterday";
                } else if(hrs > 48 && hrs <= 72){
                    timeString = getDayAsReadableString(getToday(), -2);
                } else if(hrs > 72 && hrs <= 96){
                    timeString = getDayAsReadableString(getToday(), -3);
                } else if(hrs > 96 && hrs <= 120){
                    timeString = getDayAsReadableString(getToday(), -4);
                } else if(hrs > 120 && hrs <= 144){
                    timeString = getDayAsReadableString(getToday(), -5);
                } else if(hrs > 144 && hrs <= 168){
                    timeString = getDayAsReadableString(getToday(), -6);
                } else {
                    String reviewCommentUpdateDate = UIUtil.formatDate(reviewCommentDetails.createdAt, "MM/dd/yy");
                    timeString = reviewCommentUpdateDate;
                }

                holder.commentTime.setText(timeString);

                if (reviewCommentDetails.body != null) {
                    holder.body.setText(reviewCommentDetails.body); // comments text
                }

                // The delete button shows only when someone is signed in and the comment's userId
                // equals that user's profile userId; it is hidden in every other case.
                User user = Data.appSession().getUser();
                if (user != null) {
                    if (reviewCommentDetails.userProfile != null && reviewCommentDetails.userProfile.userId != null
                            && reviewCommentDetails.userProfile.userId.equals(user.profile.userId)) {
                        originalArrayPos = m_reviewComments.size() - 1 - position;
                        holder.deleteButton.setTag(originalArrayPos);
                        holder.deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.deleteButton.setVisibility(View.GONE);
                    }
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns date2 minus date1 in the given unit, so a date1 earlier than date2 gives a positive
     * count.
     */
    private static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
    }

    private int getToday() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        return day;
    }

    /**
     * Steps the calendar back from now by numberOfDaysAgo and overwrites the dayOfWeek argument
     * with the result. Calendar numbers days from 1 for Sunday to 7 for Saturday.
     */
    private String getDayAsReadableString(int dayOfWeek, int numberOfDaysAgo){
        String dayOfWeekString = "Unknown";
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, numberOfDaysAgo);
        dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        switch(dayOfWeek) {
            case 1:
                dayOfWeekString =  "Sunday"; break;
            case 2:
                dayOfWeekString = "Monday"; break;
            case 3:
                dayOfWeekString = "Tuesday"; break;
            case 4:
                dayOfWeekString =  "Wednesday"; break;
            case 5:
                dayOfWeekString = "Thursday"; break;
            case 6:
                dayOfWeekString = "Friday"; break;
            case 7:
                dayOfWeekString = "Saturday"; break;
        }
        return dayOfWeekString;
    }

    @Override
    public int getItemCount() {
        // Example: a total of 25 gives 25 rows when the list type flag is set, otherwise 10.
        return m_listType ? m_totalComments : (m_totalComments > 10 ? 10 : m_totalComments);
    }

    /**
     * Holds the row's views and passes avatar and delete clicks to the adapter's listener; when no
     * listener is set, clicks are ignored.
     */
    public class ReviewCommentsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CircularNetworkImageView userProfileImage;
        public TextView userName;
        public TextView commentTime;
        public TextView body;
        public Button deleteButton;

        public ReviewCommentsViewHolder(View itemView) {
            super(itemView);
            userProfileImage = (CircularNetworkImageView) itemView.findViewById(R.id.my_reviews_comment_user_image);
            userProfileImage.setOnClickListener(this);

            userName = (TextView) itemView.findViewById(R.id.my_reviews_comment_user_name_textview);
            commentTime = (TextView) itemView.findViewById(R.id.my_reviews_comment_comment_time);
            body = (TextView) itemView.findViewById(R.id.my_reviews_comment_body);

            deleteButton = (Button) itemView.findViewById(R.id.my_reviews_delete_comment_button);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (m_onClickListener != null) {
                m_onClickListener.onClick(view);
            }
        }
    }

    public void setInterfaceListener(ActivityAdapterInterface interfaceListener){
        m_activityAdapterInterface = interfaceListener;
    }

    /**
     * The new list is reversed in place like the constructor's, and clearing the flag lets the
     * next unloaded row request another fetch.
     */
    public void setUpdatedReviewComments(ArrayList<ReviewComments> reviewComments) {
        m_reviewComments = reviewComments;
        // Display the comments in reverse order
        Collections.reverse(m_reviewComments);
        m_downloadInProgress = false;
    }

    public void setUpdatedReviewCommentsCount(int commentsCount) {
        m_totalComments = commentsCount;
    }
    /**
     * Lowers the total by one with no floor at zero, which shrinks the item count on the next
     * layout.
     */
    public void setReviewCommentsCountDeleted() {
        m_totalComments = m_totalComments - 1;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        m_onClickListener = onClickListener;
    }

    public void setListType(boolean listType){
        m_listType = listType;
    }
}
