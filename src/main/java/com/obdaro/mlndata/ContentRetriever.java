/*
 * Contract for reading the category list and for streaming a feed's articles: directly, under a
 * chosen cache policy, or only when they differ from articles the caller already holds.
 */
package com.obdaro.mlndata;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;

import java.util.List;

import rx.Observable;

/**
 * Used to retrieve content.
 */
public interface ContentRetriever {

	List<Category> getCategories();

	Observable<Article> getContent(FeedPathProvider pathProvider);

	Observable<Article> getContent(FeedPathProvider pathProvider, ContentWarden.CachePolicy cachePolicy);

	Observable<Article> getContentIfNewer(FeedPathProvider pathProvider, Iterable<Article> existingArticles);


}
