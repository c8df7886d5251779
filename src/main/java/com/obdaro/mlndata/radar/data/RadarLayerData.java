/*
 * Gson model of one radar series description: zoom levels, a bounding box under "bb" and time
 * entries under "series". RadarLayerSequence builds its tile steps from getSeries(), and every
 * getter returns null when its key is missing.
 */
package com.obdaro.mlndata.radar.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings({"DefaultFileTemplate", "unused"})
public class RadarLayerData {
    @Expose
    @SerializedName("nativeZoom")
    private Long nativeZoom;
    @Expose
    @SerializedName("maxZoom")
    private Long maxZoom;
    @Expose
    @SerializedName("bb")
    private BoundingBoxData boundingBox;
    @Expose
    @SerializedName("series")
    private List<SeriesEntryData> series;

    public Long getNativeZoom() {
        return nativeZoom;
    }

    public Long getMaxZoom() {
        return maxZoom;
    }

    public BoundingBoxData getBoundingBox() {
        return boundingBox;
    }

    public List<SeriesEntryData> getSeries() {
        return series;
    }
}
