package com.dorsavia.android.driver.domain;

/**
 * Both getters return the same host string, so callers cannot tell them apart by value, unless
 * the system property "api.host" (host[:port]) is set; "api.scheme" sets the scheme.
 */
public final class ApiHosts {

    public static String getApiScheme() {
        return System.getProperty("api.scheme", "https");
    }

    public static String getApiHost() {
        return System.getProperty("api.host", "api.service.example");
    }

    public static String getDefaultApiHost() {
        return "api.service.example";
    }

}
