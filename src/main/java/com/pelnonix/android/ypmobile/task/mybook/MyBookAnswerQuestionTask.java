/*
 * Builds a POST that reports the outcome of one onboarding question. setQuestionId names the
 * question, and setAnswered or setSkipped adds a true flag.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookAnswerQuestionTask extends MyBookTask {

    public MyBookAnswerQuestionTask(Context context) {
        super(context);
        setPath("v2/my_book/questions");
        setRequestMethod("POST");
    }

    public void setQuestionId(String questionId) {
        setParam("question_id", questionId);
    }

    public void setAnswered() {
        setParam("answered", true);
    }

    public void setSkipped() {
        setParam("skipped", true);
    }

}
