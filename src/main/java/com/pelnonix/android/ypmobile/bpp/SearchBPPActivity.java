/*
 * Search variant of BPPActivity that sets tab id 11 first, so the id is already set when the base
 * onCreate runs.
 */
package com.pelnonix.android.ypmobile.bpp;

import android.os.Bundle;

public final class SearchBPPActivity extends BPPActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTabId(11);
        super.onCreate(savedInstanceState);
    }
}
