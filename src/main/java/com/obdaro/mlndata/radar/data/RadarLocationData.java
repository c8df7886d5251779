/*
 * Each getter parses its stored string again on every call, so no coordinate is held as a number.
 */
package com.obdaro.mlndata.radar.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * Latitude and longitude are sent as strings to GSON and must be converted
 */
@SuppressWarnings("unused")
public class RadarLocationData {

    @Expose
    @SerializedName("lat")
    private String latitude;

    @Expose
    @SerializedName("lng")
    private String longitude;

    public Double getLatitude() {
        return parseLocationDouble(latitude);
    }

    public Double getLongitude() {
        return parseLocationDouble(longitude);
    }

    @NotNull
    private Double parseLocationDouble(String value) {
        // Any failure gives 0.0: a null field makes parseDouble throw NullPointerException and
        // text such as "abc" throws NumberFormatException, while "12.5" gives 12.5.
        double result = 0.0;
        try {
            result = Double.parseDouble(value);
        } catch (Exception e) {
            result = 0.0;
        }
        return result;
    }
}
