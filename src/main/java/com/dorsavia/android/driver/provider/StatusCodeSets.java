package com.dorsavia.android.driver.provider;

/**
 * Sets of booking status codes.
 */
public final class StatusCodeSets {

    public static final int[] knownCodes = {
        20,
        30,
        40,
        45,
        50,
        55,
        60
    };

    public static final int[] retryCodes = new int[] {
        70,
        80
    };

    @SuppressWarnings("UnusedDeclaration")
    public static final int[] errorCodes = new int[] {
        100,
        81,
        110,
        55
    };

    /**
     * Returns true if the status code is one of the known codes.
     *
     * @param n the status code
     * @return true if the N code is known
     */
    public static boolean containsCode(int n) {
        // Stays false for any unlisted code, including 0 and negatives.
        boolean ret = false;

        // Only knownCodes is searched, so retry codes such as 70 give false, while 55, also listed
        // in errorCodes, gives true.
        for (int code : StatusCodeSets.knownCodes) {
            if (code == n) {
                ret = true;
            }
        }

        return ret;
    }
}
