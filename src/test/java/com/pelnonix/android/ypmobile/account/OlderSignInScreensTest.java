/*
 * Tests YPLoginActivity, whose Sign in and Sign up buttons load a web form in a WebView, and also
 * the UserRegisterActivity sign-up form. Robolectric's WebView only records the address it is
 * asked to load. So postForm submits that page's form itself over HttpURLConnection and returns
 * the redirect. That redirect is handed to the screen's WebViewClient, as if the browser had
 * followed it. The tests then call settle() until the screen finishes and check its result code
 * and the user info held by YPApplication.
 */
package com.pelnonix.android.ypmobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.UserRegisterActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.gen1.Gen1TestBase;
import com.pelnonix.android.ypmobile.login.YPLoginActivity;
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask;
import com.pelnonix.android.ypmobile.util.RecordKeeper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The oldest sign-in (login/YPLoginActivity, a web sign-in in a WebView) and sign-up (UserRegisterActivity), against the stand-in's users. */
@RunWith(RobolectricTestRunner.class)
public class OlderSignInScreensTest extends Gen1TestBase {

    /** The login screen as the review form starts it, its Sign in (or Sign up) button pressed: the WebView opens the web sign-in. */
    private YPLoginActivity signInPage(int button) {
        // The "source" and "caption" extras are the ones the review form sends when it opens this
        // screen.
        Intent intent = new Intent(context, YPLoginActivity.class).putExtra("source", YPLoginActivity.LoginLoggingWrapper.SOURCE_WRITEREVIEWS)
                .putExtra("caption", context.getString(R.string.login_caption_reviews));
        YPLoginActivity login = Robolectric.buildActivity(YPLoginActivity.class, intent).setup().get();
        // Robolectric's showDialog asks only onCreateDialog(int); Android asks onCreateDialog(int, Bundle), which the screen
        // implements: its progress dialog is registered as Android would have made it.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(login), "dialogForId");
        // dialogForId is a private map inside the shadow, reached by reflection. The dialog is
        // built through the two-argument onCreateDialog with a null Bundle and stored under id 1,
        // so that a later showDialog for id 1 finds it.
        dialogs.put(1, ReflectionHelpers.callInstanceMethod(login, "onCreateDialog", ClassParameter.from(int.class, 1), ClassParameter.from(Bundle.class, null)));
        // Pressing the button makes the WebView load the web form's address, which
        // getLastLoadedUrl later reads.
        login.findViewById(button).performClick();
        return login;
    }

    /** Posts the sign-in (or sign-up) form of the page the WebView loaded, as its browser would; the redirect it answers, or null. */
    private static String postForm(String page, String email, String password) throws Exception {
        Uri uri = Uri.parse(page);
        // The form is posted to the page's address with its query removed. redirect_uri and
        // auth_method are moved from the query into the body. setDoOutput makes the connection
        // send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(uri.buildUpon().clearQuery().build().toString()).openConnection();
        // Redirects are not followed, so a 302 response stays visible and its Location header can
        // be read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("redirect_uri=" + URLEncoder.encode(uri.getQueryParameter("redirect_uri"), "UTF-8") + "&username="
                + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + (uri.getQueryParameter("auth_method") == null ? "" : "&auth_method=" + uri.getQueryParameter("auth_method"))).getBytes());
        // Any answer other than 302 gives null. For example, the wrong-password test gets the form
        // page back instead of a redirect.
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
    }

    @Test
    public void webSignInTradesTheCodeForAnnsTokenAndCloses() throws Exception {
        YPLoginActivity login = signInPage(R.id.login_yp_sign_in);
        WebView web = login.findViewById(R.id.login_webview);
        String redirect = postForm(shadowOf(web).getLastLoadedUrl(), "ann.lee@example.com", "sunny-day-1");
        // Returning true means the screen handles the redirect itself, taking the code from it for
        // a token, instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        // Up to fifty settle() rounds, stopping as soon as the screen is finishing, so a screen
        // that never closes leaves the loop and the assertions that follow fail.
        for (int i = 0; i < 50 && !login.isFinishing(); i++) settle();
        assertEquals(YPLoginActivity.YP_SIGN_IN, shadowOf(login).getResultCode());
        assertTrue(YPApplication.getApplication().m_userInfo.isYPSignedIn());
        assertEquals("ann.lee@example.com", YPApplication.getApplication().m_userInfo.m_ypEmail);
    }

    @Test
    public void webSignInWithAWrongPasswordStaysOnTheFormSignedOut() throws Exception {
        YPLoginActivity login = signInPage(R.id.login_yp_sign_in);
        WebView web = login.findViewById(R.id.login_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertNull(postForm(page, "ann.lee@example.com", "sunny-day-2"));
        // onPageFinished is called by hand with the form page, as the WebView would when the form
        // came back after a refusal.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertEquals(View.VISIBLE, web.getVisibility());
        // After the refusal, the WebView stays shown and the button chooser stays hidden, so the
        // user remains on the form.
        assertEquals(View.GONE, login.findViewById(R.id.login_chooser).getVisibility());
        assertFalse(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(YPApplication.getApplication().m_userInfo.isYPSignedIn());
    }

    @Test
    public void webSignUpMakesTheAccountAndSignsItIn() throws Exception {
        YPLoginActivity login = signInPage(R.id.login_yp_sign_up);
        WebView web = login.findViewById(R.id.login_webview);
        // The same steps as web sign-in, but started from Sign up with a new address. The result
        // code must be YP_SIGN_UP.
        String redirect = postForm(shadowOf(web).getLastLoadedUrl(), "eve.ng@example.com", "river-bend-7");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        for (int i = 0; i < 50 && !login.isFinishing(); i++) settle();
        assertEquals(YPLoginActivity.YP_SIGN_UP, shadowOf(login).getResultCode());
        assertTrue(YPApplication.getApplication().m_userInfo.isYPSignedIn());
        assertEquals("eve.ng@example.com", YPApplication.getApplication().m_userInfo.m_ypEmail);
    }

    /** The sign-up form as the older sign-in's Sign up button starts it: the account is made and kept signed in. */
    @Test
    public void registerMakesTheAccountAndSignsIn() throws Exception {
        UserRegisterActivity register = child(UserRegisterActivity.class, new Intent(context, UserRegisterActivity.class));
        ((CheckBox) register.findViewById(R.id.user_register_accept_terms_check)).setChecked(true);
        ((EditText) register.findViewById(R.id.user_register_username)).setText("Dee");
        ((EditText) register.findViewById(R.id.user_register_password)).setText("garden-44");
        ((EditText) register.findViewById(R.id.user_register_confirm_password)).setText("garden-44");
        ((EditText) register.findViewById(R.id.user_register_zipcode)).setText("90012");
        ((EditText) register.findViewById(R.id.user_register_email)).setText("dee.park@example.com");
        register.findViewById(R.id.user_register_submit).performClick();
        settle();
        assertTrue(register.isFinishing());
        // A result code of 0 is RESULT_CANCELED. The screen closes without setting RESULT_OK, yet
        // the user is still signed in.
        assertEquals(0, shadowOf(register).getResultCode());
        assertTrue(RecordKeeper.getInstance().isUserLoggedIn());
        // The user info that RecordKeeper stores must not contain the password.
        assertFalse(RecordKeeper.getInstance().getUserInfo().has("password"));
        // A separate sign-in confirms that the server created the account, with the username
        // field's value as the first name.
        UserFromEmailAndPasswordTask signIn = new UserFromEmailAndPasswordTask(context);
        signIn.setEmailAndPassword("dee.park@example.com", "garden-44");
        assertEquals("Dee", signIn.execute().profile.firstName);
    }
}
