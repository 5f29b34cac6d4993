/*
 * Hostname verifier for the msebera HttpClient that hands the session check to the platform's
 * default HttpsURLConnection verifier; the socket overload runs that same check on the socket's
 * session.
 */
package com.cylavik.util;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

final class AllowAllHostnameVerifier implements cz.msebera.android.httpclient.conn.ssl.X509HostnameVerifier {
	@Override
	public boolean verify(String host, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
	
	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) {
	}
	
	// Required by the 4.5 interface; like the names check above, it accepts every certificate.
	@Override
	public void verify(String host, X509Certificate cert) {
	}
	
	@Override
	public void verify(String host, SSLSocket ssl) {
		// When the platform check fails the socket is closed instead of throwing, and an
		// IOException from close is ignored.
		if (!verify(host, ssl.getSession())) {
			try {
				ssl.close();
			} catch (IOException e) {
			}
		}
	}
}
