package com.pelnonix.android.ypmobile.bpp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.pelnonix.android.ypmobile.OnScreen;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.account.AccountTestBase;
import com.pelnonix.android.ypmobile.data.Business;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.task.BusinessDetailsTask;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/**
 * The business page tests' setup: the account tests' server and addresses, with the tracking
 * address and advertising id the page's logging sends, and a fresh tab state.
 */
public abstract class BusinessPageTestBase extends AccountTestBase {

    @Before
    public void pageSettings() {
        Data.debugSettings().ypcstUrl().set(StubServer.url() + "/ypcst");
        Data.appSettings().advertisingId().set("ad-1");
        Data.appSession().setCurrentBottomNavId(0);
    }

    /** The listing as the business details request gives it, as results and favourites hold it. */
    protected Business business(String ypid) throws Exception {
        return new BusinessDetailsTask(context, ypid).execute();
    }

    /** Signs in as the sign-in form does and keeps the user in the session, as it does. */
    @Override
    protected User signIn(String email, String password) throws Exception {
        User user = super.signIn(email, password);
        Data.appSession().setUser(user);
        return user;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the view or one of its descendants is a TextView whose text contains text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Scrolls the page until the view lies in the window below its header. */
    protected static void reveal(View view) {
        View page = view;
        while (!(page instanceof NestedScrollView)) page = (View) page.getParent();
        OnScreen.bounds(view);
        page.scrollBy(0, OnScreen.inWindow(view).top - 500);
    }

    /** Runs the main looper (and so the pages' loaders and tasks) until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) {
        com.rallerex.android.PanoramaServerRule.await(what, condition);
    }
}
