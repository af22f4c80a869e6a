package com.pelnonix.android.ypmobile;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Xml;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.geolocation.LocationUtil;
import com.pelnonix.android.ypmobile.util.Utilities;
import com.pelnonix.android.ypmobile.util.YPHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This download service is started by the widget's repeating alarm and polls the OPIS network to
 * determine the latest gas station prices.  The downloaded pricing is saved and the widgets are
 * updated once the download completes.
 */
public class GasWidgetService extends Service implements Runnable {
	
	private static final String CUSTOMER_TOKEN = "YOUR_CUSTOMER_TOKEN";
	/**
	 * A ticket is reused for 23 hours (82,800,000 ms) after it is fetched, for as long as this
	 * service instance lives.
	 */
	private static final long EXPIRATION_TIME = 23 * AlarmManager.INTERVAL_HOUR;
	/** The OPIS service, on the host the debug settings name (the stand-in server by default). */
	private static String networkUrl() {
		return Data.debugSettings().opisUrl().get() + "/RealtimePriceService/RealtimePriceService.asmx/";
	}

	private String m_userTicket;
	private long m_userTicketExpiration;
	private Thread m_thread;

	/** Required by Service */
	@Override
	public IBinder onBind(Intent intent) {
		// not used for this service
		return null;
	}

	/** Called whenever a wakeup alarm broadcast is delivered */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only one download runs at a time. Start commands that arrive while it runs are dropped.
		if (m_thread == null) {
			// spin off a background thread to make network requests and determine the status
			m_thread = new Thread(this);
			m_thread.start();
		}
		// If the service is killed, it is not restarted; the next alarm starts it again.
		return START_NOT_STICKY;
	}

	/** Specific code that runs in the background thread on command */
	@Override
	public void run() {
		try {
			Location location = getBestLastKnownLocation();

			// bail if no location is available
			if (location == null) { return; }
			
			// check if a new user ticket is needed
			if (m_userTicket == null || System.currentTimeMillis() > m_userTicketExpiration) {
				m_userTicket = authenticateCustomerToken();
				m_userTicketExpiration = System.currentTimeMillis() + EXPIRATION_TIME;
			}

			// make network requests to get the XML data
			String gasData = getGasPrices(m_userTicket, location);

			// if data was retrieved successfully, save it so the widget provider can immediately use the result
			saveGasPriceData(this, gasData);

			// request an update of the widget to reflect the latest gas data
			new GasWidgetProvider().manuallyUpdateWidget(this);
		} catch (Exception ex) {
			// failures on the background thread are only logged
			ex.printStackTrace();
		} finally {
			// Cleared even after a failure, so that the next alarm can start a new download.
			m_thread = null;
		}
	}

	/**
	 * Examines all location providers to determine the best location
	 */
	private Location getBestLastKnownLocation() {
		Location bestLocation = null;
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		for (String provider : providers) {
			// May return null for providers that have no fix. The first non-null fix is taken and
			// then compared against the rest.
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				if (bestLocation == null) {
					bestLocation = location;
				} else if (LocationUtil.isBetterLocation(location, bestLocation)) {
					bestLocation = location;
				}
			}
		}
		return bestLocation;
	}

	/**
	 * Requests an authentication ticket for the app customer token
	 */
	public static String authenticateCustomerToken() throws IOException, InterruptedException, XmlPullParserException {
		// encode the customer token for the URI query string
		String encodedToken = android.net.Uri.encode(CUSTOMER_TOKEN);
		
		// service.asmx/Authenticate?CustomerToken=string

		HttpGet httpGet = new HttpGet(networkUrl() + "Authenticate?CustomerToken=" + encodedToken);
		HttpClient httpClient = new YPHttpClient();
		HttpResponse httpResponse = httpClient.execute(httpGet);
		// Thread.sleep throws InterruptedException if the thread was interrupted, which aborts the
		// request before the body is read.
		Thread.sleep(1);
		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream inputStream = httpEntity.getContent();
		byte[] responseData = Utilities.readInputStream(inputStream);
		inputStream.close();
		// An error answer is no ticket, even when its body is a <string> fault.
		if (httpResponse.getStatusLine().getStatusCode() != 200)
			throw new IOException("Authenticate failed: " + httpResponse.getStatusLine());

		return parseUserTicket(new ByteArrayInputStream(responseData));
	}

	/** Parses the user ticket from the xml response */
	public static String parseUserTicket(InputStream inputStream) throws IOException, XmlPullParserException {
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(inputStream, null);
		xpp.nextTag();
		// The response root must be a "string" element; anything else throws
		// XmlPullParserException.
		xpp.require(XmlPullParser.START_TAG, null, "string");
		String userTicket = xpp.nextText().trim();
		return userTicket;
	}

	/** Requests the latest station price info from OPIS given the current location and user ticket */
	public static String getGasPrices(String userTicket, Location location) throws IOException, InterruptedException {
		// ** Gets Station prices. **
		// service.asmx/GetLatLongSortedWithDistanceResults?UserTicket=string&Latitude=double&Longitude=double&UserLatitude=double&UserLongitude=double&Distance=int&isFilteredByDistance=boolean&SortByProduct=string

		// encode the user ticket for the URI query string
		String encodedTicket = android.net.Uri.encode(userTicket);
		
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// The search center and the user position are both taken from the same fix.
		double userLatitude = location.getLatitude();
		double userLongitude = location.getLongitude();

		// TODO sort by chosen FuelType
		String query = networkUrl() + "GetLatLongSortedWithDistanceResults?UserTicket=" + encodedTicket
				+ "&Latitude=" + latitude + "&Longitude=" + longitude
				+ "&UserLatitude=" + userLatitude + "&UserLongitude=" + userLongitude
				+ "&Distance=50&isFilteredByDistance=true&SortByProduct=" + "Unleaded";
		HttpGet httpGet = new HttpGet(query);
		HttpClient httpClient = new YPHttpClient();
		HttpResponse httpResponse = httpClient.execute(httpGet);
		Thread.sleep(1);
		HttpEntity httpEntity = httpResponse.getEntity();
		InputStream inputStream = httpEntity.getContent();
		byte[] responseData = Utilities.readInputStream(inputStream);
		// Decoded with the platform default charset.
		String responseText = new String(responseData);
		inputStream.close();
		// An error answer (an expired ticket, a server fault) is no price data to save.
		if (httpResponse.getStatusLine().getStatusCode() != 200)
			throw new IOException("Gas prices request failed: " + httpResponse.getStatusLine());

		return responseText;
	}

	/** Writes the supplied gas station price data to private app storage */
	public static void saveGasPriceData(Context context, String data) {
		// for simplicity just use shared preferences to persist the single data string
		SharedPreferences prefs = context.getSharedPreferences("gaswidget", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("data", data);
		// commit() writes synchronously, so the data is stored before manuallyUpdateWidget reads
		// it back.
		edit.commit();
	}

	/** Loads the last updated gas station price data */
	public static String loadGasPriceData(Context context) {
		// for simplicity just use shared preferences to retrieve the single data string
		SharedPreferences prefs = context.getSharedPreferences("gaswidget", Context.MODE_PRIVATE);
		// Returns null until the first save.
		return prefs.getString("data", null);
	}

}
