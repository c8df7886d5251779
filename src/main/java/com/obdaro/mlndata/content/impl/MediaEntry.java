/*
 * Holds the fields of one media rendition, read-only; nothing in this class assigns them, so they
 * keep their Java defaults (null, 0) unless filled from outside.
 */
package com.obdaro.mlndata.content.impl;

import java.io.Serializable;

/**
 * One rendition of a media item, as the feed gives it.
 */
public class MediaEntry implements Serializable {
    private String type;
    private String url;
    private int width;
    private int height;
    private String title;
    private String description;
    private String credit;
    /**
     * Integer rather than int so an absent duration stays null instead of reading as 0.
     */
    private Integer duration;
    private String thumbnailUrl;

    /**
     * The type string is matched to MediaItem.MediaType ignoring case, e.g. "Video" gives VIDEO; a
     * null or unknown type gives null.
     */
    public MediaItem.MediaType getMediaClass() {
        return MediaItem.MediaType.fromName(type);
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCredit() {
        return credit;
    }

    /**
     * In seconds, or null when the feed gives none.
     */
    public Integer getDuration() {
        return duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
