package com.cylavik.util;

import android.content.Context;

import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.conn.PoolingClientConnectionManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;

/**
 * Thread safe singleton class that can be used by other !!! services !!!.
 */
public final class HttpClientProvider {
	
	private static cz.msebera.android.httpclient.client.HttpClient client;
	
	/**
	 * This method is thread safe! This is the way to gain access
	 * to the shared HTTP client.
	 */
	public synchronized static cz.msebera.android.httpclient.client.HttpClient getClient(Context context) {
		if (client == null) {
			try {
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
				schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
				
				PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
				// Up to 100 pooled connections per route and 200 across all routes.
				cm.setDefaultMaxPerRoute(100);
				cm.setMaxTotal(200);

				cz.msebera.android.httpclient.params.HttpParams params = new BasicHttpParams();
				params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		        // Cookies are ignored, so no session state is kept between requests.
		        params.setParameter("http.protocol.cookie-policy", "ignoreCookies");
			    cz.msebera.android.httpclient.params.HttpConnectionParams.setConnectionTimeout(params, 30000);
		        cz.msebera.android.httpclient.params.HttpConnectionParams.setSoTimeout(params, 30000);
				
		        client = new cz.msebera.android.httpclient.impl.client.DefaultHttpClient(cm, params);
			} catch (Exception e) {
				// The client stays unset, the next call tries again.
			}
		}
		// This is null when building failed. Callers must handle that, and the next call tries
		// again.
		return client;
	}
}
