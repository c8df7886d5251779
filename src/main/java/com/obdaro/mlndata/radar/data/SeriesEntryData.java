/*
 * Gson model of one radar time entry, with an observed timestamp under "ts" and forecast
 * timestamps under "fts". A missing "fts" reads as an empty immutable list, so callers can iterate
 * it without a null check but must copy it before sorting.
 */
package com.obdaro.mlndata.radar.data;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings({"DefaultFileTemplate", "unused"})
public class SeriesEntryData {

    @Expose
    @SerializedName("ts")
    private Long timestamp;

    @Expose
    @SerializedName("fts")
    private List<Long> forecastTimestamps;

    public Long getTimeslice() {
        return timestamp;
    }

    public List<Long> getForecastTimeslices() {
        return (null == forecastTimestamps) ? ImmutableList.<Long>of() : forecastTimestamps;
    }
}
