package com.pelnonix.android.ypmobile;

import android.view.WindowManagerGlobal;

import com.google.firebase.provider.FirebaseInitProvider;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.syndication.Tasks;
import com.pelnonix.android.ypmobile.util.RecordKeeper;
import com.pelnonix.android.ypmobile.util.SearchHistoryStorageUtil;
import com.rallerex.android.download.ESDownloadManager;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * YPApplication as the tests run it (robolectric.properties). Android creates the manifest's
 * content providers before the application's onCreate; Robolectric creates one only when it is
 * asked for, so Firebase's init provider is started here first, as a device starts it. Each test
 * is a new process to the app: the statics Robolectric does not reset (androidx's local broadcast
 * manager, the sessions and the database Data holds, the RecordKeeper, the business pages' view models, the "a permission question
 * / a dialog is up" flags, the older screens' task pool and last deals category, the panorama downloads, the search history) start empty, so nothing of an earlier test's
 * application reaches this one. When a test ends, its screens' windows come down, as they do when
 * a process ends, so a background answer that comes after the test lays none of them out in the
 * next test's setup.
 */
public class TestYPApplication extends YPApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Data.class, "m_sessions", null);
        ReflectionHelpers.setStaticField(Data.class, "mAppDatabase", null);
        ReflectionHelpers.setStaticField(RecordKeeper.class, "s_instance", null);
        ((android.util.SparseArray<?>) ReflectionHelpers.getStaticField(com.pelnonix.android.ypmobile.bpp.BPPViewModel.class, "bppViewModelSparseArray")).clear();
        com.pelnonix.android.libhelper.google.AndroidPermissionManager.isPermissionDialogInForeground = false;
        ReflectionHelpers.setStaticField(com.pelnonix.android.task.DialogTask.class, "m_isInForeground", false);
        com.pelnonix.android.ypmobile.util.AndroidPermissionManager.isPermissionDialogInForeground = false;
        ReflectionHelpers.setStaticField(FragmentCoupon.class, "m_sessionCategory", null);
        ReflectionHelpers.setStaticField(MultipleBusinessCouponsActivity.class, "m_sessionCategory", null);
        Tasks.shutdown();
        ReflectionHelpers.setStaticField(Tasks.class, "m_tasks", ReflectionHelpers.callConstructor(Tasks.class));
        ReflectionHelpers.setStaticField(ESDownloadManager.class, "_shareManager", ReflectionHelpers.callConstructor(ESDownloadManager.class));
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                getPackageName() + ".firebaseinitprovider");
        super.onCreate();
        SearchHistoryStorageUtil history = SearchHistoryStorageUtil.Companion.getInstance();
        ReflectionHelpers.setField(history, "mPrefs", Data.appSettings().getPref());
        ReflectionHelpers.setField(history, "mHistory", new ArrayList<>());
    }

    @Override
    public void onTerminate() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
        super.onTerminate();
    }
}
