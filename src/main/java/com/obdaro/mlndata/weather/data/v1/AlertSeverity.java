/*
 * Alert severity levels; their declaration order is the ordering Alert.compareTo uses.
 */
package com.obdaro.mlndata.weather.data.v1;

public enum AlertSeverity {
    UNKNOWN,
    MINOR,
    MODERATE,
    SEVERE,
    EXTREME,
}
