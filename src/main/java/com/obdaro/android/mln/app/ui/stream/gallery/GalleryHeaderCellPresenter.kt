/*
 * Presents a gallery header cell. When a view attaches, it pushes the cell data into that view in
 * a fixed order: viewed, then title, then publisher with time, then item count. The view is held
 * only through a weak reference, which detach clears. Start, stop, prepare and cancelPrepare do
 * nothing. The factory makes a presenter for every header data item.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable
import java.lang.ref.WeakReference

class GalleryHeaderCellPresenter(private val cellData: GalleryHeaderCellData) : ListPresenter<GalleryHeaderCellPresenter.View>, Preparable {

    interface View {
        fun viewed(data: GalleryHeaderCellData)
        fun setPublisher(publisher: String?, pubTime: Long?)
        fun setTitle(title: String?)
        fun setItemCount(count: Int?)
    }

    /**
     * Starts empty. attachView sets it and detach clears it, so the presenter never keeps a view
     * alive by itself.
     */
    private var viewRef: WeakReference<View?> = WeakReference(null)

    override fun attachView(view: View) {
        viewRef = WeakReference(view)
        // viewed runs first because the view holder uses it to show or hide the next label and
        // then clears showNext on the same data object.
        view.viewed(cellData)
        view.setTitle(cellData.galleryTitle)
        view.setPublisher(cellData.publisher, cellData.epochPub)
        view.setItemCount(cellData.itemCount)
    }

    override fun detach() {
        viewRef = WeakReference(null)
    }

    override fun start() {
        // do nothing
    }

    override fun stop() {
        // do nothing
    }

    override fun getViewType() = View::class.java

    override fun prepare(listener: Preparable.PrepListener) {
        // do nothing
    }

    override fun cancelPrepare() {
        // do nothing
    }

    class Factory : StreamAdapter.PresenterFactory<GalleryHeaderCellData, View, GalleryHeaderCellPresenter> {

        /**
         * Accepts every header data item without checking it.
         */
        override fun canCreate(data: GalleryHeaderCellData): Boolean {
            return true
        }

        override fun createPresenter(data: GalleryHeaderCellData): GalleryHeaderCellPresenter {
            return GalleryHeaderCellPresenter(data)
        }
    }
}
