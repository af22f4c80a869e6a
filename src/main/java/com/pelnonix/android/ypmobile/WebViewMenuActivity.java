/*
 * Shows one web page inside the menu layout, taking the title, start URL and an optional finish
 * URL from the launching intent's extras. onCreate configures the WebView, and its client reacts
 * to page events. Reaching the finish URL closes the activity. A finished page hides the loading
 * dialog and posts id 0 through execUI, which runTask uses to make the WebView visible. Navigation
 * state is saved and restored with the instance state, and Back walks the page history before
 * leaving.
 */
package com.pelnonix.android.ypmobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelnonix.android.util.ViewUtil;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.log.LogClickListener;
import com.pelnonix.android.ypmobile.util.SyndicationUtil;

public class WebViewMenuActivity extends YPMenuActivity implements View.OnClickListener, View.OnTouchListener {

	private String m_title;
	private String m_url;
	/**
	 * When a navigation targets exactly this URL, compared by string equality, the activity
	 * finishes instead of loading it.
	 */
	private String m_finishUrl;
	private WebView m_webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		m_title = intent.getStringExtra("title");
		m_url = intent.getStringExtra("url");
		m_finishUrl = intent.getStringExtra("finishUrl");

		setContentView(R.layout.activity_webview_menu);

		final View content = this.getWindow().getDecorView();
		ViewUtil.addOnClickListeners(content, LogClickListener.get(this));

		if (m_title != null) {
			((TextView)findViewById(R.id.webview_menu_title)).setText(m_title);
		}

		m_webView = (WebView)findViewById(R.id.webview_menu_main);
		m_webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		m_webView.setWebViewClient(m_webViewClient);
		m_webView.requestFocus(View.FOCUS_DOWN);
		m_webView.setOnTouchListener(this);

		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		m_webView.getSettings().setLoadWithOverviewMode(true);
		m_webView.getSettings().setUseWideViewPort(true);

		m_webView.getSettings().setSaveFormData(false);
		m_webView.getSettings().setSavePassword(false);
		m_webView.setWebChromeClient(new WebChromeClient());

		WebSettings webSettings = m_webView.getSettings();

		webSettings.setBuiltInZoomControls(true);
		webSettings.setUserAgentString(SyndicationUtil.createUserAgent(this));

		// The loading dialog is shown whenever a URL was given, and it is hidden by
		// onPageFinished, onReceivedError or onReceivedSslError.
		if (m_url != null) {
			showLoadingDialog();
		}

		// On recreation the page is not loaded again here; onRestoreInstanceState restores the
		// WebView's saved state instead.
		if (savedInstanceState == null) {
			if (m_url != null) {
				m_webView.loadUrl(m_url.toString());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		m_webView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		m_webView.restoreState(savedInstanceState);
	}

	protected WebViewClient m_webViewClient = new WebViewClient() {

		// Returning true stops the WebView from loading the URL; any other URL returns false and
		// loads in this WebView.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean processed = false;
			if (m_finishUrl != null && m_finishUrl.equals(url)) {
				processed = true;
				finish();
			}

			return processed;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (Data.debugSettings().httpLog().get()) {
				Log.d("HTTP", "WebView Page Load " + url);
			}
		}

		public void onPageFinished(WebView view, String url) {
			hideLoadingDialog();
			// Id 0 reaches runTaskShowWebView, so the WebView is made visible once a page has
			// finished loading.
			execUI(0);
			if (Data.debugSettings().httpLog().get()) {
				Log.d("HTTP", "WebView Page Loaded " + url);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			hideLoadingDialog();
			if (Data.debugSettings().httpLog().get()) {
				Log.d("HTTP", "WebView Error " + failingUrl);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// cancel() stops loading the page that has the certificate error, and the loading
			// dialog is dismissed here.
			handler.cancel();
			hideLoadingDialog();
			if (Data.debugSettings().httpLog().get()) {
				Log.d("HTTP", "WebView SSL Error " + error.getUrl());
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back goes to the previous page while there is history, and only with no history does the
		// key reach the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && m_webView.canGoBack()) {
			m_webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			// remove focus from other widgets by default and force WebView
			// to gain focus
			case MotionEvent.ACTION_DOWN:
			// Both press and release ask for focus when the touched view lacks it.
			case MotionEvent.ACTION_UP:
				if (!v.hasFocus()) {
					v.requestFocus();
				}
				break;
		}

		// pass the event to WebView to modify its focus
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.webview_menu_logo_btn:
				onClickLogoButton();
				break;

			case R.id.webview_menu_menu_btn:
				onClickMenuButton();
				break;
		}
	}

	private void onClickLogoButton() {
		// The logo closes this screen and reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		finish();
	}

	private void onClickMenuButton() {
		setMenuOpen( ! isMenuOpen());
	}

	@Override
	public void runTask(int taskId, Object... params) {
		try {
			switch (taskId) {
				case 0:
					runTaskShowWebView();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void runTaskShowWebView() {
		// Called through runTask id 0 after each finished page load.
		m_webView.setVisibility(View.VISIBLE);
	}

}
