/*
 * Fetches gas station price lists from a remote price service on background threads and hands the
 * parsed results to a caller's UI thread. The single shared instance keeps one auth token. Token
 * fetches run on a one-thread executor, store the token and its expiry in volatile fields, and
 * wake waiting searches through a lock and condition. Each search runs on a three-thread pool. It
 * first renews or waits for the token, then sends a GET with the token as UserTicket, parses the
 * XML with GasStationResults.parseFromXml and posts a CallHandler through Activity.runOnUiThread
 * to call the matching ResponseHandler method. Lat/long searches return a handle whose cancel()
 * stops results from being posted.
 */
package com.pelnonix.android.ypmobile.gas;

import android.app.Activity;
import android.net.Uri;

import com.pelnonix.android.ypmobile.data.Data;
import com.pelnonix.android.ypmobile.gas.GasStationDetails.GasTypes;
import com.pelnonix.android.ypmobile.util.HttpRequest;
import com.pelnonix.android.ypmobile.util.YPHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GasStationRequestManager {

	/**
	 * Callbacks run on the caller activity's UI thread, never on the worker thread that made the
	 * request; each search ends with at most one of them.
	 */
	public interface ResponseHandler {
		void onError();
		void onCityStateSortedResults(GasStationResults results);
		void onLatLongRadiusSortedResults(GasStationResults results);
	}

	/**
	 * Selects which ResponseHandler method CallHandler.run invokes, so one Runnable type can carry
	 * any of the three callbacks.
	 */
	private static enum CallbackFunc {
		Cb_onError,
		Cb_onCityStateSortedResults,
		CB_onLatLongRadiusSortedResults
	}

	/**
	 * Posted through runOnUiThread to move a callback from a pool thread to the UI thread;
	 * m_results stays null for the error case.
	 */
	private class CallHandler implements Runnable {

		CallHandler(ResponseHandler handler, CallbackFunc cbFunc) {
		    m_handler = handler;
			m_cbFunc = cbFunc;
		}

		CallHandler(ResponseHandler handler, CallbackFunc cbFunc, GasStationResults results) {
		    m_handler = handler;
		    m_cbFunc = cbFunc;
		    m_results = results;
		}

		public void run() {
		    switch (m_cbFunc) {
            case Cb_onError:
                m_handler.onError();
                break;
            case Cb_onCityStateSortedResults:
                m_handler.onCityStateSortedResults(m_results);
                break;
            case CB_onLatLongRadiusSortedResults:
                m_handler.onLatLongRadiusSortedResults(m_results);
                break;
            }
		}

		ResponseHandler m_handler;
		CallbackFunc m_cbFunc;
		GasStationResults m_results;
	}

	/**
	 * Bundles the HTTP client passed to HttpRequest with the activity used for runOnUiThread and
	 * the handler that receives the outcome.
	 */
	private class Request extends HttpRequest {
	    protected Request(HttpClient client, Activity caller, ResponseHandler handler) {
	        super(client);
	        m_caller = caller;
	        m_handler = handler;
	    }
	    protected Activity m_caller;
	    protected ResponseHandler m_handler;

	    protected static final String API_KEY = "YOUR_CUSTOMER_TOKEN";
	}

	/**
	 * Reports only through m_authToken, m_tokenExpiry and m_authTokenReady rather than callbacks,
	 * which is why it passes a null caller and handler.
	 */
	private class AuthTokenRequest extends Request implements Runnable {

		public AuthTokenRequest(HttpClient client) {
		    super(client, null, null);
		}

		public void run() {
			StringBuilder url = new StringBuilder();
			url.append(Data.debugSettings().opisUrl().get()).append("/RealtimePriceService/RealtimePriceService.asmx/Authenticate?");
			url.append("CustomerToken=").append(Uri.encode(API_KEY));
			String respText = execHttpRequest(url.toString(), HttpMethod.Get, null);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// If the parser does not support this feature, the exception is ignored and parsing
			// goes on without it.
			try {
				// Reject DOCTYPE declarations so the response can't pull in external entities
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				// A null response or a document without a text <string> node leaves the token
				// unchanged and signals nothing, so waiting searches fall through to their
				// timeouts.
				if (respText != null) {
					Document dom = db.parse(new ByteArrayInputStream(respText.getBytes()));
					NodeList tokenNodes = dom.getElementsByTagName("string");
					if (tokenNodes.getLength() > 0) {
						Node tokenNode = tokenNodes.item(0);
						if (tokenNode.hasChildNodes()) {
							Node tokenData = tokenNode.getFirstChild();
							if (tokenData.getNodeType() == Node.TEXT_NODE) {
								m_authToken = tokenData.getNodeValue();
								// Expiry is in whole seconds since the epoch, 23 hours (82,800 s)
								// ahead: a token stored at 1,000,000 s expires at 1,082,800 s.
								m_tokenExpiry = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000
										+ 23 * 60 * 60;
								// Token and expiry are written before the signal, so a woken
								// waiter reads the new values; signalAll needs the lock held and
								// wakes every waiting search, not just one.
								m_authTokenLock.lock();
								m_authTokenReady.signalAll();
								m_authTokenLock.unlock();
							}
						}
					}
				}
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			} catch (IOException e) {
			}
		}
	}

	private class CityStateSortedRequest extends Request implements Runnable {

		public CityStateSortedRequest(HttpClient client, Activity caller, ResponseHandler handler, String city,
		        String state, GasTypes sortType) {
		    super(client, caller, handler);
		    m_city = city;
		    m_state = state;
		    m_sortType = sortType;
		}

		public void run() {
			// m_tokenExpiry starts at 0, so until a fetch succeeds every search clears the token
			// and queues another fetch behind the earlier ones.
			if (m_tokenExpiry < Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000) {
			    m_authToken = null;
			    m_authExec.execute(new AuthTokenRequest(new YPHttpClient()));
			}
			if (m_authToken == null) {
			    m_authTokenLock.lock();
			    try {
			        // If the first 2-second wait times out with still no token, one more fetch is
			        // queued and the search waits again; a timeout there reports an error. A token
			        // that arrived without a signal lets the search continue.
			        if (!m_authTokenReady.await(2, TimeUnit.SECONDS) && m_authToken == null) {
			            m_authExec.execute(new AuthTokenRequest(new YPHttpClient()));
			            if (!m_authTokenReady.await(2, TimeUnit.SECONDS)) {
	                        m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.Cb_onError));
	                        return;
			            }
			        }
			    } catch (InterruptedException e) {
                    m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.Cb_onError));
                    return;
			    } finally {
			        // Unlocking in finally covers both the early error returns and the normal
			        // path.
			        m_authTokenLock.unlock();
			    }
			}
			// Copied to a local because another search can clear the volatile field after it is
			// checked here.
			String authToken = m_authToken;
			if (authToken == null) {
			    m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.Cb_onError));
			    return;
			}
			String encodedTicket = Uri.encode(authToken);
			StringBuilder url = new StringBuilder();
			url.append(Data.debugSettings().opisUrl().get()).append("/RealtimePriceService/RealtimePriceService.asmx/GetCityStateSortedResults?");
			url.append("UserTicket=").append(encodedTicket).append("&");
			url.append("City=").append(Uri.encode(m_city)).append("&");
			url.append("State=").append(Uri.encode(m_state)).append("&");
			// The sort product sent is fixed as Unleaded.
			url.append("SortByProduct=").append("Unleaded");
			String respText = execHttpRequest(url.toString(), HttpMethod.Get, null);
			if (respText == null) {
			    m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.Cb_onError));
			    return;
			}

            // City searches read their stations from StationPrices elements.
            GasStationResults results = GasStationResults.parseFromXml(respText, "StationPrices");
            m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.Cb_onCityStateSortedResults, results));
		}

        private String m_city;
        private String m_state;
        private GasTypes m_sortType;
	}

	/**
	 * Returns the running request so the caller can cancel it later; the search starts as soon as
	 * a pool thread is free.
	 */
	public LatLongRadiusSortedRequest getLatLongRadiusSorted(Activity caller, ResponseHandler handler, double latitude,
	        double longitude, double radius, GasTypes sortType) {
		LatLongRadiusSortedRequest gasRequest = new LatLongRadiusSortedRequest(new YPHttpClient(), caller, handler,
		    latitude, longitude, radius, sortType);
		m_exec.execute(gasRequest);
		return gasRequest;
	}

	public class LatLongRadiusSortedRequest extends Request implements Runnable {

        public LatLongRadiusSortedRequest(HttpClient client, Activity caller, ResponseHandler handler,
                double latitude, double longitude, double radius, GasTypes sortType) {
            super(client, caller, handler);
            m_latitude = latitude;
            m_longitude = longitude;
            m_radius = radius;
            m_sortType = sortType;
            m_bCancelled = false;
        }

		public void run() {
			if (m_tokenExpiry < Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000) {
			    m_authToken = null;
			    m_authExec.execute(new AuthTokenRequest(new YPHttpClient()));
			}
			if (m_authToken == null) {
			    m_authTokenLock.lock();
			    try {
			        if (!m_authTokenReady.await(2, TimeUnit.SECONDS) && m_authToken == null) {
			            m_authExec.execute(new AuthTokenRequest(new YPHttpClient()));
			            if (!m_authTokenReady.await(2, TimeUnit.SECONDS)) {
	                        m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.Cb_onError));
	                        return;
			            }
			        }
			    } catch (InterruptedException e) {
	                m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.Cb_onError));
	                return;
			    } finally {
			        m_authTokenLock.unlock();
			    }
			}
			// cancel() does not interrupt the wait or the HTTP call, so the flag is checked after
			// each slow step: the token wait, the request and the parse. A callback already posted
			// still runs.
			if (m_bCancelled) {
			    return;
			}
			String authToken = m_authToken;
			if (authToken == null) {
			    m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.Cb_onError));
			    return;
			}
			String encodedTicket = Uri.encode(authToken);
			StringBuilder url = new StringBuilder();
			url.append(Data.debugSettings().opisUrl().get()).append("/RealtimePriceService/RealtimePriceService.asmx/GetLatLongSortedWithDistanceResults?");
			url.append("UserTicket=").append(encodedTicket).append("&");
			// Numbers use a point separator without grouping, whatever the default locale, with
			// at least one fraction digit and no rounding. For example, 34 becomes "34.0" and
			// -118.24368 stays "-118.24368".
			NumberFormat numFmt = NumberFormat.getNumberInstance(Locale.US);
			numFmt.setMinimumIntegerDigits(1);
			numFmt.setMinimumFractionDigits(1);
			numFmt.setMaximumFractionDigits(340);
			numFmt.setGroupingUsed(false);
			url.append("Latitude=").append(Uri.encode(numFmt.format(m_latitude))).append("&");
			url.append("Longitude=").append(Uri.encode(numFmt.format(m_longitude))).append("&");
			// The radius goes out as "distance" with filtering on, and the same coordinates are
			// sent both as the search point and as the user position.
			url.append("distance=").append(Uri.encode(numFmt.format(m_radius))).append("&");
			url.append("isFilteredByDistance=").append("True").append("&");
			url.append("UserLatitude=").append(Uri.encode(numFmt.format(m_latitude))).append("&");
			url.append("UserLongitude=").append(Uri.encode(numFmt.format(m_longitude))).append("&");
			url.append("SortByProduct=").append("Unleaded");
			String respText = execHttpRequest(url.toString(), HttpMethod.Get, null);
			if (m_bCancelled) {
			    return;
			}
			if (respText == null) {
			    m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.Cb_onError));
			    return;
			}

            // Lat/long searches read their stations from StationPricesByLatLong elements.
            GasStationResults results = GasStationResults.parseFromXml(respText, "StationPricesByLatLong");
            if (m_bCancelled) {
                return;
            }

            m_caller.runOnUiThread(new CallHandler(m_handler, CallbackFunc.CB_onLatLongRadiusSortedResults, results));
		}

		public void cancel() {
		    m_bCancelled = true;
		}

		private double m_latitude;
        private double m_longitude;
        private double m_radius;
        private GasTypes m_sortType;
		/**
		 * Volatile so that a cancel() from the UI thread is seen by the pool thread running run().
		 */
		private volatile boolean m_bCancelled;
	}

	/**
	 * Runs once when the class loads, through s_requestManager, and queues the first token fetch
	 * right away.
	 */
	private GasStationRequestManager() {
		m_authExec.execute(new AuthTokenRequest(new YPHttpClient()));
	}

	/**
	 * Unlike the lat/long search, this returns no handle, so the search cannot be cancelled.
	 */
	public void getCityStateSorted(Activity caller, ResponseHandler handler, String city, String state,
	        GasTypes sortType) {
		m_exec.execute(new CityStateSortedRequest(new YPHttpClient(), caller, handler, city, state, sortType));
	}

	public static GasStationRequestManager getInstance() {
		return s_requestManager;
	}

    private volatile String m_authToken = null;
	/**
	 * Seconds since the epoch, in GMT; 0 means no token has been fetched yet.
	 */
	private volatile long m_tokenExpiry = 0;
	private Lock m_authTokenLock = new ReentrantLock();
	private Condition m_authTokenReady = m_authTokenLock.newCondition();
	/**
	 * A search waiting for a token keeps its pool thread, so token fetches run on their own
	 * thread and never queue behind waiting searches.
	 */
	private ExecutorService m_exec = Executors.newFixedThreadPool(3);
	/**
	 * A single thread makes token fetches run one at a time, in the order they were queued.
	 */
	private ExecutorService m_authExec = Executors.newSingleThreadExecutor();

	private static final GasStationRequestManager s_requestManager = new GasStationRequestManager();

	private static final String TAG = "com.pelnonix.android.ypmobile.gas.DealRequestManager";
}
