// Stand-in for com.google.firebase:firebase-appindexing's builders.Actions (not served): builds the
// standard "view" action.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public final class Actions {
    private Actions() {
    }

    public static Action newView(String name, String url) {
        return new Action(name, url);
    }
}
