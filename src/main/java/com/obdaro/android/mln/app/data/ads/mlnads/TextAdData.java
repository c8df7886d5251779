/*
 * Gson model of the nested text block of an ad entry: position, content, image and title, all read
 * as strings and left null when absent.
 */
package com.obdaro.android.mln.app.data.ads.mlnads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TextAdData {
    @Expose
    @SerializedName("position")
    public String position;

    @Expose
    @SerializedName("content")
    public String content;

    @Expose
    @SerializedName("image")
    public String image;

    @Expose
    @SerializedName("title")
    public String title;

}
