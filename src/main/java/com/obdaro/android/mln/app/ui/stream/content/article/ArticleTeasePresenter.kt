/*
 * Binds one article tease to a View. attachView pushes style, media type, image, title,
 * description and footer in one pass; navigate, share and launchAudio then forward to the view
 * while it is still held. The nested Factory accepts only data that matches both its condensed
 * flag and its audio flag.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class ArticleTeasePresenter(private val data: ArticleStreamData) : ListPresenter<ArticleTeasePresenter.View> {
    /**
     * Held through the WeakRef delegate; it is null before attachView and after detach, and each
     * action does nothing then.
     */
    private var viewRef by WeakRef<View?>(null)

    /**
     * A missing entry, or one with no media class, counts as an image.
     */
    private val mediaType: MediaItem.MediaType
        get() = data.entry?.mediaClass ?: MediaItem.MediaType.IMAGE

    override fun start() {
        // nothing to do here
    }

    override fun attachView(view: View) {
        viewRef = view
        val content = data.contentData
        view.setStyle(data.style)
        view.setMediaType(mediaType)
        view.setImage(data.image)
        view.setTitle(content.title)
        view.setDescription(content.description, content.duration)
        // The footer is told whether share data exists, and share throws when it does not.
        view.setFooter(content.pubEpoch, content.shareData != null)
    }

    fun navigate() {
        viewRef?.navigate(data.contentData.clickAction)
    }

    fun share() {
        // Throws even when no view is attached, since the data is checked before the view.
        val shareData = data.contentData.shareData
                ?: throw IllegalStateException("Unable to share unsharable article tease")
        viewRef?.share(shareData)
    }

    fun launchAudio() {
        val content = data.contentData
        // Without a media entry there is nothing to play, so the call does nothing; a missing
        // image gives a null image URL.
        val entry = data.entry ?: return
        viewRef?.onLaunchAudio(PlayableAudioEntry(entry.url, data.image?.url, content.author, content.title,
                content.category, content.subcategory, content.clickAction.contentUri))
    }

    override fun stop() {
        // nothing to do here
    }

    override fun detach() {
        // The view is told to detach before the reference is dropped.
        viewRef?.detach()
        viewRef = null
    }

    /**
     * Reports the nested View interface as the view type.
     */
    override fun getViewType() = View::class.java

    interface View {
        fun setTitle(title: String?)
        fun setDescription(description: String?, duration: Int?)
        fun setImage(imageData: ArticleImageData?)
        fun setFooter(pubEpoch: Long?, shareable: Boolean)
        fun setMediaType(type: MediaItem.MediaType)
        fun setStyle(style: Article.Style)
        fun navigate(clickAction: ClickAction)
        fun share(data: Shareable.Share)
        fun onLaunchAudio(playableAudioEntry: PlayableAudioEntry)
        fun detach()
    }

    class Factory(private val condensed: Boolean, private val audio: Boolean) :
            StreamAdapter.PresenterFactory<ArticleStreamData, View, ArticleTeasePresenter> {
        /**
         * Example: Factory(condensed = true, audio = false) accepts condensed data whose entry is
         * null or not AUDIO, because a null entry gives null, which is not AUDIO.
         */
        override fun canCreate(data: ArticleStreamData) =
                data.condensed == condensed && (data.entry?.mediaClass == MediaItem.MediaType.AUDIO) == audio

        override fun createPresenter(data: ArticleStreamData) = ArticleTeasePresenter(data)
    }
}
