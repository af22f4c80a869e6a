package com.pelnonix.android.ypmobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.start.StartTestBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's long-press shortcuts that the splash screen sets, each opening the app on its link. */
@RunWith(RobolectricTestRunner.class)
public class YPMShortcutsTest extends StartTestBase {

    @Test
    public void launchSetsTheThreeShortcuts() throws Exception {
        // Cleared before YPM is built, so the launch already sees the flag false.
        Data.appSettings().oobeFirstTime().set(false);
        YPM ypm = Robolectric.buildActivity(YPM.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        nextStarted(ypm);

        List<String> links = new ArrayList<>();
        for (ShortcutInfo shortcut : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            links.add(shortcut.getIntent().getDataString());
        }
        // The set comparison ignores order; the size check after it rules out a duplicate link,
        // which the set would hide.
        assertEquals(Set.of("yp://search/business", "yp://ugc/addreview", "yp://ugc/addphoto"), new HashSet<>(links));
        assertEquals(3, links.size());
    }
}
