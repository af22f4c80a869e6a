package com.pelnonix.android.ypmobile.task

import android.content.Context
import android.provider.Settings
import android.text.TextUtils

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.pelnonix.android.task.HttpTask
import com.pelnonix.android.task.Task
import com.pelnonix.android.task.Tasks
import com.pelnonix.android.ypmobile.data.Data

import java.io.IOException

class GetAdvertisingIdTask(context: Context, loggingEnabled: Boolean) : Task<ByteArray?>() {
    override fun execute(): ByteArray? {
        return mTask?.execute()
    }

    private var mTask: HttpTask? = null

    /**
     * getAdvertisingIdInfo runs in the constructor and may block, so the task should be
     * constructed off the main thread.
     */
    init {
        var advertisingId: String
        var info: AdvertisingIdClient.Info? = null
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: IOException) {
            info = null
        } catch (e: Exception) {
            e.printStackTrace()
            info = null
        }

        // Check if advertisingId is null. If it is null, we have been unable to fetch the advertisingId. We must use a different identifier
        if (info != null) {
            advertisingId = info.id.toString()
            val isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled
            Data.appSettings().limitAdTracking().set(isLimitAdTrackingEnabled)
        } else {
            // Without advertising info, ANDROID_ID is used and the stored limit-ad-tracking
            // setting stays unchanged.
            advertisingId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        // Check for empty or changed advertisingId strings. If it has changed then update it
        val cachedAdvertisingId = Data.appSettings().advertisingId().get()
        // Only a non-empty id that differs from the cached one is stored and synced, so repeated
        // runs do not resend the same id.
        if (!TextUtils.isEmpty(advertisingId) && advertisingId != cachedAdvertisingId) {
            Data.appSettings().advertisingId().set(advertisingId)

            // Sync the new id with Tapad
            Tasks.execBG(TapadSyncTask(context, advertisingId))
        }
    }
}
