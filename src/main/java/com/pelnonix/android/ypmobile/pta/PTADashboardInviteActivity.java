/*
 * Shows an invite sheet that slides up and lets the user share a promo invite link by SMS, email,
 * Facebook, Twitter, Google or the clipboard. onCreate hides the channels the device can't serve,
 * disables the share buttons and queues a fetch of the referral code. The fetch either enables the
 * buttons or shows a toast and closes the screen. Each share path builds its text from string
 * templates, the session promo's org name and getInviteURL. Work is routed by task id through
 * execBG/execUI into runTask, and a pending Facebook share is kept in the saved state across
 * recreation.
 */
package com.pelnonix.android.ypmobile.pta;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnonix.android.libhelper.facebook.FacebookHelper;
import com.pelnonix.android.libhelper.facebook.IFBShareListener;
import com.pelnonix.android.libhelper.google.GoogleHelper;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.pta.GetPromoReferralCodeTask;
import com.pelnonix.android.ypmobile.util.UIUtil;

public class PTADashboardInviteActivity extends YPActivity implements View.OnClickListener, IFBShareListener {

    /**
     * Set true when a Facebook share starts and cleared only in OnFBShareSuccessful. It survives
     * recreation through onSaveInstanceState, and onCreate starts the share again when it is set.
     */
    private boolean m_fbShareInProgress;
    /**
     * Written only by runTaskGetReferralCode and not saved in the instance state, so each new
     * instance fetches it again; it stays null until a fetch succeeds.
     */
    private String m_referrerCode;

    /**
     * Task ids passed to execBG/execUI and dispatched in runTask, where they are case labels, so
     * they must stay distinct compile-time constants.
     */
    protected final int TASK_SHARE_ON_FACEBOOK = 50;
    protected final int TASK_POST_FACEBOOK = 51;
    protected final int TASK_SHOW_TOAST = 52;
    protected final int TASK_FINISH_ACTIVITY = 53;
    protected final int TASK_SHARE_GOOGLE = 54;
    protected final int TASK_SHARE_LINK = 56;
    protected final int TASK_GET_REFERRAL_CODE = 57;
    protected final int TASK_ENABLE_SHARE_BUTTONS = 58;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partner_dashboard_invite_activity);

        findViewById(R.id.dashboard_invite_scrim).setVisibility(View.VISIBLE);
        findViewById(R.id.dashboard_invite_header).setVisibility(View.GONE);

        // The copy template gets the invite-code link string as its only argument, and UIUtil
        // receives that same link string alongside the finished text.
        String referralLink = String.format(getResources().getString(R.string
                .promo_dashboard_invite_copy), getString(R.string.pta_invite_code_link));

        ((TextView) findViewById(R.id.promo_dashboard_invite_tv))
                .setText(UIUtil.formatPTAReferralBonusMsg(PTADashboardInviteActivity.this, referralLink, getString(R.string
                        .pta_invite_code_link)));
        // Any result other than SUCCESS, such as services missing or needing an update, hides the
        // Google button. Its click listener is still attached below, but a hidden view gets no
        // clicks.
        int checkGooglePlayEnabled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (checkGooglePlayEnabled != ConnectionResult.SUCCESS) {
            findViewById(R.id.dashboard_invite_google).setVisibility(View.GONE);
        }

        // Without telephony the SMS button is hidden and never gets a listener, so runTaskShareSms
        // can only be reached on devices that report the service.
        if (!AppUtil.isTelephonyServiceEnabled(this)) {
            findViewById(R.id.dashboard_invite_sms).setVisibility(View.GONE);
        } else {
            findViewById(R.id.dashboard_invite_sms).setOnClickListener(LogClickListener.get(this));
        }

        findViewById(R.id.dashboard_invite_email).setOnClickListener(LogClickListener.get(this));
        findViewById(R.id.dashboard_invite_facebook).setOnClickListener(LogClickListener.get(this));
        findViewById(R.id.dashboard_invite_twitter).setOnClickListener(LogClickListener.get(this));
        findViewById(R.id.dashboard_invite_google).setOnClickListener(LogClickListener.get(this));
        findViewById(R.id.dashboard_invite_link).setVisibility(View.VISIBLE);
        findViewById(R.id.dashboard_invite_link).setOnClickListener(LogClickListener.get(this));

        // The flag is restored before the check below, so an activity recreated while a Facebook
        // share was pending posts again.
        if (savedInstanceState != null) {
            m_fbShareInProgress = savedInstanceState.getBoolean("fbShareInProgress");
        }

        if (m_fbShareInProgress)
            runTaskShareFacebook();

        // The referral code is fetched off the UI thread, and the share buttons stay disabled
        // until the fetch has ended. If it brings no code, the screen says so and closes.
        setShareButtonsEnabled(false);
        execBG(TASK_GET_REFERRAL_CODE);

        setupAnimation();

    }

    /**
     * Slides the content view up into place over 300 ms. With RELATIVE_TO_SELF, the 1.0 start Y is
     * one full height of the view itself: a 600 px tall view starts 600 px below its resting place
     * and ends at 0.
     */
    private void setupAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        // Timing starts at the first drawn frame, so slow layout doesn't eat into the 300 ms.
        animation.setStartTime(Animation.START_ON_FIRST_FRAME);
        animation.setDuration(300);
        View animationView = findViewById(R.id.dashboard_invite_animation_view);
        animationView.startAnimation(animation);
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key must match the one read back in onCreate.
        savedInstanceState.putBoolean("fbShareInProgress", m_fbShareInProgress);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result, whatever its request code, is handed to the Facebook helper's callback
        // manager after the base class has seen it.
        FacebookHelper.getInstance(this).getCallbackManager().
                onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Fills org_invite_url with the promo code first and the referral code second; with code ABC,
     * referral 42 and a template ending "/%s/%s", the link ends "/ABC/42". The session promo is
     * read fresh on each call.
     */
    private String getInviteURL() {
        return String.format(
                getString(R.string.org_invite_url),
                Data.appSession().getPromo().code,
                m_referrerCode);
    }

    /**
     * The share is marked pending before the post is queued, so a recreation before the Facebook
     * callback repeats the post.
     */
    protected void runTaskShareFacebook() {
        m_fbShareInProgress = true;
        execUI(TASK_POST_FACEBOOK);
    }

    @Override
    public void runTask(int id, Object... params) {
        switch (id) {
            case TASK_SHARE_ON_FACEBOOK: {
                runTaskShareFacebook();
                break;
            }

            case TASK_POST_FACEBOOK: {
                runTaskPostFacebook();
                break;
            }

            case TASK_SHOW_TOAST: {
                String msg = (String) params[0];
                runTaskShowToast(msg);
                break;
            }

            case TASK_FINISH_ACTIVITY: {
                runTaskFinishActivity();
                break;
            }
            case TASK_SHARE_GOOGLE: {
                runTaskShareGoogle();
                break;
            }
            case TASK_SHARE_LINK: {
                runTaskShareLink();
                break;
            }
            case TASK_GET_REFERRAL_CODE: {
                runTaskGetReferralCode();
                break;
            }
            case TASK_ENABLE_SHARE_BUTTONS: {
                setShareButtonsEnabled(true);
                break;
            }
            default: {
                runTask(id, params);
                break;
            }
        }
    }

    /**
     * Runs on the background thread started in onCreate. Any exception, including a missing promo
     * or user, is printed and leaves m_referrerCode unchanged. The share buttons are enabled only
     * once a code has arrived; without one every invite URL would carry "null" for it.
     */
    private void runTaskGetReferralCode() {
        GetPromoReferralCodeTask getReferralCodeTask = new GetPromoReferralCodeTask(this);

        try {
            getReferralCodeTask.setPromoID(Data.appSession().getPromo().id);
            getReferralCodeTask.setAccessToken(Data.appSession().getUser().accessToken);
            m_referrerCode = getReferralCodeTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null here covers both a thrown exception and a task that returned null. Either way the
        // screen closes instead of staying with disabled buttons.
        if (m_referrerCode == null) {
            execUI(TASK_SHOW_TOAST, "Uh oh. Minor network issue. We couldn't complete your request. Please try again.");
            execUI(TASK_FINISH_ACTIVITY);
            return;
        }
        execUI(TASK_ENABLE_SHARE_BUTTONS);
    }

    /**
     * Covers all six buttons, including any that onCreate hid; a hidden button stays hidden and
     * only its enabled state changes.
     */
    private void setShareButtonsEnabled(boolean enabled) {
        findViewById(R.id.dashboard_invite_google).setEnabled(enabled);
        findViewById(R.id.dashboard_invite_sms).setEnabled(enabled);
        findViewById(R.id.dashboard_invite_email).setEnabled(enabled);
        findViewById(R.id.dashboard_invite_facebook).setEnabled(enabled);
        findViewById(R.id.dashboard_invite_twitter).setEnabled(enabled);
        findViewById(R.id.dashboard_invite_link).setEnabled(enabled);
    }

    /**
     * Copies the full invite URL, confirms with a toast and closes the screen.
     */
    private void runTaskShareLink() {
        AppUtil.copyClipboard(PTADashboardInviteActivity.this, getInviteURL());
        Toast.makeText(PTADashboardInviteActivity.this, R.string.co_url_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void runTaskFinishActivity() {
        finish();
    }

    @SuppressLint("NewApi")
    private void runTaskShareSms() {
        // From API 19 the text goes out as ACTION_SEND and is pinned to the default SMS app's
        // package when one is set. Otherwise any app accepting text/plain may handle it.
        if (Build.VERSION.SDK_INT >= 19) {
            String defaultApplication = Telephony.Sms.getDefaultSmsPackage(this);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // Both branches fill org_invite_sms with the org name and then the invite URL; the
            // parsed Uri is formatted through its string form.
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format(
                            getString(R.string.org_invite_sms),
                            Data.appSession().getPromo().orgName,
                            Uri.parse(getInviteURL())));
            if (defaultApplication != null) {
                sendIntent.setPackage(defaultApplication);
            }

            startActivity(sendIntent);
        } else {
            // Older releases pass the text in the sms_body extra with the MMS/SMS directory type.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.putExtra("sms_body", String.format(
                    getString(R.string.org_invite_sms),
                    Data.appSession().getPromo().orgName,
                    Uri.parse(getInviteURL())));

            smsIntent.setType("vnd.android-dir/mms-sms");
            startActivity(smsIntent);
        }

    }

    /**
     * The screen closes only after the email intent starts. If no app can take it, the
     * ActivityNotFoundException leaves the screen open with an error dialog.
     */
    private void runTaskShareEmail() {
        try {
            String emailSubject = String.format(
                    getString(R.string.org_invite_email_subject),
                    Data.appSession().getPromo().orgName);
            String emailMessage = String.format(
                    getString(R.string.org_invite_email),
                    Data.appSession().getPromo().orgName,
                    Uri.parse(getInviteURL()));

            Intent email = AppUtil.getEmailIntent(null, emailSubject, emailMessage);
            startActivity(email);
            finish();
        } catch (android.content.ActivityNotFoundException ex) {
            this.showMessageDialog(getString(R.string.ErrorMesg_NoEmailAccountConfigured),
                    getString(R.string.app_dialog_title));
        }
    }

    private void runTaskShareTwitter() {
        String twitter_text = String.format(getString(R.string.org_invite_twitter),
                Data.appSession().getPromo().orgName);
        // Both the message and the invite URL are percent-encoded before going into the
        // org_invite_twitter_api template, so "a b&c" becomes "a%20b%26c" and can't split the
        // link's query.
        String twitter_link = String.format(getString(R.string.org_invite_twitter_api), Uri.encode(twitter_text),
                Uri.encode(getInviteURL()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(twitter_link));
        startActivity(intent);
    }

    /**
     * Passes this activity both as context and as the IFBShareListener whose callbacks below close
     * the screen; nothing finishes here.
     */
    protected void runTaskPostFacebook() {
        FacebookHelper fbHelper = FacebookHelper.getInstance(this);

        fbHelper.shareLinkOnFacebook(this, this, getInviteURL(), String.format(getString(R.string.org_invite_facebook_default_message), Data
                .appSession().getPromo().orgName), null, null);
    }

    protected void runTaskShareGoogle() {
        GoogleHelper googleAnalytics = getGoogleHelper();
        // Reuses the SMS text template for the Google message, passing the URL string itself
        // rather than a Uri, and closes the screen right after the hand-off.
        googleAnalytics.shareLinkOnGoogle(PTADashboardInviteActivity.this, getInviteURL(),
                String.format(getString(R.string.org_invite_sms), Data.appSession().getPromo().orgName, getInviteURL()));
        finish();
    }

    protected void runTaskShowToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Twitter and SMS start their intents directly and then finish. Facebook waits for its
     * callback. Email, Google and link share finish inside their tasks.
     */
    @Override
    public void onClick(View v) {
        // Each case starts its share and then logs the click. Facebook is queued through execBG,
        // Google and link through execUI, and the rest run inside this call.
        switch (v.getId()) {
            case R.id.dashboard_invite_facebook: {
                execBG(TASK_SHARE_ON_FACEBOOK);
                logFacebookShareClick();
                break;
            }
            case R.id.dashboard_invite_twitter: {
                runTaskShareTwitter();
                logTwitterShareClick();
                finish();
                break;
            }
            case R.id.dashboard_invite_email: {
                runTaskShareEmail();
                logEmailShareClick();
                break;
            }
            case R.id.dashboard_invite_sms: {
                runTaskShareSms();
                logSmsShareClick();
                finish();
                break;
            }
            case R.id.dashboard_invite_google: {
                execUI(TASK_SHARE_GOOGLE);
                logGoogleShareClick();
                break;
            }
            case R.id.dashboard_invite_link: {
                execUI(TASK_SHARE_LINK);
                logShareLinkClick();
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        // Any touch that no child view consumes, such as one on the scrim, closes the screen; the
        // event still goes on to the base class.
        finish();
        return super.onTouchEvent(touchEvent);
    }

    /**
     * Logs nothing. Each log method below sends one bundle through Log.admsClick and one through
     * Log.ypcstClick.
     */
    private void logShareLinkClick() {
    }

    private void logFacebookShareClick() {
        // The same code goes into prop6, eVar6 and linkType, and prop8/eVar8 are fixed; between
        // the channels' log methods only that code differs.
        Bundle adms = new Bundle();
        adms.putString("prop6", "1244");
        adms.putString("eVar6", "1244");
        adms.putString("prop8", "off_canvas_menu");
        adms.putString("eVar8", "off_canvas_menu");
        Log.admsClick(this, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "1244");
        Log.ypcstClick(this, ypcst);
    }

    private void logTwitterShareClick() {
        Bundle adms = new Bundle();
        adms.putString("prop6", "1245");
        adms.putString("eVar6", "1245");
        adms.putString("prop8", "off_canvas_menu");
        adms.putString("eVar8", "off_canvas_menu");
        Log.admsClick(this, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "1245");
        Log.ypcstClick(this, ypcst);
    }

    private void logEmailShareClick() {
        Bundle adms = new Bundle();
        adms.putString("prop6", "15");
        adms.putString("eVar6", "15");
        adms.putString("prop8", "off_canvas_menu");
        adms.putString("eVar8", "off_canvas_menu");
        Log.admsClick(this, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "15");
        Log.ypcstClick(this, ypcst);
    }

    private void logSmsShareClick() {
        Bundle adms = new Bundle();
        adms.putString("prop6", "510");
        adms.putString("eVar6", "510");
        adms.putString("prop8", "off_canvas_menu");
        adms.putString("eVar8", "off_canvas_menu");
        Log.admsClick(this, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "510");
        Log.ypcstClick(this, ypcst);
    }

    private void logGoogleShareClick() {
        Bundle adms = new Bundle();
        adms.putString("prop6", "2059");
        adms.putString("eVar6", "2059");
        adms.putString("prop8", "off_canvas_menu");
        adms.putString("eVar8", "off_canvas_menu");
        Log.admsClick(this, adms);

        Bundle ypcst = new Bundle();
        ypcst.putString("linkType", "2059");
        Log.ypcstClick(this, ypcst);
    }

    @Override
    public void OnFBShareSuccessful() {
        // Clearing the flag first stops a later recreation from posting again; then the success
        // toast shows and the screen closes.
        m_fbShareInProgress = false;
        execUI(TASK_SHOW_TOAST, getString(R.string.org_facebook_share_success));
        execUI(TASK_FINISH_ACTIVITY);
    }

    @Override
    public void OnFBShareFailed(String errorMsg) {
        // Closes without a message and leaves m_fbShareInProgress unchanged.
        execUI(TASK_FINISH_ACTIVITY);
    }
}
