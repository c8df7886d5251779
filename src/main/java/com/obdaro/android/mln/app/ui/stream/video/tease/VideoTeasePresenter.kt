/*
 * Presenter for one video tease cell that holds a VideoTeaseData, pushes its fields into an
 * attached VideoTeaseView and sends share and navigation requests back to that view. The adapter's
 * Factory accepts data only when its cell layout equals the factory's own layout. shareNavigation
 * and launchNavigation do nothing until a view is attached.
 */
package com.obdaro.android.mln.app.ui.stream.video.tease

import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class VideoTeasePresenter(private val data: VideoTeaseData)
    : ListPresenter<VideoTeasePresenter.VideoTeaseView> {

    interface VideoTeaseView {
        fun share(data: Shareable.Share)
        fun navigateToStream(uri: MlnUri)
        fun setListeners()
        fun detach()
        fun setImagePreview(imageUrl: String?)
        fun setTitle(title: String?)
        fun setContent(content: String?)
        fun setPubEpoch(pubEpoch: Long?)
    }

    class Factory(private val cellLayout: VideoTeaseData.Layout)
        : StreamAdapter.PresenterFactory<VideoTeaseData, VideoTeaseView, VideoTeasePresenter> {
        override fun canCreate(data: VideoTeaseData) : Boolean {
            return data.cellLayout == cellLayout
        }
        override fun createPresenter(data: VideoTeaseData) : VideoTeasePresenter = fromData(data)
    }

    /**
     * Held through the WeakRef delegate and cleared on detach; every action checks it for null
     * first.
     */
    private var viewRef: VideoTeaseView? by WeakRef<VideoTeaseView>(null)

    fun shareNavigation() {
        // Does nothing when no view is attached or the data has no share payload.
        viewRef?.let { view ->
            data.share?.let {
                view.share(it)
            }
        }
    }

    fun launchNavigation() {
        viewRef?.let { view ->
            view.navigateToStream(
                    data.navUri
            )
        }
    }

    override fun attachView(view: VideoTeaseView) {
        // Stored first so that callbacks wired by setListeners can already reach the view.
        viewRef = view

        view.setImagePreview(data.imageUrl)
        view.setTitle(data.title)
        view.setContent(data.content)
        view.setPubEpoch(data.pubEpoch)
        view.setListeners()
    }

    override fun detach() {
        // The view is told to detach before the reference is dropped.
        viewRef?.detach()
        viewRef = null
    }

    override fun getViewType(): Class<VideoTeaseView> {
        return VideoTeaseView::class.java
    }

    override fun start() {
    }

    override fun stop() {
    }

    companion object {
        fun fromData(data: VideoTeaseData) : VideoTeasePresenter {
            return VideoTeasePresenter(data)
        }
    }
}
