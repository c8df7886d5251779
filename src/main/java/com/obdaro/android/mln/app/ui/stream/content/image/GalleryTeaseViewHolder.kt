/*
 * Presents a gallery teaser in a stream list as a RecyclerView view holder whose subclass is
 * picked by display format. The base class binds the title, description, footer and share icon,
 * and forwards taps to the presenter as `openImage(index)`, `share()` or `navigate()`. The
 * presenter calls back `share` or `navigate`, which start activities. The factory inflates the
 * format's layout and builds the matching subclass. Each subclass fills images its own way: one
 * ratio-clamped image, a fixed set of image views loaded through Picasso, or a horizontal
 * scrolling list.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import android.support.v4.content.ContextCompat
import android.support.v4.math.MathUtils
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.bind
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.views.AspectImageView
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.squareup.picasso.Picasso

internal sealed class GalleryTeaseViewHolder constructor(itemView: View) : PresentableViewHolder<GalleryTeasePresenter.View, GalleryTeasePresenter>(itemView), GalleryTeasePresenter.View {
    private val titleView: TextView = itemView.bind(R.id.title)
    private val descriptionView: TextView = itemView.bind(R.id.description)
    private val footerView: StreamFooterViewGroup = itemView.bind(R.id.stream_footer)
    private val shareView: ImageView = itemView.bind<ImageView>(R.id.share).apply {
        setColorFilter(ContextCompat.getColor(this@GalleryTeaseViewHolder.context, R.color.share_icon_gray))
    }
    /**
     * Gathers every ImageView in the inflated layout in traversal order, and a tap on one opens
     * the image at that index. If the share icon is among these views, the later share listener
     * replaces its image listener, so the order of the init steps matters.
     */
    private val imageViewList: List<ImageView> = (itemView as ViewGroup).allViews.mapNotNull { it as? ImageView }.toList()

    init {
        // The presenter may be null before binding, and taps are then ignored.
        imageViewList.forEachIndexed { index, imageView ->
            imageView.setOnClickListener { presenter?.openImage(index) }
        }
        shareView.setOnClickListener { presenter?.share() }
        itemView.setOnClickListener { presenter?.navigate() }
    }

    override fun setTitle(title: String?) {
        titleView.bindOrHide(title) { text = it }
    }

    override fun setDescription(description: String?) {
        descriptionView.bindOrHide(description) { text = it }
    }

    override fun setFooter(pubDate: Long?, shareable: Boolean) {
        // A null publish date leaves `dateString` null, so the footer shows no date text.
        val dateString = pubDate?.run { DateUtils.formatElapsedTime(context.resources, this) }
        footerView.run {
            // The footer is shown when there is date text or the item can be shared. For example,
            // a null date on a non-shareable item hides it.
            isShowing = !dateString.isNullOrBlank() || shareable
            text = dateString
        }
        shareView.visibility = if (shareable) View.VISIBLE else View.GONE
    }

    override fun share(data: Shareable.Share) {
        context.startActivity(MlnUriIntents.shareIntent(context, data))
    }

    override fun navigate(screenType: ClickAction.ScreenType, contentUri: MlnUri) {
        context.startActivity(MlnUriIntents.forScreen(context, screenType, contentUri))
    }

    private class SingleImage(itemView: View) : GalleryTeaseViewHolder(itemView) {
        /**
         * Subclass init runs after the base init, so this listener replaces whatever index the
         * base loop gave this view and always opens image 0.
         */
        private val imageView = itemView.bind<AspectImageView>(R.id.image1).apply {
            setOnClickListener { presenter?.openImage(0) }
        }

        override fun setImages(images: List<ArticleImageData>) {
            images.firstOrNull().let {
                if (it == null) {
                    imageView.clearImage()
                } else {
                    // Clamps the ratio to between 9/16 and 4/3. For example, a ratio of 2.0
                    // becomes 1.333, and a null ratio stays null.
                    imageView.loadImage(it.url, it.ratio?.let { MathUtils.clamp(it, MIN_IMAGE_RATIO, MAX_IMAGE_RATIO) })
                }
            }
        }
    }

    private class MultiImage(itemView: View) : GalleryTeaseViewHolder(itemView) {
        /**
         * Indices here count only image views under `tease_root`. These listeners replace the ones
         * set by the base loop for the same views.
         */
        private val imageList = itemView.bind<ViewGroup>(R.id.tease_root).allViews.mapNotNull { it as? ImageView }.toList().apply {
            forEachIndexed { index, imageView -> imageView.setOnClickListener { presenter?.openImage(index) } }
        }

        override fun setImages(images: List<ArticleImageData>) {
            // Images beyond the available slots are dropped. Each image is center-cropped to fit
            // its slot, with a placeholder shown while it loads.
            images.take(imageList.size).forEachIndexed { index, imageData ->
                Picasso.with().load(imageData.url).fit().centerCrop().placeholder(R.drawable.image_placeholder).into(imageList[index])
            }
        }
    }

    /**
     * The binder reports taps by adapter position through `onClick`, and they are passed on as
     * image indices.
     */
    private class Scroller(itemView: View) : GalleryTeaseViewHolder(itemView), GalleryScrollBinder.ClickListener {
        private val adapter = GalleryScrollBinder(this)

        init {
            itemView.bind<RecyclerView>(R.id.imageScrollView).apply {
                layoutManager = LinearLayoutManager(this@Scroller.context, LinearLayoutManager.HORIZONTAL, false)
                // The qualifier is needed because, inside `apply`, a bare `adapter` names the
                // RecyclerView's own property.
                adapter = this@Scroller.adapter
            }
        }

        override fun setImages(images: List<ArticleImageData>) {
            adapter.setImages(images)
        }

        override fun onClick(position: Int) {
            presenter?.openImage(position)
        }
    }

    companion object {
        private const val MIN_IMAGE_RATIO = 9f / 16
        private const val MAX_IMAGE_RATIO = 4f / 3

        @JvmStatic
        fun factory(displayFormat: GalleryTeaseStreamData.DisplayFormat): ViewHolderFactory<GalleryTeaseViewHolder> = object : ViewHolderFactory<GalleryTeaseViewHolder> {
            // All three subclasses report one shared view-holder type.
            override fun getViewHolderType() = GalleryTeaseViewHolder::class.java

            override fun createViewHolder(parent: ViewGroup): GalleryTeaseViewHolder {
                val itemView = LayoutInflater.from(parent.context).inflate(displayFormat.layout, parent, false)
                // Any format other than SINGLE or SCROLLER gets the multi-image holder.
                return when (displayFormat) {
                    GalleryTeaseStreamData.DisplayFormat.SINGLE -> SingleImage(itemView)
                    GalleryTeaseStreamData.DisplayFormat.SCROLLER -> Scroller(itemView)
                    else -> MultiImage(itemView)
                }
            }

        }
    }
}
