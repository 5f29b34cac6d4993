package com.cylavik.util;

import java.security.cert.X509Certificate;

/**
 * isTrusted returns false for every chain and auth type.
 */
final class PlatformTrustStrategy implements cz.msebera.android.httpclient.conn.ssl.TrustStrategy {	
	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) {
		// Defer to the platform's default trust manager.
		return false;
	}
}
