/*
 * Opens TakeATourActivity; setOobeTour stores a boolean under "oobeTour" that sets whether the
 * tour runs as part of onboarding.
 */
package com.pelnonix.android.ypmobile.intent;

import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.TakeATourActivity;

public class OOBETourIntent extends Intent {
    public OOBETourIntent(Context packageContext) {
        super(packageContext, TakeATourActivity.class);
    }

    public void setOobeTour(boolean isFlag) {
        putExtra("oobeTour", isFlag);
    }
}
