/*
 * Gson model pairing a v0 WeatherLocation with the time it was sampled and a temperature unit
 * string; WeatherLocationData holds one of these for the request and one for the observation. The
 * time and units getters wrap their fields in Optional, while getLocation returns the raw field,
 * which may be null.
 */
package com.obdaro.mlndata.weather.data.v0;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Deprecated
public class WeatherSampledLocation implements Serializable {
    @SerializedName("location") @Expose
    private WeatherLocation location;
    @SerializedName("date_time") @Expose
    private SampleTime time;
    @SerializedName("units") @Expose
    private String tempUnits;

    public WeatherLocation getLocation() {
        return location;
    }

    /**
     * fromNullable turns a missing or null date_time key into absent rather than null, and
     * getTempUnits does the same for units.
     */
    public Optional<SampleTime> getTime() {
        return Optional.fromNullable(time);
    }

    public Optional<String> getTempUnits() {
        return Optional.fromNullable(tempUnits);
    }

    /**
     * Nested model of the date_time object, holding four display strings, the epoch as a string
     * and a night flag.
     */
    @Deprecated
    static class SampleTime implements Serializable {
        @SerializedName("full") @Expose
        private String displayFullDateTime;
        @SerializedName("date") @Expose
        private String displayDate;
        @SerializedName("hour_minute") @Expose
        private String displayTime;
        @SerializedName("timezone") @Expose
        private String displayTimezone;
        @SerializedName("epoch") @Expose
        private String epoch;
        /**
         * This is a primitive boolean, so a missing is_night key reads as false.
         */
        @SerializedName("is_night") @Expose
        private boolean isNightime;

        public String getDisplayFullDateTime() {
            return displayFullDateTime;
        }

        public String getDisplayDate() {
            return displayDate;
        }

        public String getDisplayTime() {
            return displayTime;
        }

        public String getDisplayTimezone() {
            return displayTimezone;
        }

        public String getDisplayEpoch() {
            return epoch;
        }

        /**
         * Parses epoch as a whole number on each call; null, empty or fractional text such as
         * "1.5" yields absent instead of an exception.
         */
        public Optional<Long> getEpoch() {
            Optional<Long> oResult = Optional.absent();
            try {
                oResult = Optional.of(Long.parseLong(epoch));
            } catch (Exception e) {

            }
            return oResult;
        }

        public boolean isNightime() {
            return isNightime;
        }
    }
}
