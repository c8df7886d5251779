/*
 * Loads app settings and categories from a ContentSource once, holds them as immutable copies, and
 * serves both settings lookups and article streams. create zips a settings stream, filtered and
 * collected into a name-to-value map, with the full category list. The warden is therefore only
 * emitted after both have completed. Articles for a FeedPathProvider are gathered from every path
 * it yields into a sorted set, cached under the provider's set hash and then re-emitted. The cache
 * policy decides whether that cache is read first. getContentIfNewer compares checksums so that it
 * emits a fresh set only when it has changed.
 */
package com.obdaro.mlndata;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.utility.AppSettings;
import com.obdaro.mlndata.content.utility.Articles;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

public class ContentWarden implements ContentRetriever, SettingRetriever {

    private static final boolean DEBUG = false;

    public enum CachePolicy {
        SOURCE_ONLY,
        CACHE_FIRST,
        CACHE_ONLY
    }

    /**
     * Keyed by FeedPathProvider.getHashCodeForSet(). It is written from inside the observable
     * chain, and therefore on whichever thread that chain runs on.
     */
    private Map<String, Set<Article>> articlesByPathProviderHash;
    private final ContentSource source;
    private final Map<String, String> settingsByKey;
    private final List<Category> categories;

    private ContentWarden(final ContentSource source, final Map<String, String> settingsByKey, final List<Category> categories) {
        this.articlesByPathProviderHash = Maps.newConcurrentMap();
        this.source = source;
        this.settingsByKey = ImmutableMap.copyOf(settingsByKey);
        this.categories = ImmutableList.copyOf(categories);
        // An empty category list throws IllegalStateException; when called from create's zip, this
        // reaches the subscriber as onError.
        Preconditions.checkState(!this.categories.isEmpty(), "ContentWarden was resolved but no categories were found");
    }

    private static final String CONTENT_IMAGES_URL_FMT = "https://mobile-api.provider.example/%s/5000/content_and_images.gz";
    private static final String SETTINGS_URL_FMT = "https://mobile-api.provider.example/%s/4000/%s/settings.gz";

    public static Observable<ContentWarden> create(final ContentSource source, final String settingsUrl, final String contentUrl) {
        // Settings with a null or empty name or value are dropped; if a name repeats, toMap keeps
        // the later value.
        final Observable<Map<String, String>> settings = source.getSettings(settingsUrl)
                .filter(new Func1<AppSetting, Boolean>() {
                    @Override
                    public Boolean call(final AppSetting appSetting) {
                        return !Strings.isNullOrEmpty(appSetting.getName()) && !Strings.isNullOrEmpty(appSetting.getValue());
                    }
                })
                .toMap(new Func1<AppSetting, String>() {
                    @Override
                    public String call(final AppSetting appSetting) {
                        return appSetting.getName();
                    }
                }, new Func1<AppSetting, String>() {
                    @Override
                    public String call(final AppSetting appSetting) {
                        return appSetting.getValue();
                    }
                });
        final Observable<List<Category>> content = source.getCategories(contentUrl)
                .toList();
        // Each side emits exactly one item, so zip emits a single warden; an error on either side
        // fails the whole result.
        return Observable.zip(settings, content, new Func2<Map<String, String>, List<Category>, ContentWarden>() {
            @Override
            public ContentWarden call(final Map<String, String> settingsMap, final List<Category> categories) {
                return new ContentWarden(source, settingsMap, categories);
            }
        });

    }

    public static Observable<ContentWarden> createForApp(final ContentSource source, final String appId, final AppType appType) {
        // The settings path holds the app id and then the lowercased app type; for example, OTT
        // contributes the segment "ott".
        final String settingsUrl = String.format(SETTINGS_URL_FMT, appId, appType.getSettingsName());
        final String contentUrl = String.format(CONTENT_IMAGES_URL_FMT, appId);
        return create(source, settingsUrl, contentUrl);
    }


    public Map<String, String> exportSettings() {
        return ImmutableMap.copyOf(settingsByKey);
    }


    @Override
    public Optional<String> getSettingForKey(final @AppSettings.Key String key) {
        return Optional.fromNullable(settingsByKey.get(key));
    }

    /**
     * Returns absent when the key is missing, without calling the mapper, and also when the mapper
     * returns null.
     */
    @Override
    public <T> Optional<T> getSettingForKey(@AppSettings.Key final String key, final Func1<String, T> mapper) {
        Optional<T> result = Optional.absent();

        final String source = settingsByKey.get(key);

        if (null != source) {
            result = Optional.fromNullable(mapper.call(source));
        }

        return result;
    }

    @Override
    public List<Category> getCategories() {
        return ImmutableList.copyOf(categories);
    }


    /**
     * SOURCE_ONLY always fetches from the source and refreshes the cache for this provider.
     */
    @Override
    public Observable<Article> getContent(final FeedPathProvider fileSelector) {
        return getContent(fileSelector, CachePolicy.SOURCE_ONLY);
    }

    @Override
    public Observable<Article> getContent(final FeedPathProvider fileSelector, final CachePolicy cachePolicy) {
        final String key = fileSelector.getHashCodeForSet();

        Iterable<Article> cachedValue = null;
        if (cachePolicy != CachePolicy.SOURCE_ONLY) {
            cachedValue = articlesByPathProviderHash.get(key);
        }

        final boolean cacheHit = cachedValue != null;

        Observable<Article> resultObservable;

        // SOURCE_ONLY, or CACHE_FIRST on a miss, fetches from the source. A hit under CACHE_FIRST
        // or CACHE_ONLY replays the cache. CACHE_ONLY on a miss completes empty.
        if ((cachePolicy == CachePolicy.SOURCE_ONLY) || (cachePolicy == CachePolicy.CACHE_FIRST && !cacheHit)) {
            List<Article> articleList = Lists.newArrayList();

            resultObservable = retrieveContentForPathProvider(fileSelector)
                    .reduce(Sets.<Article>newTreeSet(), new Func2<Set<Article>, Article, Set<Article>>() {
                        @Override
                        public Set<Article> call(final Set<Article> aggregator, final Article article) {
                            aggregator.add(article);
                            return aggregator;
                        }
                    })
                    .doOnNext(
                            new Action1<Set<Article>>() {
                                @Override
                                public void call(final Set<Article> articles) {
                                    // reduce emits only once every path has completed, so the
                                    // cache is replaced as a whole. If any path errors, nothing is
                                    // cached.
                                    articlesByPathProviderHash.put(key, articles);
                                }
                            }
                    )
                    .flatMap(new Func1<Set<Article>, Observable<Article>>() {
                        @Override
                        public Observable<Article> call(final Set<Article> articles) {
                            // Articles are re-emitted in the set's sorted order, not in the order
                            // they arrived.
                            return Observable.from(articles);
                        }
                    });
        } else if (cacheHit && (cachePolicy == CachePolicy.CACHE_ONLY || cachePolicy == CachePolicy.CACHE_FIRST)) {
            // Emits from the same set instance that is stored in the cache.
            resultObservable = Observable.from(cachedValue);
        } else {
            resultObservable = Observable.empty();
        }

        return resultObservable;

    }

    @Override
    public Observable<Article> getContentIfNewer(final FeedPathProvider fileSelector, final Iterable<Article> existingArticles) {

        // The checksum of the caller's articles is taken once, when this method is called.
        final String existingVersion = Articles.calculateVersionChecksum(existingArticles);

        // Always fetches from the source, which also refreshes the cache. It emits the whole new
        // list only when its checksum differs; otherwise it completes empty.
        final Observable<Article> ifNewer = getContent(fileSelector, CachePolicy.SOURCE_ONLY)
                .toList()
                .flatMap(new Func1<List<Article>, Observable<Article>>() {
                    @Override
                    public Observable<Article> call(final List<Article> articles) {
                        final String updateVersion = Articles.calculateVersionChecksum(articles);
                        return Objects.equal(existingVersion, updateVersion)
                                ? Observable.<Article>empty()
                                : Observable.from(articles);
                    }
                });

        return ifNewer;
    }



    /**
     * Calls source.getContent once for each path from provider.get(). flatMap merges the results,
     * so articles from different paths may interleave.
     */
    private Observable<Article> retrieveContentForPathProvider(final FeedPathProvider provider) {
        return Observable.from(provider.get())
                .flatMap(MAP_PATH_TO_ARTICLES(source));
    }



    private static Func1<String, Observable<Article>> MAP_PATH_TO_ARTICLES(final ContentSource source) {
        return new Func1<String, Observable<Article>>() {
            @Override
            public Observable<Article> call(final String s) {
                return source.getContent(s);
            }
        };
    }

    private static Func1<Article, Boolean> FILTER_DUPLICATE_GUIDS = new Func1<Article, Boolean>() {

        private List<String> ids = Lists.newArrayList();

        @Override
        public Boolean call(final Article article) {
            Boolean b;
            if (!ids.contains(article.getGuid())) {
                ids.add(article.getGuid());
                b = Boolean.TRUE;
            } else {
                b = Boolean.FALSE;
            }
            return b;
        }
    };

    public enum AppType {

        ANDROID, OTT;

        /**
         * Lowercase constant name, used as a path segment in the settings URL; for example,
         * ANDROID gives "android".
         */
        private String getSettingsName() {
            return name().toLowerCase();
        }
    }



}
