/*
 * Resolves an MlnUri against a ContentRetriever level by level, and parses app URI strings.
 * Categories are filtered first, subcategories are taken only from those categories, and articles
 * only from the first matching subcategory, so each level narrows the next. Parsing splits the
 * path into name/value pairs. It builds a jump URI when a type is named and a nav URI otherwise,
 * and adds a media filter when the query names one.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Func1;

public enum MlnUris {;

    /**
     * The categories the URI names; all of them when it names no category.
     */
    public static List<Category> getCategory(final ContentRetriever retriever, final MlnUri uri) {
        final Func1<Category, Boolean> filter = uri.getCategoryFilter();
        final FluentIterable<Category> categories = FluentIterable.from(retriever.getCategories());
        // FluentIterable filters lazily; toList copies the matches into an immutable list at call
        // time, in the retriever's order.
        return (filter == null ? categories : categories.filter(RxDataUtils.filterAsPredicate(filter))).toList();
    }

    /**
     * The subcategories the URI names, within the categories it names.
     */
    public static List<Subcategory> getSubcategory(final ContentRetriever retriever, final MlnUri uri) {
        final Func1<Subcategory, Boolean> filter = uri.getSubcategoryFilter();
        final ImmutableList.Builder<Subcategory> builder = ImmutableList.builder();
        for (final Category category : getCategory(retriever, uri)) {
            for (final Subcategory subcategory : category.getSubcategories()) {
                // Boolean.TRUE.equals counts a null filter result as no match instead of failing
                // on unboxing.
                if (filter == null || Boolean.TRUE.equals(filter.call(subcategory))) {
                    builder.add(subcategory);
                }
            }
        }
        return builder.build();
    }

    /**
     * The articles the URI names, from the feeds of the first subcategory it names.
     */
    public static Observable<Article> getArticle(final ContentRetriever retriever, final MlnUri uri) {
        final List<Subcategory> subcategories = getSubcategory(retriever, uri);
        if (subcategories.isEmpty()) {
            return Observable.empty();
        }
        final Func1<Article, Boolean> filter = uri.getArticleFilter();
        // Only the first subcategory is read; e.g. a jump URI matching subcategories in three
        // categories reads articles only from the one in the earliest category.
        final Observable<Article> articles = retriever.getContent(subcategories.get(0));
        return filter == null ? articles : articles.filter(filter);
    }

    public static Optional<MlnUri> tryParseUri(final String uri) {
        try {
            final Parts parts = Parts.parse(uri);
            // A type segment wins: a URI naming both a type and a category keeps only the type.
            MlnUri result = parts.get("type") != null
                    ? new MlnJumpUri(SubcategoryType.getType(parts.get("type")))
                    : new MlnNavUri(parts.get("category"), parts.get("subcategory"), parts.get("article"));
            // A media query makes the result a wrapped URI built from the parsed one plus a
            // UrlFilter on the decoded media URL.
            if (parts.media != null) {
                result = MlnWrappedUri.from(result).withMedia(new MediaFilter.UrlFilter(parts.media)).build();
            }
            return Optional.of(result);
        } catch (IllegalArgumentException e) {
            return Optional.absent();
        }
    }

    /**
     * The name/value path segments of an app URI, and its media URL.
     */
    static class Parts {
        private final Map<String, String> values = new HashMap<>();
        private String media;

        static Parts parse(final String text) {
            if (text == null) {
                throw new IllegalArgumentException("No uri");
            }
            final URI uri;
            try {
                uri = new URI(text);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
            // getRawPath is null for opaque URIs such as mln:app, which have no slash after the
            // scheme.
            if (!"mln".equals(uri.getScheme()) || uri.getRawPath() == null) {
                throw new IllegalArgumentException("Not an app uri: " + text);
            }
            final Parts parts = new Parts();
            final String path = uri.getRawPath().replaceFirst("^/", "");
            // Needed because splitting an empty path would give one empty segment, which the
            // odd-count check would reject; split also drops trailing empty strings, so a trailing
            // slash still pairs up.
            final String[] segments = path.isEmpty() ? new String[0] : path.split("/");
            if (segments.length % 2 != 0) {
                throw new IllegalArgumentException("Unpaired segment in " + text);
            }
            for (int i = 0; i < segments.length; i += 2) {
                // Names stay encoded and only values are decoded; a repeated name keeps its last
                // value.
                parts.values.put(segments[i], decode(segments[i + 1]));
            }
            final String query = uri.getRawQuery();
            // Only a query that begins with media= counts, and its whole remainder, including any
            // & part, is decoded as the media URL.
            if (query != null && query.startsWith("media=")) {
                parts.media = decode(query.substring("media=".length()));
            }
            return parts;
        }

        String get(final String name) {
            return values.get(name);
        }

        private static String decode(final String value) {
            try {
                // URLDecoder turns + back into a space, matching URLEncoder in MlnUri.encode; a
                // malformed % escape throws IllegalArgumentException, which tryParseUri turns into
                // absent.
                return URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
