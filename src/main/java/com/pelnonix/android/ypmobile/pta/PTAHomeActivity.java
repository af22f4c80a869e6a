/*
 * Shows the landing screen for a promo code from the launching intent, looks the code up on the
 * server and, when the user continues, sends them either to the dashboard flow or to the join flow
 * depending on sign-in state. onCreate parses the "promoCode" extra and queues work by request
 * code. execBG and execUI route each code back into runTask, which dispatches to the runTask*
 * helpers. The fetched Promo, the organization name and the referral data live in fields shared by
 * those steps, so the details or validate step must set m_promo before REQ_SIGN_IN_BEFORE_LAUNCH
 * runs. Typing in the code field toggles the continue layout through the TextWatcher callbacks.
 */
package com.pelnonix.android.ypmobile.pta;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.Promo;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.WebViewIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.login.PTAJoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.pta.GetPromoDetailsTask;
import com.pelnonix.android.ypmobile.task.pta.GetPromoReferralNameTask;
import com.pelnonix.android.ypmobile.util.EditTextSpaceInputFilter;
import com.pelnonix.android.ypmobile.util.PTAUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class PTAHomeActivity extends YPActivity implements TextWatcher, View.OnClickListener {
    /**
     * Request codes passed to execBG/execUI and matched in runTask; each value must stay distinct
     * so the switch picks exactly one branch.
     */
    private static final int REQ_SIGN_IN_BEFORE_LAUNCH = -2147483640;
    private static final int REQ_FINISH_ACTIVITY = 0;
    private static final int REQ_UPDATE_UI = 1;
    private static final int REQ_SHOW_TOAST = 2;
    private static final int REQ_GET_PROMO_DETAILS = 3;
    private static final int REQ_VALIDATE = 4;
    private static final int REQ_LAUNCH_ACTIVITY = 5;
    private static final int REQ_GET_REFERRAL_NAME = 6;
    private static final int REQ_UPDATED_REFERRAL_NAME = 7;

    /**
     * Promo returned by GetPromoDetailsTask; it stays null until a lookup succeeds, and
     * runTaskValidatePromo only fetches again while it is null.
     */
    private Promo m_promo;
    private EditText promoEditText;
    private String m_promoCode;
    /**
     * Organization name, first taken from the text after the first dash of the incoming code, then
     * replaced by the server's orgName once the lookup succeeds.
     */
    private String m_organization;
    private String m_referralCode;
    /**
     * Display name fetched for m_referralCode; it stays null when there is no referral code or the
     * lookup fails.
     */
    private String m_referredBy;

    /**
     * Id of the loaded promo; -1 means none was loaded, which makes logADMSPageView leave out
     * eVar69.
     */
    private int m_promoId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pta_activity_home);

        View view = getWindow().getDecorView();
        ViewUtil.addOnClickListeners(view, LogClickListener.get(this));

        ViewUtil.adjustTextViewMargins(findViewById(R.id.pta_home_textview1));

        ImageView mImageView = (ImageView) findViewById(R.id.pta_home_headerImage);
        ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Scales the header to the screen width while keeping the drawable's aspect ratio; the
        // height is cast to float first so the ratio is not truncated by integer division. For a
        // 600x300 drawable on a 1080-pixel-wide screen, 300/600*1080 gives a height of 540.
        lp.height = (int) ((float) mImageView.getDrawable().getIntrinsicHeight() / mImageView.getDrawable().getIntrinsicWidth() * displaymetrics.widthPixels);
        mImageView.setLayoutParams(lp);
        String promoCode = getIntent().getStringExtra("promoCode");
        m_referralCode = getIntent().getStringExtra("referralCode");
        // Handle promo code input link
        if (!TextUtils.isEmpty(promoCode)) {
            // A code such as "ABC-Lincoln-Elementary" splits into code "ABC" and organization
            // "Lincoln Elementary", with the later parts joined by single spaces.
            if (promoCode.contains("-")) {
                String[] codes = TextUtils.split(promoCode, "-");
                m_promoCode = codes[0];
                if (codes.length > 1) {
                    StringBuilder orgName = new StringBuilder();
                    for (int i = 1; i < codes.length; i++) {
                        orgName.append(codes[i]).append(" ");
                    }
                    // trim drops the trailing space that the loop appends after the last part.
                    m_organization = orgName.toString().trim();
                    // Set default text till we get the details from server.
                    if (!TextUtils.isEmpty(m_organization))
                        ((TextView) findViewById(R.id.title_text_view)).setText(m_organization);
                }
            } else {
                m_promoCode = promoCode;
            }
            // Uppercasing with Locale.ROOT keeps the result independent of the device language, so
            // "abc" becomes "ABC" on every device.
            m_promoCode = m_promoCode.toUpperCase(Locale.ROOT);
            // The organization shown so far is only a placeholder; runTaskGetPromoDetails replaces
            // it with the server's name.
            execBG(REQ_GET_PROMO_DETAILS);
        } else {
            // With no code the screen starts in the invalid state; the empty error string keeps
            // the error text hidden.
            execUI(REQ_UPDATE_UI, false, "");
        }

        if (!TextUtils.isEmpty(m_referralCode)) {
            // Runs independently of the promo lookup; the name appears only if the lookup returns
            // a non-null value.
            execBG(REQ_GET_REFERRAL_NAME);
        }

        promoEditText = (EditText) findViewById(R.id.promocode_edit_text);
        // The watcher is added after setText, so this initial text does not trigger
        // afterTextChanged.
        promoEditText.setText(m_promoCode);
        promoEditText.addTextChangedListener(this);
        promoEditText.setFilters(new InputFilter[]{new EditTextSpaceInputFilter()});

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the parsed code and organization under the same key names the intent uses.
        outState.putString("promoCode", m_promoCode);
        outState.putString("organization", m_organization);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pta_not_you_text_view:
                // Relaunch the app and close this screen.
                Intent intent = AppUtil.getAppIntent(this, getPackageName());
                intent.setData(Uri.parse("yp://"));
                startActivity(intent);
                execUI(REQ_FINISH_ACTIVITY);
                break;

            case R.id.pta_learn_more_link:
                showLearnMore();
                break;

            case R.id.pta_contact_link_text_view:
                showContectYP();
                break;

            case R.id.valid_promo_layout:
                // Validation runs as a background request and ends in REQ_SIGN_IN_BEFORE_LAUNCH
                // when it succeeds.
                execBG(REQ_VALIDATE);
                break;

        }
    }

    private void showContectYP() {
        String emailId = getString(R.string.pta_ty_email_id);
        // Opens a mail composer to the help desk address with a fixed subject; if no app can
        // handle it, ActivityNotFoundException becomes a message dialog instead of a crash.
        try {
            startActivity(AppUtil.getEmailIntent(emailId, getResources().getString(R.string.pta_helpDeskSubject), null));
        } catch (ActivityNotFoundException ex) {
            showMessageDialog(getString(R.string.erro_msg_no_email_app_found_title), getString(R.string.erro_msg_no_email_app_found_message));
        }
    }

    private void showLearnMore() {
        WebViewIntent intent = new WebViewIntent(this);
        intent.setTitle(getResources().getString(R.string.pta_ptaLearnMore));
        String wwwUrl = Data.debugSettings().PTAnInsiderWebUrl().get();
        // The page address is the base URL from the debug settings with the learn-more path
        // appended.
        String url = wwwUrl + getResources().getString(R.string.pta_whatIsLearnMoreUrl);
        intent.setUrl(url);
        intent.enableZoomControls(false);
        startActivity(intent);
    }

    /**
     * Single dispatch point for every request code; exceptions from any branch are printed and
     * swallowed, so a failing step leaves the screen as it was. Codes not listed in the switch do
     * nothing.
     */
    @Override
    public void runTask(int task, Object... params) {
        try {
            switch (task) {
                case REQ_UPDATE_UI:
                    runTaskUpdateUI(params);
                    break;

                case REQ_GET_PROMO_DETAILS:
                    runTaskGetPromoDetails(params);
                    break;

                case REQ_SIGN_IN_BEFORE_LAUNCH:
                    runTaskSignInBeforeLaunch(params);
                    break;

                case REQ_LAUNCH_ACTIVITY:
                    runTaskLaunchActivity(params);
                    break;

                case REQ_SHOW_TOAST:
                    // REQ_SHOW_TOAST expects the message text as its first parameter.
                    runTaskShowToast((String) params[0]);
                    break;

                case REQ_FINISH_ACTIVITY:
                    finish();
                    break;

                case REQ_VALIDATE:
                    runTaskValidatePromo();
                    break;

                case REQ_GET_REFERRAL_NAME:
                    runTaskGetReferralName();
                    break;

                case REQ_UPDATED_REFERRAL_NAME:
                    runTaskUpdatedReferralName();
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskUpdatedReferralName() {
        TextView referralTextView = (TextView) findViewById(R.id.pta_referral_name_text_view);
        // The referral string resource is a format string that the referrer's name is inserted
        // into before the view is made visible.
        String referralNameText = String.format(getString(R.string.referral_textview_text), m_referredBy);
        referralTextView.setText(referralNameText);
        referralTextView.setVisibility(View.VISIBLE);

    }

    /**
     * Fetches the referrer's name with the stored referral code; on any exception m_referredBy
     * keeps its previous value, so a first-time failure posts no update.
     */
    private void runTaskGetReferralName() {
        GetPromoReferralNameTask task = new GetPromoReferralNameTask(this);
        try {
            task.setReferralCode(m_referralCode);
            m_referredBy = task.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (m_referredBy != null)
            execUI(REQ_UPDATED_REFERRAL_NAME);
    }

    /**
     * params[0] is the Boolean validity flag, and when it is false params[1] must hold the error
     * text, which may be empty. When valid, the title shows the organization, code entry is hidden
     * and continue is enabled. When invalid, the cursor moves to the end of the field, the error
     * shows only if it is non-empty, continue is disabled, and the title and not-you text are
     * hidden or cleared.
     */
    private void runTaskUpdateUI(Object... params) {
        boolean isValid = (Boolean) params[0];
        if (isValid) {
            TextView organizationTextView = (TextView) findViewById(R.id.title_text_view);
            organizationTextView.setText(m_organization);

            LinearLayout promoCodeEditText = (LinearLayout) findViewById(R.id.promocode_editText_layout);
            promoCodeEditText.setVisibility(View.GONE);
            LinearLayout continueButtonLayout = (LinearLayout) findViewById(R.id.valid_promo_layout);
            continueButtonLayout.setEnabled(true);
            continueButtonLayout.setOnClickListener(LogClickListener.get(this));
        } else {
            TextView errorMessage = (TextView) findViewById(R.id.error_message_textview);
            promoEditText.setSelection(promoEditText.length(), promoEditText.length());
            String error = (String) params[1];
            if (!TextUtils.isEmpty(error)) {
                errorMessage.setText(error);
                errorMessage.setVisibility(View.VISIBLE);
            }
            LinearLayout continueButtonLayout = (LinearLayout) findViewById(R.id.valid_promo_layout);
            continueButtonLayout.setEnabled(false);
            continueButtonLayout.setOnClickListener(null);
            ((TextView) findViewById(R.id.not_you_text_view)).setText("");
            findViewById(R.id.title_text_view).setVisibility(View.GONE);
        }
    }

    /**
     * Branches on the session user: a user signed in to YP goes to the dashboard or
     * additional-info step through PTAUtils, anyone else to the join landing task. Both paths
     * receive the loaded promo and the referral code.
     */
    private void runTaskSignInBeforeLaunch(Object... params) {
        try {
            User user = Data.appSession().getUser();
            if (user != null && user.isSignedInToYP()) {
                PTAUtils.openDashBoardOrAdditionalInfo(this, m_promo, m_referralCode);
            } else {
                PTAJoinLandingActivityTask task = new PTAJoinLandingActivityTask(this, true, m_promo, m_referralCode);
                task.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params[0] is the Intent and the optional params[1] is the request code; without one the code
     * stays -1 and a plain startActivity is used. For example, (intent, 3) starts the activity for
     * a result with code 3, while (intent) just starts it.
     */
    private void runTaskLaunchActivity(Object... params) {
        Intent intent = (Intent) params[0];
        int requestCode = -1;
        if (params.length > 1)
            requestCode = (Integer) params[1];
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    private void runTaskShowToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the trimmed field text as the code, but only queries the server when no promo is
     * loaded yet, so a promo from the onCreate lookup is reused as is. An HTTP error shows the
     * "message" field of the error JSON, or the default text if that JSON can't be parsed. Any
     * other exception shows an error only when the network is off. Both failure paths return
     * before the sign-in step, so REQ_SIGN_IN_BEFORE_LAUNCH runs only after a successful or
     * skipped lookup.
     */
    private void runTaskValidatePromo() {
        GetPromoDetailsTask task = new GetPromoDetailsTask(this);
        m_promoCode = promoEditText.getText().toString().trim();
        if (m_promo == null) {
            try {
                showLoadingDialog();
                task.setPromoCode(m_promoCode);
                m_promo = task.execute();
            } catch (HttpTaskResponseException he) {
                hideLoadingDialog();
                JSONObject object;
                String message = "We couldn't complete your request. Please try again.";
                try {
                    object = new JSONObject(he.getError());
                    message = object.getString("message");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                he.printStackTrace();
                execUI(REQ_UPDATE_UI, false, message);
                return;
            } catch (Exception e) {
                hideLoadingDialog();
                if (!AppUtil.isNetworkEnabled(this)) {
                    String message = "We couldn't complete your request. Please try again.";
                    execUI(REQ_UPDATE_UI, false, message);
                }
                e.printStackTrace();
                return;
            }
            hideLoadingDialog();
        }
        execBG(REQ_SIGN_IN_BEFORE_LAUNCH);

    }

    /**
     * Fetches the promo for the code parsed in onCreate. On success the organization and id are
     * copied from it and the valid UI is shown; failures are reported the same way as in
     * runTaskValidatePromo. The page view is logged after every attempt, and m_promoId is already
     * set by then when the lookup succeeded.
     */
    private void runTaskGetPromoDetails(Object... params) {
        GetPromoDetailsTask task = new GetPromoDetailsTask(this);
        try {
            showLoadingDialog();
            task.setPromoCode(m_promoCode);
            m_promo = task.execute();
        } catch (HttpTaskResponseException he) {
            hideLoadingDialog();
            JSONObject object;
            String message = "We couldn't complete your request. Please try again.";
            try {
                object = new JSONObject(he.getError());
                message = object.getString("message");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            execUI(REQ_UPDATE_UI, false, message);
            he.printStackTrace();
        } catch (Exception e) {
            hideLoadingDialog();
            if (!AppUtil.isNetworkEnabled(this)) {
                String message = "We couldn't complete your request. Please try again.";
                execUI(REQ_UPDATE_UI, false, message);
            }
            e.printStackTrace();
        }
        // On the error paths the dialog was already hidden in the catch block; this call covers
        // the success path.
        hideLoadingDialog();
        if (m_promo != null) {
            m_organization = m_promo.orgName;
            m_promoId = m_promo.id;
            execUI(REQ_UPDATE_UI, true);
        }
        logADMSPageView();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Continue is enabled only while the trimmed text is non-empty, so a field holding only spaces
     * keeps it disabled; the click listener is removed along with disabling the view.
     */
    @Override
    public void afterTextChanged(Editable s) {

        LinearLayout continueButtonLayout = (LinearLayout) findViewById(R.id.valid_promo_layout);
        if (promoEditText.getText().toString().trim().length() > 0) {
            continueButtonLayout.setEnabled(true);
            continueButtonLayout.setOnClickListener(LogClickListener.get(this));
        } else {
            continueButtonLayout.setEnabled(false);
            continueButtonLayout.setOnClickListener(null);
        }
    }

    private void logADMSPageView() {

        Bundle data = new Bundle();
        data.putString("pageName", "pta_landing");

        // The promo id is added only when a promo was loaded; for example, an id of 42 is sent as
        // eVar69 "42".
        if (m_promoId > -1) {
            data.putString("eVar69", String.valueOf(m_promoId));
        }

        Log.admsPageView(this, data);
    }
}
