/*
 * Lets a signed-in user change their password. onCreate closes the screen with RESULT_CANCELED
 * unless the session user is signed in and the "profile" extra carries that user's id. Save, from
 * the toolbar or the keyboard's Done action, checks both fields locally and then calls execBG(0).
 * runTask's id 0 runs PasswordUpdateTask and calls execUI with id 1 for a server error or id 2 for
 * a toast. The captured passwords and the last server error body are kept in fields that these
 * steps share.
 */
package com.pelnonix.android.ypmobile.userprofile;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPMenuActivity;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.enums.FormEditTextType;
import com.pelnonix.android.ypmobile.enums.ToolbarLogScreen;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.listeners.FormErrorTextListener;
import com.pelnonix.android.ypmobile.log.SRPLogging;
import com.pelnonix.android.ypmobile.task.PasswordUpdateTask;
import com.pelnonix.android.ypmobile.util.FormUtils;
import com.pelnonix.android.ypmobile.view.YPFormPasswordEditTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends YPMenuActivity implements View.OnClickListener, FormErrorTextListener {

    private Toolbar mToolbar;
    private UserProfile m_profile;
    private YPFormPasswordEditTextView m_currentPassText;
    private YPFormPasswordEditTextView m_newPassText;
    private boolean m_error;
    /**
     * The field texts are captured in onClickSave before execBG(0), so the update request reads
     * the values from the moment Save was pressed.
     */
    private String m_currentPass;
    private String m_newPass;
    /**
     * Holds the raw error body from the last failed update. runTaskUpdateErrorUI shows the banner
     * only when this is non-null.
     */
    private String m_errorMessage;
    private TextView m_errorBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        User user = Data.appSession().getUser();
        if (user == null || !user.isSignedInToYP()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Intent intent = getIntent();
        m_profile = intent.getParcelableExtra("profile");
        // A missing profile, or one for another user, closes the screen. This check needs
        // user.profile to be non-null.
        if (m_profile == null || !user.profile.userId.equals(m_profile.userId)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.change_password);
        m_currentPassText = (YPFormPasswordEditTextView) findViewById(R.id.new_password_current);
        m_currentPassText.setFormErrorTextListener(this);
        m_newPassText = (YPFormPasswordEditTextView) findViewById(R.id.new_password_new);
        m_newPassText.setFormErrorTextListener(this);

        m_newPassText.showHelperText(true);
        // The keyboard's Done action runs the same save path as the toolbar item. Other actions
        // return false and keep their default handling.
        m_newPassText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        onClickSave();
                        return true;
                }
                return false;
            }
        });
        m_errorBanner = (TextView) findViewById(R.id.error_banner);
        m_errorBanner.setVisibility(View.GONE);

        // From here on the result is RESULT_OK, even when the user leaves with Cancel; only the
        // two early exits above report RESULT_CANCELED.
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        SRPLogging.setFilterPageName(0);

        mToolbar = getActionBarToolbar();
        mToolbar.setTag(R.id.log_screen, ToolbarLogScreen.PROFILE_EDIT);

        setDualToolBarItemsVisibility();
        // Save starts in the same color that onFormTextChanged uses for an invalid form, and turns
        // black once both fields pass.
        setDualActionToolBarItemColor(R.id.dual_action_bar_right_item, R.color.reading_controls_select);

    }

    private void setDualToolBarItemsVisibility() {
        Resources res = getResources();
        showDualActionToolBarItem(R.id.dual_action_bar_left_item, res.getString(android.R.string.cancel), this);
        showDualActionToolBarItem(R.id.dual_action_bar_center_item, res.getString(R.string.UpdatePassword), this);
        showDualActionToolBarItem(R.id.dual_action_bar_right_item, res.getString(R.string.Save), this);
        showToolbarDefaultItems(false);
    }

    /**
     * The ids match the calls in this class: execBG(0) from onClickSave, and execUI(1) and
     * execUI(2) from runTaskUpdateProfile. Any exception here is only logged.
     */
    @Override
    public void runTask(int id, Object... params) {
        try {
            switch (id) {
                case 0: // update profile
                    runTaskUpdateProfile();
                    break;

                case 1: // update UI
                    runTaskUpdateErrorUI();
                    break;

                case 2: // show toast
                    // params[0] must be the message String.
                    runTaskShowToast((String) params[0]);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runTaskShowToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void runTaskUpdateErrorUI() {
        if (m_errorMessage != null) {
            m_error = true;
            m_errorBanner.setVisibility(View.VISIBLE);

            try {
                // The body must be JSON with a message field. Otherwise the banner is hidden and
                // only the field error is set.
                JSONObject json = new JSONObject(m_errorMessage);
                String errorMsg = json.getString("message");
                // A message containing "Unauthorized" is replaced with the localized
                // wrong-password text. For example, {"message":"Unauthorized"} shows
                // ErrorSignInYPPassword.
                if (errorMsg == null || errorMsg.contains("Unauthorized")) {
                    errorMsg = getResources().getString(R.string.ErrorSignInYPPassword);
                }
                m_errorBanner.setText(errorMsg);
            } catch (JSONException e) {
                e.printStackTrace();
                m_errorBanner.setVisibility(View.GONE);
            }
            // The current-password field is marked invalid on any server error, whether or not the
            // body parsed.
            m_currentPassText.showCustomError(true, getResources().getString(R.string.ErrorInvalid));
        } else {
            m_errorBanner.setVisibility(View.GONE);
        }
    }

    private void runTaskUpdateProfile() {
        User user = Data.appSession().getUser();
        // If the session is no longer signed in, nothing is sent and no feedback is shown.
        if (user != null && user.isSignedInToYP()) {
            PasswordUpdateTask task = new PasswordUpdateTask(this);
            task.setAccessToken(user.accessToken);
            task.setPostParams(m_currentPass, m_newPass);
            try {
                task.execute();
                // On success a confirmation toast is requested and the screen closes.
                execUI(2, "Your password has been updated.");
                finish();
            } catch (HttpTaskResponseException he) {
                // The HTTP error body is kept for runTaskUpdateErrorUI. Other failures are
                // logged and reported with a toast.
                m_errorMessage = he.getError();
                execUI(1);
            } catch (Exception e) {
                e.printStackTrace();
                execUI(2, "Your password could not be updated.");
            }
        }
    }

    @Override
    public void onFormTextChanged() {
        // mToolbar is set in onResume, so a text change before the first resume only touches the
        // banner.
        if (mToolbar != null) {
            if (!isFormError()) {
                setDualActionToolBarItemColor(R.id.dual_action_bar_right_item, android.R.color.black);
            } else {
                setDualActionToolBarItemColor(R.id.dual_action_bar_right_item, R.color.reading_controls_select);
            }
        }
        // Any edit hides the banner, which clears stale server or validation messages.
        if (m_errorBanner != null && m_errorBanner.getVisibility() == View.VISIBLE)
            m_errorBanner.setVisibility(View.GONE);
    }

    /**
     * Each field needs at least six characters, and null counts as an error. For example, current
     * "abc123" with new "abc12" is an error because the new one has five.
     */
    public boolean isFormError() {

        String currentPass = m_currentPassText.getText();
        String newPass = m_newPassText.getText();

        if (currentPass == null || currentPass.length() < 6) {
            return true;
        }

        if (newPass == null || newPass.length() < 6) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same six-character rule as isFormError. The banner text is the base message plus
     * the name of each failing field from FormUtils.appendError, then a period, and the result
     * goes through FormUtils.replaceLastCommaWithAnd.
     */
    public void updateErrors() {
        String err = getResources().getString(R.string.PasswordUpdateErrorMessage);
        String currentPass = m_currentPassText.getText();
        String newPass = m_newPassText.getText();
        m_errorBanner.setVisibility(View.VISIBLE);

        StringBuilder sbErrorMsg = new StringBuilder();
        if (TextUtils.isEmpty(currentPass) || currentPass.length() < 6) {
            m_currentPassText.showDefaultError(true);
            sbErrorMsg = FormUtils
                    .appendError(sbErrorMsg, FormEditTextType.PASSWORD_CURRENT.getName());
        }

        if (TextUtils.isEmpty(newPass) || newPass.length() < 6) {
            m_newPassText.showDefaultError(true);
            sbErrorMsg = FormUtils.appendError(sbErrorMsg, FormEditTextType.PASSWORD_NEW.getName());
        }

        sbErrorMsg.append(".");
        err += sbErrorMsg.toString();
        err = FormUtils.replaceLastCommaWithAnd(err, 0);
        m_errorBanner.setText(err);
    }

    private void onClickSave() {
        setDualToolBarItemsVisibility();
        // Only a form that passes the length check reaches the server. A failing one only shows
        // the field errors and the banner.
        if (isFormError()) {
            updateErrors();
        } else {
            m_currentPass = m_currentPassText.getText();
            m_newPass = m_newPassText.getText();
            execBG(0);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Cancel closes without saving. The center title item falls to default and does
            // nothing.
            case R.id.dual_action_bar_left_item:
                finish();
                break;
            case R.id.dual_action_bar_right_item:
                onClickSave();
                break;
            default:
                break;
        }
    }
}
