/*
 * Adapts a fixed provider into an RxJava Func1 that pairs each loaded article list with it as
 * ResolvedContent.
 */
package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.FeedPathProvider
import rx.functions.Func1

internal class ResolvedContentMapper<PROVIDER : FeedPathProvider>(private val provider: PROVIDER) : Func1<List<Article>, ResolvedContent<PROVIDER>> {
    override fun call(it: List<Article>) = ResolvedContent(provider, it)
}
