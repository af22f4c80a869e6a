/*
 * Sends GET, POST and DELETE requests through a new YPHttpClient per call. GET text can be served
 * from and saved to a URL cache. POST sends the cookies recorded for the request host and records
 * any Set-Cookie values it gets back. POST and DELETE return a Bundle holding the status code and
 * the body.
 */
package com.pelnonix.android.ypmobile.util;

import android.os.Bundle;

import com.pelnonix.android.ypmobile.YPApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {

	/**
	 * With cache true, a cached body for the exact URL is returned and no request is made; headers
	 * are only sent when the request actually goes out.
	 */
	public static String executeHttpGet(String url,
			ArrayList<NameValuePair> headers, boolean cache) throws IOException,
			InterruptedException {

		String getResult = cache ? getFromCache(url) : null;

		if (getResult == null) {
			HttpGet get = new HttpGet(url);

			if (headers != null) {
				for (NameValuePair obj : headers) {
					get.addHeader(obj.getName(), obj.getValue());
				}
			}
			
			HttpClient client = new YPHttpClient();

			HttpResponse response = client.execute(get);
			// Sleeping one millisecond throws InterruptedException if the thread was interrupted
			// during the request, so a cancelled caller stops before reading the body.
			Thread.sleep(1);
			HttpEntity ent = response.getEntity();
			
			getResult = EntityUtils.toString(ent);
			
			// A non-200 body is still returned to the caller, but it is never cached.
			storeIntoCache(response, url, getResult, cache);
		} else if (YPApplication.getApplication().isDebugMode() &&
		           url.contains("v2/autosuggest/menus")) {
		    YPLog.i("autoSuggest", "in NetworkHelper.executeHttpGet(), used cached data for following url request:\n"+url);
		}

		return getResult;
	}

    /**
     * Returns the raw body bytes, with no extra headers and no cache.
     */
    public static byte[] httpGet(String url) throws IOException,
            InterruptedException {

            HttpGet get = new HttpGet(url);

            HttpClient client = new YPHttpClient();

            HttpResponse response = client.execute(get);
            Thread.sleep(1);
            HttpEntity ent = response.getEntity();

            byte[] byteData = EntityUtils.toByteArray(ent);
            return byteData;
    }

	public static Bundle executeHttpPost(String url,
			ArrayList<NameValuePair> postData, ArrayList<NameValuePair> headers)
			throws ClientProtocolException, IOException {

		HttpPost post = new HttpPost(url);

        try {
            // The host's recorded cookies are joined as name=value; pairs, so cookies a=1 and b=2
            // become the single header a=1;b=2;.
            final JSONObject cookies = RecordKeeper.getInstance().getCookies(post.getURI().getHost());
            StringBuilder cookieStringBuilder = new StringBuilder();

            if (cookies != null) {
                Iterator<String> keys = cookies.keys();

                while (keys.hasNext()) {
                    final String key = keys.next();

                    cookieStringBuilder.append(key).append("=").append(cookies.getJSONObject(key).getString("value")).append(";");
                }

                if (cookieStringBuilder.length() > 0) {
                    post.addHeader("Cookie", cookieStringBuilder.toString());
                }
            }

        }catch(JSONException e){
            // A malformed cookie entry stops the header from being built, and the POST still goes
            // out with no Cookie header.
            e.printStackTrace();
        }
		
		if (headers != null) {
			for (NameValuePair obj : headers) {
				post.addHeader(obj.getName(), obj.getValue());
			}
		}
		
		// A null list becomes an empty form entity, so the POST always carries a body.
		if (postData == null) {
			postData = new ArrayList<NameValuePair>();
		} 
		
		HttpEntity ent = new UrlEncodedFormEntity(postData);
		post.setEntity(ent);
		
		HttpClient client = new YPHttpClient();

		HttpResponse response = client.execute(post);
		HttpEntity entity = response.getEntity();
		String getResult = null;
		getResult = EntityUtils.toString(entity);

		Header[] LocationHeaders = response.getHeaders("Location");
        Header[] cookies = response.getHeaders("Set-Cookie");

        //store cookies
        if (cookies != null) {
            // Each Set-Cookie value is recorded against the request host, for later POSTs to that
            // host.
            for (int i = 0; i < cookies.length; i++) {
                RecordKeeper.getInstance().setCookie(post.getURI().getHost(), cookies[i].getValue());
            }
        }
		
		// response and response_code are always present; location_header is present only if the
		// server sent a Location header, and comes from the first one.
		Bundle bundle = new Bundle();
		bundle.putString("response", getResult); // calling function can parse
													// this anyway they want
		if (LocationHeaders != null && LocationHeaders.length > 0) {
			bundle.putString("location_header",
					LocationHeaders[0].toString());
		}
		bundle.putInt("response_code", response
				.getStatusLine().getStatusCode());

		return bundle;
	}

	/**
	 * The body is consumed and discarded, so response in the returned bundle is always null and
	 * only response_code carries information.
	 */
	public static Bundle executeHttpDelete(String url,
			ArrayList<NameValuePair> headers) throws ClientProtocolException,
			IOException {
		HttpDelete delete = new HttpDelete(url);
		String getResult = null;

		if (headers != null) {
			for (NameValuePair obj : headers) {
				delete.addHeader(obj.getName(), obj.getValue());
			}
		}

		HttpClient client = new YPHttpClient();

		HttpResponse response = client.execute(delete);
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			entity.consumeContent();
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("response", getResult); // the response body is not read
		bundle.putInt("response_code", response
				.getStatusLine().getStatusCode());

		return bundle;
	}

	/**
	 * Stores nothing unless caching was requested and the status is 200; a null response is
	 * ignored.
	 */
	public static void storeIntoCache(HttpResponse response, String url,
			String getResult, boolean cache) {
		if (response != null && response.getStatusLine().getStatusCode() == 200
				&& cache) {
			UrlCacheManager.getInstance().addToCache(url, getResult);
		}
	}

	public static String getFromCache(String url) {
		return UrlCacheManager.getInstance().getFromCache(url);
	}
}
