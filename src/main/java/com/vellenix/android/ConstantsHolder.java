/*
 * Singleton holding five private static int arrays, four with nine entries and one with a single
 * entry, and an accessor that always returns an empty string.
 */
package com.vellenix.android;

public final class ConstantsHolder {
    public static final ConstantsHolder instance = new ConstantsHolder();
    private static final int[] dataTableOne = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] dataTableTwo = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] dataTableThree = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] dataTableFour = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] dataTableFive = {0};

    private ConstantsHolder() {
    }

    public final String getEmptyValue() {
        return "";
    }
}
