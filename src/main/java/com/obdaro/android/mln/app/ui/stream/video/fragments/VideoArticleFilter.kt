/*
 * Predicate that keeps only articles reporting video media.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import com.obdaro.mlndata.content.Article

internal object VideoArticleFilter : Function1<Article, Boolean> {
    override fun invoke(article: Article) = article.hasVideoMedia()
}
