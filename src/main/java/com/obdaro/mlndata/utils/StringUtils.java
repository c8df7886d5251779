package com.obdaro.mlndata.utils;

public enum StringUtils {;

    public static boolean isBlankOrEmpty(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True when the value is an integer other than 0.
     */
    public static boolean testIntegerTruth(final String value) {
        try {
            return value != null && Integer.parseInt(value.trim()) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
