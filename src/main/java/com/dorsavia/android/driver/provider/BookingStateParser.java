package com.dorsavia.android.driver.provider;

/**
 * Translate from string representation of booking machine state to the respective int constant
 * representation.
 */
public final class BookingStateParser {

    /**
     * Parse booking state.
     *
     * @param state the string booking state.
     * @return the booking state, 0 if the state is not recognised
     */
    public static final int parseState(String state) {
        // Calling equals on the literal lets a null state fall through to 0 without throwing;
        // matching is case-sensitive, so "None" also gives 0.
        if ("none".equals(state)) {
            return 1;
        } else if ("joined".equals(state)) {
            return 2;
        } else if ("joining".equals(state)) {
            return 3;
        } else if ("hunting".equals(state)) {
            return 4;
        }

        return 0;
    }
}
