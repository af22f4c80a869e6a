// Stand-in for com.google.firebase:firebase-appindexing's FirebaseUserActions (not served). There
// is no indexing service behind it: it keeps the actions started and not yet ended, by URL, as the
// SDK does before it reports them.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseUserActions {
    private static FirebaseUserActions instance;
    private final Map<String, Action> started = new LinkedHashMap<>();

    public static synchronized FirebaseUserActions getInstance(Context context) {
        if (instance == null) instance = new FirebaseUserActions();
        return instance;
    }

    public synchronized Task<Void> start(Action action) {
        started.put(action.getUrl(), action);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        if (started.remove(action.getUrl()) == null) {
            return Tasks.forException(new IllegalStateException("Action not started: " + action.getUrl()));
        }
        return Tasks.forResult(null);
    }
}
