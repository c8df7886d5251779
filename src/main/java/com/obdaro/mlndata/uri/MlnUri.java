package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import rx.functions.Func1;

/**
 * A place in the app's content: filters that pick its category, subcategory, article and media.
 * A null filter means the URI does not name that level. Its string form is
 * mln://app/category/C/subcategory/S/article/A (or .../type/T for a subcategory type), with
 * ?media=URL for one media item.
 */
public abstract class MlnUri implements Serializable {

    static final String SCHEME_AND_HOST = "mln://app";

    public abstract Func1<Category, Boolean> getCategoryFilter();

    public abstract Func1<Subcategory, Boolean> getSubcategoryFilter();

    public abstract Func1<Article, Boolean> getArticleFilter();

    public MediaFilter getMediaFilter() {
        return null;
    }

    public abstract String asStringUrl();

    static String segment(final String name, final String value) {
        return value == null ? "" : "/" + name + "/" + encode(value);
    }

    static String encode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return asStringUrl();
    }
}
