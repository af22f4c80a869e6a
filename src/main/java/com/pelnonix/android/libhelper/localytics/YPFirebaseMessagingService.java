/*
 * Turns incoming Firebase data messages into system notifications when the user has push enabled.
 * The message's data map is copied into a Bundle, which supplies the alert text and deep link and
 * also travels as extras on the intent that reopens the app. A campaign code read from the "ll"
 * JSON serves as both the PendingIntent request code and the notification id. On Android O and
 * later the notification channel is created before posting.
 */
package com.pelnonix.android.libhelper.localytics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.localytics.android.Localytics;
import com.squareup.picasso.Picasso;
import com.pelnonix.android.libhelper.deeplink.DeepLinkParser;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.util.UIUtil;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YPFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Localytics.setOption(getString(R.string.NotificationChannelName), getString(R.string.NotificationChannelName));
        Localytics.setOption(getString(R.string.NotificationChannelDescription), getString(R.string.NotificationChannelDescription));
        boolean isPushEnabled = Data.userSettings().receivePushNotification().get();
        final Map<String, String> messageData = remoteMessage.getData();
        // Messages are dropped silently when the user has turned off push notifications in user
        // settings.
        if(messageData == null || !isPushEnabled) {
            return;
        }
        Bundle pushBundle = convertMap(messageData);
        // The alert key comes from a string resource; if the value is missing or empty,
        // showNotification posts nothing.
        String message = pushBundle.getString(getResources().getString(R.string.push_key_alert));
        showNotification(message, pushBundle);
    }

    private Bundle convertMap(Map<String, String> map) {
        // Presized to the map's entry count; a null map yields an empty Bundle.
        Bundle result = new Bundle(map != null ? map.size() : 0);
        if(map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                result.putString(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private void showNotification(String message, Bundle bundle) {
        if (!TextUtils.isEmpty(message)) {

            // Launch intent for this app's own package; a deep link, when present, is passed
            // through DeepLinkParser and set as the intent's data.
            Intent appIntent = AppUtil.getAppIntent(this, getPackageName());

            String deeplink = bundle.getString(getResources().getString(R.string.push_key_deepLink));
            if (deeplink != null) {
                String parsedYPMURL = DeepLinkParser.parseAndReturnYPMUrl(Uri.parse(deeplink)).toString();
                appIntent.setData(Uri.parse(parsedYPMURL));
            }
            // Every push field is copied as an extra so the launched activity can read it, along
            // with a fixed NOTIFICATION_ID of 100.
            appIntent.putExtras(bundle);
            appIntent.putExtra("NOTIFICATION_ID", 100);

            String from = bundle.getString(getResources().getString(R.string.push_key_externalParam));
            if (from != null) {
                // The external entry-tracking value is overwritten as soon as the push arrives,
                // before the user taps it.
                Data.appSettings().externalAppEntryTracking().set(from);
            }

            // One code serves as both request code and notification id: pushes with different "ca"
            // values stack as separate notifications, while a repeat "ca" replaces the earlier
            // one, and FLAG_UPDATE_CURRENT refreshes its extras.
            int requestCode = getRequestCode(bundle);

            PendingIntent pendingIntent;
            // Android 12 and later require a mutability flag on PendingIntents.
            pendingIntent = PendingIntent.getActivity(this, requestCode, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // setDefaults(-1) is DEFAULT_ALL, turning on default sound, vibration and lights;
            // auto-cancel removes the notification when tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.app_notification_channel_id))
                    .setSmallIcon(UIUtil.getSmallNotificationIcon())
                    .setContentTitle(getString(R.string.application_name))
                    .setContentText(message)
                    .setContentIntent(pendingIntent)
                    .setDefaults(-1)
                    .setAutoCancel(true);

            String imageUrl = bundle.getString("ll_attachment_url");

            try {
                if(!TextUtils.isEmpty(imageUrl)) {
                    // Picasso's get() downloads synchronously and blocks this callback until the
                    // image arrives; on an IOException no style is set, but the text notification
                    // is still posted.
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(Picasso.with(this).load(imageUrl).get())
                            .setSummaryText(message));
                } else{
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel with an existing id is allowed, so this runs on every push.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(getString(R.string.app_notification_channel_id),
                        getString(R.string.NotificationChannelName),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(getString(R.string.NotificationChannelDescription));
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(0xffffff00);

                notificationManager.createNotificationChannel(channel);
            }

            //Make the notifications to appear one above another
            notificationManager.notify(requestCode, notificationBuilder.build());
        }
    }

    private int getRequestCode(Bundle bundle) {
        // Defaults to 1 when there is no "ll" entry or its JSON can't be parsed or has no integer
        // "ca"; for example, ll = {"ca":42} gives 42.
        int ca = 1;

        if(bundle != null && bundle.containsKey("ll")) {
            try {
                JSONObject json = new JSONObject(bundle.getString("ll"));
                ca = json.getInt("ca");
            } catch (JSONException e) {
                //Ignore
            }
        }
        return ca;
    }
}
