/*
 * Static helpers for working with Article collections. They compute a version checksum over the
 * distinct source paths and the article count, look up an article by GUID, and extract share data.
 * They also build RxJava Func1 objects used as filter, map or flatMap steps in Observable
 * pipelines over articles, and define an ordering for comparing two articles. The enum has no
 * constants, so it only serves as a holder. The only shared state is the hash function used by the
 * checksum.
 */
package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.impl.Shareable;
import com.obdaro.mlndata.utils.StringUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import rx.Observable;
import rx.functions.Func1;

/**
 * Utility functions to help filter and test {@link Article} queries
 * </br>
 * Contains: <br/>
 *                   hash checks<br/>
 *                   various filter's<br/>
 *                   shareable data generation<br/>
 *                   other non-Rx functionality<br/>
 *
 */
public enum Articles{;

    /**
     * Guava documents goodFastHash as varying between process runs, so checksums built from it are
     * only comparable within the same JVM run; 16 is the minimum number of bits requested.
     */
    private static final HashFunction QUICK_HASH_FUNC = Hashing.goodFastHash(16);

    /**
     * For use with flatMap: expands one article into a stream of all its media items, whatever
     * their type.
     */
    public static Func1<Article, Observable<MediaItem>> TO_MEDIA_ITEMS = new Func1<Article, Observable<MediaItem>>() {
        @Override
        public Observable<MediaItem> call(Article article) {
            return Observable.from(article.getMedia());
        }
    };

    /**
     * @param articles A list of {@link Article}s
     * @return A checksum combining the hash of each distinct source path and version among the given
     * {@link Article}s together with the number of articles.
     */
    public static String calculateVersionChecksum(Iterable<Article> articles){
        // Each source path is hashed only once, with the version of the first article seen for
        // that path; later articles from the same path only add to the count.
        Set<String> visitedSources = Sets.newHashSet();
        Set<HashCode> visitedSourceVersions = Sets.newHashSet();
        int articleCount = 0;
        for (Article article : articles) {
            if(!visitedSources.contains(article.getSourcePath())){
                visitedSources.add(article.getSourcePath());
                // Path and version are concatenated before hashing. For example, two articles from
                // path "feed" with versions "3" and "4" contribute only the hash of "feed3".
                final HashCode hc = QUICK_HASH_FUNC.hashString(article.getSourcePath() + article.getSourceVersion(),
                        Charsets.UTF_8);
                visitedSourceVersions.add(hc);
            }
            // Every article is counted, including those whose source was already visited.
            ++articleCount;
        }
        // Mixing in the count makes feeds with the same sources but a different number of articles
        // produce different checksums; it also keeps the set non-empty, which combineUnordered
        // requires.
        visitedSourceVersions.add(QUICK_HASH_FUNC.hashInt(articleCount));
        // An unordered combination makes the checksum independent of iteration order; it needs
        // equal-length hash codes, which holds because every code comes from the same function.
        return Hashing.combineUnordered(visitedSourceVersions).toString();
    }

    /**
     * @param articleId The ID of the {@link Article} to look for
     * @param articles A collection of {@link Article}s
     * @return An {@link Article} whose GUID matches the provided ID in <strong>articles</strong>. If no such {@link Article} can be found then
     * <i>absent</i> is returned. The provided collection must contain unique {@link Article}s (verified by their GUID) or this method may return
     * an unexpected value.
     */

    public static Optional<Article> getArticle(@NotNull final String articleId, @NotNull Collection<Article> articles){
        Optional<Article> result = Optional.absent();
        // defaultIfEmpty turns a missing match into absent rather than letting first() throw;
        // first() blocks the calling thread and returns the earliest match in the collection's
        // iteration order.
        result = Observable.from(articles)
            .filter(getIdFilter(articleId))
            .map(new Func1<Article, Optional<Article>>() {
                @Override
                public Optional<Article> call(Article article) {
                    // The ID filter already rejects null articles, so every value reaching here is
                    // present.
                    return Optional.fromNullable(article);
                }
            })
            .defaultIfEmpty(Optional.<Article>absent())
            .toBlocking().first();
        return result;
    }

    /**
     * @param article The article from which information will be grabbed
     * @return A {@link Shareable.Share} object containing title and link to the provided article, or null if either is
     * missing or blank
     */
    @Nullable
    public static Shareable.Share getShareData(Article article) {
        Shareable.Share result = null;
        String link = article.getLink();
        String title = article.getTitle();
        // The null checks run before the StringUtils tests, so those tests never receive null.
        if (link != null && title != null && !StringUtils.isBlankOrEmpty(link) && !StringUtils.isBlankOrEmpty(title)) {
            result = new Shareable.Share(title, link);
        }
        return result;
    }

    public static boolean hasShareData(Article article){
        // Uses Guava's null-or-empty test rather than the StringUtils check applied in
        // getShareData.
        return !Strings.isNullOrEmpty(article.getTitle()) && !Strings.isNullOrEmpty(article.getLink());
    }

    public static Func1<Article, Boolean> getIdFilter(final String guid){
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // Null articles never match, and the GUID comparison is an exact, case-sensitive
                // equals.
                return (article != null && article.getGuid().equals(guid));
            }
        };
    }

    public static Func1<Article, Boolean> getNewerThanFilter(final long epoch){
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // Articles that are null or lack a publication epoch are treated as not newer.
                boolean isNewer = false;
                if(article != null){
                    Long pubEpoch = article.getPubEpoch();
                    if (pubEpoch != null) {
                        // The comparison is strict. With epoch 1000, an article published at 1000
                        // is rejected and one at 1001 is kept.
                        if (pubEpoch > epoch) {
                            isNewer = true;
                        } else {
                            isNewer = false;
                        }
                    }
                }
                return isNewer;
            }
        };
    }

    public static Func1<Article, Observable<MediaItem>> getMediaItems(final MediaItem.MediaType types){
        return new Func1<Article, Observable<MediaItem>>() {
            @Override
            public Observable<MediaItem> call(Article article) {
                // Only media matching the requested type is emitted, unlike TO_MEDIA_ITEMS.
                return Observable.from(article.getMedia(types));
            }
        };
    }

    public static Func1<Article, Boolean> withMediaTypes(final MediaItem.MediaType... types){
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // Keeps an article only when getMedia returns at least one item for the given
                // types.
                return !Iterables.isEmpty(article.getMedia(types));
            }
        };
    }

    public static Func1<Article, Boolean> filterDisplayEndingBefore(final DateTime referenceTime){
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // An article with no end-display value never expires and is kept.
                boolean result = true;
                if(!Strings.isNullOrEmpty(article.getEndDisplay())){
                    // DateTime.parse expects an ISO-format string; unparseable text throws, and
                    // inside an Observable that surfaces as an error.
                    DateTime endDateTime = DateTime.parse(article.getEndDisplay());
                    // Keeps the article while the reference time is strictly before its end time,
                    // so an article ending exactly at the reference time is dropped.
                    result = referenceTime.isBefore(endDateTime);
                }
                return result;
            }
        };
    }

    public static Func1<Article, Boolean> filterPubEpochBefore(final DateTime referenceTime){
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                // The epoch is read as milliseconds since 1970 in UTC; the comparison is strict,
                // so an article published exactly at the reference time fails both this filter and
                // filterPubEpochAfter.
                DateTime pubDate = new DateTime(article.getPubEpoch(), DateTimeZone.UTC);
                return pubDate.isBefore(referenceTime);
            }
        };
    }

    public static Func1<Article, Boolean> filterPubEpochAfter(final DateTime referenceTime){
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(Article article) {
                DateTime pubDate = new DateTime(article.getPubEpoch(), DateTimeZone.UTC);
                return pubDate.isAfter(referenceTime);
            }
        };
    }


    /**
     * Returns 0 for equal articles. Otherwise it orders by priority descending, then publication
     * epoch descending (newest first), then order ascending, then GUID descending. For example,
     * priority 2 against priority 1 gives a negative result, so the first article sorts ahead.
     */
    public static int compare(Article thiz, Article that) {
        int result;
        // The hash codes are compared first so that equals is only reached when they already
        // match.
        if (thiz.hashCode() == that.hashCode() && thiz.equals(that)) {
            result = 0;
        } else {
            result = ComparisonChain.start()
                    .compare(thiz.getPriority(), that.getPriority(), Ordering.natural().reverse())
                    .compare(thiz.getPubEpoch(), that.getPubEpoch(), Ordering.natural().reverse())
                    .compare(thiz.getOrder(), that.getOrder(), Ordering.natural())
                    .compare(thiz.getGuid(), that.getGuid(), Ordering.natural().reverse())
                    .result();
        }
        return result;
    }

}
