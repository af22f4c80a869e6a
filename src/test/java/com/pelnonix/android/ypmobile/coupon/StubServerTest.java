package com.pelnonix.android.ypmobile.coupon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.pelnonix.android.ypmobile.StubServerApp;

import stubs.StubServer;

/** Shared setup of the coupon, gas and settings tests: the app pointed at the stand-in servers. */
public abstract class StubServerTest {
    protected Context context;
    /** The app session the screens of a test share. */
    protected AppSession appSession;

    @Before
    public void startStubServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        StubServerApp.start(context);
        appSession = Data.appSession();
        appSession.setUser(null);
    }

    /** Runs the main looper until the screens' background tasks have posted what cond waits for. */
    protected static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The texts shown in a view tree, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    @After
    public void stopStubServer() {
        StubServer.stop();
    }

    /** Signs a data-set user in as the sign-in form does and puts them in the session. */
    protected User signIn() throws Exception {
        UserFromEmailAndPasswordTask task = new UserFromEmailAndPasswordTask(context);
        task.setEmailAndPassword("ann.lee@example.com", "sunny-day-1");
        User user = task.execute();
        appSession.setUser(user);
        return user;
    }
}
