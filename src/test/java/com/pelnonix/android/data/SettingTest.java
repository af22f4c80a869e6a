/*
 * Tests AppSettings' Setting accessors under Robolectric: their defaults, that written values are
 * read back by a separate AppSettings over the same application, and that setting null brings back
 * the default.
 */
package com.pelnonix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnonix.android.ypmobile.data.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    @Test
    public void setKeepsValueAndNullRestoresDefault() {
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());

        // The defaults are a null token, an expiration of 0 and oobeFirstTime true.
        assertNull(settings.accessToken().get());
        assertEquals(0L, (long) settings.accessTokenExpiration().get());
        assertTrue(settings.oobeFirstTime().get());

        settings.accessToken().set("abc");
        settings.accessTokenExpiration().set(1234L);
        settings.oobeFirstTime().set(false);
        settings.appStartCount().set(7);

        // Each accessor is a new Setting over the same file, so the values come from storage.
        AppSettings again = new AppSettings(RuntimeEnvironment.getApplication());
        assertEquals("abc", again.accessToken().get());
        assertEquals(1234L, (long) again.accessTokenExpiration().get());
        assertFalse(again.oobeFirstTime().get());
        assertEquals(7, (int) again.appStartCount().get());

        // Setting null restores the defaults, and the first AppSettings object sees this too
        // because each get reads storage.
        again.accessToken().set(null);
        again.oobeFirstTime().set(null);
        assertNull(settings.accessToken().get());
        assertTrue(settings.oobeFirstTime().get());
    }
}
