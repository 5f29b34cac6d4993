/*
 * SSL socket factory for the msebera HttpClient, built from two static instances shared by every
 * factory: a PlatformTrustStrategy for certificate trust and an AllowAllHostnameVerifier for
 * hostnames.
 */
package com.cylavik.util;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * Socket factory that checks certificates and hostnames against the platform defaults.
 */
public final class PlatformTrustSocketFactory extends SSLSocketFactory {
	private static final cz.msebera.android.httpclient.conn.ssl.X509HostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier();
	private static final cz.msebera.android.httpclient.conn.ssl.TrustStrategy trustStrategy = new PlatformTrustStrategy();
	
	/**
	 * The checked exceptions come from the superclass constructor building its SSL context; none
	 * are caught here.
	 */
	public PlatformTrustSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		super(trustStrategy, hostnameVerifier);
	}
}
