/*
 * Wraps one feed article as an alert card. The title, click action, style, image and end time are
 * all read from the article on each call, and only the alert type is held separately. The alert
 * service passes a null type for subcategory articles and WEATHER for channel-feed articles.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import org.joda.time.DateTime;

/**
 * An article shown as an alert card; weather alerts come from the feeds of the user's weather channels.
 */
public class ContentAlert {
    /**
     * Package-private so the alert service can filter and sort on the wrapped article's times.
     */
    final Article article;
    private final Article.Type type;

    public ContentAlert(final Article article, final Article.Type type) {
        this.article = article;
        this.type = type;
    }

    public String getTitle() {
        return article.getTitle();
    }

    public ClickAction getClickAction() {
        return article.getClickAction();
    }

    public Article.Style getStyle() {
        return article.getStyle();
    }

    public Article.Type getType() {
        return type;
    }

    public Optional<String> getBackgroundImageUri() {
        // An empty thumbnail string counts as no image, so it gives absent rather than an empty
        // URI.
        return Optional.fromNullable(Strings.emptyToNull(article.getThumbnailImage()));
    }

    public Optional<DateTime> getEndAlertDisplay() {
        final String end = article.getEndDisplay();
        // The end text is parsed by Joda as an ISO date time, so a value in any other form throws
        // instead of giving absent.
        return Strings.isNullOrEmpty(end) ? Optional.<DateTime>absent() : Optional.of(DateTime.parse(end));
    }
}
