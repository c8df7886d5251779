/*
 * Binds one gallery image's data to whichever cell view is attached. attachView stores a weak
 * reference and pushes the data at once, detach tells the view to reset and clears the reference,
 * and launchNavigation sends a tap back through the still-attached view. The Factory accepts every
 * data item and wraps each in its own presenter.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable

import java.lang.ref.WeakReference

class GalleryCellPresenter(private val imageData: GalleryImageData) : ListPresenter<GalleryCellPresenter.View>,
        Preparable {
    /**
     * Weak so that a recycled view can be collected; every call through it is null-checked and
     * does nothing once cleared.
     */
    private var viewRef = WeakReference<View>(null)

    val description: String?
        get() = imageData.description

    override fun attachView(view: View) {
        viewRef = WeakReference(view)
        view.setData(imageData)
    }

    override fun detach() {
        viewRef.get()?.detach()
        viewRef = WeakReference(null)
    }

    override fun start() {
        // no-op
    }

    override fun stop() {
        // no-op
    }

    override fun getViewType(): Class<View> = View::class.java

    fun launchNavigation() {
        viewRef.get()?.navigateTo(imageData)
    }

    override fun prepare(listener: Preparable.PrepListener) {
    }

    override fun cancelPrepare() {
    }

    interface View {
        fun setData(data: GalleryImageData)
        fun detach()
        fun navigateTo(data: GalleryImageData)
    }

    class Factory : StreamAdapter.PresenterFactory<GalleryImageData, View, GalleryCellPresenter> {
        override fun canCreate(data: GalleryImageData) = true

        override fun createPresenter(data: GalleryImageData) = GalleryCellPresenter(data)
    }
}
