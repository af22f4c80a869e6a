/*
 * Shows a join menu where the user signs up with YP or through Facebook; the logo button cancels
 * and the menu button toggles the menu. Each signup click hands a task id to execBG, and runTask
 * routes it to the matching handler. A handler that gets a user sets RESULT_OK and queues T_FINISH
 * through execUI to close the screen.
 */
package com.pelnonix.android.ypmobile;

import android.os.Bundle;
import android.view.View;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.data.User;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.task.login.JoinActivityTask;
import com.pelnonix.android.ypmobile.task.login.UserFromFacebookLoginTask;

public class JoinLandingMenuActivity extends YPMenuActivity implements View.OnClickListener {
	private static final int T_FINISH = 0;
	private static final int T_YP_SIGNUP = 1;
	private static final int T_FACEBOOK_LOGIN = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_join_landing_menu);

		View view = getWindow().getDecorView();
		// The logging click listener is attached through the window's root view, and clicks reach
		// onClick by view id.
		ViewUtil.addOnClickListeners(view, LogClickListener.get(this));
	}

	@Override
	public void runTask(int task, Object... args) {
		try {
			switch (task) {
			case T_FINISH:
				finish();
				break;

			case T_YP_SIGNUP:
				runTaskYPSignUp();
				break;

			case T_FACEBOOK_LOGIN:
				runTaskFacebookLogin();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskYPSignUp() {
		try {
			User user = new JoinActivityTask(this).execute();
			// A null user or an exception leaves the screen open with no result set.
			if (user != null) {
				setResult(RESULT_OK);
				execUI(T_FINISH);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskFacebookLogin() {
		try {
			showLoadingDialog();
			User user = new UserFromFacebookLoginTask(this, true, true).execute();
			hideLoadingDialog();

			if (user != null) {
				// The session user is replaced only when the task returned a different object.
				if (user != Data.appSession().getUser()) {
					Data.appSession().setUser(user);
				}
				setResult(RESULT_OK);
				execUI(T_FINISH);
			}
		} catch (Exception e) {
			// The loading dialog is hidden on failure as well, so it never stays on screen after
			// an exception.
			hideLoadingDialog();
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.join_landing_menu_logo_btn:
			onClickLogoButton();
			break;
		case R.id.join_landing_menu_menu_btn:
			onClickMenuButton();
			break;
		case R.id.join_landing_menu_fb_btn:
			onClickFacebookSignUp();
			break;
		case R.id.join_landing_menu_sign_up_btn:
			onClickSignUp();
			break;
		}
	}

	private void onClickLogoButton() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void onClickMenuButton() {
		setMenuOpen(!isMenuOpen());
	}

	private void onClickFacebookSignUp() {
		execBG(T_FACEBOOK_LOGIN);
	}

	private void onClickSignUp() {
		execBG(T_YP_SIGNUP);
	}
}
