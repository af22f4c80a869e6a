/*
 * Starts ESPanoramaActivity under Robolectric with the PanoramaServerRule data and checks what its
 * view model holds once loading settles. A second test checks that a missing panorama id finishes
 * the activity as cancelled. The model is reached through the first child of the content view.
 */
package com.rallerex.android.panoramaui;

import static com.rallerex.android.PanoramaServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.rallerex.android.PanoramaServerRule;
import com.rallerex.android.download.ESDownloadManager;
import com.rallerex.android.entity.ESWorldTag;
import com.rallerex.android.entity.ESWorldTagType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ESPanoramaActivityTest {
    @Rule public PanoramaServerRule server = new PanoramaServerRule();

    @Test
    public void opensThePanoramaWithItsSlinksAndHotspots() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ESPanoramaActivity.class)
                .putExtra(ESPanoramaActivity.EXTRA_PANORAMA_ID, 1001L)
                .putExtra(ESPanoramaActivity.EXTRA_YAW, 30f);
        ESPanoramaActivity activity = Robolectric.buildActivity(ESPanoramaActivity.class, intent).setup().get();
        // This relies on an ESPanoramaView2 being the first child of android.R.id.content; any
        // other layout makes this cast throw.
        ESPanoramaViewModel model = ((ESPanoramaView2) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getModel();

        // Settled means the model's connections are loaded and the shared download manager has no
        // downloads left.
        await("the panorama and its preview", () -> model.areConnectionsLoaded() && ESDownloadManager.sharedManager().countActiveDownloads() == 0);

        assertEquals(1001, model.getCurrentPanoramaId());
        // The yaw given in the intent must survive the panorama load.
        assertEquals(30f, model.getCameraYaw(), 0.001f);
        assertEquals(1, model.getCountSlinks());
        assertEquals(1002, model.slinkPanoramaIdAtIndex(0));
        // The hotspot direction (yaw 37, pitch -20) times the 9.2 rig heights between the two
        // panoramas, less the camera's height of one rig height; then the square root of that
        // distance, the end look yaw and the hotspot yaw negated.
        assertArrayEquals(new float[] {5.155f, -4.118f, -6.841f, 3.083f, 37f, -37f}, model.slinkDataAtIndex(0), 0.01f);
        assertEquals(1, model.getWorldTags().size());
        ESWorldTag tag = model.getWorldTags().get(0);
        assertEquals("Today's menu", tag.getTitle());
        assertEquals(ESWorldTagType.Photo, tag.getTagType());
        assertEquals(-30f, tag.getYaw(), 0.001f);
    }

    @Test
    public void withoutAContentIdItFinishesCancelled() {
        // Only the yaw is given; the panorama id extra is left out.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ESPanoramaActivity.class).putExtra(ESPanoramaActivity.EXTRA_YAW, 30f);
        ESPanoramaActivity activity = Robolectric.buildActivity(ESPanoramaActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        // The activity reports RESULT_CANCELED and shows the ERROR_CONTENT_ID_MISSING text as its
        // latest toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(ESPanoramaActivity.ERROR_CONTENT_ID_MISSING, ShadowToast.getTextOfLatestToast());
    }
}
