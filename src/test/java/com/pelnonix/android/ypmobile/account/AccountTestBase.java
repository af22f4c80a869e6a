package com.pelnonix.android.ypmobile.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.pelnonix.android.ypmobile.StubServerApp;

import stubs.StubServer;

/**
 * The account tests' setup: the stand-in server on a free port, the app's API and sign-in
 * addresses pointed at it, nobody signed in. The screens run in the app's own YPApplication.
 */
public abstract class AccountTestBase {
    protected static final String ANN = "ann.lee@example.com";
    protected static final String ANN_PASSWORD = "sunny-day-1";

    protected Context context;
    /** The app session the screens of a test share. */
    private AppSession session;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StubServerApp.start(context);
        session = Data.appSession();
        session.setUser(null);
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Signs in as the sign-in form does (UserFromEmailAndPasswordTask). */
    protected User signIn(String email, String password) throws Exception {
        UserFromEmailAndPasswordTask task = new UserFromEmailAndPasswordTask(context);
        task.setEmailAndPassword(email, password);
        return task.execute();
    }

    /** Ann signed in and in the session, as the sign-in screen leaves her. */
    protected User annInSession() throws Exception {
        User ann = signIn(ANN, ANN_PASSWORD);
        Data.appSession().setUser(ann);
        return ann;
    }

    /** Runs the main looper until the screens' background tasks have posted what cond waits for. */
    protected static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The refusal the server answers to call, which must not succeed. */
    protected static HttpTaskResponseException refused(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (HttpTaskResponseException e) {
            return e;
        }
        throw new AssertionError("not refused");
    }

    /** The error_reason of a refused request, as SignInFragment reads it. */
    protected static String reason(HttpTaskResponseException e) throws Exception {
        return new JSONObject(e.getError()).getString("error_reason");
    }
}
