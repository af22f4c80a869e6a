// Stand-in for the request-dispatch task of the AdSense for Search native SDK (not served here).
package com.google.android.gms.internal.skipjack;

import android.os.AsyncTask;

final class zzp extends AsyncTask<zzq, Void, Void> {
    @Override
    protected Void doInBackground(zzq... controllers) {
        zzq.zzh(controllers[0]);
        return null;
    }
}
