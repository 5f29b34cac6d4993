package com.cylavik.util;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

final class AllowAllHostnameVerifier implements ch.boye.httpclientandroidlib.conn.ssl.e {
	@Override
	public boolean verify(String host, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
	
	@Override
	public void a(String host, String[] cns, String[] subjectAlts) {
	}
	
	@Override
	public void verify(String host, SSLSocket ssl) {
		// A host that fails verification closes the socket rather than throwing, and errors from
		// the close are ignored.
		if (!verify(host, ssl.getSession())) {
			try {
				ssl.close();
			} catch (IOException e) {
			}
		}
	}
}
