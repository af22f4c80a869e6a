/*
 * Shows a web page in a WebView with JavaScript enabled and ends the screen with RESULT_OK when
 * back is pressed. The URL arrives in the intent extra named by VIOLATION_LINK.
 */
package com.pelnonix.android.ypmobile.photouploader;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.YPActivity;

public class ReportViolationWebViewActivity extends YPActivity {

    /**
     * Callers must put the URL under this exact key, spelled as it stands, or getStringExtra
     * returns null.
     */
    public static final String VIOLATION_LINK = "vialation_link";
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_violation);

        mWebView = (WebView) findViewById(R.id.report_violation_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Null when the launching intent lacks the extra.
        String url = getIntent().getStringExtra(VIOLATION_LINK);
        mWebView.loadUrl(url);
    }

    // override the onKeyDown to handle back key and send result back
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean result;

        // Tests the event's own key code rather than the keyCode argument. Back always reports
        // RESULT_OK, whatever happened on the page.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // finish the activity
            setResult(RESULT_OK);
            ReportViolationWebViewActivity.this.finish();
            // Returning true consumes the key, so the base class's back handling does not run as
            // well.
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }
}
