package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.impl.DisplayType;
import com.obdaro.mlndata.content.impl.MediaItem;

import java.util.List;

/**
 * An item of a feed. Articles sort by priority (high first), publication time (new first), feed
 * order and guid.
 */
public interface Article extends Comparable<Article> {

    enum Style {
        NORMAL, IMPORTANT, WARNING
    }

    enum Type {
        WEATHER
    }

    String getGuid();

    String getTitle();

    String getSummary();

    String getAuthor();

    String getLink();

    /**
     * Publication time in epoch milliseconds, or null when the feed gives none.
     */
    Long getPubEpoch();

    /**
     * ISO date time after which the article is no longer shown, or null.
     */
    String getEndDisplay();

    Integer getPriority();

    int getOrder();

    String getSourcePath();

    String getSourceVersion();

    boolean isPointer();

    Style getStyle();

    List<DisplayType> getDisplayTypes();

    ClickAction getClickAction();

    List<MediaItem> getMedia();

    List<MediaItem> getMedia(MediaItem.MediaType... types);

    MediaItem.MediaType getPrimaryMediaType();

    boolean hasVideoMedia();

    String getThumbnailImage();

    /**
     * The article as the feed gave it, in JSON.
     */
    String getRawJson();
}
