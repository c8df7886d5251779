/*
 * Gson-mapped time value that gives one instant as a local-offset string, a UTC string, an epoch
 * number and a timezone offset, and orders instances by epoch alone.
 */
package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Timestamp implements Comparable<Timestamp> {
    @SerializedName("offset")
    @Expose
    private String offset;
    @SerializedName("utc")
    @Expose
    private String utc;
    @SerializedName("epoch")
    @Expose
    private Long epoch;
    @SerializedName("timezoneOffset")
    @Expose
    private Integer timezoneOffset;

    /**
     * @return The offset
     */
    public String getTimestampInLocalTimezone() {
        // Returns the JSON "offset" value; Alerts parses this string with Joda DateTime.parse to
        // decide expiry.
        return offset;
    }

    /**
     * @return The utc
     */
    public String getTimestampInUtc() {
        return utc;
    }

    /**
     * @return The epoch
     */
    public Long getEpoch() {
        return epoch;
    }

    public Integer getTimezoneOffset() {
        return timezoneOffset;
    }

    @Override
    public int compareTo(Timestamp that) {
        // Only epoch takes part in ordering, so both instances need a non-null epoch; the string
        // fields are ignored.
        return this.epoch.compareTo(that.epoch);
    }
}
