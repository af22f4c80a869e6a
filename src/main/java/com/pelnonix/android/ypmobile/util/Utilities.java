package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.pelnonix.android.util.AppUtil;
import com.pelnonix.android.ypmobile.common.EventDetails;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Utilities {

    /**
     * At 5 every level check passes. LogInfo and the message-only LogError ignore this value.
     */
    private final static int LOGLEVEL = 5;

    // Handles yyyy-MM-dd'T'HH:mm:ss event date
    private static final SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * fromFormat needs a numeric zone such as -0800 after the seconds. This format takes no zone
     * and reads the time in the device's default zone.
     */
    private static final SimpleDateFormat fromFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    // Handles time  ex: Thu 2/16 6:39 PM
    private static SimpleDateFormat toFormat = new SimpleDateFormat("EEE M/d h:mm a");
    private static SimpleDateFormat toFormat2 = new SimpleDateFormat("h:mm a");

    public static void LogInfo(String msg) {

        Log.i("YP", msg);

    }
    
    /* method: convertDensityPixel
     * Converts passed in (dip) dimension to scaled pixels for consistent result between screen densities
     * 
     * param: context: current context of caller
     * param: dip: int for desired dp
     * return: int: scaled integer for px
     */
    public static int convertDensityPixel(int dip, Context context)
    {
    	// Truncates toward zero, so at density 1.5, 10 dip gives 15 px and 3 dip gives 4 (from
    	// 4.5).
    	return (int)(dip * context.getApplicationContext().getResources().getDisplayMetrics().density);
    }


    public static void LogError(String method, Exception exc) {

        try {

            String msg = "";
            msg = method + ":" + exc.getMessage();

            if (LOGLEVEL >= 5) {

                LogError(msg);
            }

        } catch (Exception exc2) {
        }
    }



    private static void LogError(String msg) {

        Log.e("YP", msg);

    }

    public static void LogDebug(String msg) {

        if (LOGLEVEL >= 2) {

            Log.d("YP", msg);
        }
    }


    public static void LogWarning(String msg) {

        if (LOGLEVEL >= 4) {

            Log.w("YP", msg);
        }

    }

    public static void LogVerbose(String msg) {

        if (LOGLEVEL >= 3) {

            Log.v("YP", msg);
        }

    }

    public static void CopyStream(InputStream is, OutputStream os)
    {
        // A read or write failure ends the copy silently, and unlike copy no exception reaches the
        // caller. Neither stream is closed.
        try {

            byte[] buffer = new byte[1024];

            while (true) {
                int count = is.read(buffer, 0, buffer.length);
                if (count == -1)
                    break;
                os.write(buffer, 0, count);
            }

        } catch (Exception ignored){
        }
    }


    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    public static final int IO_BUFFER_SIZE = 4 * 1024; // 4k

    /**
     * Holds the whole stream in memory until end of stream, and the stream is left open.
     */
    /**
     * The cache file for a typed query: the text is URL-encoded, with "." as %2E, so a separator
     * or ".." in it cannot reach outside dir.
     */
    public static File cacheFile(File dir, String text) throws UnsupportedEncodingException {
        return new File(dir, URLEncoder.encode(text, "UTF-8").replace(".", "%2E"));
    }

    public static final byte[] readInputStream(InputStream is) throws IOException {
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }

    /**
     * A time left in seconds as "h:mm:ss", with the whole days before it ("2d 3:05:09"); "0:00:00"
     * once nothing is left.
     */
    public static String formatDuration(int seconds) {
        int left = Math.max(seconds, 0);
        String time = String.format(java.util.Locale.US, "%d:%02d:%02d", left / 3600 % 24, left / 60 % 60, left % 60);
        return left >= 86400 ? (left / 86400) + "d " + time : time;
    }

    /**
     * Sends the user to the older sign-in screen, telling why (caption); what waits for the
     * sign-in (pendingUri, a photo to upload) is the caller's to resume once signed in.
     */
    public static void loginToYP(android.app.Activity activity, String caption, String pendingUri) {
        android.widget.Toast.makeText(activity, caption, android.widget.Toast.LENGTH_LONG).show();
        activity.startActivity(new android.content.Intent(activity, com.pelnonix.android.ypmobile.UserLoginActivity.class));
    }

    public static String getTime(EventDetails eventDetails){
    	Date testDate;
    	String returnDate = null;
		try {
			// If parsing fails, the stack trace is printed and null is returned.
			testDate = fromFormat.parse(eventDetails.getStartTime());
	    	returnDate = toFormat.format(testDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return returnDate;
    }
    
    public static String getTimehm(String StartTime){
    	Date testDate;
    	String returnDate = null;
		try {
			testDate = fromFormat2.parse(StartTime);
	    	returnDate = toFormat2.format(testDate);
		} catch (ParseException e) {

			e.printStackTrace();
		}
		return returnDate;
    }
    
    public static String getMMMDDYYYY(String inputTime){
    	Date testDate;
    	String returnDate = null;
    	try {
    		testDate = fromFormat.parse(inputTime);
    		Time time = new Time();
    		time.set(testDate.getTime());
    		// Time.set uses the device's default zone. The output is weekday, two spaces, month
    		// abbreviation, space-padded day, then year.
    		returnDate = time.format("%a  %b %e %Y");
    	} catch (ParseException e) {
    		e.printStackTrace();
    	}
    	return returnDate;
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss Z" time as M/d/yyyy in the device's zone, e.g. "2014-03-07 18:20:00
     * -0800" gives "3/7/2014"; null when it does not parse.
     */
    public static String convertYYYYMMddHHmmssZ_To_MDYYYY(String inputTime) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse(inputTime);
            return new SimpleDateFormat("M/d/yyyy", Locale.US).format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The launcher intent that opens the app at its root from outside an activity (a
     * notification, a widget, a service), naming the component that built it under "source".
     */
    public static Intent createCommonRootIntent(Context context, Object source) {
        Intent intent = AppUtil.getAppIntent(context, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("source", source.getClass().getName());
        return intent;
    }

    /**
     * The gen-1 name of LoginUtil.uriEncodeParams: "name=value" pairs, form-encoded, joined by "&".
     */
    public static String uriEncodeParams(Map<String, String> params) {
        return LoginUtil.uriEncodeParams(params);
    }

    /**
     * The gen-1 name of LoginUtil.generateSigV1: the sign-in server's request signature.
     */
    public static String YPGenerateSigV1(String urlPath, String secret, Map<String, String> params) {
        return LoginUtil.generateSigV1(urlPath, secret, params);
    }
}
