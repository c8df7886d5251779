package com.obdaro.mlndata.radar.data;

import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"DefaultFileTemplate", "unused"})
public class RadarServiceData {
    @Expose
    @SerializedName("seriesInfo")
    Map<String, RadarLayerData> radarSeries;

    /**
     * @param key name of series to retrieve
     * @return Matching radar series data or {@code null} if it doesn't exist or null/empty key was provided
     */
    @Nullable
    public RadarLayerData getRadarSeries(String key) {
        if (radarSeries == null || Strings.isNullOrEmpty(key)) return null;
        return radarSeries.get(key);
    }
}
