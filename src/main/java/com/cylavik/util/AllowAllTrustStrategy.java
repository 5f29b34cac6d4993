package com.cylavik.util;

import java.security.cert.X509Certificate;

/**
 * a returns false for every chain and auth type.
 */
final class AllowAllTrustStrategy implements ch.boye.httpclientandroidlib.conn.ssl.d {	
	@Override
	public boolean a(X509Certificate[] chain, String authType) {
		// Defer to the platform's default trust manager.
		return false;
	}
}
