/*
 * Fetches weather for a coordinate pair from a host URL held in a string resource and turns the
 * XML reply into a Bundle of nested Bundles. download builds the query, runs a GET through
 * YPHttpClient and hands the response stream to parseWeatherData. That method walks the document
 * with one pull parser shared by the helpers for the currentconditions, forecast and local
 * sections. Each helper starts on its section's start tag and returns on the matching end tag, so
 * the caller's loop resumes after that section. Values are stored as trimmed strings under the key
 * constants declared below.
 */
package com.pelnonix.android.ypmobile.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import com.pelnonix.android.ypmobile.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Weather {

  /**
   * LOCAL is both the bundle key for the local section and the element name matched in
   * parseWeatherData and parseLocal.
   */
  public static final String LOCAL = "local";
  public static final String L_STATECODE = "l_adminarea_code";
  public static final String L_STATE = "l_adminarea";
  public static final String L_CITY = "l_city";
  public static final String L_ZIP = "l_primarypostalcode";
  public static final String L_TIME = "l_time";

  public static final String CURRENT_CONDITIONS = "currentconditions";
  public static final String CC_HUMIDITY = "cc_humidity";
  public static final String CC_OBSERVATIONTIME = "cc_observationtime";
  public static final String CC_FEELSLIKE = "cc_realfeel";
  public static final String CC_TEMPERATURE = "cc_temperature";
  public static final String CC_WEATHERICON = "cc_weathericon";
  public static final String CC_WEATHERTEXT = "cc_weathertext";

  /**
   * The FORECAST bundle holds F_URL plus one child bundle per day, keyed by the day's number
   * attribute; each day bundle uses the remaining F_ keys.
   */
  public static final String FORECAST = "forecast";
  public static final String F_URL = "f_url";
  public static final String F_DAYCODE = "f_daycode";
  public static final String F_OBSDATE = "f_obsdate";
  public static final String F_DAY_URL = "f_day_url";
  public static final String F_HIGHTEMP = "f_hightemperature";
  public static final String F_LOWTEMP = "f_lowtemperature";
  public static final String F_WEATHERICON = "f_weathericon";

  /**
   * Connects to the weather service, downloads the weather data, parses it into a bundle, and
   * returns the data.
   * 
   * @param context The context element used to pull resources.
   * @param latitude The latitude to base the forecast on.
   * @param longitude The longitude to base the forecast on.
   * @return The data if successfully downloaded and parsed, null otherwise.
   * @throws IOException if the connection to the webservice fails.
   * @throws InterruptedException if the thread is interrupted while waiting.
   */
  public static Bundle download(Context context, double latitude, double longitude) throws IOException, InterruptedException {
    String hostURL =  context.getString(R.string.WEATHER_HOST);
    StringBuilder builder = new StringBuilder(hostURL);
    
    // metric=0 is fixed; latitude and longitude are appended with Java's default double
    // formatting, so -118.25 becomes "-118.25".
    builder.append("?metric=0");
    builder.append("&slat=");
    builder.append(latitude);
    builder.append("&slon=");
    builder.append(longitude);
    HttpGet httpGet = new HttpGet(builder.toString());
    HttpClient httpClient = new YPHttpClient();
    // execute sits outside the try, so a failure here propagates as IOException without reaching
    // the abort in the finally block.
    HttpResponse httpResponse = httpClient.execute(httpGet);
    boolean completed = false;
    try {
      // Sleeping for one millisecond throws InterruptedException if the thread has already been
      // interrupted, so an interrupted caller stops here and the request is aborted.
      Thread.sleep(1);

      HttpEntity httpEntity = httpResponse.getEntity();

      InputStream inputStream = httpEntity.getContent();

      Bundle data = parseWeatherData(inputStream);

      inputStream.close();
      // parseWeatherData returns null instead of throwing on bad XML, so a null result still
      // counts as completed; only exceptions from the sleep or from getting or closing the stream
      // reach the abort.
      completed = true;

      return data;
    } finally {
      if (!completed) {
        httpGet.abort();
      }
    }
  }

  private static Bundle parseWeatherData(InputStream inputStream) {
    try {
      Bundle bundle = new Bundle();
      
      boolean isParsingComplete = false;
      boolean hasCurrentConditions = false;
      boolean hasForecast = false;
      boolean hasLocal = false;

      XmlPullParser xpp = Xml.newPullParser();
      // A null encoding lets the parser detect the encoding from the stream.
      xpp.setInput(inputStream, null);

      xpp.next();
      String name = xpp.getName();
      // The first event must be the adc_database start tag; anything else makes require throw,
      // which the catch below turns into a null result.
      xpp.require(XmlPullParser.START_TAG, null, "adc_database");

      while (!isParsingComplete) {
        int eventType = xpp.next();
        if (eventType == XmlPullParser.END_DOCUMENT) {
          isParsingComplete = true;
        } else if (eventType == XmlPullParser.START_TAG) {
          String startTag = xpp.getName();
          // Sections are matched case-insensitively here, but each helper's require compares the
          // name exactly, so a section tag must be spelled in lowercase.
          if (CURRENT_CONDITIONS.equalsIgnoreCase(startTag)) {
            Bundle currentConditions = new Bundle();
            // A second section with the same name replaces the earlier bundle under this key.
            bundle.putBundle(CURRENT_CONDITIONS, currentConditions);
            parseCurrentConditions(xpp, currentConditions);
            hasCurrentConditions = true;
          } else if (FORECAST.equalsIgnoreCase(startTag)) {
            Bundle forecast = new Bundle();
            bundle.putBundle(FORECAST, forecast);
            parseForecast(xpp, forecast);
            hasForecast = true;
          } else if (LOCAL.equalsIgnoreCase(startTag)) {
            Bundle local = new Bundle();
            bundle.putBundle(LOCAL, local);
            parseLocal(xpp, local);
            hasLocal = true;
          }
        }
        
        // Once all three sections are read, the rest of the document is left unread.
        if (hasCurrentConditions && hasForecast && hasLocal) {
          break;
        }
      }
      
      // Validate
      if (validateWeatherData(bundle)) {
        return bundle;
      }
    } catch (Exception e) {
      // Any parse failure, such as a malformed document or a section tag in an unexpected place,
      // ends here and yields null.
      e.printStackTrace();
    }
    return null;
  }

  private static void parseCurrentConditions(XmlPullParser xpp, Bundle bundle) throws XmlPullParserException, IOException {
    int eventType = xpp.getEventType();

    String name = xpp.getName();
    xpp.require(XmlPullParser.START_TAG, null, CURRENT_CONDITIONS);

    // The loop has no end-of-document exit; a document that ends before the closing tag makes next
    // throw, and the exception reaches parseWeatherData's catch.
    while (true) {
      eventType = xpp.next();
      if (eventType == XmlPullParser.END_TAG && CURRENT_CONDITIONS.equalsIgnoreCase(xpp.getName())) {
        return;
      } else if (eventType == XmlPullParser.START_TAG) {
        String startTag = xpp.getName();
        if ("humidity".equalsIgnoreCase(startTag)) {
          // nextText reads the element's text and leaves the parser on its end tag; an element
          // holding child elements makes it throw.
          bundle.putString(CC_HUMIDITY, xpp.nextText().trim());
        } else if ("observationtime".equalsIgnoreCase(startTag)) {
          bundle.putString(CC_OBSERVATIONTIME, xpp.nextText().trim());
        } else if ("realfeel".equalsIgnoreCase(startTag)) {
          bundle.putString(CC_FEELSLIKE, xpp.nextText().trim());
        } else if ("temperature".equalsIgnoreCase(startTag)) {
          bundle.putString(CC_TEMPERATURE, xpp.nextText().trim());
        } else if ("weathericon".equalsIgnoreCase(startTag)) {
          bundle.putString(CC_WEATHERICON, xpp.nextText().trim());
        } else if ("weathertext".equalsIgnoreCase(startTag)) {
          bundle.putString(CC_WEATHERTEXT, xpp.nextText().trim());
        }
      }
    }
  }

  private static void parseForecast(XmlPullParser xpp, Bundle bundle) throws XmlPullParserException, IOException {
    int eventType = xpp.getEventType();

    String name = xpp.getName();
    xpp.require(XmlPullParser.START_TAG, null, FORECAST);

    while (true) {
      eventType = xpp.next();
      if (eventType == XmlPullParser.END_TAG && FORECAST.equalsIgnoreCase(xpp.getName())) {
        return;
      } else if (eventType == XmlPullParser.START_TAG) {
        String startTag = xpp.getName();
        if ("day".equalsIgnoreCase(startTag)) {
          String number = xpp.getAttributeValue(null, "number");
          Bundle day = new Bundle();
          // Each day is keyed by its number attribute, so validateWeatherData's check for "1"
          // needs a day numbered 1; a repeated number replaces the earlier day.
          bundle.putBundle(number, day);
          parseForecastDay(xpp, day);
        } else if ("url".equalsIgnoreCase(startTag)) {
          // Only a url directly inside forecast reaches here; a url inside a day is consumed by
          // parseForecastDay.
          bundle.putString(F_URL, xpp.nextText().trim());
        }
      }
    }
  }
  
  private static void parseForecastDay(XmlPullParser xpp, Bundle bundle) throws XmlPullParserException, IOException {
    int eventType = xpp.getEventType();

    String name = xpp.getName();
    xpp.require(XmlPullParser.START_TAG, null, "day");

    while (true) {
      eventType = xpp.next();
      if (eventType == XmlPullParser.END_TAG && "day".equalsIgnoreCase(xpp.getName())) {
        return;
      } else if (eventType == XmlPullParser.START_TAG) {
        String startTag = xpp.getName();
        if ("daycode".equalsIgnoreCase(startTag)) {
          bundle.putString(F_DAYCODE, xpp.nextText().trim());
        } else if ("obsdate".equalsIgnoreCase(startTag)) {
          bundle.putString(F_OBSDATE, xpp.nextText().trim());
        } else if ("url".equalsIgnoreCase(startTag)) {
          bundle.putString(F_DAY_URL, xpp.nextText().trim());
        } else if ("daytime".equalsIgnoreCase(startTag)) {
          // Daytime children are read by the following iterations
        } else if ("nighttime".equalsIgnoreCase(startTag)) {
          // Night-time values are skipped
          while (true) {
            eventType = xpp.next();
            if (eventType == XmlPullParser.END_TAG && "nighttime".equalsIgnoreCase(xpp.getName())) {
              break;
            }
          }
        } else if ("hightemperature".equalsIgnoreCase(startTag)) {
          // Because daytime children are read in this loop, these keys hold daytime values; if a
          // tag appears more than once in a day, the later value wins.
          bundle.putString(F_HIGHTEMP, xpp.nextText().trim());
        } else if ("lowtemperature".equalsIgnoreCase(startTag)) {
          bundle.putString(F_LOWTEMP, xpp.nextText().trim());
        } else if ("weathericon".equalsIgnoreCase(startTag)) {
          bundle.putString(F_WEATHERICON, xpp.nextText().trim());
        }
      }
    }
  }

  private static void parseLocal(XmlPullParser xpp, Bundle bundle) throws XmlPullParserException, IOException {
    int eventType = xpp.getEventType();

    String name = xpp.getName();
    xpp.require(XmlPullParser.START_TAG, null, LOCAL);

    while (true) {
      eventType = xpp.next();
      if (eventType == XmlPullParser.END_TAG && LOCAL.equalsIgnoreCase(xpp.getName())) {
        return;
      } else if (eventType == XmlPullParser.START_TAG) {
        String startTag = xpp.getName();
        if ("adminArea".equalsIgnoreCase(startTag)) {
          // The attribute is read first because nextText moves the parser off the start tag, and
          // attributes are only available while the parser is on it.
          String code = xpp.getAttributeValue(null, "code");
          bundle.putString(L_STATECODE, code);
          bundle.putString(L_STATE, xpp.nextText().trim());
        } else if ("city".equalsIgnoreCase(startTag)) {
          bundle.putString(L_CITY, xpp.nextText().trim());
        } else if ("primaryPostalCode".equalsIgnoreCase(startTag)) {
          bundle.putString(L_ZIP, xpp.nextText().trim());
        } else if ("time".equalsIgnoreCase(startTag)) {
          bundle.putString(L_TIME, xpp.nextText().trim());
        }
      }
    }
  }

  /**
   * Returns true only when all three sections exist and forecast holds a day keyed "1"; the values
   * inside them are not checked, so empty bundles pass.
   */
  private static boolean validateWeatherData(Bundle bundle) {
    boolean validate = false;

    Bundle currentConditions = bundle.getBundle(CURRENT_CONDITIONS);
    Bundle forecast = bundle.getBundle(FORECAST);
    Bundle local = bundle.getBundle(LOCAL);

    if (currentConditions != null && forecast != null && local != null) {
      Bundle day1 = forecast.getBundle("1");
      validate = (day1 != null);
    }

    return validate;
  }
}
