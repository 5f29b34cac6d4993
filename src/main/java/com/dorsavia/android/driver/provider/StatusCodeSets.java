package com.dorsavia.android.driver.provider;

/**
 * Sets of booking status codes.
 */
public final class StatusCodeSets {

    public static final int[] activeCodes = {
        20,
        30,
        40,
        45,
        50,
        55,
        60
    };

    public static final int[] cancelledCodes = new int[] {
        70,
        80
    };

    @SuppressWarnings("UnusedDeclaration")
    public static final int[] completedCodes = new int[] {
        100,
        81,
        110,
        55
    };

    /**
     * Returns true if the status code is one of the active codes.
     *
     * @param n the status code
     * @return true if the N code is active
     */
    public static boolean isActiveCode(int n) {
        // Stays false for any unlisted code, including 0 and negatives.
        boolean ret = false;

        // Only activeCodes is searched, so cancelled codes such as 70 give false, while 55, also listed
        // in completedCodes, gives true.
        for (int code : StatusCodeSets.activeCodes) {
            if (code == n) {
                ret = true;
            }
        }

        return ret;
    }
}
