/*
 * Maps the subcategory type names of the content structure to enum constants, each with a readable
 * label. Any other name maps to UNKNOWN.
 */
package com.obdaro.mlndata.content;

public enum SubcategoryType {
    ARTICLE("article", "Article"),
    ARTICLE_STREAM("article_stream", "Article Stream"),
    VIDEO("video", "Video"),
    AUDIO_STREAM("audio_stream", "Audio Stream"),
    WEATHER("weather", "Weather"),
    RADAR("radar", "Radar"),
    PUSH("push", "Push"),
    UGC("ugc", "UGC"),
    UNKNOWN("unknown", "Unknown");

    private final String typeName;
    private final String displayableName;

    SubcategoryType(final String typeName, final String displayableName) {
        this.typeName = typeName;
        this.displayableName = displayableName;
    }

    /**
     * The type named by the content structure; UNKNOWN for any other name.
     */
    public static SubcategoryType getType(final String typeName) {
        for (final SubcategoryType type : values()) {
            // The match ignores case, so weather, Weather and WEATHER all give WEATHER. A null
            // name matches nothing and falls through to UNKNOWN.
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public static String getDisplayableName(final SubcategoryType type) {
        // A null type gets the label of UNKNOWN instead of throwing.
        return type == null ? UNKNOWN.displayableName : type.displayableName;
    }
}
