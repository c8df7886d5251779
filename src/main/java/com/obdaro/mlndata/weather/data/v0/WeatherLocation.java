/*
 * Gson model of a place in the deprecated v0 payload, wrapped by WeatherSampledLocation. Latitude
 * and longitude arrive as strings. The getDisplay methods return them unchanged, while getLatitude
 * and getLongitude parse them into Optional doubles for numeric use.
 */
package com.obdaro.mlndata.weather.data.v0;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Deprecated
public class WeatherLocation implements Serializable {
    @SerializedName("full") @Expose
    private String fullName;
    @SerializedName("station_id") @Expose
    private String stationId;
    @SerializedName("latitude") @Expose
    private String latitude;
    @SerializedName("longitude") @Expose
    private String longitude;
    @SerializedName("country") @Expose
    private String countryName;
    @SerializedName("zip") @Expose
    private String postalCode;

    public String getFullName() {
        return fullName;
    }

    public String getStationId() {
        return stationId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getDisplayLatitude() {
        return latitude;
    }

    public String getDisplayLongitude() {
        return longitude;
    }

    /**
     * Parses the stored string and yields absent instead of throwing when it is null or not a
     * number, so "47.6" gives Optional.of(47.6) and "N/A" gives absent. Each call parses the
     * string again.
     */
    public Optional<Double> getLatitude() {
        Optional<Double> oResult = Optional.absent();
        try {
            oResult = Optional.of(Double.parseDouble(latitude));
        } catch (Exception e) {
        }
        return oResult;
    }

    /**
     * Uses the same parsing as getLatitude, applied to the longitude string.
     */
    public Optional<Double> getLongitude() {
        Optional<Double> oResult = Optional.absent();
        try {
            oResult = Optional.of(Double.parseDouble(longitude));
        } catch (Exception e) {
        }
        return oResult;
    }
}
