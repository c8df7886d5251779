/*
 * Shows a list of article images as RecyclerView rows, each an AspectImageView whose height is
 * fixed from the screen width. setImages replaces the backing list and redraws every row. Each
 * holder forwards a click on its image, with the row's position, to a ClickListener. The adapter
 * and each holder hold that listener only through WeakRef, so once it is gone, clicks do nothing.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.getContext
import com.ixrotor.android.mln.views.AspectImageView

internal class GalleryScrollBinder(listener: GalleryScrollBinder.ClickListener) :
    RecyclerView.Adapter<GalleryScrollBinder.ImageHolder>() {
    private val imageList = mutableListOf<ArticleImageData>()
    private val listener by WeakRef(listener)

    /**
     * The images are copied into the adapter's own list, so later changes to the caller's list do
     * not reach the rows until setImages is called again.
     */
    fun setImages(images: List<ArticleImageData>) {
        imageList.clear()
        imageList.addAll(images)
        // The whole list is replaced, so every row is redrawn rather than individual changes being
        // reported.
        notifyDataSetChanged()
    }

    interface ClickListener {
        fun onClick(position: Int)
    }

    class ImageHolder(
        itemView: View,
        listener: ClickListener?
    ) : RecyclerView.ViewHolder(itemView) {
        private val listenerRef by WeakRef(listener)
        private val imageView: AspectImageView

        init {
            // Throws IllegalStateException, naming the resource entry, if the layout has no image1
            // view or that view is not an AspectImageView.
            imageView = itemView
                    .findViewById<View>(R.id.image1)
                    ?.let { (it as? AspectImageView) }
                    ?: throw IllegalStateException(
                        "Unable to find view with id " +
                                itemView.resources.getResourceEntryName(R.id.image1) +
                                " and type " + AspectImageView::class.java.simpleName
                    )
            // item height follows from three quarters of the screen width at the fixed height ratio
            val height = getContext().run {
                (resources.displayMetrics.widthPixels * 0.75 * HEIGHT_RATIO).toInt()
            }
            // For a 1080 px wide screen the height is 1080 × 0.75 × 0.5625 = 455.6, truncated to
            // 455 px. If the view has no layout params, new ones are created with width -1, which
            // is MATCH_PARENT.
            imageView.layoutParams = imageView.layoutParams
                    ?.apply {
                        this.height = height
                    }
                    ?: ViewGroup.LayoutParams(-1, height)
            imageView.setOnClickListener {
                // The position is read when the click happens, not when the holder is created, so
                // it stays correct after the holder is rebound to another row.
                listenerRef?.onClick(adapterPosition)
            }
        }

        fun bind(data: ArticleImageData) {
            imageView.loadImage(data.url, data.ratio)
        }

        companion object {

            const val HEIGHT_RATIO = 9.0 / 16.0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ImageHolder(
            LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.view_gallery_tease_scroll_img,
                        parent,
                        false
                    ),
            listener
        )

    /**
     * Fails with a NullPointerException if RecyclerView ever passes a null holder.
     */
    override fun onBindViewHolder(
        holder: ImageHolder?,
        position: Int
    ) = holder!!.bind(imageList[position])

    override fun getItemCount() = imageList.size
}
