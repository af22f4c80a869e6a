/*
 * Builds an intent for PTASearchActivity that reuses a running instance, with booleans marking a
 * UGC flow and its add-photo variant.
 */
package com.pelnonix.android.ypmobile.intent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.pelnonix.android.ypmobile.pta.PTASearchActivity;

@SuppressLint("ParcelCreator")
public class PTASearchIntent extends Intent {
    public PTASearchIntent(Context packageContext) {
        super(packageContext, PTASearchActivity.class);
        this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void isUGCFlow(boolean ugcFlow) {
        putExtra("ugcFlow", ugcFlow);
    }

    /**
     * Writes "ugcFlow" as well, so isUgcFlowAddPhoto(true) sets both extras to true, and false
     * sets both to false, overriding an earlier isUGCFlow(true).
     */
    public void isUgcFlowAddPhoto(boolean ugcFlowAddPhoto) {
        isUGCFlow(ugcFlowAddPhoto);
        putExtra("ugcFlowAddPhoto",ugcFlowAddPhoto);
    }
}
