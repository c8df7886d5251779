/*
 * Presents one gallery tease stream item. attachView keeps a weak reference to the view and fills
 * in its title, description, images and footer. openImage, navigate and share turn user actions
 * into calls on that view. After detach clears the reference, or once the view is collected, those
 * actions are dropped. Factory only accepts data whose display format matches the format it was
 * built with, so each format needs its own factory.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.uri.MediaFilter
import com.obdaro.mlndata.uri.MlnUri
import com.obdaro.mlndata.uri.MlnWrappedUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

internal class GalleryTeasePresenter(private val data: GalleryTeaseStreamData) :
        ListPresenter<GalleryTeasePresenter.View> {
    private var viewRef by WeakRef<View?>(null)

    override fun start() {
        // nothing to do here
    }

    /**
     * index must be within data.images, or an IndexOutOfBoundsException is thrown. The click
     * action's content URI is wrapped with a URL media filter for the chosen image, and the
     * wrapped URI is passed along with the click action's screen type.
     */
    fun openImage(index: Int) {
        val imageUri = MlnWrappedUri.Builder(data.contentData.clickAction.contentUri)
                .withMedia(MediaFilter.UrlFilter(data.images[index].url))
                .build()
        viewRef?.navigate(
                data.contentData.clickAction.screenType,
                imageUri
        )
    }

    fun navigate() {
        val clickAction = data.contentData.clickAction
        viewRef?.navigate(
                clickAction.screenType,
                clickAction.contentUri
        )
    }

    /**
     * Throws when there is no share data. attachView passes shareable as false to the footer in
     * exactly that case.
     */
    fun share() {
        val shareData = data.contentData.shareData
                ?: throw IllegalStateException("Unable to share unsharable Image Tease")
        viewRef?.share(shareData)
    }

    override fun attachView(view: View) {
        viewRef = view
        view.setTitle(data.contentData.title)
        view.setDescription(data.contentData.description)
        view.setImages(data.images)
        view.setFooter(data.contentData.pubEpoch, data.contentData.shareData != null)
    }


    override fun stop() {
        // nothing to do here
    }

    override fun detach() {
        viewRef = null
    }

    override fun getViewType() = View::class.java

    interface View {
        fun setTitle(title: String?)
        fun setDescription(description: String?)
        fun setImages(images: List<ArticleImageData>)
        fun setFooter(pubDate: Long?, shareable: Boolean)
        fun navigate(
                screenType: ClickAction.ScreenType,
                contentUri: MlnUri
        )

        fun share(data: Shareable.Share)
    }

    class Factory(private val format: GalleryTeaseStreamData.DisplayFormat) :
            StreamAdapter.PresenterFactory<GalleryTeaseStreamData, View, GalleryTeasePresenter> {
        override fun canCreate(data: GalleryTeaseStreamData) = data.displayFormat == format

        override fun createPresenter(data: GalleryTeaseStreamData) = GalleryTeasePresenter(data)
    }
}
