package com.pelnonix.android.ypmobile.favorite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.ypmobile.data.AccessToken;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;
import com.pelnonix.android.ypmobile.task.UserProfileTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteBusinessesAddTask;
import com.pelnonix.android.ypmobile.task.favorite.FavoriteCouponsAddTask;
import com.pelnonix.android.ypmobile.util.LoginUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.pelnonix.android.ypmobile.StubServerApp;

import stubs.StubServer;

/**
 * Setup of the My Book tests: the stand-in servers on a free port, the app pointed at them
 * through DebugSettings, and a stub user signed in as the app's sign-in does.
 */
public class MyBookServerRule extends ExternalResource {
    public Context context;

    @Override
    protected void before() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        StubServerApp.start(context);
    }

    @Override
    protected void after() {
        // The screens' background tasks end and their UI steps run here, so none reaches the next test.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(Tasks.INSTANCE, "m_executor");
        for (int i = 0; i < 100 && pool.getActiveCount() > 0; i++) {
            LockSupport.parkNanos(50_000_000L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The business as its page loads it, saved to the signed-in user's favourites as its heart button does. */
    public Business save(String ypid) throws Exception {
        Business business = new BusinessDetailsTask(context, ypid).execute();
        FavoriteBusinessesAddTask task = new FavoriteBusinessesAddTask(context);
        task.setBusiness(business);
        task.execute();
        return business;
    }

    /** The business's coupon saved to the signed-in user's My Book as its save button does. */
    public void saveCoupon(String ypid, String couponId) throws Exception {
        FavoriteCouponsAddTask task = new FavoriteCouponsAddTask(context);
        task.setYpid(ypid);
        task.setCouponId(couponId);
        task.execute();
    }

    /** The business's page opened by the signed-in user, which puts it at the top of their history. */
    public void view(User user, String ypid) throws Exception {
        BusinessDetailsTask task = new BusinessDetailsTask(context, ypid);
        task.setAccessToken(user.accessToken);
        task.execute();
    }

    /** Lets a screen's background tasks answer and their UI steps run, until done holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
