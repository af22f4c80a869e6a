package com.pelnonix.android.ypmobile;

import android.content.Context;

import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.io.IOException;

import stubs.StubServer;

/** The screen tests' common setup: the stand-in server on a free port and the app pointed at it. */
public final class StubServerApp {

    private StubServerApp() {
    }

    /**
     * Starts the server and sets the debug settings the app reads its API, sign-in, CDN and
     * tracking addresses from; the ids are those the start leaves. Returns the server's address.
     */
    public static String start(Context context) throws IOException {
        return start(context, 0);
    }

    /** The same on the given port (8080: where the gen-1 resources' hosts point). */
    public static String start(Context context, int port) throws IOException {
        Data.setContext(context);
        RecordKeeper.init(context);
        Data.appSettings().uniqueAppId().set(AppUtil.generateUniqueAppId(context));
        String base = "http://localhost:" + StubServer.start(port);
        Data.debugSettings().syndicationUrl().set(base + "/");
        Data.debugSettings().loginUrl().set(base + "/login/");
        Data.debugSettings().cdnUrl().set(base + "/cdn/");
        Data.debugSettings().ypcstUrl().set(base + "/ypcst");
        Data.debugSettings().opisUrl().set(base + "/opis");
        // What the advertising-id task stores at start, before any screen logs an impression.
        Data.appSettings().advertisingId().set("ad-1");
        return base;
    }
}
