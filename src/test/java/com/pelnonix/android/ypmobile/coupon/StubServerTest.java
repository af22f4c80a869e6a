package com.pelnonix.android.ypmobile.coupon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.session.AppSession;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.util.LoginUtil;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/** Shared setup of the coupon, gas and settings tests: the app pointed at the stand-in servers. */
public abstract class StubServerTest {
    protected Context context;
    /** Held here: the app keeps its sessions weakly, and a collected session loses its location and user. */
    protected AppSession appSession;

    @Before
    public void startStubServer() throws IOException {
        context = RuntimeEnvironment.getApplication();
        Data.setContext(context);
        RecordKeeper.init(context);
        Data.appSettings().uniqueAppId().set(AppUtil.generateUniqueAppId(context));
        String base = "http://localhost:" + StubServer.start(0);
        Data.debugSettings().syndicationUrl().set(base + "/");
        Data.debugSettings().loginUrl().set(base + "/login/");
        Data.debugSettings().cdnUrl().set(base + "/cdn/");
        Data.debugSettings().ypcstUrl().set(base + "/ypcst");
        // What the advertising-id task stores at start, before any screen logs an impression.
        Data.appSettings().advertisingId().set("ad-1");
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

    /** Signs a data-set user in as the sign-in screen does and puts them in the session. */
    protected User signIn() throws Exception {
        HttpTask task = new HttpTask(Data.debugSettings().loginUrl().get(), "oauth/access_token");
        Map<String, String> params = new HashMap<>();
        params.put("client_id", Data.debugSettings().loginClientId().get());
        params.put("client_secret", Data.debugSettings().loginClientSecret().get());
        params.put("grant_type", "password");
        params.put("username", "ann.lee@example.com");
        params.put("password", "sunny-day-1");
        task.setData(LoginUtil.uriEncodeParams(params).getBytes());
        task.setHeader("Content-Type", "application/x-www-form-urlencoded");
        AccessToken token = AccessToken.Companion.parseJSON(new JSONObject(new String(task.execute())));
        UserProfileTask profile = new UserProfileTask(context);
        profile.setAccessToken(token);
        User user = User.create(token, profile.execute());
        appSession.setUser(user);
        return user;
    }
}
