package com.dorsavia.android.driver.domain;

/**
 * Both getters return the same host string, so callers cannot tell them apart by value.
 */
public final class ApiHosts {

    public static String getApiHost() {
        return "api.service.example";
    }

    public static String getDefaultApiHost() {
        return "api.service.example";
    }

}
