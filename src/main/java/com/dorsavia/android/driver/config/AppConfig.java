/*
 * Holds fixed application settings as static members: switches for staging, the mock server,
 * registration and crash reporting, plus contact and registration addresses and service keys, read
 * through static getters or fields.
 */
package com.dorsavia.android.driver.config;

public final class AppConfig
{

    public static boolean isStagingEnabled() { return false; };
    public static boolean isMockServer() { return false; };

    private static final String apiKey = null;

    public static boolean isRegistrationOpen() { return true; }

    public static String getRegistrationUrl() { return "http://www.taxi-service.example/register-driver.html"; }
    public static String getApiKey() { return apiKey; }
    public static String getSupportEmail() { return "support@taxi-service.example"; }
    public static boolean isCrashReportingEnabled() { return true; }

    public static final Integer defaultCode = null;

    /**
     * The only non-final field, so other code can reassign it at run time.
     */
    public static String clientKey = "YOUR_CLIENT_KEY" ;

    public static final String PUSHER_KEY = "YOUR_PUSHER_KEY";
}
