/*
 * Intent for OOBEActivityOptionB with no extras. SINGLE_TOP with CLEAR_TOP reuses an existing
 * instance and closes anything above it.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.OOBEActivityOptionB;

public class OOBEOptionBIntent extends Intent {
    public OOBEOptionBIntent(Context context) {
        super(context, OOBEActivityOptionB.class);
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
