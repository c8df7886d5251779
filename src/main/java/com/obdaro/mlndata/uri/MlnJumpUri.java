/*
 * Selects every subcategory of one SubcategoryType in any category; the null category and article
 * filters mean it names no category or article.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Subcategories;

import rx.functions.Func1;

/**
 * Names the subcategories of one type, in whatever category they are.
 */
public class MlnJumpUri extends MlnUri {
    private final SubcategoryType type;

    public MlnJumpUri(final SubcategoryType type) {
        this.type = type;
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        return null;
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return Subcategories.getTypeFilter(type);
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        return null;
    }

    @Override
    public String asStringUrl() {
        return SCHEME_AND_HOST + segment("type", type.name().toLowerCase());
    }
}
