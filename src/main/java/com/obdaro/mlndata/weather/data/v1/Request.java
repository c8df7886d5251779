/*
 * Gson model echoing the request behind a v1 response, holding its timestamp, the location asked
 * for and an app id string, read from the "timestamp", "location" and "appId" keys.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Request {
    @SerializedName("timestamp") @Expose
    private Timestamp timestamp;
    @SerializedName("location") @Expose
    private WeatherLocation weatherLocation;
    @SerializedName("appId") @Expose
    private String appId;

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public String getAppId() {
        return appId;
    }

    public WeatherLocation getLocation() {
        return weatherLocation;
    }
}
