package com.pelnonix.android.ypmobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MyBookShortcutActivity extends Activity
{
    public MyBookShortcutActivity()
    {
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Intent shortcutIntent = new Intent(getApplicationContext(), YPM.class);
        shortcutIntent.setData(Uri.parse("yp://mybook"));
        shortcutIntent.putExtra("isShortcut", true);
        android.content.Intent.ShortcutIconResource shortcuticonresource = android.content.Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_yp_app);
        Intent resultIntent = new Intent(getApplicationContext(), YPM.class);
        // These keys are the values of Intent.EXTRA_SHORTCUT_INTENT, EXTRA_SHORTCUT_NAME and
        // EXTRA_SHORTCUT_ICON_RESOURCE.
        resultIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
        resultIntent.putExtra("android.intent.extra.shortcut.NAME", "mybook");
        resultIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", shortcuticonresource);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
