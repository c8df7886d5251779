/*
 * Gson model of a channel as the channel host sends it: id, name, type, feed URL and a push flag.
 */
package com.obdaro.mlndata.channels.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContentChannelData {
    @SerializedName("id") @Expose
    private String id;
    @SerializedName("name") @Expose
    private String name;
    @SerializedName("type") @Expose
    private String type;
    @SerializedName("feed") @Expose
    private String feedUrl;
    /**
     * A primitive boolean, so it stays false when the JSON has no push key.
     */
    @SerializedName("push") @Expose
    private boolean push;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public boolean hasPush() {
        return push;
    }
}
