/*
 * Fetches remote content through an OkNetwork and decodes each response with
 * RxDataUtils.responseAsType into a data class. It then expands the result into settings,
 * categories or articles. Categories go through a CategoryConverter, either the one held by the
 * source or one passed for a single call. Articles are built one per feed item, tagged with the
 * feed URL, version and index. Items that fail with IllegalArgumentException are logged and
 * skipped.
 */
package com.obdaro.mlndata.network;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.ContentStructureData;
import com.obdaro.mlndata.content.data.FeedData;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.obdaro.mlndata.content.data.SettingsData;
import com.obdaro.mlndata.content.impl.BaseAppSetting;
import com.obdaro.mlndata.content.impl.BaseArticle;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.logging.Logger;

import rx.Observable;
import rx.functions.Func1;

public class MlnContentSource implements ContentSource {


    /**
     * One settings payload can yield many AppSetting items, hence flatMap rather than map.
     */
    private static final Func1<SettingsData, Observable<AppSetting>> MAP_SETTINGS = new Func1<SettingsData, Observable<AppSetting>>() {
        @Override
        public Observable<AppSetting> call(SettingsData data) {
            return Observable.from(BaseAppSetting.parseSettingsData(data));
        }
    };

    private static final Func1<ContentStructureData, Observable<CategoryData>> EXTRACT_CATEGORIES = new Func1<ContentStructureData, Observable<CategoryData>>() {
        @Override
        public Observable<CategoryData> call(ContentStructureData contentStructureData) {
            return Observable.from(contentStructureData.getCategories());
        }
    };

    private final OkNetwork network;

    private final CategoryConverter categoryConverter;

    public MlnContentSource(OkNetwork network) {
        // Uses the default converter, which applies no filters.
        this(network, CategoryConverter.DEFAULT_CONVERTER);
    }

    public MlnContentSource(OkNetwork network, CategoryConverter converter) {
        this.network = network;
        categoryConverter = converter;
    }

    @Override
    public Observable<AppSetting> getSettings(String url) {
        return network.getUrl(url)
                      .compose(RxDataUtils.responseAsType(SettingsData.class))
                      .flatMap(MAP_SETTINGS);
    }

    @Override
    public Observable<Category> getCategories(String url) {
        return network.getUrl(url)
                      .compose(RxDataUtils.responseAsType(ContentStructureData.class))
                      .flatMap(EXTRACT_CATEGORIES)
                      .compose(categoryConverter);
    }

    @Override
    public Observable<Category> getCategories(String url, CategoryConverter bypassConverter) {
        // The supplied converter replaces the instance's converter for this call only.
        return network.getUrl(url)
                      .compose(RxDataUtils.responseAsType(ContentStructureData.class))
                      .flatMap(EXTRACT_CATEGORIES)
                      .compose(bypassConverter);
    }

    @Override
    public Observable<Article> getContent(final String url) {
        return network.getUrl(url)
                      .compose(RxDataUtils.responseAsType(FeedData.class))
                      .flatMap(CONVERT_TO_ARTICLES(url));
    }

    /**
     * Captures the URL so that each article records which feed it came from.
     */
    private static Func1<FeedData, Observable<Article>> CONVERT_TO_ARTICLES(final String url) {
        return new Func1<FeedData, Observable<Article>>() {
            @Override
            public Observable<Article> call(FeedData feedData) {
                final String sourceVersion = feedData.getVersion();
                ImmutableList.Builder<Article> builder = ImmutableList.builder();
                List<RawArticleContainer> feedItems = feedData.getItems();
                final int max = feedItems.size();
                // The index passed to each article is its position in the raw feed, so skipped
                // items leave gaps. For example, if item 1 of three fails, the articles carry
                // indexes 0 and 2.
                for (int i = 0; i < max; i++) {
                    try {
                        builder.add(new BaseArticle(i, url, sourceVersion, feedItems.get(i)));
                    } catch (IllegalArgumentException exception) {
                        Logger.getLogger("MlnContentSource")
                              .warning("Failed to parse article - " + exception.getMessage());
                    }
                }
                // All items are parsed eagerly before anything is emitted.
                return Observable.from(builder.build());
            }
        };
    }

}
