/*
 * Holds a Guava predicate that accepts media items of one given type. The type is compared with
 * equals, and null items never match.
 */
package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Predicate;

import org.jetbrains.annotations.NotNull;

public enum MediaItems {;

    public static class MediaItemOfTypePredicate implements Predicate<MediaItem>{

        private final MediaItem.MediaType type;

        public MediaItemOfTypePredicate(@NotNull MediaItem.MediaType type){
            this.type = type;
        }

        @Override
        public boolean apply(MediaItem input) {
            return input != null && type.equals(input.getType());
        }
    }
}
