package com.pelnonix.android.ypmobile;

import com.google.firebase.provider.FirebaseInitProvider;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * YPApplication as the tests run it (robolectric.properties). Android creates the manifest's
 * content providers before the application's onCreate; Robolectric creates one only when it is
 * asked for, so Firebase's init provider is started here first, as a device starts it. Each test
 * is a new process to the app: the local broadcast manager, a static of androidx that Robolectric
 * does not reset, starts empty, so no earlier test's receivers get this test's broadcasts.
 */
public class TestYPApplication extends YPApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                getPackageName() + ".firebaseinitprovider");
        super.onCreate();
    }
}
