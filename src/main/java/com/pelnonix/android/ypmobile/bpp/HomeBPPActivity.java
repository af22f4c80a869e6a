/*
 * Home variant of BPPActivity that sets tab id 10 first, so the id is already set when the base
 * onCreate runs.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.os.Bundle;

public final class HomeBPPActivity extends BPPActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTabId(10);
        super.onCreate(savedInstanceState);
    }
}
