/*
 * Submits a helpful-vote score for a review with a POST through a wrapped SyndicationTask. The
 * review id, score and user id go into rating_score[...] parameters and must be set before
 * execute.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;

import com.pelnonix.android.task.Task;

import org.json.JSONObject;

public final class SubmitHelpfulVoteForReviewTask extends Task {

	private SyndicationTask mTask;

	public SubmitHelpfulVoteForReviewTask(Context context) {
		mTask = new SyndicationTask(context);
		mTask.setPath("v2/ratings/scores");
		mTask.setRequestMethod("POST");
	}

	@Override
	public JSONObject execute() throws Exception {
		return mTask.execute();
	}

	public final void setReviewId(String reviewId) {
		mTask.setParam("rating_score[rating_id]", reviewId);
	}

	public final void setScore(int score) {
		// The score is passed as an int rather than converted to a String, unlike the string
		// setters in the other tasks.
		mTask.setParam("rating_score[score]", score);
	}

	public final void setUserId(String userId) {
		mTask.setParam("rating_score[user_id]", userId);
	}
}
