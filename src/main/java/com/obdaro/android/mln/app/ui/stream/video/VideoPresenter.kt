/*
 * Presents one VideoData row in a stream list: attachView hands the data to the view, and stop,
 * detach and recordVideoView forward to whichever view is currently attached. The view is held
 * through a weak-reference delegate, so those calls do nothing once it is detached or collected.
 * position and ccOn are plain state stored on the presenter, not on the view.
 */
package com.obdaro.android.mln.app.ui.stream.video

import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class VideoPresenter(private val data: VideoData) : ListPresenter<VideoPresenter.VideoView> {

    override fun getViewType() = VideoView::class.java

    private var viewRef: VideoView? by WeakRef(null)

    val content: String?
    get() = data.content

    override fun start() { /* do nothing */
    }

    override fun stop() {
        viewRef?.stop()
    }

    val shareDta: Shareable.Share?
    get() = data.shareData

    var position = 0L
    var ccOn = false

    fun recordVideoView() {
        // Passes the subcategory's parent as the category, so both are null when the data has no
        // subcategory.
        viewRef?.onRecordVideoView(data.subCat?.parent, data.subCat, data.title, data.videoUrl)
    }

    override fun attachView(view: VideoView) {
        viewRef = view
        view.setData(data)
    }

    override fun detach() {
        viewRef?.detach()
        viewRef = null
    }

    /**
     * Accepts every VideoData, so each item gets a VideoPresenter.
     */
    class Factory : StreamAdapter.PresenterFactory<VideoData, VideoView, VideoPresenter> {
        override fun canCreate(data: VideoData): Boolean =
                true

        override fun createPresenter(data: VideoData) =
                VideoPresenter(data)
    }

    interface VideoView{
        fun setData(data: VideoData)
        fun detach()
        fun stop()
        fun onRecordVideoView(cat: Category?, subcat: Subcategory?, title: String?, link: String?)
        fun share(data: Shareable.Share)
        val shareData: Shareable.Share?
    }
}
