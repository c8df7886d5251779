/*
 * Wraps another URI and replaces only its article and media filters, passing the category and
 * subcategory filters straight through. The builder collects the base URI plus an optional article
 * GUID and media filter; a null in either slot falls back to the base URI's own filter.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Articles;

import rx.functions.Func1;

/**
 * Another URI narrowed to one article and/or one media item.
 */
public class MlnWrappedUri extends MlnUri {
    private final MlnUri base;
    private final String articleGuid;
    private final MediaFilter mediaFilter;

    private MlnWrappedUri(final Builder builder) {
        this.base = builder.base;
        this.articleGuid = builder.articleGuid;
        this.mediaFilter = builder.mediaFilter;
    }

    public static Builder from(final MlnUri uri) {
        return new Builder(uri);
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        return base.getCategoryFilter();
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return base.getSubcategoryFilter();
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        // A set GUID replaces the base article filter outright rather than narrowing it, so the
        // base filter is then not applied to articles.
        return articleGuid == null ? base.getArticleFilter() : Articles.getIdFilter(articleGuid);
    }

    @Override
    public MediaFilter getMediaFilter() {
        return mediaFilter == null ? base.getMediaFilter() : mediaFilter;
    }

    @Override
    public String asStringUrl() {
        final String baseUrl = base.asStringUrl();
        final int queryStart = baseUrl.indexOf('?');
        // The base query, with its '?', is split off so the article segment can go onto the path
        // and the query can be put back after it.
        final String query = queryStart < 0 ? "" : baseUrl.substring(queryStart);
        final String url = (queryStart < 0 ? baseUrl : baseUrl.substring(0, queryStart))
                + segment("article", articleGuid);
        // A URL media filter drops the base query and writes ?media= with the encoded URL instead,
        // so for base path/x?a=1 the a=1 is lost. Any other filter type keeps the base query.
        return mediaFilter instanceof MediaFilter.UrlFilter
                ? url + "?media=" + encode(((MediaFilter.UrlFilter) mediaFilter).getUrl())
                : url + query;
    }

    public static class Builder {
        private final MlnUri base;
        private String articleGuid;
        private MediaFilter mediaFilter;

        public Builder(final MlnUri base) {
            this.base = base;
        }

        public Builder withArticle(final String guid) {
            this.articleGuid = guid;
            return this;
        }

        public Builder withMedia(final MediaFilter filter) {
            this.mediaFilter = filter;
            return this;
        }

        public MlnWrappedUri build() {
            return new MlnWrappedUri(this);
        }
    }
}
