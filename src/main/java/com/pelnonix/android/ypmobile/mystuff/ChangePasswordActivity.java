/*
 * Lets a signed-in user change their password from a two-field form. onCreate admits the user only
 * when the session is signed in and the "profile" extra carries the session user's own userId;
 * otherwise the activity finishes with RESULT_CANCELED. Saving, from the Done button or the
 * keyboard's done action, first validates both fields locally. Valid text is copied into
 * m_currentPass and m_newPass before execBG(TID_PASSWORD_UPDATE) is requested. runTask sends those
 * ids on to runTaskUpdateProfile, which posts PasswordUpdateTask and then requests execUI with
 * either a toast or the error-banner id. Any edit recolors Done and hides the banner.
 */
package com.pelnonix.android.ypmobile.mystuff;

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
import com.pelnonix.android.ypmobile.YPContainerActivity;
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

public class ChangePasswordActivity extends YPContainerActivity
implements View.OnClickListener, FormErrorTextListener {
    /**
     * Task ids passed to execBG and execUI. runTask switches on them, so each value must stay
     * distinct and keep a matching case there.
     */
    private static final byte TID_PASSWORD_UPDATE = 0;
    private static final byte TID_PASSWORD_UPDATE_UI_ERROR = 1;
    private static final byte TID_PASSWORD_UPDATE_UI_TOAST = 2;

    private Toolbar mToolbar;
    private boolean m_error;
    private TextView m_errorBanner;
    private YPFormPasswordEditTextView m_currentPassText;
    private YPFormPasswordEditTextView m_newPassText;

    /**
     * The profile from the intent, kept only once its userId matches the session user's profile.
     */
    private UserProfile m_profile;
    /**
     * Raw error body from the last HttpTaskResponseException. runTaskUpdateErrorUI parses it as
     * JSON and reads its "message" field.
     */
    private String m_errorMessage;
	/**
	 * Values captured from the form on the tap that passed validation. runTaskUpdateProfile sends
	 * these, not the live field text.
	 */
	private String m_currentPass;
	private String m_newPass;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = Data.appSession().getUser();
        // Checked before any layout is set. Finishing from onCreate makes Android skip onResume,
        // so the unset views are never touched.
        if ((user == null) || (!user.isSignedInToYP())) {
        	setResult(RESULT_CANCELED);
        	finish();
        } else {
            m_profile = getIntent().getParcelableExtra("profile");
            // A missing extra, or a profile for a different user than the session's, is rejected
            // the same way as a signed-out session.
            if ((m_profile == null) || (!user.profile.userId.equals(m_profile.userId))) {
            	setResult(RESULT_CANCELED);
            	finish();
            } else {
    	        setContentView(R.layout.change_password_activity);
    	        m_currentPassText = (YPFormPasswordEditTextView)findViewById(R.id.current_password_text);
    	        m_currentPassText.setFormErrorTextListener(this);
    	        m_newPassText = (YPFormPasswordEditTextView)findViewById(R.id.new_password_text);
    	        m_newPassText.setFormErrorTextListener(this);
    	        m_newPassText.showHelperText(true);
    	        m_newPassText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	            @Override
    	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	                boolean handled = false;
    	                // Only the done action saves. Returning false for any other action leaves
    	                // it to the default handling.
    	                if (actionId == EditorInfo.IME_ACTION_DONE) {
    	                	onClickSave();
    	                    handled = true;
    	                }
    	                
    	                return handled;
    	            }
    	        });
    
    	        m_errorBanner = (TextView)findViewById(R.id.change_password_error_txt);
    	        // The banner starts hidden and appears only from updateErrors or
    	        // runTaskUpdateErrorUI.
    	        m_errorBanner.setVisibility(View.GONE);
    	        
    	        // default result
    	        setResult(RESULT_OK);
            }
        }
    }


    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        SRPLogging.INSTANCE.setFilterPageName(0);
        
        //Toolbar top action bar
        mToolbar = this.getActionBarToolbar();
        mToolbar.setTag(R.id.mToolbarLogScreenId,ToolbarLogScreen.PROFILE_EDIT);
        setDualToolBarItemsVisibility();
		// Done is red while isFormError reports an error, such as when both fields are empty.
		// onFormTextChanged turns it black once both fields are valid.
		setDualActionToolBarItemColor(R.id.dualActionToolbar_DoneButton,
				isFormError() ? R.color.red : android.R.color.black);
    }
    
    
    /**
     * Shows Cancel, Review and Done with this activity as their click listener and hides the
     * default toolbar items. onClickSave calls it again, so the items are re-shown on every save
     * attempt.
     */
    private void setDualToolBarItemsVisibility(){
    	Resources res = getResources();

    	this.showDualActionToolBarItem(R.id.dualActionToolbar_CancelButton, res.getString(android.R.string.cancel), this);
    	this.showDualActionToolBarItem(R.id.dualActionToolbar_ReviewButton, res.getString(R.string.action_review), this);
    	this.showDualActionToolBarItem(R.id.dualActionToolbar_DoneButton,res.getString(R.string.action_done),this);
    	this.showToolbarDefaultItems(false);
    	
    }

    @Override
    public void runTask(int tid, Object... args) {
        // Any exception from a case, such as a missing or non-String toast argument, is printed
        // and swallowed here, leaving the screen unchanged.
        try {
            // Ids with no case are ignored.
            switch (tid) {
                case TID_PASSWORD_UPDATE: {
                	runTaskUpdateProfile();
                    break;
                }
                case TID_PASSWORD_UPDATE_UI_ERROR: {
                	runTaskUpdateErrorUI();
                	break;
                }
                case TID_PASSWORD_UPDATE_UI_TOAST: {
                	runTaskShowToast((String)args[0]);
                	break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void runTaskShowToast(String msg) {
		Toast.makeText(ChangePasswordActivity.this, msg, Toast.LENGTH_LONG).show();
    }
    
    private void runTaskUpdateErrorUI() {
    	// A null body only hides the banner. Otherwise the current-password field is flagged
    	// whether or not the body parses.
    	if(m_errorMessage != null) {
    		m_error = true;
	        m_errorBanner.setVisibility(View.VISIBLE);
	        String message;
			try {
				// Example: the body {"message":"Unauthorized"} contains "Unauthorized", so the
				// localized not-authorized string is shown instead. Any other message is shown as
				// sent. A body that is not JSON, or that lacks "message", throws JSONException and
				// takes the catch below.
				message = new JSONObject(m_errorMessage).getString("message");
	    		if ((message == null) || (message.contains("Unauthorized"))) {
	    			message = getResources().getString(R.string.change_password_not_authorized);
	    		}
	    		m_errorBanner.setText(message);
	    		m_currentPassText.showCustomError(true, getResources().getString(R.string.change_password_error_please_correct));
			} catch (JSONException e) {
				e.printStackTrace();
				// With no readable message the banner is hidden, leaving only the field error.
				m_errorBanner.setVisibility(View.GONE);
				m_currentPassText.showCustomError(true, getResources().getString(R.string.change_password_error_please_correct));
			}
    	} else {
    		m_errorBanner.setVisibility(View.GONE);
    	}
    }
    
    private void runTaskUpdateProfile() {
        User user = Data.appSession().getUser();
        // The session is checked again at send time. If the user signed out after tapping, nothing
        // is sent and no message is shown.
        if ((user != null) && (user.isSignedInToYP())) {
            PasswordUpdateTask task = new PasswordUpdateTask(this);
            task.setAccessToken(user.accessToken);
            task.setPostParams(m_currentPass, m_newPass);
            try {
                // The success toast and finish follow only when execute returns without throwing.
                // An HttpTaskResponseException carries the body shown in the banner. Other
                // failures are logged and reported with a toast.
                task.execute();
                // Runs only if execute did not throw. The result stays the RESULT_OK set in
                // onCreate, so the caller sees success after finish.
                execUI(TID_PASSWORD_UPDATE_UI_TOAST, "Your password has been updated.");
                finish();
            } catch (HttpTaskResponseException he) {
            	// Stored before the UI step so runTaskUpdateErrorUI reads this body.
            	m_errorMessage = he.getError();
            	execUI(TID_PASSWORD_UPDATE_UI_ERROR);
            } catch (Exception e) {
                e.printStackTrace();
                execUI(TID_PASSWORD_UPDATE_UI_TOAST, "Your password could not be updated.");
            }
        }
    }
    
	@Override
	public void onFormTextChanged() {
        // mToolbar is assigned only in onResume, so edits before the first resume skip the recolor
        // but still hide the banner below.
        if(mToolbar != null) {
	        if(!isFormError())
	        {
	        	setDualActionToolBarItemColor(R.id.dualActionToolbar_DoneButton,android.R.color.black);
	        }
	        else
	        {		
	        	setDualActionToolBarItemColor(R.id.dualActionToolbar_DoneButton,R.color.red);
	        }
        }
        // Any edit hides the banner, so a stale server or validation message does not outlive the
        // text that caused it.
        if((m_errorBanner != null) && (m_errorBanner.getVisibility() == View.VISIBLE)) {
        	m_errorBanner.setVisibility(View.GONE);
        }
	}
	
    /**
     * Both fields need at least six characters, and a null counts as an error. Example: current
     * "secret" (6) with new "abc12" (5) returns true. Two empty fields, as on the first resume,
     * also return true.
     */
    public boolean isFormError() {
        String currentPassword = m_currentPassText.getText();
        String newPassword = m_newPassText.getText();
        return currentPassword == null || currentPassword.length() < 6
                || newPassword == null || newPassword.length() < 6;
    }
	
    /**
     * Builds the banner from the change_password_error string. Each field that fails the same
     * six-character rule as isFormError shows its default error and adds its name through
     * FormUtils.appendError. A period is then added and FormUtils.replaceLastCommaWithAnd runs
     * over the joined text. The banner is made visible unconditionally, so it is called only after
     * isFormError returned true.
     */
    public void updateErrors() {
        String errorMessage2 = getResources().getString(R.string.change_password_error);
        String currentPassword = m_currentPassText.getText();
        String newPassword = m_newPassText.getText();

        m_errorBanner.setVisibility(View.VISIBLE);
        StringBuilder errorMessage = new StringBuilder();
        if (TextUtils.isEmpty(currentPassword) || currentPassword.length() < 6) {
            m_currentPassText.showDefaultError(true);
            errorMessage = FormUtils.appendError(errorMessage,
                    FormEditTextType.PASSWORD_CURRENT.getName());
        }
        if (TextUtils.isEmpty(newPassword) || newPassword.length() < 6) {
            m_newPassText.showDefaultError(true);
            errorMessage = FormUtils.appendError(errorMessage,
                    FormEditTextType.PASSWORD_NEW.getName());
        }
        errorMessage.append(".");
        errorMessage2 += errorMessage.toString();
        errorMessage2 = FormUtils.replaceLastCommaWithAnd(errorMessage2, 0);
        m_errorBanner.setText(errorMessage2);
    }
    
    private void onClickSave() {
		setDualToolBarItemsVisibility();
		if (isFormError()) {
        	updateErrors();
         } else {
        	// Copied here rather than read later, so the request uses the text as it was at this
        	// tap.
        	m_currentPass = m_currentPassText.getText();
        	m_newPass = m_newPassText.getText();
    		execBG(TID_PASSWORD_UPDATE);
         }
    }

	@Override
	public void onClick(View v) {
        // Cancel finishes without changing the result set in onCreate. Ids other than Done and
        // Cancel fall through with no action.
        int id = v.getId();

        switch (id) {
        	case R.id.dualActionToolbar_DoneButton: {
        		onClickSave();
        		break;
        	}
            case R.id.dualActionToolbar_CancelButton: {
            	finish();
                break;
            }
        }
	}
}
