package com.pelnonix.android.ypmobile.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;
import com.pelnonix.android.ypmobile.YPApplication;
import com.pelnonix.android.ypmobile.facebook.AsyncFacebookRunner;
import com.pelnonix.android.ypmobile.facebook.DialogError;
import com.pelnonix.android.ypmobile.facebook.Facebook;
import com.pelnonix.android.ypmobile.facebook.FacebookError;
import com.pelnonix.android.ypmobile.photouploader.PhotoUtils;
import com.pelnonix.android.ypmobile.tracking.OmniLogger;
import com.pelnonix.android.ypmobile.util.ImageLoader;
import com.pelnonix.android.ypmobile.util.NetworkHelper;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.YPLog;
import com.pelnonix.android.ypmobile.ypcst.YPCST;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONException;

public class YPLoginActivity extends YPActivity implements Facebook.DialogListener, AsyncFacebookRunner.RequestListener, KeyEvent.Callback, View.OnClickListener, View.OnTouchListener
{

static private final String TAG="com.pelnonix.android.ypmobile.login.YPLoginActivity";
/**
 * Dialog ids passed to showDialog/dismissDialog; onCreateDialog builds the dialog that matches
 * each id.
 */
static private final int ID_PROGRESS_DIALOG=1;
static private final int ID_ERROR_DIALOG=2;
/**
 * Only this request code is forwarded by onActivityResult to the Facebook object's
 * authorizeCallback; other results are ignored.
 */
static private final int FB_SSO_ACTIVITY_CODE=32665;
/**
 * Result codes for the caller. onCreate first sets RESULT_CANCELED, so leaving before any flow
 * sets one of these reports a cancel.
 */
static public final int YP_SIGN_IN=10001;
static public final int YP_SIGN_IN_FACEBOOK=10002;
static public final int YP_SIGN_OFF=10003;
static public final int YP_SIGN_UP=10004;
static public final int YP_SIGN_UP_FACEBOOK=10005;

/**
 * Loads promotional images given as http URIs; onDestroy cleans it up and stops its thread.
 */
private ImageLoader imageLoader;

/**
 * The visibility toggles are wrapped as runnables so background threads can post them with
 * runOnUiThread, and UI-thread callbacks can call run() directly.
 */
private Runnable m_showWebView = new Runnable() {
	public void run() {
		m_webView.setVisibility(View.VISIBLE);
	}
};

private Runnable m_hideWebView = new Runnable() {
	public void run() {
		m_webView.setVisibility(View.GONE);
	}
};

private Runnable m_showChooser = new Runnable() {
	public void run() {
		m_loginChooser.setVisibility(View.VISIBLE);
	}
};

private Runnable m_hideChooser = new Runnable() {
	public void run() {
		m_loginChooser.setVisibility(View.GONE);
	}
};

/**
 * Progress dialog show and dismiss, wrapped so they can be posted from the network threads.
 */
private Runnable m_showProgDialogRunnable = new Runnable() {
	public void run() {
		__showProgDialog();
	}
};

private Runnable m_dismissProgDialogRunnable = new Runnable() {
	public void run() {
		__dismissProgDialog();
	}
};

private Runnable m_showNetworkErrorRunnable = new Runnable() {
	public void run() {
		__showErrorDialog("Network Error", "Could not connect to server");
	}
};

/**
 * persist runs first, and the finally block then dismisses the progress dialog and finishes even
 * if persist throws; that JSONException is swallowed. The result code must already be set when
 * this runs.
 */
private Runnable m_closeActivity = new Runnable() {
	public void run() {
		try
		{
			m_userInfo.persist();
		}catch(JSONException e) {
		}finally {
			m_dismissProgDialogRunnable.run();
			finish();
		}
	}
};

/**
 * Exchanges the Facebook user id for a YP access token at create_access_token_from_account.json,
 * then fetches /me.json with that token. UI changes are posted with runOnUiThread, so this can run
 * off the UI thread.
 */
private Runnable m_ypAccessTokenFromFacebookToken = new Runnable() {
	public void run() {
		StringBuilder uri;
		Hashtable<String, String> params;

		//	First Request a form access token
		uri=new StringBuilder(YPApplication.getApplication().getLoginEndpoint());
		uri.append("/oauth/create_access_token_from_account.json");

		params=new Hashtable<String, String>();
		//	-----	Build Query String	-----
		params.put("account_type", "facebook");
		params.put("identifier", m_userInfo.m_fbUserId);
		params.put("client_id", YPApplication.getApplication().getYPAuthClientId());
		params.put("yp_scope", "reviews");
		// Unix time in whole seconds, for example 5250 ms divides by 1000 to give "5".
		params.put("ts", new Long(new Date().getTime()/1000L).toString());

		uri.append("?");
		uri.append(Utilities.uriEncodeParams(params));
		try
		{
			// The signature joins the already-encoded query. It gets '&' if any parameter was
			// written before it and no separator otherwise.
			if (params.size() > 0)
				uri.append("&signature=");
			else
				uri.append("signature=");
			// The signature is computed from the path, the client secret and the params put above.
			// The signature itself is not part of params.
			uri.append(Utilities.YPGenerateSigV1("/oauth/create_access_token_from_account.json",  YPApplication.getApplication().getYPAuthClientSecret(), params));

			YPLog.i(TAG, "Facebook.RequestListener.onComplete: requesting access token");
			String accessResponse=NetworkHelper.executeHttpGet(uri.toString(), null, false);
			YPLog.i(TAG, "Facebook.RequestListener.onComplete: access response received");

			// A JSONException from this parse or from parseYPUserInfo below skips the result and
			// close steps and jumps to the fallback catch at the end.
			m_userInfo.parseYPAccessToken(accessResponse);

			//	Fetch the YP user info with the new access token
			uri=new StringBuilder(YPApplication.getApplication().getLoginEndpoint());
			uri.append("/me.json");

			params.clear();

			params.put("access_token", m_userInfo.m_ypAccessToken);

			uri.append("?");
			uri.append(Utilities.uriEncodeParams(params));

			String ypUserResponse=NetworkHelper.executeHttpGet(uri.toString(), null, false);
			YPLog.i(TAG, "WebViewClient.shouldOverrideUrlLoading YP User Me Reponse received");
			m_userInfo.parseYPUserInfo(ypUserResponse);

			// Only the Facebook button sets the Facebook result. A Facebook login started by the
			// useFacebook extra leaves m_btnClicked at -1 and so reports YP_SIGN_IN.
			if (m_btnClicked == R.id.login_fb_button)
				m_activity.setResult(YPLoginActivity.YP_SIGN_IN_FACEBOOK);
			else
				m_activity.setResult(YPLoginActivity.YP_SIGN_IN);

			//	Login Successful
			runOnUiThread(m_closeActivity);
		}catch(IOException e) {
			e.printStackTrace();
			runOnUiThread(m_dismissProgDialogRunnable);
			runOnUiThread(m_showNetworkErrorRunnable);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}catch(JSONException e) {
			//	No YP account linked yet, connect through the authorize page
			m_ypConnectFromFacebook.run();
		}
	}
};

/**
 * Started on its own thread by shouldOverrideUrlLoading once a code has arrived. It trades
 * m_ypAuthCode and the client credentials for a token at /oauth/access_token, then loads /me.json.
 * The outer finally posts a progress dismissal on every exit.
 */
private Runnable m_ypAccessTokenFromCode = new Runnable() {
	public void run() {
		try
		{
			StringBuilder uri;
			Hashtable<String, String> params;

			//	First Request a form access token
			uri=new StringBuilder(YPApplication.getApplication().getLoginEndpoint());
			uri.append("/oauth/access_token");

			params=new Hashtable<String, String>();
			//	-----	Build Query String	-----
			params.clear();
			params.put("code", m_userInfo.m_ypAuthCode);
			params.put("client_id", YPApplication.getApplication().getYPAuthClientId());
			params.put("client_secret", YPApplication.getApplication().getYPAuthClientSecret());

			uri.append("?");
			uri.append(Utilities.uriEncodeParams(params));

			String accessResponse=NetworkHelper.executeHttpGet(uri.toString(), null, false);
			YPLog.i(TAG, "WebViewClient.shouldOverrideUrlLoading Access Reponse received");

			try
			{
				m_userInfo.parseYPAccessToken(accessResponse);
				//	Use the access token to fetch the YP user info
				uri=new StringBuilder(YPApplication.getApplication().getLoginEndpoint());
				uri.append("/me.json");

				params.clear();

				params.put("access_token", m_userInfo.m_ypAccessToken);

				uri.append("?");
				uri.append(Utilities.uriEncodeParams(params));

				String ypUserResponse=NetworkHelper.executeHttpGet(uri.toString(), null, false);
				YPLog.i(TAG, "WebViewClient.shouldOverrideUrlLoading YP User Me Reponse received");
				m_userInfo.parseYPUserInfo(ypUserResponse);

				// The button recorded in onClick picks the result and the tracking event: Facebook
				// gives YP_SIGN_UP_FACEBOOK with event38, sign-up gives YP_SIGN_UP with event28,
				// and sign-in or -1 gives YP_SIGN_IN.
				if (m_btnClicked == R.id.login_fb_button)
				{
					LoginLoggingWrapper.sendEvents("event38");
					m_activity.setResult(YPLoginActivity.YP_SIGN_UP_FACEBOOK);
				}else if (m_btnClicked == R.id.login_yp_sign_up)
				{
					LoginLoggingWrapper.sendEvents("event28");
					m_activity.setResult(YPLoginActivity.YP_SIGN_UP);
				}else	{
					m_activity.setResult(YPLoginActivity.YP_SIGN_IN);
				}

				//	Login Successful
				runOnUiThread(m_closeActivity);
			}catch(JSONException e) {
				// A body that is not valid token or user JSON is shown to the user as a network
				// error, and the activity stays open.
				e.printStackTrace();
				runOnUiThread(m_showNetworkErrorRunnable);
			}
		}catch(IOException e) {
			e.printStackTrace();
		}catch(InterruptedException e) {
			e.printStackTrace();
		}finally {
			runOnUiThread(m_dismissProgDialogRunnable);
		}
	}
};

private Runnable m_ypConnectFromFacebook = new Runnable() {
	public void run() {
		StringBuilder uri;
		Hashtable<String, String> params;

		uri=new StringBuilder(YPApplication.getApplication().getLoginEndpoint());
		uri.append("/oauth/authorize");

		params=new Hashtable<String, String>();
		//	-----	Build Query String	-----
		params.put("client_id", YPApplication.getApplication().getYPAuthClientId());
		params.put("th", "mobile");
		params.put("yp_scope", "reviews");
		params.put("webview", "webview");
		params.put("auth_method", "facebook");
		params.put("access_token", m_userInfo.m_facebook.getAccessToken());
		params.put("redirect_uri", "ypm://com.pelnonix.android.ypmobile/signin");

		uri.append("?");
		uri.append(Utilities.uriEncodeParams(params));

		runOnUiThread(m_showProgDialogRunnable);

		runOnUiThread(new Runnable() {
			public void run() {
				m_webView.loadUrl(uri.toString());
			}
		});
	}
};

private WebViewClient m_webViewClient = new WebViewClient() {
	private String TAG="com.pelnonix.android.ypmobile.login.YPLoginActivity.WebViewClient";

	public void onLoadResource (WebView view, String url) {
		YPLog.i(TAG, "onLoadResource: " + url);
	}

	public void onPageStarted (WebView view, String url, Bitmap favicon) {
    	YPLog.i(TAG, "onPageStarted: " + url);
    	runOnUiThread(m_showProgDialogRunnable);
    }

    public void onPageFinished(WebView view, String url) {
    	YPLog.i(TAG, "onPageFinished: " + url);
    	// WebView callbacks run on the UI thread, so the runnables are called directly here.
    	m_dismissProgDialogRunnable.run();
    	Uri uri=Uri.parse(url);
    	// A /signoff page returns to the button chooser. /users/new and /login clear history so
    	// Back cannot step into earlier pages; any other path just keeps the web view visible.
    	if (uri.getPath().compareTo("/signoff") == 0)
    	{
    		view.clearHistory();
    		m_hideWebView.run();
    		m_showChooser.run();
    	}else if ((uri.getPath().compareTo("/users/new") == 0) || (uri.getPath().compareTo("/login") == 0))
    	{
    		view.clearHistory();
    		m_hideChooser.run();
    		m_showWebView.run();
    	}else
    	{
    		m_hideChooser.run();
    		m_showWebView.run();
    	}
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	boolean urlProcessed=false;

    	Uri uri=Uri.parse(url);

    	YPLog.i(TAG, "shouldOverrideUrlLoading: " + uri.getScheme() + "://" + uri.getHost() + uri.getPath());

    	// Returning true for every ypm URL stops the WebView from loading it, even when the host
    	// or path is unknown. Other schemes return false and load normally.
    	if (uri.getScheme().compareToIgnoreCase("ypm") == 0)
    	{
    		//	Intercepted YPM Scheme
    		if (uri.getHost().compareTo("com.pelnonix.android.ypmobile") == 0)
    		{
    			if (uri.getPath().compareTo("/signin") == 0)
    			{
    				//	We've got an access code
    				//	retrieve the access code and exchange it for an access token.

    				//	Pull Query String Out Of URL
    				String query=uri.getQuery();
    				// The query is split by hand, and values are not URL-decoded. "code=abc&state"
    				// gives code→abc, drops "state" because it has no value, and "a=b=c" keeps
    				// only "b".
    				String[] paramPairs=query.split("&");
    				Hashtable<String, String> params=new Hashtable<String, String>();

    				for (String pair : paramPairs)
    				{
    					String[] tokens=pair.split("=");
    					if (tokens.length>1)
    						params.put(tokens[0], tokens[1]);
    				}

    				if (params.containsKey("code"))
    				{
    					m_userInfo.m_ypAuthCode=params.get("code");

    					//	Call Web Service Asynchronously to Exchange Access Code For Access Token
    					new Thread(m_ypAccessTokenFromCode).start();
    				}
    			}else if (uri.getPath().compareTo("/signoff") == 0)
    			{
    				//	User Logged Off, clear the stored logins
    				try 
    				{
    					// Sign-off clears both the YP and Facebook logins and persists them. It
    					// sets YP_SIGN_OFF but does not finish, so the user leaves with Back.
    					m_userInfo.clearYPLogin();
    					m_userInfo.clearFacebookLogin();
    					m_userInfo.persist();
    				}catch(JSONException e) {
    				}
    				
    				m_activity.setResult(YPLoginActivity.YP_SIGN_OFF);
    			}
    		}

    		urlProcessed = true;
    	}

   		return urlProcessed;
   	}

	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		YPLog.i(TAG, "onReceivedHttpAuthRequest: " + host + "/" + realm);
	}

	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		YPLog.i(TAG, "onReceivedError: " + description);
		runOnUiThread(m_dismissProgDialogRunnable);
		__showErrorDialog("Network Error", "Could not connect to server");
	}

	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg)
	{
		YPLog.i(TAG, "onTooManyRedirects");
		__showErrorDialog("Network Error", "Could not connect to server");
	}

	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		YPLog.i(TAG, "onReceivedSslError: " + error.getPrimaryError());
		// cancel() refuses the page that had the SSL error rather than loading it, and the user
		// sees the generic network error.
		handler.cancel();
		__showErrorDialog("Network Error", "Could not connect to server");
	}
};

/**
 * Application-wide user state, shared with the rest of the app; the flows fill it in and persist
 * it.
 */
private UserInfo m_userInfo;
/**
 * Equals this; used by the anonymous runnables and listeners to reach the activity.
 */
private YPLoginActivity m_activity;
private ScrollView m_loginChooser;
private WebView m_webView;
/**
 * View id of the last login button pressed, or -1 until one is clicked; read when choosing the
 * result code.
 */
private int m_btnClicked;

/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	imageLoader=new ImageLoader(this);

	m_activity=this;
	m_activity.setResult(RESULT_CANCELED);

	m_userInfo=YPApplication.getApplication().m_userInfo;

	m_btnClicked=-1;

	setContentView(R.layout.login_yp);

	m_loginChooser=(ScrollView)findViewById(R.id.login_chooser);

	// The optional "caption" extra replaces the default caption text.
	String caption=getIntent().getStringExtra("caption");
	if (caption != null)
		((TextView)findViewById(R.id.login_caption)).setText(caption);
	else
		((TextView)findViewById(R.id.login_caption)).setText(R.string.login_caption_default);

	// SET PROMOTIONAL THING IF ANY
	String imageUri=getIntent().getStringExtra("image_uri");
	if (imageUri != null)
	{
		ImageButton imagebtn = (ImageButton)findViewById(R.id.login_yp_image);
		ViewGroup.LayoutParams lp = imagebtn.getLayoutParams();
		
		// LayoutParams sizes are in pixels, so the promo button is 240×180 px whatever the screen
		// density.
		lp.height = 180;
		lp.width = 240;
		
		imagebtn.setLayoutParams(lp);
		imagebtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// http(s) URIs load through ImageLoader. Anything else is parsed as a local URI, decoded
		// through PhotoUtils and rotated when its stored orientation is non-zero.
		if (imageUri.startsWith("http")){
			//fetch the image from online and display to prom button
			imageLoader.DisplayImage(imageUri, this, imagebtn);
		}else {
			//fetch local image and display to prom button
			Uri uri = Uri.parse(imageUri);
			Bitmap mBitmap=PhotoUtils.getBitmap(uri, getContentResolver(), 80*4, TAG);
			
			//rotate the image to its stored orientation
			int mRotationDegrees = PhotoUtils.getRotationDegrees(this, uri);
			if(mRotationDegrees != 0) mBitmap = PhotoUtils.rotateImage(mBitmap, mRotationDegrees);
			
			imagebtn.setImageBitmap(mBitmap);
		}
	}
	//END SET PROMOTIONAL THING IF ANY
	
	((ImageButton)findViewById(R.id.login_fb_button)).setOnClickListener(this);
	((Button)findViewById(R.id.login_yp_sign_in)).setOnClickListener(this);
	((Button)findViewById(R.id.login_yp_sign_up)).setOnClickListener(this);

	m_webView=(WebView)findViewById(R.id.login_webview);
	m_webView.setWebViewClient(m_webViewClient);
	m_webView.requestFocus(View.FOCUS_DOWN);

	// onTouch gives the web view focus on touch so its form fields can take input.
	m_webView.setOnTouchListener(this);

	Intent intent=getIntent();

	boolean useFacebook=intent.getBooleanExtra("useFacebook", false);

	// useFacebook takes precedence over signOff. With neither extra, only the chooser is shown
	// until a button is pressed.
	if (useFacebook)
		m_userInfo.m_facebook.authorize(m_activity, YPApplication.getApplication().getResources().getStringArray(R.array.fb_app_permissions), m_activity);
	else if (intent.getBooleanExtra("signOff", false))
		startYPLogin(true, false);

	// setSource must come before sendPageView, which picks the page name from the stored source.
	LoginLoggingWrapper.setSource(intent.getIntExtra("source", LoginLoggingWrapper.SOURCE_DEFAULT));
	LoginLoggingWrapper.sendPageView();
	
}

/**
 * Back first walks the web view history. With no history and the web view showing, it clears and
 * hides the web view and shows the chooser. Only otherwise does it fall to the default handling.
 */
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	YPLog.i(TAG, "onKeyDown: " + keyCode);

	if (keyCode == KeyEvent.KEYCODE_BACK)
	{
		YPLog.i(TAG, "History Can Go Back? " + m_webView.canGoBack());
		if (m_webView.canGoBack())
		{
			m_webView.goBack();

			return true;
		}
		else if (m_webView.getVisibility() == View.VISIBLE)
		{
			m_webView.clearFormData();
			m_webView.clearView();

			m_webView.setVisibility(View.GONE);
			m_loginChooser.setVisibility(View.VISIBLE);

			return true;
		}
	}

	return super.onKeyDown(keyCode, event);
}


/**
 * The Activity keeps managed dialogs, so this runs only the first time an id is shown, and later
 * showDialog calls reuse the dialog built here.
 */
protected Dialog onCreateDialog(int id, Bundle args) {
	Dialog dialog=null;

	if (id == ID_PROGRESS_DIALOG)
	{
		ProgressDialog progDialog=new ProgressDialog(this);
		progDialog.setIndeterminate(true);
		progDialog.setMessage(getString(R.string.throbber_msg));

		dialog=progDialog;
	}else if (id == ID_ERROR_DIALOG)
	{
		AlertDialog errorDialog=null;
		AlertDialog.Builder builder=new AlertDialog.Builder(this);

		errorDialog=builder.create();
		errorDialog.setTitle(args.getString("title"));
		errorDialog.setMessage(args.getString("message"));
		errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog(ID_ERROR_DIALOG);
			}
		});

		dialog=errorDialog;
	}

	// Ids other than the two above fall through to the base class.
	if (dialog == null)
		dialog = super.onCreateDialog(id, args);

	return dialog;
}

private void __showProgDialog()
{
	showDialog(ID_PROGRESS_DIALOG);
}

private void __dismissProgDialog()
{
	dismissDialog(ID_PROGRESS_DIALOG);
}

/**
 * Title and message travel in the Bundle that onCreateDialog reads for ID_ERROR_DIALOG.
 */
private void __showErrorDialog(String title, String message)
{
	Bundle args = new Bundle();
	args.putString("title", title);
	args.putString("message", message);

	showDialog(ID_ERROR_DIALOG, args);
}

private void __dismissErrorDialog()
{
	dismissDialog(ID_ERROR_DIALOG);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == FB_SSO_ACTIVITY_CODE)
		m_userInfo.m_facebook.authorizeCallback(FB_SSO_ACTIVITY_CODE, resultCode, data);
}

/**
 * signOff wins over signIn. Sign-off logs out of Facebook and, in the finally, clears and persists
 * the Facebook login whether or not logout threw, then loads /logout. signIn loads the authorize
 * page, and neither adds auth_method=register.
 */
private void startYPLogin(boolean signOff, boolean signIn)
{
	StringBuilder uri = new StringBuilder(YPApplication.getApplication().getLoginEndpoint());
	Hashtable<String, String> params = new Hashtable<String, String>();

	runOnUiThread(m_showProgDialogRunnable);

	if (signOff)
	{
		try
		{
			String resp = m_userInfo.m_facebook.logout(YPApplication.getApplication());
			YPLog.i(TAG, "Facebook Logout Response: " + resp);
		}catch(MalformedURLException e) {
			//	No Problem
			e.printStackTrace();
		}catch(IOException e) {
			//	No Problem
			e.printStackTrace();
		}finally {
			try
			{
				m_userInfo.clearFacebookLogin();
				m_userInfo.persist();
			}catch(JSONException e) {
			}
		}

		uri.append("/logout");
		params.put("redirect_uri", "ypm://com.pelnonix.android.ypmobile/signoff");
	}else if (signIn) {
		uri.append("/oauth/authorize");
		params.put("client_id", YPApplication.getApplication().getYPAuthClientId());
		params.put("th", "mobile");
		params.put("yp_scope", "reviews");
		params.put("webview", "webview");
		params.put("redirect_uri", "ypm://com.pelnonix.android.ypmobile/signin");
	}else	{
		uri.append("/oauth/authorize");
		params.put("client_id", YPApplication.getApplication().getYPAuthClientId());
		params.put("th", "mobile");
		params.put("yp_scope", "reviews");
		params.put("webview", "webview");
		params.put("auth_method", "register");
		params.put("redirect_uri", "ypm://com.pelnonix.android.ypmobile/signin");
	}

	// The first pair written gets '?' and later ones get '&', with keys and values encoded by
	// Uri.encode. The pair order follows Hashtable iteration, not the order of the puts.
	int i=0;
	for (String key : params.keySet())
	{
		String val=params.get(key);
		if (val != null)
		{
			if (i>0)
			{
				uri.append("&");
			}else	{
				uri.append("?");
			}
			
		    uri.append(Uri.encode(key));
		    uri.append("=");
		    uri.append(Uri.encode(val));
		}
	    i++;
	}

	m_webView.loadUrl(uri.toString());
}

// Facebook.DialogListener

public void onCancel() {
	// The user closed the Facebook dialog; only logged, and no result code is set.
	YPLog.i(TAG, "Facebook.DialogListener.onCancel");
}

public void onComplete(Bundle values)
{
	// Facebook authorization succeeded. This stores the token and asks for the "me" graph object,
	// and the response arrives in onComplete(String, Object).
	YPLog.i(TAG, "Facebook.DialogListener.onComplete");

	runOnUiThread(m_showProgDialogRunnable);

	m_userInfo.setFacebookToken();
	m_userInfo.m_facebookTaskRunner.request("me", m_activity);
}

public void onError(DialogError ex) {
	YPLog.i(TAG, "Facebook.DialogListener.onError");
	ex.printStackTrace();
	__showErrorDialog("Network Error", "Could not connect to server");
}

public void onFacebookError(FacebookError ex) {
	YPLog.i(TAG, "Facebook.DialogListener.onFacebookError");
	__showErrorDialog("Network Error", "Could not connect to server");
}

// Facebook.RequestListener

public void onComplete(String response, Object state) {

	// Parses the Facebook user id and then runs the YP token exchange in the calling thread. A
	// parse failure dismisses progress and shows the network error.
	YPLog.i(TAG, "Facebook.RequestListener.onComplete Response received");
	try
	{
		m_userInfo.parseFacebookUserInfo(response);

		YPLog.i(TAG, "Facebook.RequestListener.onComplete UserId: " + m_userInfo.m_fbUserId);

		m_ypAccessTokenFromFacebookToken.run();
	}catch(JSONException e) {
		runOnUiThread(m_dismissProgDialogRunnable);
		runOnUiThread(m_showNetworkErrorRunnable);
	}
}

public void onFacebookError(FacebookError ex, Object state) {
	YPLog.i(TAG, "Facebook.RequestListener.onFacebookError");
	// Each request failure callback below posts a progress dismissal, then shows the same generic
	// network error dialog.
	runOnUiThread(m_dismissProgDialogRunnable);
	ex.printStackTrace();

	__showErrorDialog("Network Error", "Could not connect to server");
}

public void onFileNotFoundException(FileNotFoundException ex, Object state) {
	YPLog.i(TAG, "Facebook.RequestListener.onFileNotFoundException");
	runOnUiThread(m_dismissProgDialogRunnable);
	ex.printStackTrace();

	__showErrorDialog("Network Error", "Could not connect to server");
}

public void onIOException(IOException ex, Object state) {
	YPLog.i(TAG, "Facebook.RequestListener.onIOException");
	runOnUiThread(m_dismissProgDialogRunnable);
	ex.printStackTrace();

	__showErrorDialog("Network Error", "Could not connect to server");
}

public void onMalformedURLException(MalformedURLException ex, Object state) {
	YPLog.i(TAG, "Facebook.RequestListener.onMalformedURLException");
	runOnUiThread(m_dismissProgDialogRunnable);
	ex.printStackTrace();

	__showErrorDialog("Network Error", "Could not connect to server");
}

public void onClick(View v)
{
	// The pressed button is stored before its flow starts because the token runnables read it
	// later to pick the result code. The string passed to sendClick is the tracking click id.
	switch(v.getId()) {
	case R.id.login_fb_button:
		YPLog.i(TAG, "Login Using Facebook");
		m_btnClicked=R.id.login_fb_button;
		m_userInfo.m_facebook.authorize (this, YPApplication.getApplication().getResources().getStringArray(R.array.fb_app_permissions), this);
		LoginLoggingWrapper.sendClick("1500");
		break;
	case R.id.login_yp_sign_up:
		m_btnClicked=R.id.login_yp_sign_up;
		startYPLogin(false, false);
		LoginLoggingWrapper.sendClick("165");
		break;
	case R.id.login_yp_sign_in:
		m_btnClicked=R.id.login_yp_sign_in;
		startYPLogin(false, true);
		LoginLoggingWrapper.sendClick("164");
		break;
	}
}

public boolean onTouch(View v, android.view.MotionEvent event) {
	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN:
	case MotionEvent.ACTION_UP:
		if (!v.hasFocus())
		{
			v.requestFocus();
		}
		break;
	}
	// Returning false lets the touched view go on handling the event normally after focus is
	// requested.
	return false;
}

@Override
protected void onDestroy(){
	super.onDestroy();
	// Releases the image loader's cache and background thread along with the activity.
	imageLoader.cleanup();
	imageLoader.stopThread();
}


/**
 * Static tracking helper. Its source and page name are shared across all login activities, so the
 * last setSource call decides the page name of the next sendPageView.
 */
public static class LoginLoggingWrapper {
	public static final int SOURCE_DEFAULT = 0;
	public static final int SOURCE_WRITEREVIEWS = 1;
	public static final int SOURCE_PHOTOUPLOAD = 2;

	private static final String PAGENAME_DEFAULT = "universal_login_default";
	private static final String PAGENAME_FACEBOOK_CALLBACK = "facebook_callback";
	private static final String PAGENAME_FROM_REVIEWS = "universal_login_reviews";
	private static final String PAGENAME_FROM_PHOTO = "universal_login_photo_upload";

	static int source = SOURCE_DEFAULT;

	static String pageName;

	static YPCST ypcst = new YPCST();
	static OmniLogger omniture = YPApplication.getApplication().getOmniLogger();
	
	public static void setSource(int src) {
		source = src;		
	}

	public static void sendPageView() {

		// Each page view makes a fresh YPCST. sendClick then reports through that most recent
		// instance, or the one created at class load if no page view was sent yet.
		ypcst = new YPCST();
		ypcst.sendRequest("685");
		
		// Unknown source values fall to the default page name, the same as SOURCE_DEFAULT.
		switch (source) {
		case SOURCE_WRITEREVIEWS:
			pageName = PAGENAME_FROM_REVIEWS;
			break;
		case SOURCE_PHOTOUPLOAD:
			pageName = PAGENAME_FROM_PHOTO;
			break;
		case SOURCE_DEFAULT:
		default:
			pageName = PAGENAME_DEFAULT;
			break;
		}
		
		omniture.sendPageView(pageName);
	}
	
	public static void sendClick(String clickid) {
		ypcst.sendLinkClick(clickid);
		omniture.sendClick(clickid, null);
	}

	public static void sendEvents(String event_ids) {
		
		// Events are handed to the Omniture logger's track call under the "events" key; event_ids
		// is passed through unchanged.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("events", event_ids);
		omniture.track(params);
	}

}



}
