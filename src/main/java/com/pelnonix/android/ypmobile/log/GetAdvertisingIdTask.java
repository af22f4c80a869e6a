/*
 * Resolves a device identifier while the object is being constructed. It first tries the Google
 * advertising ID, which also yields the limit-ad-tracking flag. When that is unavailable it falls
 * back to the Android ID. A non-empty ID that differs from the stored one is saved and synced
 * through a background TapadSyncTask, and the visitor ID is then sent to Localytics.
 */
package com.pelnonix.android.ypmobile.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.pelnonix.android.libhelper.localytics.LocalyticsLogging;
import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.task.Tasks;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;

import java.io.IOException;

public class GetAdvertisingIdTask extends Task<byte[]> {
    private HttpTask m_task;

    @SuppressLint("HardwareIds")
    public GetAdvertisingIdTask(Context context, boolean isLogging) {
        AdvertisingIdClient.Info info = null;
        try {
            // getAdvertisingIdInfo blocks and may not run on the main thread. On IOException or
            // any other exception, info stays null and the fallback is used.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            // Advertising ID unavailable; the Android ID is used below instead
        } catch (Exception e) {
            e.printStackTrace();
        }

        String adId;
        if (info != null) {
            adId = info.getId();
            boolean isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
            // The flag is only updated when Play Services answered; the fallback path leaves the
            // stored value untouched.
            Data.appSettings().limitAdTracking().set(isLimitAdTrackingEnabled);
        } else {
            adId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        String previousAdId = Data.appSettings().advertisingId().get();
        // The sync happens only on a change, so repeated runs with the same ID send nothing. The
        // new ID is stored before the sync task is queued.
        if ((!TextUtils.isEmpty(adId)) && (!adId.equals(previousAdId))) {
            Data.appSettings().advertisingId().set(adId);
            Tasks.execBG(new TapadSyncTask(context, adId));
        }

        // Runs on every construction, whether or not the ID changed.
        LocalyticsLogging.getInstance().sendYPVisitorId(isLogging, context.getString(R.string.google_project_number));

    }

    @Override
    public byte[] execute() throws Exception {
        return m_task != null ? m_task.execute() : null;
    }

}
