/*
 * Groups the renditions of one media piece under a MediaType; the entry list is copied into an
 * immutable list, so later changes to the caller's list do not show here.
 */
package com.obdaro.mlndata.content.impl;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * A piece of media of an article with its renditions.
 */
public class MediaItem implements Serializable {

    public enum MediaType {
        IMAGE, VIDEO, AUDIO;

        /**
         * Example: "image" gives IMAGE; no match, including a null name, gives null rather than
         * throwing.
         */
        static MediaType fromName(final String name) {
            for (final MediaType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final MediaType type;
    private final List<MediaEntry> entries;

    public MediaItem(final MediaType type, final List<MediaEntry> entries) {
        this.type = type;
        // copyOf throws NullPointerException on a null list or a null entry.
        this.entries = ImmutableList.copyOf(entries);
    }

    public MediaType getType() {
        return type;
    }

    public List<MediaEntry> getEntries() {
        return entries;
    }

    public MediaEntry get(final int index) {
        // Throws IndexOutOfBoundsException outside 0..size-1, unlike getEntry, which returns null
        // when empty.
        return entries.get(index);
    }

    /**
     * The first rendition, or null when there is none.
     */
    public MediaEntry getEntry() {
        return entries.isEmpty() ? null : entries.get(0);
    }
}
