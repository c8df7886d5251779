/*
 * Shows one image full screen with a caption footer that can be expanded and collapsed. Image
 * details arrive in one of two ways: as a parcelled ImageData in the intent, in which case the
 * shared-element enter transition waits for the image to load, or as an MlnUri that is resolved
 * asynchronously through ContentRetriever. Both paths call setData, which stores the ImageData
 * that toggleFooter and shareImage read later. Every touch goes first to a fling detector, which
 * closes the viewer when the image is not zoomed. onDestroy unsubscribes from the pending
 * resolution and cancels the Picasso load.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.activities

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.graphics.ColorUtils
import android.transition.Fade
import android.transition.TransitionManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.ExpirableActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.ContentRetriever
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable.Share
import com.obdaro.mlndata.content.utility.Articles
import com.obdaro.mlndata.uri.MediaFilter
import com.obdaro.mlndata.uri.MlnUri
import com.github.chrisbanes.photoview.PhotoView
import com.ixrotor.android.mln.content.resolveContent
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * Finds a child view of the given type, failing loudly if it is missing or of another type.
 */
private inline fun <reified T : View> View.findView(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id " + resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName)

/**
 * Simple activity to display a full screen image using PhotoView plugin
 */
class ImageViewerActivity : ExpirableActivity() {

    // Holds the pending uri resolution so that onDestroy can unsubscribe it. It stays null when
    // the image data came in the intent.
    private var contentSubscription: Subscription? = null
    // Assigned in onCreate and fed every touch by dispatchTouchEvent before the views see it.
    private lateinit var swipeDetective: GestureDetector

    private lateinit var photoView: PhotoView
    private lateinit var footer: ViewGroup
    private lateinit var showButton: TextView
    private lateinit var titleView: TextView
    private lateinit var descView: TextView
    private lateinit var authView: TextView

    private lateinit var shareButton: ImageButton
    private lateinit var exitButton: ImageButton

    // The running footer background animation, kept so that a new toggle can cancel it before
    // starting the opposite fade.
    private var expandAnimation: Animator? = null
    // Starts out collapsed. Only toggleFooter flips it, and only after it has picked start and end
    // colors.
    private var footerExpanded: Boolean = false

    // Null until setData runs. Until then, shareImage does nothing and expanding the footer leaves
    // the title and author hidden, because imageData?.title is null and counts as blank.
    private var imageData: ImageData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when {
            // When the activity is already finishing or expiring, no layout is set and no lateinit
            // view is assigned. onDestroy wraps its view access in a catch for this case.
            isFinishing || isExpiring() -> { /* no-op  */
            }
            else -> {
                setContentView(R.layout.activity_gallery_image_view)
                AppThemeTinter.colorizeStatusBar(Color.BLACK, windowBackground = true, activity = this)
                val baseLayout = findViewById<ViewGroup>(R.id.baseLayout)
                photoView = baseLayout.findView(R.id.image)
                // Tapping the image can only collapse the footer, because with expand = false
                // toggleFooter never expands it.
                photoView.setOnClickListener { toggleFooter(expand = false) }
                footer = baseLayout.findView(R.id.footer_layout)
                titleView = footer.findView(R.id.image_title)
                descView = footer.findView(R.id.image_description)
                authView = footer.findView(R.id.image_credit)
                showButton = footer.findView(R.id.show_button)
                showButton.setOnClickListener { toggleFooter() }
                exitButton = footer.findView(R.id.exit_fullscreen)
                exitButton.setOnClickListener { onBackPressed() }
                shareButton = footer.findView(R.id.share)
                shareButton.setOnClickListener { shareImage() }
                shareButton.setColorFilter(Color.WHITE)
                // A fling closes the viewer only at scale 1.0, meaning the image is not zoomed.
                // When zoomed it returns false, so dispatchTouchEvent passes the gesture on to
                // PhotoView.
                swipeDetective = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                        return if (photoView.scale == 1.0f) {
                            onBackPressed()
                            true
                        } else {
                            false
                        }
                    }
                })
                // Parcelled data takes precedence. The uri extra is read only when no ImageData
                // was passed, and having neither is a hard failure.
                val imageData: ImageData? = intent.getParcelableExtra(EXTRA_CONTENT_DATA)
                if (imageData == null) {
                    //if no image data was passed, resolve it from the content uri
                    val uri = intent.getSerializableExtra(EXTRA_CONTENT_URI) as? MlnUri
                            ?: throw IllegalStateException("Unable to start image viewer without image data or a uri to resolve image data")
                    val content = MobileLocalNews.getContentRetriever()
                    contentSubscription = downloadImageData(content, uri)
                } else {
                    // The transition name is the image url, so the launching screen's shared view
                    // has to carry the same name for the transition to match it.
                    if (Build.VERSION.SDK_INT >= 21) photoView.transitionName = imageData.imageUrl
                    // The enter transition is held until Picasso reports success, so the shared
                    // element animates into a loaded image. On error the activity finishes
                    // instead.
                    supportPostponeEnterTransition()
                    setData(imageData)
                    Picasso.with().load(imageData.imageUrl).noFade().noPlaceholder()
                            .into(photoView, object : Callback {
                                override fun onSuccess() {
                                    supportStartPostponedEnterTransition()
                                }

                                override fun onError(e: Exception) {
                                    Timber.w(e, "Unable to download image, finish activity as there is no more to do")
                                    finish()
                                }
                            })
                }

            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        contentSubscription?.unsubscribe()
        // The views are lateinit and unassigned when onCreate skipped setup, so failures while
        // clearing listeners or cancelling the load are swallowed.
        try {
            showButton.setOnClickListener(null)
            exitButton.setOnClickListener(null)
            shareButton.setOnClickListener(null)
            Picasso.with().cancelRequest(photoView)
        } catch (ignored: Throwable) {

        }
    }

    // The detector sees each event first. When it reports the event handled, as after a fling at
    // scale 1.0, the view hierarchy does not receive that event.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        var handled = swipeDetective.onTouchEvent(ev)
        if (!handled) handled = super.dispatchTouchEvent(ev)
        return handled
    }

    // With expand null the footer flips state. With false it only collapses and with true it only
    // expands. For example, footerExpanded = true with expand = true skips the first branch, hits
    // the second and returns unchanged.
    private fun toggleFooter(expand: Boolean? = null) {
        val duration = 500L
        //animate the changes of the visibility
        TransitionManager.beginDelayedTransition(footer, Fade().setDuration(duration))

        //footer background colors
        val black = ColorUtils.setAlphaComponent(Color.BLACK, 200)
        val clear = ColorUtils.setAlphaComponent(Color.BLACK, 0)

        val startColor: Int
        val endColor: Int


        when {
            footerExpanded && expand != true -> {
                descView.maxLines = 2
                titleView.visibility = View.GONE
                authView.visibility = View.GONE
                showButton.setText(R.string.activity_image_viewer_show_more)
                startColor = black
                endColor = clear
            }
            // The footer is already in the requested state, so the method returns before the
            // animation and flag changes below.
            footerExpanded || expand == false -> return
            else -> {
                // When expanded, the description is no longer capped at two lines, and title and
                // author are shown only when non-blank.
                descView.maxLines = Integer.MAX_VALUE
                titleView.visibility = if (imageData?.title.isNullOrBlank() != true) View.VISIBLE else View.GONE
                authView.visibility = if (imageData?.author.isNullOrBlank() != true) View.VISIBLE else View.GONE
                showButton.setText(R.string.activity_image_viewer_show_less)
                startColor = clear
                endColor = black
            }
        }

        // Cancelling first stops a half-finished fade from fighting the new one over the same
        // background property.
        expandAnimation?.cancel()
        expandAnimation = ObjectAnimator.ofObject(footer, "backgroundColor", ArgbEvaluator(), startColor, endColor)
        expandAnimation?.duration = duration
        // The flag flips here, after both changing branches, so it always matches the colors just
        // chosen.
        footerExpanded = !footerExpanded

        expandAnimation?.start()
    }

    // Does nothing when the image has no share data. setData also hides the button in that case.
    private fun shareImage() {
        imageData?.share?.let {
            val shareIntent = MlnUriIntents.shareIntent(this, it)
            startActivity(shareIntent)
        }
    }

    private fun downloadImageData(content: ContentRetriever, uri: MlnUri): Subscription {

        // Only the first emitted article is used, converted to a Single. Results and errors are
        // handled on the main thread because both touch views or finish the activity.
        return content.resolveContent(uri).first().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ article ->
                    val filter: MediaFilter? = uri.mediaFilter
                    // The uri's media filter picks the media when present. Otherwise the article's
                    // images are used. Either way the first item wins, and an empty result
                    // finishes the activity.
                    val mediaItem: MediaItem? = (filter?.getMedia(article) ?: article.getMedia(MediaItem.MediaType.IMAGE)).firstOrNull()
                    if (mediaItem == null) {
                        Timber.w("Unable to find media item for uri %s", uri)
                        finish()
                    } else {
                        val imageUrl: String = mediaItem.entry.url
                        val shareData = Articles.getShareData(article)
                        val imageData = ImageData(imageUrl, shareData, article.title, article.summary, article.author)
                        setData(imageData)
                        // This path has no postponed transition, so the image is simply loaded
                        // into the view.
                        Picasso.with().load(imageData.imageUrl).into(photoView)
                    }
                }, { error ->
                    Timber.e(error, "Failed to load article content for image viewer")
                    finish()
                })
    }

    // Title and author are bound and then hidden at once. Only an expanding toggleFooter makes
    // them visible again.
    private fun setData(data: ImageData) {
        imageData = data

        // INVISIBLE rather than GONE keeps the button's space in the footer layout.
        if (data.share != null) shareButton.visibility = View.VISIBLE
        else shareButton.visibility = View.INVISIBLE

        titleView.bindOrHide(data.title, binder = TitleTextBinder)
        titleView.visibility = View.GONE

        descView.bindOrHide(data.description, binder = DescriptionTextBinder)

        authView.bindOrHide(data.author, binder = AuthorTextBinder)
        authView.visibility = View.GONE
    }

    // Parcelable carrier for the viewer's content. The write order in writeToParcel must match the
    // read order in the Parcel constructor, field by field.
    data class ImageData(val imageUrl: String,
                         val share: Share?,
                         val title: String?,
                         val description: String?,
                         val author: String?) : Parcelable {
        constructor(source: Parcel) : this(
                source.readString(),
                source.readSerializable() as? Share,
                source.readString(),
                source.readString(),
                source.readString()
        )

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(imageUrl)
                writeSerializable(share)
                writeString(title)
                writeString(description)
                writeString(author)
            }
        }

        /**
         * Named CREATOR so that Android finds the Parcelable creator as the static field it looks
         * up by that name.
         */
        companion object CREATOR : Parcelable.Creator<ImageData> {
            override fun createFromParcel(source: Parcel): ImageData = ImageData(source)
            override fun newArray(size: Int): Array<ImageData?> = arrayOfNulls(size)
        }

    }

    companion object {

        /**
         * The keys are private, so the newIntent helpers are the only way to supply either extra.
         */
        private const val EXTRA_CONTENT_URI = "ImageViewerActivity.EXTRA_CONTENT_URI"
        private const val EXTRA_CONTENT_DATA = "ImageViewerActivity.EXTRA_CONTENT_DATA"

        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri) = Intent(context, ImageViewerActivity::class.java).apply {
            putExtra(EXTRA_CONTENT_URI, uri)
        }

        @JvmStatic
        fun newIntentWithTransition(context: Context, imageData: ImageData) = Intent(context, ImageViewerActivity::class.java).apply {
            putExtra(EXTRA_CONTENT_DATA, imageData)
        }
    }
}
