package com.cylavik.util;

import android.content.Context;

import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;

/**
 * Thread safe singleton class that can be used by other !!! services !!!.
 */
public final class HttpClientProvider {
	
	private static ch.boye.httpclientandroidlib.client.h client;
	
	/**
	 * This method is thread safe! This is the way to gain access
	 * to the shared HTTP client.
	 */
	public synchronized static ch.boye.httpclientandroidlib.client.h getClient(Context context) {
		if (client == null) {
			try {
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
				schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
				
				PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
				// Up to 100 pooled connections per route and 200 across all routes.
				cm.setDefaultMaxPerRoute(100);
				cm.setMaxTotal(200);

				ch.boye.httpclientandroidlib.params.c params = new BasicHttpParams();
				params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		        // Cookies are ignored, so no session state is kept between requests.
		        params.setParameter("http.protocol.cookie-policy", "ignoreCookies");
			    ch.boye.httpclientandroidlib.params.b.c(params, 30000);
		        ch.boye.httpclientandroidlib.params.b.a(params, 30000);
				
		        client = new ch.boye.httpclientandroidlib.impl.client.c(cm, params);
			} catch (Exception e) {
				// The client stays unset, the next call tries again.
			}
		}
		// This is null when building failed. Callers must handle that, and the next call tries
		// again.
		return client;
	}
}
