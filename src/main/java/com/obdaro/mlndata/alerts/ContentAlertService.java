/*
 * Builds alert cards for an app URI by merging the articles of the URI's subcategory with those of
 * every channel feed whose user config has push on. It then keeps only items that pass both a
 * newer-than cutoff and a display-end check, and emits them newest first. A Builder collects the
 * retriever and any number of channel managers, and the manager list is fixed when build is
 * called. An error from the subcategory feed reaches the subscriber, while a failing channel feed
 * is replaced by an empty stream. Because sorting buffers the whole merged stream, nothing is
 * emitted until every source completes.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Func1;

/**
 * Alerts for an app URI: the articles of the subcategory it names, plus those of the feeds of every
 * managed channel the user turned alerts on for (as weather alerts), newest first, newer than the
 * last access and still displayable.
 */
public class ContentAlertService {
    private final ContentRetriever retriever;
    /**
     * The order in which managers were added decides only the merge order; the output order comes
     * from the sort below.
     */
    private final List<ChannelManager<? extends ContentChannel>> managers;

    private ContentAlertService(final Builder builder) {
        this.retriever = builder.retriever;
        this.managers = builder.managers.build();
    }

    public Optional<Subcategory> getAlertTarget(final MlnUri uri) {
        // Takes the first subcategory MlnUris finds for the URI, or absent when it finds none.
        return Optional.fromNullable(Iterables.getFirst(MlnUris.getSubcategory(retriever, uri), null));
    }

    public Observable<ContentAlert> getAlerts(final MlnUri uri, final DateTime now, final long newerThan) {
        final Optional<Subcategory> target = getAlertTarget(uri);
        // Without a subcategory target, the channel feeds are not read either.
        if (!target.isPresent()) {
            return Observable.empty();
        }
        // Subcategory articles get a null alert type.
        Observable<ContentAlert> alerts = retriever.getContent(target.get()).map(toAlert(null));
        for (ChannelManager<? extends ContentChannel> manager : managers) {
            for (ContentChannel channel : manager.getAllChannels()) {
                // A channel is skipped when it has no feed, or when the user's config for its id
                // has push off.
                if (!Strings.isNullOrEmpty(channel.getChannelFeed()) && manager.getConfig(channel.getChannelId()).isUserPush()) {
                    // onErrorResumeNext turns a failed channel feed into an empty stream, so one
                    // bad feed cannot cancel the other alerts.
                    alerts = alerts.mergeWith(retriever.getContent(new ChannelFeed(channel.getChannelFeed()))
                            .map(toAlert(Article.Type.WEATHER))
                            .onErrorResumeNext(Observable.<ContentAlert>empty()));
                }
            }
        }
        return alerts
                .filter(new Func1<ContentAlert, Boolean>() {
                    @Override
                    public Boolean call(final ContentAlert alert) {
                        // An alert is kept only when both checks pass: the newerThan cutoff and
                        // the display end compared with now.
                        return Articles.getNewerThanFilter(newerThan).call(alert.article)
                                && Articles.filterDisplayEndingBefore(now).call(alert.article);
                    }
                })
                .toSortedList(new rx.functions.Func2<ContentAlert, ContentAlert, Integer>() {
                    @Override
                    public Integer call(final ContentAlert a, final ContentAlert b) {
                        // Comparing b before a gives descending order; for example, publication
                        // times of 2000 and 5000 ms emit 5000 first. BaseArticle reports a missing
                        // time as 0, so those articles sort last.
                        return Long.compare(b.article.getPubEpoch(), a.article.getPubEpoch());
                    }
                })
                .flatMap(new Func1<List<ContentAlert>, Observable<ContentAlert>>() {
                    @Override
                    public Observable<ContentAlert> call(final List<ContentAlert> sorted) {
                        // Re-emits the sorted list one alert at a time.
                        return Observable.from(sorted);
                    }
                });
    }

    /**
     * Builds a mapper that wraps each article as an alert with the given type.
     */
    private static Func1<Article, ContentAlert> toAlert(final Article.Type type) {
        return new Func1<Article, ContentAlert>() {
            @Override
            public ContentAlert call(final Article article) {
                return new ContentAlert(article, type);
            }
        };
    }

    /**
     * A one-path feed provider for a channel's feed URL, so the retriever can fetch it like a
     * subcategory. The URL itself is the set key, so two channels with the same feed URL share a
     * key.
     */
    private static class ChannelFeed implements FeedPathProvider {
        private final String feedUrl;

        ChannelFeed(final String feedUrl) {
            this.feedUrl = feedUrl;
        }

        @Override
        public List<String> get() {
            return ImmutableList.of(feedUrl);
        }

        @Override
        public String getHashCodeForSet() {
            return feedUrl;
        }
    }

    public static class Builder {
        private final ContentRetriever retriever;
        private final ImmutableList.Builder<ChannelManager<? extends ContentChannel>> managers = ImmutableList.builder();

        public Builder(final ContentRetriever retriever) {
            this.retriever = retriever;
        }

        public Builder addManager(final ChannelManager<? extends ContentChannel> manager) {
            // Nothing prevents duplicates; a manager added twice makes its channel feeds merge
            // twice.
            managers.add(manager);
            return this;
        }

        public ContentAlertService build() {
            return new ContentAlertService(this);
        }
    }
}
