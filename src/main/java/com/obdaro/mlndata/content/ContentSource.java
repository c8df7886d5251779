package com.obdaro.mlndata.content;

import com.obdaro.mlndata.network.CategoryConverter;

import rx.Observable;

/**
 * Where settings, the content structure and the feeds are read from.
 */
public interface ContentSource {

    Observable<AppSetting> getSettings(String url);

    Observable<Category> getCategories(String url);

    Observable<Category> getCategories(String url, CategoryConverter bypassConverter);

    Observable<Article> getContent(String url);
}
