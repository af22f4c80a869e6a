/*
 * Handles incoming GCM pushes by reporting each one to Localytics and, when the payload carries a
 * message, posting a system notification. Tapping the notification launches the app's launch
 * intent. That intent carries the "ll" payload, and it carries the deep link as its data once
 * DeepLinkParser has rewritten it. A "from" key in the payload is stored in app settings. The
 * PendingIntent's request code comes from the "ca" field inside the "ll" JSON.
 */
package com.pelnonix.android.libhelper.localytics;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.localytics.android.Localytics;
import com.pelnonix.android.libhelper.deeplink.DeepLinkParser;
import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.util.UIUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalyticsGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The push is tagged as received before the message is checked, so pushes without a
        // message are still reported.
        Localytics.tagPushReceivedEvent(data);

        String message = data.getString(getResources().getString(R.string.pnMessage));

        // An absent or empty message posts nothing.
        if (!TextUtils.isEmpty(message)) {
            Intent notificationIntent = AppUtil.getAppIntent(this, getPackageName());

            // The data URL is a YPM deeplink in our case.
            String deepLink  = data.getString(getResources().getString(R.string.dataURL));
            if (deepLink != null) {
                // The raw link is converted by DeepLinkParser and then parsed again into the Uri
                // that becomes the intent's data.
                String parsedYPMUrl = DeepLinkParser.parseAndReturnYPMUrl(Uri.parse(deepLink)).toString();
                Uri uri = Uri.parse(parsedYPMUrl);
                notificationIntent.setData(uri);
            }

            String id = data.getString("ll");
            // "ll" is copied even when it is absent, in which case the extra is null.
            notificationIntent.putExtra("ll", id);

            String from_key = data.getString(getResources().getString(R.string.gcm_from_key));
            if (from_key != null) {
                Data.appSettings().externalAppEntryTracking().set(from_key);
            }

            int requestCode = getRequestCode(data);

            // Pushes with different "ca" values get separate PendingIntents. With
            // FLAG_UPDATE_CURRENT, a repeated request code for an equal intent replaces the extras
            // of the existing PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder b =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(UIUtil.getSmallNotificationIcon())
                            .setContentTitle(getString(R.string.push_title))
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setContentIntent(pIntent)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);

            NotificationManager nm =
                    (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 0 means each new push replaces the notification already shown.
            nm.notify(0, b.build());
        }
    }

    // Reads the "ca" value from the "ll" JSON payload, falling back to 1.
    private int getRequestCode(Bundle data){
        // For an "ll" of {"ca":57}, this returns 57. A missing bundle, a missing key, invalid JSON
        // or a missing "ca" keeps the value 1.
        int requestCode = 1;
        if(data == null)
            return requestCode;

        try {
            if(data.containsKey("ll")){
                String ll = data.getString("ll");
                JSONObject llJSON = new JSONObject(ll);
                requestCode = llJSON.getInt("ca");
            }
        } catch (JSONException ignore){

        }
        return requestCode;
    }
}
