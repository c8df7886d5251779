/*
 * Binds the gallery header cell layout to the presenter's View interface. The factory inflates the
 * layout without attaching it to the parent. Construction looks up four TextViews, failing at once
 * if any is missing or has another type, and tints the next label with the app theme color.
 * Presenter calls then fill the title, publisher line and item count, and toggle the next label
 * once.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory

// Looks up a TextView by id, failing with a descriptive message when it is missing or of another type
private fun View.requireTextView(id: Int): TextView =
        findViewById<View>(id) as? TextView
                ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${TextView::class.java.simpleName}")

class GalleryHeaderCellViewHolder(itemView: android.view.View) : PresentableViewHolder<GalleryHeaderCellPresenter.View, GalleryHeaderCellPresenter>(itemView), GalleryHeaderCellPresenter.View {

    companion object {
        @JvmField
        val FACTORY = object : ViewHolderFactory<GalleryHeaderCellViewHolder> {
            override fun createViewHolder(parent: ViewGroup): GalleryHeaderCellViewHolder {
                return GalleryHeaderCellViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_gallery_header_cell, parent, false))
            }

            override fun getViewHolderType() = GalleryHeaderCellViewHolder::class.java
        }
    }

    // Property initializers and init blocks run in declaration order, so next must be declared
    // above the init block that tints it.
    private val next: TextView = itemView.requireTextView(R.id.next)

    init {
        next.setTextColor(MobileLocalNews.getAppThemeTinter().color)
    }

    private val titleView: TextView = itemView.requireTextView(R.id.gallery_title)

    private val publisherView: TextView = itemView.requireTextView(R.id.publisher)

    private val itemCountView: TextView = itemView.requireTextView(R.id.item_count)

    override fun setTitle(title: String?) {
        titleView.bindOrHide(title) {
            text = it
        }
    }

    override fun setPublisher(publisher: String?, pubTime: Long?) {
        val context = publisherView.context
        val resources = context.resources
        val formattedPubDate = pubTime?.let { DateUtils.formatElapsedTime(resources, it) }
        // When publisher is null, the text is only the formatted elapsed time, or null when
        // pubTime is also null.
        publisherView.text = if (publisher != null) "$publisher $formattedPubDate" else formattedPubDate
    }

    override fun setItemCount(count: Int?) {
        // The label text is fixed, so a count of 12 shows "12 PHOTOS".
        itemCountView.text = "${count} PHOTOS"
    }

    override fun viewed(data: GalleryHeaderCellData) {
        // Clearing showNext on the data object means the next label appears only the first time
        // this data is bound. A later bind of the same item hides it.
        next.visibility = if (data.showNext) View.VISIBLE else View.GONE
        data.showNext = false
    }
}
