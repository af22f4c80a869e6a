package com.pelnonix.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnonix.android.ypmobile.data.Uber;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Device state checks, and the intents that hand work to other apps.
 */
public class AppUtil
{
    private static final String UBER_PACKAGE = "com.ubercab";

    /** Spoken ways of saying "where I am", as whole words. */
    private static final Pattern NEARBY = Pattern.compile(
            "\\b(near me|nearby|near by|around me|close to me|closest|nearest)\\b",
            Pattern.CASE_INSENSITIVE);

    /***********************************************************************
        keyboard
    ***********************************************************************/
    public static void hideVirtualKeyboard(Context context, View view)
    {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null)
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showVirtualKeyboard(Context context, View view)
    {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null)
        {
            view.requestFocus();
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /***********************************************************************
        device state
    ***********************************************************************/
    @SuppressWarnings("deprecation")
    public static boolean isNetworkEnabled(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** True when the device has a phone radio and a ready SIM, so it can place calls. */
    public static boolean isTelephonyServiceEnabled(Context context)
    {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** True when GPS or network location is switched on. */
    public static boolean isLocationEnabled(Context context)
    {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isAirplaneModeEnabled(Context context)
    {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isNotificationEnabled(Context context)
    {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isGooglePlayServicesAvailable(Context context)
    {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** True when some installed app takes speech input. */
    public static boolean isVoiceRecognitionEnabled(Context context)
    {
        return !context.getPackageManager().queryIntentActivities(getVoiceRecognizerIntent(), 0).isEmpty();
    }

    public static boolean isUberAppAvailable(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(UBER_PACKAGE, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /***********************************************************************
        search terms
    ***********************************************************************/
    /** True when the term asks for things near the user, e.g. "pizza near me". */
    public static boolean isNearbySearch(String term)
    {
        return term != null && NEARBY.matcher(term).find();
    }

    /** The term without leading, trailing and repeated spaces; null stays null. */
    public static String trimSearchTerm(String term)
    {
        return term == null ? null : term.trim().replaceAll("\\s+", " ");
    }

    /** The term without its "near me" words, e.g. "pizza near me" gives "pizza"; null stays null. */
    public static String removeLocationFromSearchTerm(String term)
    {
        return term == null ? null : trimSearchTerm(NEARBY.matcher(term).replaceAll(" "));
    }

    /***********************************************************************
        intents
    ***********************************************************************/
    /** Opens the dialer with the number filled in; it does not place the call. */
    public static Intent getPhoneCallIntent(String phone)
    {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
    }

    /**
     * A mail to the address (none when null) with the subject and plain-text body. Starting it
     * throws ActivityNotFoundException when no mail app is installed.
     */
    public static Intent getEmailIntent(String to, String subject, String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : Uri.encode(to))));
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null)
            intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /** A mail like getEmailIntent's whose body is HTML. */
    @SuppressWarnings("deprecation")
    public static Intent getEmailIntentHtml(String to, String subject, String html)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        if (to != null)
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (html != null)
        {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
            intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
        }
        return intent;
    }

    /**
     * Starts the package's launcher screen in a new task; callers may add a yp:// URI as data for
     * it to route.
     */
    public static Intent getAppIntent(Context context, String packageName)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Free-form speech input; the results come back in RecognizerIntent.EXTRA_RESULTS. */
    public static Intent getVoiceRecognizerIntent()
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }

    /** The ride app's request screen, set from the pickup point to the business. */
    public static Intent getUberIntent(Context context, Uber uber)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("uber://?" + uberParams(uber))).setPackage(UBER_PACKAGE);
    }

    /** The same request on the ride service's mobile site, for when the app is not installed. */
    public static Intent getUberWebIntent(Context context, Uber uber)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.uber.com/ul/?" + uberParams(uber)));
    }

    private static String uberParams(Uber uber)
    {
        StringBuilder sb = new StringBuilder("action=setPickup");
        sb.append("&pickup[latitude]=").append(uber.pickupLatitude).append("&pickup[longitude]=").append(uber.pickupLongitude);
        sb.append("&dropoff[latitude]=").append(uber.dropoffLatitude).append("&dropoff[longitude]=").append(uber.dropoffLongitude);
        if (uber.address != null)
            sb.append("&dropoff[formatted_address]=").append(uber.address);
        if (uber.productId != null)
            sb.append("&product_id=").append(uber.productId);
        return sb.toString();
    }

    public static Intent getPlayStoreIntent(String packageName)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    public static Intent getAmazonStoreIntent(String packageName)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
    }

    /***********************************************************************
        other
    ***********************************************************************/
    public static void copyClipboard(Context context, String text)
    {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * A new random id, as used for the app's install id and for impression ids the server did not
     * give. The context is not needed to make it.
     */
    public static String generateUniqueAppId(Context context)
    {
        return UUID.randomUUID().toString();
    }
}
