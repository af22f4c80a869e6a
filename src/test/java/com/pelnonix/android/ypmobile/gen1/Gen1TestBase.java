package com.pelnonix.android.ypmobile.gen1;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelnonix.android.ypmobile.BusinessSERPActivity;
import com.pelnonix.android.ypmobile.FragmentBusiness;
import com.pelnonix.android.ypmobile.MIPActivity;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.StubServerApp;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.YPListingActivity;
import com.pelnonix.android.ypmobile.YPM;
import com.pelnonix.android.ypmobile.YPMHost;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.geolocation.YPLocation;
import com.pelnonix.android.ypmobile.search.SearchServerRule;
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask;
import com.pelnonix.android.ypmobile.util.NetworkHelper;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;

/**
 * The older (gen-1) screens' test setup: the stand-in server where their resources point (port
 * 8080), and the gen-1 host (YPM.manager) placed in Pasadena as LocationSetter leaves it.
 * Robolectric runs no LocalActivityManager children, so a screen is started on its own with the
 * intent the host is handed.
 */
public abstract class Gen1TestBase {
    protected Context context;
    protected ActivityController<Host> host;

    /**
     * The gen-1 host, keeping the screens it is asked to start: Robolectric runs no
     * LocalActivityManager children, so a test starts the next screen itself from these.
     */
    public static class Host extends YPMHost {
        public final List<Intent> started = new ArrayList<>();

        @Override
        public void startChildActivity(String id, Intent intent, boolean clear) {
            started.add(intent);
        }
    }

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        try {
            StubServerApp.start(context, 8080);
        } catch (BindException e) {
            Assume.assumeNoException("port 8080 is taken", e);
        }
        host = Robolectric.buildActivity(Host.class).setup();
        YPM.manager.setYPLocation(pasadena());
    }

    @After
    public void stopHost() {
        if (host != null) host.destroy();
        StubServer.stop();
    }

    /** Signs Ann in as login/YPLoginActivity leaves her: her token in the application's user info. */
    protected void signInAnn(String token) throws Exception {
        UserFromEmailAndPasswordTask task = new UserFromEmailAndPasswordTask(context);
        task.setEmailAndPassword("ann.lee@example.com", "sunny-day-1");
        User ann = task.execute();
        YPApplication.getApplication().m_userInfo.parseYPAccessToken(new JSONObject()
                .put("access_token", token != null ? token : ann.accessToken.token).put("expires_in", 3600));
        if (token == null) YPApplication.getApplication().m_userInfo.parseYPUserInfo(new String(NetworkHelper.httpGet(
                YPApplication.getApplication().getLoginEndpoint() + "/me.json?access_token=" + ann.accessToken.token), "UTF-8"));
    }

    protected static YPLocation pasadena() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.1478);
        fix.setLongitude(-118.1445);
        YPLocation location = new YPLocation(fix);
        location.setAddress("Pasadena, CA");
        location.setCity("Pasadena");
        location.setState("CA");
        return location;
    }

    /** Starts the screen as a child of the host, as YPM.manager.startChildActivity does. */
    protected <T extends Activity> T child(Class<T> screen, Intent intent) {
        T child = Robolectric.buildActivity(screen, intent).setup().get();
        Shadows.shadowOf(child).setParent(host.get());
        return child;
    }

    /** The older tabbed home's business tab in Pasadena, once it has searched as the home's business widget asks it to. */
    protected FragmentBusiness businessTab(String what, String sort) throws InterruptedException {
        YPApplication.getApplication().setYPLocation(pasadena());
        ActivityController<YPListingActivity> tabs =
                Robolectric.buildActivity(YPListingActivity.class, new Intent(context, YPListingActivity.class)).setup();
        Bundle args = new Bundle();
        args.putString("biz_serp_what", what);
        args.putString("biz_serp_sort", sort);
        tabs.newIntent(new Intent(context, YPListingActivity.class).putExtra("nav_tab", 1).putExtra("args", args));
        settle();
        return (FragmentBusiness) tabs.get().getSupportFragmentManager().findFragmentByTag("1");
    }

    /** Searches as the launcher bar does and opens the first result's business page. */
    protected MIPActivity firstResultPage(String what) throws Exception {
        BusinessSERPActivity screen = child(BusinessSERPActivity.class,
                new Intent(context, BusinessSERPActivity.class).putExtra("biz_serp_what", what));
        settle();
        ListView list = screen.findViewById(R.id.list_results_listview);
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
        Intent mip = host.get().started.get(0);
        assertEquals(MIPActivity.class.getName(), mip.getComponent().getClassName());
        MIPActivity page = child(MIPActivity.class, mip);
        settle();
        return page;
    }

    /** Lets the screen's network threads answer, then runs what they posted to the main thread. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    protected static String texts(Activity screen) {
        return SearchServerRule.texts(screen.getWindow().getDecorView());
    }

    /** The texts of each row the list's adapter gives (headers and footers included). */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String text = SearchServerRule.texts(row);
            if (!text.isEmpty()) rows.add(text);
        }
        return rows;
    }
}
