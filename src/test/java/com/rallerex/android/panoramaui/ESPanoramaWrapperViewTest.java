/*
 * Drives ESPanoramaWrapperView through one scenario. It loads panorama 1001 and hands the renderer
 * a surface on the view's GL thread. It then finds the slink and hotspot scene objects and drags
 * to turn the camera. Finally it triggers the slink and draws frames until the morph to panorama
 * 1002 ends. Steps that belong on the GL thread go through onGlThread, which queues them on the
 * view and blocks until they have run. Reflection reaches the renderer's private source sphere and
 * the view's private slink handler.
 */
package com.rallerex.android.panoramaui;

import static com.rallerex.android.PanoramaServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.rallerex.android.PanoramaServerRule;
import com.rallerex.android.download.ESDownloadManager;
import com.rallerex.android.entity.ESWorldTagType;
import com.rallerex.android.graphics.ESInteractiveElement;
import com.rallerex.android.graphics.ESPanoramaOpenGL2Renderer;
import com.rallerex.android.graphics.ESSceneObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ESPanoramaWrapperViewTest {
    @Rule public PanoramaServerRule server = new PanoramaServerRule();

    /**
     * Set by the test before any onGlThread call, since onGlThread queues its work on this view.
     */
    private ESPanoramaWrapperView view;
    // The renderer keeps the GL10 it is given but draws through GLES20.
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);

    @Test
    public void dragTurnsTheCameraAndASlinkTapMorphsToTheNextPanorama() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ESPanoramaWrapperView(host);
        // Attaching the view to the activity's window puts it in a live hierarchy before any
        // panorama is loaded.
        host.setContentView(view);
        ESPanoramaViewModel model = view.getModel();
        ESPanoramaOpenGL2Renderer renderer = view.getRenderer();

        view.jumpToPanorama(1001);
        await("panorama 1001", () -> model.areConnectionsLoaded() && ESDownloadManager.sharedManager().countActiveDownloads() == 0);
        // The GL thread gets its surface, as GLSurfaceView would give it once the window shows.
        onGlThread(() -> { renderer.onSurfaceCreated(gl, null); renderer.onSurfaceChanged(gl, 480, 800); });
        List<ESInteractiveElement> elements = new ArrayList<>();
        // The scene objects exist only once the renderer has built them after getting its surface.
        // The list is refilled on each poll, so when the wait ends it holds exactly the two.
        await("slink and hotspot objects", () -> interactiveElements(renderer, elements) == 2);
        // The slink comes before the photo hotspot in the order the sphere iterates over its
        // children.
        assertEquals(ESInteractiveElement.Type.Slink, elements.get(0).getType());
        assertEquals(ESInteractiveElement.Type.WorldTag_Photo, elements.get(1).getType());

        // Moving 100 px left and 50 px up is expected to give yaw 20 and pitch -10, which is 0.2
        // degree per pixel on both axes of this 480x800 surface.
        drag(240, 400, 140, 350);
        // The camera turn may be applied later than the touch, so the test waits for the yaw to
        // leave 0 before reading it.
        await("the camera to turn", () -> model.getCameraYaw() != 0f);
        assertEquals(20f, model.getCameraYaw(), 0.01f);
        assertEquals(-10f, model.getCameraPitch(), 0.01f);

        // A tap picks the slink by reading back a colour-keyed frame, which no GL draws here, so the
        // tap's handler gets the picked slink directly, on the GL thread as it would.
        Method slinkTapped = ESPanoramaView2.class.getDeclaredMethod("onSlinkTapped", ESInteractiveElement.class);
        slinkTapped.setAccessible(true);
        onGlThread(() -> { try { slinkTapped.invoke(view, elements.get(0)); } catch (Exception e) { throw new RuntimeException(e); } });
        // The handler sets the morph target at once, while the MORPHING state may arrive later,
        // hence the wait that follows.
        assertEquals(1002, model.getMorphDstId());
        await("the morph to start", () -> model.getViewState() == ESPanoramaViewModel.ViewState.MORPHING);
        // Each drawn frame advances the morph. The loop stops at PANNING or after 100 frames, and
        // the checks below then show whether the morph finished.
        for (int frame = 0; frame < 100 && model.getViewState() != ESPanoramaViewModel.ViewState.PANNING; frame++) {
            onGlThread(() -> renderer.onDrawFrame(gl));
        }

        assertEquals(1002, model.getCurrentPanoramaId());
        // The camera yaw 37 is the end look yaw that ESPanoramaActivityTest reads from the slink
        // of 1001 to 1002.
        assertEquals(37f, model.getCameraYaw(), 0.01f);
        assertEquals(1, model.getCountSlinks());
        assertEquals(1001, model.slinkPanoramaIdAtIndex(0));
        assertEquals(ESWorldTagType.Video, model.getWorldTags().get(0).getTagType());
        assertTrue(model.getWorldTags().get(0).getMediaUrl().toString().endsWith("/kitchen.mp4"));
    }

    private void onGlThread(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // If r throws, the countdown is never reached, so the latch times out and the assertion
        // below fails after 10 seconds.
        view.queueEvent(() -> { r.run(); done.countDown(); });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static int interactiveElements(ESPanoramaOpenGL2Renderer renderer, List<ESInteractiveElement> out) {
        try {
            // The lookup is by field name, so renaming mSrcPanoSphere in the renderer breaks this
            // helper.
            Field sphere = ESPanoramaOpenGL2Renderer.class.getDeclaredField("mSrcPanoSphere");
            sphere.setAccessible(true);
            out.clear();
            ((ESSceneObject) sphere.get(renderer)).iterateOverChildren(new ESSceneObject.Runnable() {
                @Override public void run() {
                    // getSceneObject() gives the child currently visited by the iteration.
                    if (getSceneObject() instanceof ESInteractiveElement) out.add((ESInteractiveElement) getSceneObject());
                }
            });
            return out.size();
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails rather than ending
            // in an unchecked error.
            throw new AssertionError(e);
        }
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        // All three events share one down time. The move follows 50 ms after the down and the up
        // 100 ms after it, with no meta state.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
