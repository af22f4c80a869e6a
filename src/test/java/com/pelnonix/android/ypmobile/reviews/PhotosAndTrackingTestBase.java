package com.pelnonix.android.ypmobile.reviews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.pelnonix.android.app.ResultActivity;
import com.pelnonix.android.ypmobile.AddPhotoActivity;

import com.pelnonix.android.ypmobile.account.AccountTestBase;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.LocalImage;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.intent.AddPhotoIntent;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/**
 * Setup of the review, photo and promotion screens' tests: the account tests' stand-in
 * servers, with the photo and tracking addresses pointed at them too.
 */
public abstract class PhotosAndTrackingTestBase extends AccountTestBase {
    /** Data keeps sessions in a WeakHashMap: held here so the signed-in user outlives a GC. */
    protected AppSession session;

    @Before
    public void pointPhotosAndTracking() {
        Data.debugSettings().yupUrl().set(StubServer.url() + "/photos/");
        Data.debugSettings().ypcstUrl().set(StubServer.url() + "/ypcst/");
        // What the application's advertising-id task stores before any tracking event is sent.
        Data.appSettings().advertisingId().set("ad-1");
        session = Data.appSession();
    }

    /** Signs Ann in as the sign-in form does and keeps her in the session. */
    /** The screen as the photo picker opens it, with one picked photo. */
    protected AddPhotoActivity openAddPhoto() throws Exception {
        signInAnn();
        File file = new File(context.getCacheDir(), "latte.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LocalImage photo = new LocalImage();
        photo.localImagePath = file.getPath();
        ArrayList<LocalImage> photos = new ArrayList<>();
        photos.add(photo);
        AddPhotoIntent intent = new AddPhotoIntent(context);
        intent.setBusiness(business("460003"));
        intent.setPhotos(photos);
        return Robolectric.buildActivity(AddPhotoActivity.class, intent).setup().get();
    }

    protected User signInAnn() throws Exception {
        User user = signIn(ANN, ANN_PASSWORD);
        session.setUser(user);
        return user;
    }

    /** A business as its page loads it. */
    protected Business business(String ypid) throws Exception {
        return new BusinessDetailsTask(context, ypid).execute();
    }

    /**
     * Answers the screen that screen's worker opened through ResultActivity (an action sheet, a
     * dialog): starts it, lets choose act on it and hands its result back, as Android would.
     */
    public static void answer(Activity screen, Consumer<Activity> choose) throws Exception {
        ResultActivity proxy = Robolectric.buildActivity(ResultActivity.class, started(screen, ResultActivity.class)).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(proxy).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(type, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        choose.accept(shown);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(proxy).receiveResult(request.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }

    /** For answer: taps the positive button of the dialog the answered screen shows. */
    public static void ok(Activity shown) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the next screen of that type the screen starts, passing over others. */
    protected static Intent started(Activity screen, Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i = shadowOf(screen).getNextStartedActivity(); i != null; i = shadowOf(screen).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until the screen's background work has brought about done. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
