/*
 * Loads further comments for one rating from a path built from its id. setLimit sets the limit
 * parameter, and setLastCommentIdentifier passes the last comment id the caller holds as
 * comment_identifier.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.data.ReviewCommentsResult;

import org.json.JSONObject;

public class ReviewGetMoreCommentsTask extends Task<ReviewCommentsResult>{

	 private final SyndicationTask m_task;
	  
	  public ReviewGetMoreCommentsTask(final Context context , String ratingId) {
		  m_task = new SyndicationTask(context);
	      String path = String.format("v2/ratings/%s/comments", ratingId);
	      m_task.setPath(path);
	  }
		
	  public void setLimit(final int limit) {
		 m_task.setParam("limit", Integer.toString(limit));
	  }
	  
	  public void setLastCommentIdentifier(final String lastCommentId) {
		 m_task.setParam("comment_identifier", lastCommentId);
	  }
	 
	  /**
	   * Returns null when "rating_comments" is absent; otherwise that array is parsed into a fresh
	   * ReviewCommentsResult.
	   */
	  @Override
	  public ReviewCommentsResult execute() throws Exception {
		 JSONObject result = m_task.execute();
		 ReviewCommentsResult reviewCommentsResult = null;
		 if (result.has("rating_comments"))
		 {
			 reviewCommentsResult = new ReviewCommentsResult();
			 reviewCommentsResult = ReviewCommentsResult.parse(result.getJSONArray("rating_comments"), reviewCommentsResult);
		 }
		 
		 return reviewCommentsResult;
	 }

	

}
