/*
 * Gson model of a rectangle given by two RadarLocationData corners read from the JSON keys "tl"
 * and "br"; a getter returns null when its key is absent.
 */
package com.obdaro.mlndata.radar.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class BoundingBoxData {

    @Expose
    @SerializedName("tl")
    private RadarLocationData topLeft;

    @Expose
    @SerializedName("br")
    private RadarLocationData bottomRight;

    public RadarLocationData getTopLeft() {
        return topLeft;
    }

    public RadarLocationData getBottomRight() {
        return bottomRight;
    }
}
