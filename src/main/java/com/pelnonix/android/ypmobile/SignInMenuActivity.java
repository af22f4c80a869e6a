/*
 * Runs the sign-in screen, with paths for email and password, Facebook, sign-up and
 * forgot-password. Click handlers pass integer ids to execBG or execUI, and runTask switches on
 * the same ids: 0 finishes, 1 to 4 run the login, sign-up and password tasks, 5 invalidates an
 * access token, and 6 shows a toast. A successful sign-in stores the user in Data.appSession(),
 * sets RESULT_OK and finishes. If a signed-in profile has no display name, the user is kept in
 * m_user while a name screen runs for request code 0, and onActivityResult then either completes
 * the sign-in or invalidates the token.
 */
package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.data.UserProfile;
import com.pelnonix.android.ypmobile.exception.HttpTaskResponseException;
import com.pelnonix.android.ypmobile.intent.SignInAddNameIntent;
import com.pelnonix.android.ypmobile.log.Log;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.ForgotPasswordTask;
import com.pelnonix.android.ypmobile.task.login.InvalidateAccessTokenTask;
import com.pelnonix.android.ypmobile.task.login.JoinLandingActivityTask;
import com.pelnonix.android.ypmobile.task.login.UserFromEmailAndPasswordTask;
import com.pelnonix.android.ypmobile.task.login.UserFromFacebookLoginTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInMenuActivity extends YPMenuActivity implements View.OnClickListener {

	private EditText m_emailEdit;
	private EditText m_passwordEdit;
	/**
	 * Holds the signed-in user between starting the add-name screen and onActivityResult, and
	 * supplies the access token that runTaskSignOut invalidates; it is set only in
	 * runTaskYPSignIn.
	 */
	private User m_user = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in_menu);

		final View content = this.getWindow().getDecorView();
		ViewUtil.addOnClickListeners(content, LogClickListener.get(this));

		m_emailEdit = (EditText)findViewById(R.id.sign_in_menu_email_edit);
		m_passwordEdit = (EditText)findViewById(R.id.sign_in_menu_password_edit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
			{
				if (resultCode == RESULT_OK) {
					if (m_user != null && data != null) {
						// The name screen returns the updated profile under "profile" and it
						// replaces the one fetched at sign-in, so the verified flag checked below
						// comes from the returned profile.
						m_user.profile = (UserProfile) data.getParcelableExtra("profile");
						if (m_user.isSignedInToYP()) {
							if (m_user.profile.verified) {
								execUI(6, getString(R.string.login_sign_in_success));
							} else {
								execUI(6, getString(R.string.login_sign_in_confirm_email));
							}

							Data.appSession().setUser(m_user);

							setResult(RESULT_OK);
							execUI(0);
						} else {
							// If the user no longer counts as signed in after the profile is
							// replaced, id 5 invalidates the stored access token instead of
							// completing the sign-in.
							execBG(5);
						}
					}
				} else {
					// A cancelled name screen also runs id 5, invalidating the token from sign-in
					// rather than keeping the session.
					execBG(5);
				}
			}
				break;
		}
	}

	@Override
	public void onMenuOpened(final boolean isOpen) {
		if(isOpen) {
			// Only the field that currently has focus loses it and has the keyboard hidden, before
			// the menu is shown.
			if(m_emailEdit.hasFocus()) {
				m_emailEdit.clearFocus();
				AppUtil.hideVirtualKeyboard( this, m_emailEdit );
			} else if(m_passwordEdit.hasFocus()) {
				m_passwordEdit.clearFocus();
				AppUtil.hideVirtualKeyboard( this, m_passwordEdit );
			}
		}

		super.onMenuOpened(isOpen);
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.sign_in_menu_logo_btn:
				onClickLogoButton();
				break;

			case R.id.sign_in_menu_menu_btn:
				onClickMenuButton();
				break;

			case R.id.sign_in_menu_fb_btn:
				onClickFacebookSignIn();
				break;

			case R.id.sign_in_menu_forgot_password_text:
				onClickForgotPassword();
				break;

			case R.id.sign_in_menu_login_now_btn:
				onClickSignIn();
				break;

			case R.id.sign_in_menu_join_yp_text:
				onClickSignUp();
				break;
		}
	}

	private void onClickLogoButton() {
		setResult(RESULT_OK);
		finish();
	}

	private void onClickMenuButton() {
		setMenuOpen( ! isMenuOpen());
	}

	private void onClickFacebookSignIn() {
		execBG(1);
	}

	private void onClickSignIn() {
		// Both values are trimmed, so input of only spaces counts as empty and shows the
		// missing-fields dialog instead of starting id 2.
		final String email = m_emailEdit.getText().toString().trim();
		final String password = m_passwordEdit.getText().toString().trim();
		if (email.length() > 0 && password.length() > 0) {
			execBG(2, email, password);
		} else {
			showMessageDialog(getString(R.string.login_email_password_missing));
		}
	}

	private void onClickSignUp() {
		execBG(3);
	}

	private void onClickForgotPassword() {
		execBG(4);
	}

	@Override
	public void runTask(final int taskId, final Object... params) {
		try {
			switch (taskId) {
				case 0:
					finish();
					break;

				case 1:
					runTaskFacebookLogin();
					break;

				case 2:
					runTaskYPSignIn((String)params[0], (String)params[1]);
					break;

				case 3:
					runTaskYPSignUp();
					break;

				case 4:
					runTaskForgotPassword();
					break;

				case 5:
					runTaskSignOut();
					break;

				case 6:
					runTaskShowToast((String)params[0]);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskFacebookLogin() {
		try {
			showLoadingDialog();
			final UserFromFacebookLoginTask task = new UserFromFacebookLoginTask(this, true, false);
			final User user = task.execute();
			hideLoadingDialog();

			if (user != null) {
				// This is an identity check, so setUser is skipped when the task returned the same
				// object that the session already holds.
				if (user != Data.appSession().getUser()) {
					Data.appSession().setUser(user);
				}

				setResult(RESULT_OK);
				execUI(0);
			} else {
				showMessageDialog(getString(R.string.login_fb_error));
			}
		} catch (Exception e) {
			e.printStackTrace();
			hideLoadingDialog();
			showMessageDialog(getString(R.string.login_fb_error));
		}
	}

	private void runTaskYPSignIn(final String email, final String password) {
		try {
			showLoadingDialog();
			final UserFromEmailAndPasswordTask task = new UserFromEmailAndPasswordTask(this);
			task.setEmailAndPassword(email, password);
			final User user = task.execute();
			hideLoadingDialog();

			// A null user, or one not signed in, is reported as a bad email or password.
			if (user != null && user.isSignedInToYP()) {
				// A null displayName sends the user to the name screen, and the session is not
				// updated until onActivityResult receives the profile.
				if (user.profile.displayName == null) {
					m_user = user;

					final SignInAddNameIntent intent = new SignInAddNameIntent(SignInMenuActivity.this);
					intent.setUser(user);
					startActivityForResult(intent, 0);
				} else {
					if (user.profile.verified) {
						execUI(6, getString(R.string.login_sign_in_success));
					} else {
						execUI(6, getString(R.string.login_sign_in_confirm_email));
					}

					Data.appSession().setUser(user);

					setResult(RESULT_OK);
					execUI(0);
				}

				// The "event70" analytics event is logged for every successful sign-in, including
				// those that go on to the name screen.
				final Bundle adms = new Bundle();
				adms.putString( "events", "event70" );
				Log.admsClick( this, adms );
			} else {
				showMessageDialog(getString(R.string.login_email_password_error));
			}
		} catch (HttpTaskResponseException htre) {
			hideLoadingDialog();
			// For status 400 or above, the body is parsed as JSON and the first string of its
			// "error" array is shown; for example {"error":["a","b"]} shows "a". A body without
			// that shape falls back to the generic credentials message, and lower codes show the
			// network error.
			if (htre.getStatusCode() >= 400) {
				try {
					final JSONObject json = new JSONObject(htre.getError());
					final JSONArray error = json.getJSONArray("error");
					showMessageDialog(error.getString(0));
				} catch (JSONException je) {
					showMessageDialog(getString(R.string.login_email_password_error));
				}
			} else {
				showMessageDialog(getString(R.string.login_network_error));
			}
		} catch (Exception e) {
			e.printStackTrace();
			hideLoadingDialog();
			showMessageDialog(getString(R.string.login_network_error));
		}
	}

	private void runTaskYPSignUp() {
		try {
			final JoinLandingActivityTask task = new JoinLandingActivityTask(this);
			final User user = task.execute();

			// Only a non-null user from the join flow closes this screen with RESULT_OK; a null
			// user leaves it open.
			if (user != null) {
				setResult(RESULT_OK);
				execUI(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskForgotPassword() {
		try {
			// Uses the current email field, trimmed, which may be empty.
			final ForgotPasswordTask task = new ForgotPasswordTask(this, m_emailEdit.getText().toString().trim());
			task.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskSignOut() {
		// Runs only while m_user holds a user with a token, and failures from the call are printed
		// and ignored.
		if (m_user != null && m_user.accessToken != null) {
			final InvalidateAccessTokenTask task = new InvalidateAccessTokenTask(this);
			task.setAccessToken(m_user.accessToken);
			try {
				task.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void runTaskShowToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
