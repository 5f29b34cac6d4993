package com.dorsavia.android.driver.provider;

/**
 * Translate from string representation of an office stage to the respective int constant
 * representation.
 */
public final class OfficeStageParser {

    /**
     * Parse office stage.
     *
     * @param state the string office stage.
     * @return the office stage, 0 if the state is not recognised
     */
    public static final int parseStage(String state) {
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
