/*
 * Describes the opening of a media item as an analytics event with category "Content", an action
 * chosen from the media type, the media name as label and no value. GoogleAnalyticsRecorder sends
 * it as an event hit, and its navigation context combines the category, subcategory and media
 * names.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;

/**
 * MediaOpenEvent is a QuantcastEvent that applies to media seen in the app. It primarily
 * retrieves the media type so that it can use the correct "Viewed"/"Played" action string.
 */
public class MediaOpenEvent extends BaseEvent implements GoogleAnalyticsEvent, QuantcastEvent {

    private String categoryName;

    private String subcategoryName;

    private String mediaName;

    private MediaItem.MediaType type;

    public MediaOpenEvent(long timestamp, String categoryName, String subcategoryName, String mediaName, MediaItem.MediaType mediaClass) {
        super(timestamp);
        this.categoryName = categoryName;
        this.subcategoryName = subcategoryName;
        this.mediaName = mediaName;
        this.type = mediaClass;
    }


    @Override
    public String getEventAction() {
        String result = "Unknown";
        // The type must be non-null, since switching on a null enum throws NullPointerException;
        // any type other than IMAGE, VIDEO or AUDIO leaves the action as "Unknown".
        switch(type) {
            case IMAGE:
                result = "Image Viewed";
                break;
            case VIDEO:
                result = "Video Played";
                break;
            case AUDIO:
                result = "Audio Played";
                break;
        }
        return result;
    }

    @Override
    public String getEventCategory() {
        return "Content";
    }

    @Override
    public String getEventLabel() {
        return mediaName;
    }

    @Override
    public Optional<Long> getEventValue() {
        // No value is attached, so GoogleAnalyticsRecorder sends 0 in its place.
        return Optional.absent();
    }

    @Override
    public String getNaviagtionContextString() {
        return MLNEventUtils.buildDescription(categoryName, subcategoryName, mediaName);
    }
}
