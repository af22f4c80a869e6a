package com.pelnonix.android.ypmobile.search;

import android.content.Context;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Location;
import com.pelnonix.android.ypmobile.data.session.AppSession;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.pelnonix.android.ypmobile.StubServerApp;

import stubs.StubServer;

/**
 * Setup of the search and results screens' tests: the stand-in servers on a free port, the app
 * pointed at them, and the session placed in Pasadena as a resolved device location (source 0)
 * would place it.
 */
public class SearchServerRule extends ExternalResource {
    public Context context;
    /** The app session the screens of a test share. */
    public AppSession appSession;

    @Override
    protected void before() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        StubServerApp.start(context);
        appSession = Data.appSession();
        appSession.setLocation(pasadena());
    }

    @Override
    protected void after() {
        appSession.setLocation(null);
        StubServer.stop();
    }

    public static Location pasadena() {
        Location location = new Location();
        location.latitude = 34.1478;
        location.longitude = -118.1445;
        location.city = "Pasadena";
        location.state = "CA";
        location.fullName = "Pasadena, CA";
        location.source = 0;
        return location;
    }

    /** The texts the list shows, row by row (a row's texts joined by " | "), after a layout pass. */
    public static java.util.List<String> rows(androidx.recyclerview.widget.RecyclerView list) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    /** The texts shown in a view tree, joined by " | ". */
    public static String texts(android.view.View view) {
        StringBuilder row = new StringBuilder();
        texts(view, row);
        return row.toString();
    }

    private static void texts(android.view.View view, StringBuilder row) {
        if (view.getVisibility() != android.view.View.VISIBLE) return;
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text.length() > 0) row.append(row.length() > 0 ? " | " : "").append(text);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), row);
        }
    }

    /** Runs the screen's background work and then what it posted to the main thread. */
    public static void settle(java.util.concurrent.ExecutorService executor) throws Exception {
        for (int i = 0; i < 3; i++) {
            executor.submit(() -> null).get();
            ShadowLooper.idleMainLooper();
        }
    }
}
