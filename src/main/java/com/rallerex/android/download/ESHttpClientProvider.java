package com.rallerex.android.download;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * One HTTP client for all XML API requests and downloads, which run on several threads at once,
 * and the application context that downloads are saved under.
 */
public class ESHttpClientProvider {

	private static final int TIMEOUT_MS = 30000;

	private static HttpClient _httpClient;
	private static Context _applicationContext;

	/**
	 * Created on first use; its pooled connections are shared by all threads. A connection is
	 * returned to the pool once the response body is read to the end or closed.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (_httpClient == null) {
			PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new TlsSocketFactory())
							.build());
			connections.setDefaultMaxPerRoute(8);
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(TIMEOUT_MS)
					.setSocketTimeout(TIMEOUT_MS)
					.setConnectionRequestTimeout(TIMEOUT_MS)
					.build();
			_httpClient = HttpClients.custom()
					.setConnectionManager(connections)
					.setDefaultRequestConfig(config)
					.build();
		}
		return _httpClient;
	}

	public static synchronized Context getApplicationContext() {
		return _applicationContext;
	}

	public static synchronized void setApplicationContext(Context context) {
		_applicationContext = context;
	}

	/**
	 * TLS through the platform's default socket factory and host name verifier. httpclient's own
	 * SSLConnectionSocketFactory cannot be initialised beside the older org.apache.http classes
	 * that Android carries.
	 */
	private static class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket plain = super.connectSocket(timeout, socket, host, remote, local, context);
			return createLayeredSocket(plain, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			tls.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, tls.getSession())) {
				tls.close();
				throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
			}
			return tls;
		}
	}
}
