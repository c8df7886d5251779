/*
 * Builds an article from one raw feed item. The JSON object is kept as text and also bound with
 * Gson into a private Data holder. From Data, the constructor derives the media items, the display
 * type and the click action once. The getters then read Data and map missing values to defaults:
 * an empty summary, zero time and priority, and NORMAL style. Equality and hashing use only the
 * guid, which the constructor requires, while ordering is left to Articles.compare.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

/**
 * An article read from one item of a feed.
 */
public class BaseArticle implements Article {

    /**
     * Binding target for Gson. Anything in the item outside these fields is reachable only through
     * the raw JSON text.
     */
    private static class Data {
        String guid;
        String title;
        String summary;
        String author;
        String link;
        /**
         * Epoch seconds as given by the feed; getPubEpoch converts it.
         */
        Long pubEpoch;
        String endDisplay;
        Integer priority;
        String style;
        String displayType;
        /**
         * Kept as text and read through StringUtils.testIntegerTruth.
         */
        String pointer;
        List<MediaEntry> media;
        ClickData clickAction;
    }

    /**
     * An optional explicit click target; it is used only when its URI parses.
     */
    private static class ClickData {
        String screenType;
        String contentUri;
    }

    /**
     * Position of the item within its feed, as the caller passes it.
     */
    private final int order;
    private final String sourcePath;
    private final String sourceVersion;
    private final String rawJson;
    private final Data data;
    private final List<MediaItem> media;
    private final DisplayType displayType;
    private final ClickAction clickAction;

    /**
     * @throws IllegalArgumentException when the item has no guid
     */
    public BaseArticle(final int order, final String sourcePath, final String sourceVersion, final RawArticleContainer raw) {
        this.order = order;
        this.sourcePath = sourcePath;
        this.sourceVersion = sourceVersion;
        // The text is taken from the JSON object before binding, so getRawJson also returns fields
        // that Data does not read.
        this.rawJson = raw.getJson().toString();
        this.data = RxDataUtils.gson().fromJson(raw.getJson(), Data.class);
        // The guid is required because equals and hashCode depend on it; an empty guid counts as
        // missing.
        if (Strings.isNullOrEmpty(data.guid)) {
            throw new IllegalArgumentException("Article " + order + " of " + sourcePath + " has no guid");
        }
        final ImmutableList.Builder<MediaItem> mediaBuilder = ImmutableList.builder();
        if (data.media != null) {
            for (final MediaEntry entry : data.media) {
                // Each media entry becomes its own MediaItem holding a one-entry list, typed by
                // the entry's media class. A missing media list gives no items.
                mediaBuilder.add(new MediaItem(entry.getMediaClass(), ImmutableList.of(entry)));
            }
        }
        this.media = mediaBuilder.build();
        // An unknown or missing display type gives ARTICLE. This must run after the media list is
        // built and before parseClickAction, which reads both.
        this.displayType = parseEnum(DisplayType.class, data.displayType, DisplayType.ARTICLE);
        this.clickAction = parseClickAction();
    }

    private ClickAction parseClickAction() {
        final ClickData click = data.clickAction;
        // tryParseUri runs twice, once to test the URI and once to take its value. A missing or
        // unknown screen type falls back to ARTICLE_VIEWER.
        if (click != null && click.contentUri != null && MlnUris.tryParseUri(click.contentUri).isPresent()) {
            return new ClickAction(parseEnum(ClickAction.ScreenType.class, click.screenType, ClickAction.ScreenType.ARTICLE_VIEWER),
                    MlnUris.tryParseUri(click.contentUri).get());
        }
        // Without a usable explicit target, a gallery display opens IMAGE_GALLERY, any video media
        // opens VIDEO_VIEWER, and anything else opens ARTICLE_VIEWER. The target is a nav URI that
        // carries the guid.
        final ClickAction.ScreenType screenType = displayType.isGallery()
                ? ClickAction.ScreenType.IMAGE_GALLERY
                : hasVideoMedia() ? ClickAction.ScreenType.VIDEO_VIEWER : ClickAction.ScreenType.ARTICLE_VIEWER;
        return new ClickAction(screenType, new MlnNavUri(null, null, data.guid));
    }

    /**
     * Matches constant names without regard to case, so warning gives WARNING. A null or unmatched
     * name gives the fallback.
     */
    private static <E extends Enum<E>> E parseEnum(final Class<E> type, final String name, final E fallback) {
        if (name != null) {
            for (final E value : type.getEnumConstants()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
        }
        return fallback;
    }

    @Override
    public String getGuid() {
        return data.guid;
    }

    @Override
    public String getTitle() {
        return data.title;
    }

    @Override
    public String getSummary() {
        // A missing summary gives an empty string.
        return Strings.nullToEmpty(data.summary);
    }

    @Override
    public String getAuthor() {
        return data.author;
    }

    @Override
    public String getLink() {
        return data.link;
    }

    /**
     * The feed gives seconds.
     */
    @Override
    public Long getPubEpoch() {
        // Converts seconds to milliseconds, so 1500 becomes 1500000. A missing time gives 0, not
        // null.
        return data.pubEpoch == null ? 0L : data.pubEpoch * 1000L;
    }

    @Override
    public String getEndDisplay() {
        // An empty end string counts as none.
        return Strings.emptyToNull(data.endDisplay);
    }

    @Override
    public Integer getPriority() {
        // A missing priority counts as 0.
        return data.priority == null ? 0 : data.priority;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public String getSourceVersion() {
        return sourceVersion;
    }

    @Override
    public boolean isPointer() {
        return StringUtils.testIntegerTruth(data.pointer);
    }

    @Override
    public Style getStyle() {
        // The style is parsed again on each call. An unknown or missing style gives NORMAL.
        return parseEnum(Style.class, data.style, Style.NORMAL);
    }

    @Override
    public List<DisplayType> getDisplayTypes() {
        return ImmutableList.of(displayType);
    }

    @Override
    public ClickAction getClickAction() {
        return clickAction;
    }

    @Override
    public List<MediaItem> getMedia() {
        return media;
    }

    @Override
    public List<MediaItem> getMedia(final MediaItem.MediaType... types) {
        // Keeps media order. For example, an article with image, video and image entries gives two
        // items for getMedia(IMAGE).
        final List<MediaItem.MediaType> wanted = Arrays.asList(types);
        final ImmutableList.Builder<MediaItem> builder = ImmutableList.builder();
        for (final MediaItem item : media) {
            if (wanted.contains(item.getType())) {
                builder.add(item);
            }
        }
        return builder.build();
    }

    /**
     * Video when the article has any, else audio when it has any, else image.
     */
    @Override
    public MediaItem.MediaType getPrimaryMediaType() {
        if (hasVideoMedia()) {
            return MediaItem.MediaType.VIDEO;
        }
        // For example, an article with audio and images but no video gives AUDIO, and one with no
        // media at all gives IMAGE.
        return getMedia(MediaItem.MediaType.AUDIO).isEmpty() ? MediaItem.MediaType.IMAGE : MediaItem.MediaType.AUDIO;
    }

    @Override
    public boolean hasVideoMedia() {
        return !getMedia(MediaItem.MediaType.VIDEO).isEmpty();
    }

    @Override
    public String getThumbnailImage() {
        final List<MediaItem> images = getMedia(MediaItem.MediaType.IMAGE);
        // Uses the URL of the first image entry. The result is null when there is no image or when
        // that item has no entry.
        return images.isEmpty() || images.get(0).getEntry() == null ? null : images.get(0).getEntry().getUrl();
    }

    @Override
    public String getRawJson() {
        return rawJson;
    }

    @Override
    public int compareTo(final Article other) {
        return Articles.compare(this, other);
    }

    @Override
    public boolean equals(final Object other) {
        // Matches any Article with the same guid, whatever its implementation; a null guid on the
        // other side gives false.
        return other instanceof Article && data.guid.equals(((Article) other).getGuid());
    }

    @Override
    public int hashCode() {
        // Uses only the guid, in line with equals.
        return data.guid.hashCode();
    }

    @Override
    public String toString() {
        return "Article " + data.guid + " " + data.title;
    }
}
