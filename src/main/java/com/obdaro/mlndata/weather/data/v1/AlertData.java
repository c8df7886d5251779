/*
 * Gson model of a v1 alert response, holding a timestamp, a location and the list of Alert objects
 * for it.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class AlertData {
    @SerializedName("timestamp") @Expose
    private Timestamp timestamp;
    @SerializedName("location") @Expose
    private WeatherLocation location;
    /**
     * The list starts out empty, so a response without an alerts key still gives a non-null list.
     */
    @SerializedName("alerts") @Expose
    private List<Alert> alerts = new ArrayList<>();

    public WeatherLocation getLocation() {
        return location;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }
}
