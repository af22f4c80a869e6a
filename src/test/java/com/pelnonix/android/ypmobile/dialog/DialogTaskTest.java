/*
 * run drives one round of that chain and returns what the task's execute gave, and each test only
 * picks the dialog and the user's action. awaitStarted and the polling loop in run idle the main
 * looper between short sleeps. This is needed because the task works on its own thread, so its
 * effects reach the main looper at no fixed moment.
 */
package com.pelnonix.android.ypmobile.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelnonix.android.app.DialogActivity;
import com.pelnonix.android.app.ResultActivity;
import com.pelnonix.android.app.ShellTestApplication;
import com.pelnonix.android.task.DialogTask;
import com.pelnonix.android.ypmobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * A dialog opened as the screens open it: DialogTask on a worker thread starts ResultActivity,
 * which starts DialogActivity for its result; the choice comes back as DialogTask's value.
 * Robolectric does not pass results between activities, so the test hands each one on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ShellTestApplication.class)
public class DialogTaskTest {

    /**
     * Polls up to 500 times, about 2.5 seconds of sleep in all, for an activity started from the
     * given one, and fails with "nothing started" otherwise. Each round idles the main looper
     * first, so work posted there runs before the check.
     */
    private static Intent awaitStarted(Activity from) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("nothing started");
    }

    private static int run(Class<?> dialog, Consumer<DialogActivity> choose) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final DialogTask task = new DialogTask(screen);
        task.setDialog(dialog);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The cast picks submit's Callable form, so the Future carries the Integer that execute
        // returns.
        Future<Integer> result = worker.submit((Callable<Integer>) task::execute);

        ResultActivity proxy = Robolectric.buildActivity(ResultActivity.class, awaitStarted(screen)).setup().get();
        // ResultActivity starts DialogActivity for a result. The request's intent is used both to
        // build the host and to route the result back.
        ShadowActivity.IntentForResult request = shadowOf(proxy).getNextStartedActivityForResult();
        DialogActivity host = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        choose.accept(host);
        shadowOf(Looper.getMainLooper()).idle();
        // A finishing host shows that the choice was taken and its result was set.
        assertTrue(host.isFinishing());

        ShadowActivity hostShadow = shadowOf(host);
        // Robolectric keeps the host's result code and intent on its shadow, and receiveResult
        // hands them to the proxy as if the host had returned.
        shadowOf(proxy).receiveResult(request.intent, hostShadow.getResultCode(), hostShadow.getResultIntent());
        for (int i = 0; i < 500 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        worker.shutdown();
        return result.get();
    }

    @Test
    public void theButtonPressedIsTheTasksResult() throws Exception {
        int which = run(ClearMyHistoryDialog.class, host -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Are you sure you want to clear your history?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // BUTTON_POSITIVE is -1 on Android, so this result cannot be confused with the zero that a
        // cancelled dialog gives.
        assertEquals(DialogInterface.BUTTON_POSITIVE, which);
    }

    @Test
    public void aDialogClosedWithoutAChoiceGivesZero() throws Exception {
        int which = run(DeleteNoteDialog.class, host -> ShadowDialog.getLatestDialog().cancel());
        assertEquals(0, which);
    }

    @Test
    public void aShareTargetReportsItsViewId() throws Exception {
        int which = run(ShareCouponDialog.class, host -> {
            android.view.View sms = ShadowDialog.getLatestDialog().findViewById(R.id.share_sms);
            assertNotNull(sms);
            sms.performClick();
        });
        // For this dialog the result is the clicked view's id, not a DialogInterface button
        // constant.
        assertEquals(R.id.share_sms, which);
    }
}
