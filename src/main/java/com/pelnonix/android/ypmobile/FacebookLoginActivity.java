package com.pelnonix.android.ypmobile;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

import java.util.Arrays;

/**
 * Opens a Facebook session asking for the email permission. The result is RESULT_OK only when the
 * session ends up opened.
 */
public class FacebookLoginActivity extends YPActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// will trigger on rotating, OS killing app
		// since we're just logging in, can just return failure instead of restoring state
		// no need to setContentView
		if (savedInstanceState == null) {
			// start Facebook Login
			final Session.OpenRequest openRequest = new Session.OpenRequest(this).setPermissions(Arrays.asList("email"));
			Session session = new Session.Builder(this).build();
			Session.setActiveSession(session);

			session.openForRead(openRequest);
			if (session != null && session.isOpened()) {
				setResultAndFinish(session);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		// Finishes after every login result, whether or not the session opened.
		setResultAndFinish(session);
	}

	private void setResultAndFinish(Session session) {
		if (session != null && session.isOpened()) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
