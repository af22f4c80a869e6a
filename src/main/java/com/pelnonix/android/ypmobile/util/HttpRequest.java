/*
 * Sends a GET or POST through the HttpClient given to the constructor, with a fixed User-Agent
 * header, and returns the response body either as text or as raw bytes. Every exception, from a
 * bad URI to a network or read error, is caught and turned into an empty string or an empty array,
 * so a caller cannot tell a failure from an empty body. The status code is not examined.
 */
package com.pelnonix.android.ypmobile.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class HttpRequest {
	protected HttpClient m_client;
	public enum HttpMethod {
		Get,
		Post
	}
	public HttpRequest(HttpClient client) {
		m_client = client;
	}

	public String execHttpRequest(String uri, HttpMethod method, String body) {
		HttpRequestBase httpRequest = null;
		if (method == HttpMethod.Get) {
			httpRequest = new HttpGet();
		} else if (method == HttpMethod.Post) {
			httpRequest = new HttpPost();
		} else {
			// Should not hit here, unexpected http method
			return new String();
		}
		
		String inp = "";
		try {
			httpRequest.setURI(new URI(uri));
			// The body is attached only to a POST; a GET ignores it.
			if (body != null && httpRequest instanceof HttpPost) {
				((HttpPost) httpRequest).setEntity(new StringEntity(body));
			}
			httpRequest.addHeader("User-Agent", "YP Mobile Android/2.1");

			HttpResponse response = m_client.execute(httpRequest);
			// InputStreamReader decodes the body with the platform default charset.
			InputStreamReader isr = new InputStreamReader(response.getEntity()
					.getContent());
			BufferedReader in = new BufferedReader(isr, 8 * 1024);

			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			try {
				// readLine strips each line ending and the platform separator is appended in its
				// place, so a CRLF b comes back as a, newline, b, newline, with a trailing
				// separator.
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
			} finally {
				// Closing in finally releases the stream even when reading fails; the outer catch
				// then returns the empty string.
				in.close();
				isr.close();
			}
			inp = sb.toString();
		} catch (Exception e) {
			inp = new String();
			e.printStackTrace();
		}

		return inp;
	}

	public byte[] execBinaryHttpRequest(String uri, HttpMethod method, String body) {
		HttpRequestBase httpRequest = null;
		if (method == HttpMethod.Get) {
			httpRequest = new HttpGet();
		} else if (method == HttpMethod.Post) {
			httpRequest = new HttpPost();
		} else {
			// Should not hit here, unexpected http method
			return new byte[0];
		}
		
    	byte[] rawbytes = null;
		try {
			httpRequest.setURI(new URI(uri.toString()));
			if (body != null && httpRequest instanceof HttpPost) {
				((HttpPost) httpRequest).setEntity(new StringEntity(body));
			}
			httpRequest.addHeader("User-Agent", "YP Mobile Android/2.1");

			HttpResponse response = m_client.execute(httpRequest);
			// Reads the whole entity into memory as one array.
			rawbytes = EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			rawbytes = new byte[0];
			e.printStackTrace();
		}
		return rawbytes;
	}

	private static String TAG = "com.pelnonix.android.ypmobile.gas.HttpRequest";
}
