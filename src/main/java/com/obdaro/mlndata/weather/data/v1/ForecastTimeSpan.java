/*
 * Gson model of one forecast period in the v1 payload, used in both daily and hourly lists. It
 * holds a timestamp, high and low Temperature, Conditions, a detail string and a precipitation
 * percentage.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForecastTimeSpan {
    @SerializedName("timestamp") @Expose
    private Timestamp timestamp;
    @SerializedName("high") @Expose
    private Temperature high;
    @SerializedName("low") @Expose
    private Temperature low;
    @SerializedName("conditions") @Expose
    private Conditions conditions;
    @SerializedName("detail") @Expose
    private String detail;
    /**
     * This field is public, so it can be read or assigned directly as well as through
     * getPrecipitationPercent, and it is null when the key is absent.
     */
    @SerializedName("precipPercent") @Expose
    public Double precipPercent;

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Temperature getHighTemperature() {
        return high;
    }

    public Temperature getLowTemperature() {
        return low;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public String getDetail() {
        return detail;
    }

    public Double getPrecipitationPercent() {
        return precipPercent;
    }
}
