package com.obdaro.android.mln.articles.web;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;

import java.util.List;

/**
 * A page of the article set that shows one article of the subcategory's articles.
 */
public interface ArticlePage {
    String getArticleId();

    void setArticleId(String articleId);

    void reloadContent();

    void setContent(Subcategory subcategory, List<Article> articles);

    void setFontSizeIndex(int index);

    boolean shouldOverrideBackPressed();
}
