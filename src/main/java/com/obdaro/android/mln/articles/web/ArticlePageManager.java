package com.obdaro.android.mln.articles.web;

/**
 * Keeps the article pages that are showing, to hand them content and the font size.
 */
public interface ArticlePageManager {
    void registerArticlePage(ArticlePage page);

    void unregisterArticlePage(ArticlePage page);
}
