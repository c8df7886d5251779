/*
 * Presents an article view and an optional ad view as a RecyclerView list with fixed positions: 0
 * for the article and 1 for the ad. The ad row counts only after showArticle has been called.
 * After that point, each adView change sends the matching insert, remove or change notification,
 * so RecyclerView's item count stays in step. Every row is a ContainerHolder that moves the
 * supplied view into its own container on bind.
 */
package com.obdaro.android.mln.app.ui.article

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.views.ScrollProxyFrame
import kotlin.properties.Delegates

class ArticleAdapter(private val articleView: View, adView: View? = null) : RecyclerView.Adapter<ContainerHolder>() {

    enum class ViewType {
        ARTICLE, AD
    }

    /**
     * This is never reset to false, so the ad row can appear but is never hidden through this
     * flag.
     */
    private var showArticle = false

    /**
     * For example, if the article is showing, going from an ad to null calls notifyItemRemoved(1)
     * and the count drops from 2 to 1.
     */
    var adView: View? by Delegates.observable(adView) { _, old, new ->
        if (showArticle && old != new) when {
            old == null -> notifyItemInserted(1) // add it
            new == null -> notifyItemRemoved(1) // remove it
            else -> notifyItemChanged(1) // swap it
        }
    }

    /**
     * The ids are the enum ordinals, so the article is always id 0 and the ad id 1.
     */
    override fun getItemId(position: Int): Long = when (position) {
        0 -> ViewType.ARTICLE.ordinal.toLong()
        1 -> ViewType.AD.ordinal.toLong()
        else -> throw IllegalStateException("Unknown position $position")
    }

    fun showArticle() {
        val wasShowing = showArticle
        showArticle = true
        // The insert is sent only on the first call, and only when an ad exists, matching the
        // count that getItemCount now reports.
        if (!wasShowing && adView != null) notifyItemInserted(1)
        articleView.requestLayout()
    }

    fun isShowingArticle() = showArticle

    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> ViewType.ARTICLE.ordinal
        1 -> ViewType.AD.ordinal
        else -> throw IllegalArgumentException("Unsupported adapter position $position")
    }

    override fun getItemCount() = if (showArticle && adView != null) 2 else 1

    override fun onBindViewHolder(holder: ContainerHolder?, position: Int) {
        val view = when (position) {
            0 -> articleView
            // Position 1 exists only when getItemCount sees a non-null adView.
            1 -> adView!!
            else -> throw IllegalArgumentException("Unknown postition $position")
        }
        holder!!.bind(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ContainerHolder {
        // viewType is the ordinal returned by getItemViewType, so it indexes the enum directly.
        val container: ViewGroup = when (ViewType.values()[viewType]) {
            ViewType.ARTICLE -> ScrollProxyFrame(parent!!.context)
            ViewType.AD -> LayoutInflater.from(parent!!.context).inflate(R.layout.article_ad_frame, parent, false) as ViewGroup
        }
        return ContainerHolder(container)
    }
}
