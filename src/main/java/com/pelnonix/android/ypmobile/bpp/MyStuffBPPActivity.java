/*
 * MyStuff variant of BPPActivity that sets tab id 14 first, so the id is already set when the base
 * onCreate runs.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.os.Bundle;

public final class MyStuffBPPActivity extends BPPActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTabId(14);
        super.onCreate(savedInstanceState);
    }
}
