/*
 * Extension helpers that narrow and reshape content data. Category, subcategory and article
 * sequences are filtered by type, id, publish time, display end or media type, and most article
 * filters come in both a lazy Sequence form and an Rx Observable form. Sequence variants with
 * nullable elements drop nulls first, so their results are non-null. Feed path providers are
 * turned into article streams through a ContentRetriever, and URI lookups delegate to MlnUris.
 */
package com.ixrotor.android.mln.content

import com.obdaro.mlndata.ContentRetriever
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentStructureElement
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.utility.Articles
import com.obdaro.mlndata.uri.MlnUri
import com.obdaro.mlndata.uri.MlnUris
import org.joda.time.DateTime
import rx.Observable
import rx.lang.kotlin.toObservable

/**
 * The vararg is matched by membership, so calling with no types matches nothing and yields an
 * empty sequence.
 */
fun Sequence<Category?>.filterType(@Category.CategoryType vararg type: Int): Sequence<Category> {
    return filterNotNull().filter { it.type in type }
}

fun Sequence<Subcategory?>.filterType(vararg type: SubcategoryType): Sequence<Subcategory> {
    return filterNotNull().filter { it.subcategoryType in type }
}

fun <C : ContentStructureElement> Sequence<C?>.filterId(vararg id: String): Sequence<C> {
    return filterNotNull().filter { it.id in id }
}

fun Iterable<Category>.toSubcategories(): Sequence<Subcategory> {
    return asSequence().toSubcategories()
}

/**
 * Converts categories to flattened sequence of subcategories.
 */
fun Sequence<Category?>.toSubcategories(): Sequence<Subcategory> {
    return flatMap(SubcategoriesOfCategory)
}

fun Sequence<Article?>.filterId(articleId: String): Sequence<Article> {
    return filterNotNull().filter { it.guid == articleId }
}

fun Observable<Article>.filterId(articleId: String): Observable<Article> {
    return filter { it.guid == articleId }
}

fun Sequence<Article?>.filterNewerThan(epoch: Long): Sequence<Article> {
    // Elvis binds tighter than the comparison, so this is (pubEpoch ?: 0) > epoch. An article with
    // no pubEpoch counts as 0; with epoch 100 it gives 0 > 100, which is false, so it is dropped.
    return filterNotNull().filter { it.pubEpoch ?: 0 > epoch }
}

fun Observable<Article>.filterNewerThan(epoch: Long): Observable<Article> {
    return filter { it.pubEpoch ?: 0 > epoch }

}

fun Sequence<Article>.filterDisplayEndingBefore(time: DateTime): Sequence<Article> {
    // Articles without endDisplay are dropped. A malformed endDisplay string makes DateTime.parse
    // throw, which stops iteration of the sequence.
    return filterNotNull().filter {
        it.endDisplay?.let { DateTime.parse(it) }?.isBefore(time) ?: false
    }
}

fun Observable<Article>.filterDisplayEndingBefore(time: DateTime): Observable<Article> {
    // A parse failure inside filter ends the Observable with an error instead of skipping that
    // article.
    return filter {
        it.endDisplay?.let { DateTime.parse(it) }?.isBefore(time) ?: false
    }
}

fun Sequence<Article?>.filterPubEpocBefore(time: DateTime): Sequence<Article> {
    // A missing pubEpoch drops the article. A pubEpoch exactly equal to time is neither before nor
    // after it, so neither this filter nor filterPubEpochAfter keeps it.
    return filterNotNull().filter {
        it.pubEpoch?.let {
            DateTime(it).isBefore(time)
        } ?: false
    }
}


fun Observable<Article>.filterPubEpocBefore(time: DateTime): Observable<Article> {
    return filter {
        it.pubEpoch?.let {
            DateTime(it).isBefore(time)
        } ?: false
    }
}

fun Sequence<Article?>.filterPubEpochAfter(time: DateTime): Sequence<Article> {
    return filterNotNull().filter {
        it.pubEpoch?.let {
            DateTime(it).isAfter(time)
        } ?: false
    }
}

fun Observable<Article>.filterPubEpochAfter(time: DateTime): Observable<Article> {
    return filter {
        it.pubEpoch?.let {
            DateTime(it).isAfter(time)
        } ?: false
    }
}

fun Sequence<Article?>.toMediaItems(vararg types: MediaItem.MediaType): Sequence<MediaItem> {
    return filterNotNull().flatMap { it.getMedia(*types).asSequence() }
}

/**
 * The media list is filtered here directly, so calling with no types emits nothing for any
 * article.
 */
fun Observable<Article>.toMediaItems(vararg types: MediaItem.MediaType): Observable<MediaItem> {
    return flatMap {
        it.media.asSequence().filter { it.type in types }.toObservable()
    }
}

fun Sequence<Article?>.filterWithMediaTypes(vararg types: MediaItem.MediaType): Sequence<Article> {
    return filterNotNull().filter {
        // Articles with an empty media list never match, because any returns false on an empty
        // sequence.
        it.media.asSequence().any { it.type in types }
    }
}

fun Observable<Article>.filterWithMediaTypes(vararg types: MediaItem.MediaType): Observable<Article> {
    return filter {
        it.media.asSequence().any { it.type in types }
    }
}

fun Sequence<FeedPathProvider>.mergeContent(retriever: ContentRetriever): Observable<Article> {
    // toList runs getContent for every provider right away, before merging. The merged stream
    // interleaves articles from all providers, so their order across providers is not kept.
    return map(retriever::getContent).toList().let {
        Observable.merge(it)
    }
}

fun Iterable<FeedPathProvider>.mergeContent(retriever: ContentRetriever): Observable<Article> {
    return map(retriever::getContent).toList().let {
        Observable.merge(it)
    }
}

/**
 * The return type is Any: it is the Articles.compare result for a non-null argument and Boolean
 * false for null, so callers must check the type.
 */
fun Article.compareTo(article: Article?): Any {
    return article?.let {
        Articles.compare(this, it)
    } ?: false
}

/**
 * Resolves a uri to a category
 */
fun ContentRetriever.resolveCategory(uri: MlnUri): Sequence<Category> {
    return MlnUris.getCategory(this, uri).asSequence()
}

/**
 * Resolves a uri into a subcategory.
 */
fun ContentRetriever.resolveSubcategory(uri: MlnUri): Sequence<Subcategory> {
    return MlnUris.getSubcategory(this, uri).asSequence()
}

/**
 * Resolves uri to an article.
 */
fun ContentRetriever.resolveContent(uri: MlnUri): Observable<Article> {
    return MlnUris.getArticle(this, uri)
}

/**
 * Resolve sequence of instructions to obtain a sequence of article lists corresponding to the provider.
 */
fun <PROVIDER : FeedPathProvider> Sequence<PROVIDER>.resolveContent(content: ContentRetriever): Observable<ResolvedContent<PROVIDER>> {
    // Each provider's stream is collected into a single list before pairing. The merge emits one
    // ResolvedContent per provider, in the order the providers' streams complete.
    return map { provider ->
        content.getContent(provider).toList().map(ResolvedContentMapper(provider))
    }.toList().let {
        Observable.merge(it)
    }
}

/**
 * Resolves a single feed provider into its provided content.
 */
fun <PROVIDER : FeedPathProvider> PROVIDER.resolveContent(content: ContentRetriever): Observable<ResolvedContent<PROVIDER>> {
    // This emits exactly once, after getContent completes. If that stream never completes, nothing
    // is emitted.
    return content.getContent(this).toList().map { ResolvedContent(this, it) }
}
