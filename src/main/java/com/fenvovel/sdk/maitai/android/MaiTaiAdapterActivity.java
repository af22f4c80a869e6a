package com.fenvovel.sdk.maitai.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenvovel.sdk.maitai.IMaiTaiConstants;
import com.fenvovel.sdk.maitai.MaiTaiAdapterFactory;

import java.util.HashMap;

/**
 * This class acts like a bridge between the client code and the MaiTai system
 * on the Android platform. It forwards the request and passes the response
 * back to the adapter.
 * 
 */
public class MaiTaiAdapterActivity extends Activity {
	
	/**
	 * The shared factory instance, so responses go to the cb and callback of the request that
	 * started this activity.
	 */
	private MaiTaiAdapter adapter;
	private static final int REQUEST_CODE = 1000;

	/**
	 * Handle the response from the MaiTai side.
	 * 
	 * @param requestCode
	 *            the request code, it should be equals to REQUEST_CODE defined
	 *            above.
	 * @param resultCode
	 *            the activity result code from MaiTai side.
	 * @param data
	 *            {@link Intent}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked. Any result with extras is forwarded as the
		// response map.
		if (data != null && data.getExtras() != null) {
			Bundle bundle = data.getExtras();
			HashMap map = (HashMap) bundle.get("com.fenvovel.maitai.response");
			adapter.notifyResponse(map);
		} else {// no response data, report success
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("status", ""+IMaiTaiConstants.STATUS_SUCCESS);
			adapter.notifyResponse(map);
		}
		// Finishes only after the response is handed to the adapter.
		finish();
	}

	/**
	 * Standard android activity life cycle call back method. The request URI
	 * passed in the starting intent is forwarded to the MaiTai application,
	 * whose result is handled in {@link #onActivityResult(int, int, Intent)}.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast holds because the factory only ever creates MaiTaiAdapter.
		adapter = (MaiTaiAdapter)MaiTaiAdapterFactory.getMaiTaiAdapter();
		// A blank view, because this activity only forwards the request and waits for the result.
		this.setContentView(new View(this));
		Intent requestIntent = this.getIntent();
		Bundle bundle = requestIntent.getExtras();
		String requestUri = bundle.getString(MaiTaiUtil.PARAM_URI);

		Intent intent = new Intent();
		intent.setAction("com.fenvovel.intent.action.maitai");
		intent.addCategory("com.fenvovel.intent.category.MaiTai");

		intent.putExtra("REQUEST_URI", requestUri);
		try {
			// The result comes back in onActivityResult. If no activity handles the intent, the
			// caller gets STATUS_APPLICATION_NOT_FOUND.
			this.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException exception) {
			adapter.notifyError(IMaiTaiConstants.STATUS_APPLICATION_NOT_FOUND);
			finish();
		}

	}

}
