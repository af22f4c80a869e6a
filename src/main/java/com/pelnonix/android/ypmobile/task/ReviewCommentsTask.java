/*
 * Fetches one rating by id, asking for its review comments and comment count, and turns the
 * response into a ReviewCommentsResult. setRatingId must be called before execute; setLimit passes
 * its value as comments_h.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.ReviewCommentsResult;

import org.json.JSONObject;

public class ReviewCommentsTask extends Task<ReviewCommentsResult>{
	
	
	private final SyndicationTask m_task;
	
	public ReviewCommentsTask(final Context context) {
		m_task = new SyndicationTask(context);
        m_task.setPath("v2/ratings/get_rating_by_id");
        m_task.setParam("include_review_comments", true);
        m_task.setParam("include_comment_count", true);
 
	}
	
	 public void setRatingId(final String ratingId) {
		 m_task.setParam("id", ratingId);
	 }
	 
	 public void setLimit(final int limit) {
		 m_task.setParam("comments_h", Integer.toString(limit));
	 }
	  
	 /**
	  * Returns null when the response has no "rating". Otherwise the flags are set even when no
	  * "comments" array came back: is_commenting_enabled defaults to false and comment_count to 0
	  * when absent.
	  */
	 @Override
	 public ReviewCommentsResult execute() throws Exception {
		 JSONObject result = m_task.execute();
		 ReviewCommentsResult reviewCommentsResult = null;
		 if (result.has("rating"))
		 {
			 reviewCommentsResult = new ReviewCommentsResult();
			 JSONObject ratingJson= result.getJSONObject("rating");
		     if (ratingJson.has("comments"))
		     {
			     reviewCommentsResult = ReviewCommentsResult.parse(ratingJson.getJSONArray("comments"), reviewCommentsResult);
		     }
		     reviewCommentsResult.isCommentingEnabled = ratingJson.optBoolean("is_commenting_enabled");
		     reviewCommentsResult.totalComments = ratingJson.optInt("comment_count");
		 }
		 
		 return reviewCommentsResult;
	 }

	

}
