/*
 * Binds one video teaser in a stream list to its views and routes taps back to the presenter. The
 * presenter fills in the title, description, timestamp and preview image through the
 * VideoTeaseView callbacks. One shared click listener sends share-icon taps to shareNavigation and
 * all other taps to launchNavigation. The presenter answers by calling share or navigateToStream,
 * which start an activity from the item's context. setListeners and detach attach and clear the
 * listeners, and the Square and Span subclasses differ only in the layout their factory inflates.
 */
package com.obdaro.android.mln.app.ui.stream.video.tease

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.views.AspectImageView
import com.squareup.picasso.Picasso

/**
 * Finds the child view with the given id, failing if it is missing or not of type [T].
 */
private inline fun <reified T : View> View.findTypedView(id: Int): T {
    // A missing id gives null from findViewById and a wrong type gives null from the safe cast, so
    // both cases end in the same exception naming the resource entry.
    return findViewById<View>(id) as? T
        ?: throw IllegalStateException(
            "Unable to find view with id " + resources.getResourceEntryName(id) +
                " and type " + T::class.java.simpleName
        )
}

internal sealed class VideoTeaseViewHolder(private val view: View) :
    PresentableViewHolder<VideoTeasePresenter.VideoTeaseView, VideoTeasePresenter>(view), VideoTeasePresenter.VideoTeaseView {

    private val titleView: TextView = view.findTypedView(R.id.title)
    private val contentView: TextView = view.findTypedView(R.id.description)
    private val pubTimeView: TextView = view.findTypedView(R.id.timestamp)
    private val imagePreview: ImageView = view.findTypedView(R.id.image_preview)
    private val playIcon: ImageView = view.findTypedView(R.id.play_icon)
    private val shareIcon: ImageView = view.findTypedView<ImageView>(R.id.share).also {
        it.setColorFilter(Color.GRAY)
        // clickListener is not yet initialized here; setListeners() attaches it
        it.setOnClickListener(null)
    }

    /**
     * View does not override equals, so the when branch matches the exact share icon instance, and
     * every other view using this listener, such as the root, launches navigation.
     */
    private val clickListener = View.OnClickListener { v ->
        when (v) {
            shareIcon -> presenter?.shareNavigation()
            else -> presenter?.launchNavigation()
        }
    }

    init {
        // Only the root gets the listener at construction; the share icon stays without one until
        // setListeners runs.
        view.setOnClickListener(clickListener)
    }

    override fun setImagePreview(imageUrl: String?) {
        // A null or empty URL hides the play icon together with the preview, so the play icon
        // never shows without an image under it.
        if (imageUrl == null || imageUrl.isEmpty()) {
            imagePreview.visibility = View.GONE
            playIcon.visibility = View.GONE
        } else {
            imagePreview.visibility = View.VISIBLE
            playIcon.visibility = View.VISIBLE
            // This compares the exact runtime class, so a subclass of AspectImageView takes the
            // Picasso path instead.
            if (imagePreview.javaClass == AspectImageView::class.java) {
                (imagePreview as AspectImageView).loadImage(imageUrl, null)
            } else {
                Picasso.with().load(imageUrl).into(imagePreview)
            }
        }
    }

    override fun setTitle(title: String?) {
        titleView.bindOrHide(title) {
            text = title
        }
    }

    override fun setContent(content: String?) {
        contentView.bindOrHide(content) {
            text = content
        }
    }

    override fun setPubEpoch(pubEpoch: Long?) {
        with(pubTimeView.context) {
            // A null epoch sets empty text but leaves the view's visibility unchanged, unlike the
            // title and description.
            pubTimeView.text = pubEpoch?.let { DateUtils.formatElapsedTime(resources, it) } ?: ""
        }
    }

    override fun share(data: Shareable.Share) = with(titleView.context) {
        startActivity(MlnUriIntents.shareIntent(this, data))
    }

    override fun navigateToStream(uri: MlnUri) = with(titleView.context) {
        startActivity(MlnUriIntents.forVideoStream(this, uri))
    }

    override fun setListeners() {
        // Restores the root listener that detach removed and gives the share icon the same shared
        // listener.
        view.setOnClickListener(clickListener)
        shareIcon.setOnClickListener(clickListener)
    }

    /**
     * Clearing both listeners means taps made after detaching never reach the presenter.
     */
    override fun detach() {
        view.setOnClickListener(null)
        shareIcon.setOnClickListener(null)
    }

    class Square(view: View) : VideoTeaseViewHolder(view) {
        companion object {
            val FACTORY = object : ViewHolderFactory<Square> {
                override fun createViewHolder(parent: ViewGroup): Square {
                    // Passing the parent with attachToRoot false builds layout params from the
                    // parent but leaves adding the view to the list.
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_video_tease_square, parent, false)
                    return Square(view)
                }

                // Returns the concrete holder class so that Square and Span can be told apart as
                // holder types.
                override fun getViewHolderType(): Class<Square> {
                    return Square::class.java
                }
            }
        }
    }


    class Span(view: View) : VideoTeaseViewHolder(view) {
        companion object {
            val FACTORY = object : ViewHolderFactory<Span> {
                override fun createViewHolder(parent: ViewGroup): Span {
                    val view = LayoutInflater.from(parent.context).inflate(
                        R.layout.view_video_tease_span, parent,
                        false
                    )
                    return Span(view)
                }

                override fun getViewHolderType(): Class<Span> {
                    return Span::class.java
                }
            }
        }

    }
}
