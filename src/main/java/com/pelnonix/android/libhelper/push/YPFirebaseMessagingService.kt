package com.pelnonix.android.libhelper.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelnonix.android.libhelper.deeplink.DeepLinkParser
import com.pelnonix.android.util.AppUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Data
import com.pelnonix.android.ypmobile.util.UIUtil

import java.io.IOException
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class YPFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Copies every data entry as a string extra. A null map yields an empty Bundle.
     */
    private fun convertMap(map: Map<String, String>?): Bundle {
        val bundle = Bundle(if (map != null) map.size else 0)
        map?.forEach { entry -> entry.let { bundle.putString(it.key, it.value) } }
        return bundle
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if user has opted out of receiving push notifications
        val allowPush = Data.userSettings().receivePushNotification().get()

        // Only messages with a non-empty data payload are shown. A message without data, or one
        // arriving after the user opted out, posts nothing.
        if (remoteMessage.data.size > 0 && allowPush)
            showNotification(convertMap(remoteMessage.data))
    }

    /**
     * Reads "ca" from the JSON held in the "ll" extra. If "ll" is missing, malformed or lacks an
     * integer "ca", the code is 1.
     */
    private fun getRequestCode(bundle: Bundle?): Int {
        if (bundle != null && bundle.containsKey("ll")) {
            try {
                val lastLocation = JSONObject(bundle.getString("ll"))

                // Extract the request code from the bundle
                return lastLocation.getInt("ca")
            } catch (e: JSONException) {
            }
        }

        // There is no request code in the bundle, so default to a request code of 1
        return 1
    }

    private fun showNotification(bundle: Bundle) {
        val intent = AppUtil.getAppIntent(this, packageName)
        val url = Uri.parse(bundle.getString(resources.getString(R.string.KEY_OPEN)) ?: "")

        val urlUrl = DeepLinkParser.parseAndReturnYPMUrl(url)
        val title = bundle.getString(resources.getString(R.string.KEY_TITLE))
        val msg = bundle.getString(resources.getString(R.string.KEY_MESSAGE))
        // The image is downloaded on the service thread before posting. A missing or malformed URL
        // throws MalformedURLException, which is an IOException. That gives a null image, so
        // the notification goes out without a picture.
        val image =
            try {
                URL(bundle.getString("ll_attachment_url")).openConnection().getInputStream()
                    .use { BitmapFactory.decodeStream(it) }
            } catch (ex: IOException) {
                null
            }

        intent.data = urlUrl
        intent.putExtras(bundle)
        intent.putExtra("NOTIFICATION_ID", 100)

        // Record the entry source and campaign for tracking
        Data.appSettings().externalAppEntryTracking()
            .set(bundle.getString(getString(R.string.KEY_FROM)))
        // Both values are saved when the notification is posted, not when it is tapped, so each
        // later push overwrites them, with null if its keys are absent.
        Data.appSettings().campaignForPushTracking()
            .set(bundle.getString(getString(R.string.KEY_CAMPAIGN)))

        // Extract the request code from the bundle
        val requestCode = getRequestCode(bundle)

        // Define the post-intent to be called when user tap on the notification
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Construct basic notification
        val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
            .setSmallIcon(UIUtil.smallNotificationIcon)
            .setContentTitle(title)
            .setContentText(msg)
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_ALL)
            .setAutoCancel(true)

        // If a notification image is provided, add it to notification
        if (image != null) {
            // The same bitmap serves as the collapsed large icon and the expanded big picture.
            notificationBuilder.setLargeIcon(image)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(image))
        }

        // Specifically required by Android 8.0+ devices (API 26+)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On API 26+ a notification posted to a channel that does not exist is dropped, so the
        // channel is created before notify. Re-creating an existing channel only updates its name
        // and description. Importance, lights and vibration keep their first or user-set values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.notification_channel_id),
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = getString(R.string.notification_channel_description)
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.lightColor = Color.YELLOW
            notificationManager.createNotificationChannel(channel)
        }

        // The request code doubles as the notification id, so pushes with the same "ca" replace
        // each other rather than stacking.
        notificationManager.notify(requestCode, notificationBuilder.build())
    }
}
