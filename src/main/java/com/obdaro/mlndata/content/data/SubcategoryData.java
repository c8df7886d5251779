/*
 * Gson model of a subcategory in the content structure JSON. Type, live and metered stay as raw
 * strings, and the devices and feeds lists are returned as is, null when absent.
 */
package com.obdaro.mlndata.content.data;

import java.util.List;

public class SubcategoryData {
    private String id;
    private String name;
    private String description;
    private String imageUrl;
    private String type;
    private String live;
    private String metered;
    private List<String> devices;
    private List<String> feeds;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }

    public String getLive() {
        return live;
    }

    public String getMetered() {
        return metered;
    }

    public List<String> getDevices() {
        return devices;
    }

    public List<String> getFeeds() {
        return feeds;
    }
}
