package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.FeedPathProvider
import rx.functions.Func1

internal class ContentExtensionsResolveContentClosure1x1(private val provider: FeedPathProvider) : Func1<List<Any>, ResolvedContent<Any>> {
    override fun call(it: List<Any>) = ResolvedContent(provider, it)
}
