/*
 * Fetches My Book preferences from v2/my_book/preferences. setTypeShortcuts or setTypeInterests
 * sets the type parameter to narrow the request to that kind.
 */
package com.pelnonix.android.ypmobile.task.mybook;

import android.content.Context;

public class MyBookPreferencesGetTask extends MyBookTask {

    public MyBookPreferencesGetTask(Context context) {
        super(context);
        setPath("v2/my_book/preferences");
    }

    public void setTypeShortcuts() {
        setParam("type", "shortcuts");
    }

    public void setTypeInterests() {
        setParam("type", "interests");
    }
}
