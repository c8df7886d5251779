/*
 * Shows a gallery cell as a RecyclerView view holder that is also its presenter's view. setData
 * loads the image, fills the title, description and credit, and decides whether the title is
 * shown, while a listener on the show button expands or collapses the text with an animated
 * transition. Taps on the image go to the presenter, which calls navigateTo to open the
 * full-screen viewer with a shared-element transition keyed on the image URL. The state fields
 * link setData, the toggle and detach, so detach must collapse an expanded cell before reuse.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.app.Activity
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.views.AspectImageView

class GalleryCellViewHolder(view: View) :
    PresentableViewHolder<GalleryCellPresenter.View, GalleryCellPresenter>(view),
    GalleryCellPresenter.View,
    View.OnClickListener {

    private val imageView: AspectImageView
    private val titleView: TextView
    private val descView: TextView
    private val creditView: TextView
    private val showButton: TextView

    /**
     * Records whether the show button last expanded the cell; the expander flips it at the end of
     * each click, and detach reads it.
     */
    private var contentExpanded = false

    /**
     * True when the item has no usable description, so the title becomes the collapsible text;
     * setData only ever sets it true, so detach resets it.
     */
    private var showTitle = false
    private var title: String? = null
    private var description: String? = null
    private var credit: String? = null

    companion object {

        @JvmField
        val FACTORY = object : ViewHolderFactory<GalleryCellViewHolder> {
            override fun createViewHolder(parent: ViewGroup): GalleryCellViewHolder {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_gallery_cell, parent, false)
                return GalleryCellViewHolder(view)
            }

            override fun getViewHolderType(): Class<GalleryCellViewHolder> = GalleryCellViewHolder::class.java
        }

    }

    init {
        // Each lookup fails fast, naming the resource entry, if the layout lacks the view or the
        // view has another type.
        imageView = view.findViewById<View>(R.id.image) as? AspectImageView
                ?: error("Unable to find view with id ${view.resources.getResourceEntryName(
                        R.id.image)} " + "and type ${AspectImageView::class.java.simpleName}")
        titleView = view.findViewById<View>(R.id.image_title) as? TextView
                ?: error("Unable to find view with id ${view.resources.getResourceEntryName(
                        R.id.image_title)} " + "and type ${TextView::class.java.simpleName}")
        descView = view.findViewById<View>(R.id.image_description) as? TextView
                ?: error("Unable to find view with id ${view.resources.getResourceEntryName(
                        R.id.image_description)} " + "and type ${TextView::class.java.simpleName}")
        creditView = view.findViewById<View>(R.id.image_author) as? TextView
                ?: error("Unable to find view with id ${view.resources.getResourceEntryName(
                        R.id.image_author)} " + "and type ${TextView::class.java.simpleName}")
        showButton = view.findViewById<View>(R.id.show_button) as? TextView
                ?: error("Unable to find view with id ${view.resources.getResourceEntryName(
                        R.id.show_button)}" + " and type ${TextView::class.java.simpleName}")
    }

    override fun setData(data: GalleryImageData) {
        imageView.setOnClickListener(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Can't he have multiple images coming in with the same url?
            imageView.transitionName = data.url
        }
        imageView.loadImage(data.url, data.ratio)

        title = data.title
        description = data.description
        credit = data.credit

        // A null, empty or whitespace-only description makes the title the visible two-line
        // preview.
        if (description.isNullOrBlank()) {
            showTitle = true
            titleView.maxLines = 2
            titleView.visibility = View.VISIBLE
        }

        // Unless the title took the description's place above, it gets its text but stays hidden
        // until the cell is expanded.
        titleView.bindOrHide(title) {
            text = it
            if (!showTitle) {
                visibility = View.GONE
            }
        }
        descView.bindOrHide(description) { text = it }
        // The credit text is filled in but kept hidden while the cell is collapsed.
        creditView.bindOrHide(credit) {
            text = it
            visibility = View.GONE
        }
        showButton.setOnClickListener(contentExpander)
    }

    override fun detach() {
        showTitle = false
        // The simulated click runs the collapse path, which puts back the margin, line limits and
        // button text before the holder shows another item.
        if (contentExpanded) {
            showButton.callOnClick()
        }
        showButton.setOnClickListener(null)

        imageView.setOnClickListener(null)
    }

    private val contentExpander = View.OnClickListener {
        (itemView.parent as? RecyclerView)?.let { TransitionManager.beginDelayedTransition(it) }
        if (contentExpanded) {
            // Collapse: a promoted title goes back to two lines; otherwise the title is hidden
            // again and the description gets back its top margin and two-line limit.
            if (showTitle) {
                titleView.maxLines = 2
            } else {
                titleView.visibility = View.GONE
                val params = descView.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = Math.round(context.resources.getDimension(R.dimen.med_pad))
                descView.layoutParams = params
                descView.maxLines = 2
            }
            creditView.visibility = View.GONE
            showButton.text = context.getString(R.string.show_more)
        } else {
            // Expand: lift the line limit on whichever view holds the main text, and drop the
            // description's top margin so it sits right under the title.
            if (showTitle) {
                titleView.maxLines = Integer.MAX_VALUE
            } else {
                val params = descView.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = 0
                descView.layoutParams = params
                descView.maxLines = Integer.MAX_VALUE
            }
            // Rebinding without the GONE override leaves visibility to bindOrHide for all three
            // text views.
            titleView.bindOrHide(title) { text = it }
            descView.bindOrHide(description) { text = it }
            creditView.bindOrHide(credit) { text = it }
            showButton.text = context.getString(R.string.show_less)
        }
        contentExpanded = !contentExpanded
    }

    override fun onClick(v: View) {
        // A null presenter makes the tap do nothing.
        presenter?.launchNavigation()
    }

    override fun navigateTo(data: GalleryImageData) {
        val intent = ImageViewerActivity.newIntentWithTransition(itemView.context,
                ImageViewerActivity.ImageData(data.url, data.share, data.title, data.description,
                        data.credit)
        )
        // Scene-transition options need an Activity context; otherwise the options are null and
        // the viewer opens without the shared-element animation.
        val options = (itemView.context as? Activity)?.let {
            ActivityOptionsCompat.makeSceneTransitionAnimation(it, imageView,
                    ViewCompat.getTransitionName(imageView)).toBundle()
        }
        itemView.context.startActivity(intent, options)
    }

}
