package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.FeedPathProvider

/**
 * Container for provider and content once it's been determined where the content came from
 */
data class ResolvedContent<out PROVIDER>(val provider: PROVIDER, val content: List<Article>) where PROVIDER : FeedPathProvider
