package com.pelnonix.android.ypmobile;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * YPApplication as the tests run it (robolectric.properties). Android creates the manifest's
 * content providers before the application's onCreate; Robolectric creates one only when it is
 * asked for, so Firebase's init provider is started here first, as a device starts it.
 */
public class TestYPApplication extends YPApplication {

    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                getPackageName() + ".firebaseinitprovider");
        super.onCreate();
    }
}
