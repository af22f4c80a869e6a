package com.pelnonix.android.ypmobile.favorite;

import android.content.Context;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.util.LoginUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * P7's test setup: the stand-in servers on a free port, the app pointed at them through
 * DebugSettings, and a stub user signed in as the app's sign-in does.
 */
public class MyBookServerRule extends ExternalResource {
    public Context context;

    @Override
    protected void before() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        Data.setContext(context);
        Data.appSettings().uniqueAppId().set(AppUtil.generateUniqueAppId(context));
        String base = "http://localhost:" + StubServer.start(0);
        Data.debugSettings().syndicationUrl().set(base + "/");
        Data.debugSettings().loginUrl().set(base + "/login/");
        Data.debugSettings().cdnUrl().set(base + "/cdn/");
    }

    @Override
    protected void after() {
        Data.appSession().setUser(null);
        StubServer.stop();
    }

    /**
     * Signs Ann in as UserFromEmailAndPasswordTask and the sign-in screen do: the token request,
     * the profile with it, then the session's user.
     */
    public User signIn() throws Exception {
        HttpTask token = new HttpTask(Data.debugSettings().loginUrl().get(), "oauth/access_token");
        Map<String, String> params = new HashMap<>();
        params.put("client_id", Data.debugSettings().loginClientId().get());
        params.put("client_secret", Data.debugSettings().loginClientSecret().get());
        params.put("grant_type", "password");
        params.put("username", "ann.lee@example.com");
        params.put("password", "sunny-day-1");
        token.setData(LoginUtil.uriEncodeParams(params).getBytes());
        token.setHeader("Content-Type", "application/x-www-form-urlencoded");
        AccessToken accessToken = AccessToken.Companion.parseJSON(new JSONObject(new String(token.execute())));
        UserProfileTask profile = new UserProfileTask(context);
        profile.setAccessToken(accessToken);
        User user = User.create(accessToken, profile.execute());
        Data.appSession().setUser(user);
        return user;
    }
}
