/*
 * Fetches the onboarding questions by an explicit GET, and adds no parameters beyond those of the
 * base class.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookOnboardQuestionsGetTask extends MyBookTask {

    public MyBookOnboardQuestionsGetTask(Context context) {
        super(context);
        setPath("v2/my_book/onboarding_questions");
        setRequestMethod("GET");
    }

}
