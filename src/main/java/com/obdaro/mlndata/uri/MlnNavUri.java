/*
 * Selects content by up to three ids: category, subcategory and article guid, each optional. A
 * present id becomes an id filter for its level. An absent one leaves that level's filter null, so
 * every item there matches. The same ids give the string form, with absent segments left out, and
 * parseUri reads such a string back.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.content.utility.Subcategories;

import rx.functions.Func1;

/**
 * Names content by the ids of its category, subcategory and article.
 */
public class MlnNavUri extends MlnUri {
    private final String categoryId;
    private final String subcategoryId;
    private final String articleGuid;

    public MlnNavUri() {
        this(null, null, null);
    }

    public MlnNavUri(final String categoryId) {
        this(categoryId, null, null);
    }

    public MlnNavUri(final String categoryId, final String subcategoryId) {
        this(categoryId, subcategoryId, null);
    }

    public MlnNavUri(final String categoryId, final String subcategoryId, final String articleGuid) {
        this.categoryId = categoryId;
        this.subcategoryId = subcategoryId;
        this.articleGuid = articleGuid;
    }

    /**
     * @throws IllegalArgumentException when the text is not an app URI naming ids
     */
    public static MlnNavUri parseUri(final String uri) {
        final MlnUris.Parts parts = MlnUris.Parts.parse(uri);
        // Path names other than category, subcategory and article are ignored, and a media query
        // is dropped, unlike in MlnUris.tryParseUri.
        return new MlnNavUri(parts.get("category"), parts.get("subcategory"), parts.get("article"));
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        return categoryId == null ? null : Categories.getIdFilter(categoryId);
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return subcategoryId == null ? null : Subcategories.getIdFilter(subcategoryId);
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        return articleGuid == null ? null : Articles.getIdFilter(articleGuid);
    }

    @Override
    public String asStringUrl() {
        return SCHEME_AND_HOST + segment("category", categoryId) + segment("subcategory", subcategoryId)
                + segment("article", articleGuid);
    }
}
