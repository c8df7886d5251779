/*
 * Gson model of one entry of the tester app list: id, name and an optional icon URL read from the
 * icon_url key.
 */
package com.obdaro.mlndata.applist.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * One app of the tester's app list.
 */
public class AppDescription {
    @Expose
    private String id;
    @Expose
    private String name;
    /**
     * Null when the entry has no icon_url.
     */
    @Expose
    @SerializedName("icon_url")
    @Nullable
    private String iconUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getIconUrl() {
        return iconUrl;
    }
}
