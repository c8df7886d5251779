package com.obdaro.android.mln.session.events;

import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent;
import com.obdaro.android.mln.session.events.generic.MediaOpenEvent;
import com.obdaro.android.mln.session.events.view.ScreenViewEvent;
import com.obdaro.android.mln.session.events.view.StreamScrollEvent;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.time.Clock;
import com.google.common.collect.ImmutableMap;

import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * Creates the events of the user's actions, stamped with the session's clock.
 */
public class MLNEventFactory {

    private static final String SECTION = "gnt.ssts.Section";
    private static final String SUBSECTION = "gnt.ssts.Subsection";

    private final Clock clock;

    public MLNEventFactory(final Clock clock) {
        this.clock = clock;
    }

    public Event createFrontPageViewEvent() {
        return new ScreenViewEvent(clock.timestamp(), "Front Page Screen", "Front Page Screen",
                ImmutableMap.<String, Object>of());
    }

    public Event createCategoryOpenEvent(final Category category) {
        final String name = category.getName();
        return new ScreenViewEvent(clock.timestamp(), "Category Screen",
                MLNEventUtils.buildDescription(name, "Category Screen"), section(name, null));
    }

    public Event createArticleSetOpenEvent(@Nullable final Category category, @Nullable final Subcategory subcategory) {
        final String categoryName = category == null ? null : category.getName();
        final String subcategoryName = subcategory == null ? null : subcategory.getName();
        return new ScreenViewEvent(clock.timestamp(), "Article Stream Screen",
                MLNEventUtils.buildDescription(categoryName, subcategoryName, "Article Stream Screen"),
                section(categoryName, subcategoryName));
    }

    public Event createArticleViewEvent(@Nullable final Category category, @Nullable final Subcategory subcategory,
                                        final Article article) {
        return contentView("Article Screen", category, subcategory, article.getTitle());
    }

    public Event createVideoViewEvent(@Nullable final Category category, @Nullable final Subcategory subcategory,
                                      final Article article) {
        return createVideoViewEvent(category, subcategory, article.getTitle(), article.getLink());
    }

    public Event createVideoViewEvent(@Nullable final Category category, @Nullable final Subcategory subcategory,
                                      @Nullable final String title, @Nullable final String link) {
        return contentView("Video Screen", category, subcategory, title == null ? link : title);
    }

    public Event createArticleSwipenEvent() {
        return GenericRecordableEvent.create(clock.timestamp(), "Navigation", "Article Swiped", "Article Screen");
    }

    public Event createContentShareEvent(@Nullable final String link) {
        return GenericRecordableEvent.create(clock.timestamp(), "Content", "Content Shared", link);
    }

    public Event createWeatherWidgetClickedEvent() {
        return GenericRecordableEvent.create(clock.timestamp(), "Weather", "Weather Widget Clicked", "Front Page Screen");
    }

    public Event createWebPageViewedEvent(final String url) {
        return GenericRecordableEvent.create(clock.timestamp(), "Content", "Web Page Viewed", url);
    }

    public Event createMediaOpen(final String categoryName, final String subcategoryName,
                                 final MediaItem.MediaType type, final String mediaName) {
        return new MediaOpenEvent(clock.timestamp(), categoryName, subcategoryName, mediaName, type);
    }

    public Event createStreamScrollEvent(final Subcategory subcategory, final int range) {
        return new StreamScrollEvent(clock.timestamp(), subcategory.getSubcategoryType(), subcategory.getName(), range);
    }

    private Event contentView(final String title, @Nullable final Category category,
                              @Nullable final Subcategory subcategory, @Nullable final String name) {
        final String categoryName = category == null ? null : category.getName();
        final String subcategoryName = subcategory == null ? null : subcategory.getName();
        return new ScreenViewEvent(clock.timestamp(), title,
                MLNEventUtils.buildDescription(categoryName, subcategoryName, name), section(categoryName, subcategoryName));
    }

    private static Map<String, Object> section(@Nullable final String category, @Nullable final String subcategory) {
        final ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        if (category != null) {
            builder.put(SECTION, category);
        }
        if (subcategory != null) {
            builder.put(SUBSECTION, subcategory);
        }
        return builder.build();
    }
}
