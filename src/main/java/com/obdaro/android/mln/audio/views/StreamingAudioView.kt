package com.obdaro.android.mln.audio.views

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.design.widget.FloatingActionButton
import android.support.transition.TransitionManager
import android.support.v4.graphics.ColorUtils
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.obdaro.android.mln.R
import com.obdaro.android.tools.picasso.BlurTransformation
import com.ixrotor.android.mln.views.picasso.DrawableTarget
import com.ixrotor.android.mln.views.utils.MeasureUtils
import com.squareup.picasso.Picasso

import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

/**
 * [StreamingAudioView] displays a play/pause button with an optional station image, using a
 * blurred and darkened copy of that image as its background.
 *
 * The button size, inner padding, outer padding and dark tint alpha are read from the view's
 * styled attributes.
 *
 * If there is enough vertical space, the station image is shown above the button; otherwise the
 * image and the button are both centered in the view.
 */
class StreamingAudioView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * when [isPlaying] is true, a pause button is shown; otherwise a play button is shown
     */
    private var isPlaying: Boolean = false

    /**
     * the listener to be notified when the media button is clicked
     */
    var onControlClickListener: ((isPlaying: Boolean) -> Unit)? = null

    /**
     * the station image as should be shown above the media button
     */
    private val stationImage: CardView = CardView(context).apply {
        visibility = View.GONE // default is off; will be turned on when an image loads
    }

    /**
     * the media button used to play or pause the current station
     */
    private val mediaButton: FloatingActionButton = FloatingActionButton(context).apply {
        compatElevation = 8 * context.resources.displayMetrics.density
    }

    /* target used to decode and apply the station image */
    private val stationTarget = DrawableTarget(context.resources, { onStationImageLoad(it) })

    /* tracks whether the view should center the mediaButton or the stationImage & mediaButton */
    private var centerButton: Boolean = false

    /* tracks the last image URL passed to setStationImage(); we only update when this changes */
    private var imageUrl: String? = null

    /* tracks when an image request was submitted, so loadtime can be calculated on completion */
    private var loadStartTime: Long? = null

    /* defines the alpha value for the darkening filter placed over the blurred background */
    var darkTintAlpha: Float by Delegates.observable(0f) { _, _, newValue ->
        background?.setColorFilter(ColorUtils.setAlphaComponent(0xFF000000.toInt(),
                (newValue * 0xFF).toInt()), PorterDuff.Mode.SRC_OVER)
    }

    var buttonSize: Int = 0

    var innerPadding: Int = 0

    var outerPadding: Int = 0

    companion object {

        /* the amount of time an image load must take to assume the cache missed */
        private val TRANSITION_TIMEOUT_MS = 500
    }

    private val darkColorFilter: ColorFilter
        /* returns a PorterDuffColorFilter with the current darkTintAlpha applied */
        get() = PorterDuffColorFilter(ColorUtils.setAlphaComponent(0xFF000000.toInt(),
                (darkTintAlpha * 0xFF).toInt()), PorterDuff.Mode.SRC_OVER)

    init {
        context.obtainStyledAttributes(attrs, R.styleable.StreamingAudioView).apply {
            buttonSize = getDimension(2, 0f).toInt()
            innerPadding = getDimension(1, 0f).toInt()
            outerPadding = getDimension(3, 0f).toInt()
            darkTintAlpha = max(0f, min(1f, getFloat(0, 0f)))
            recycle()
        }

        addView(mediaButton)
        addView(stationImage)

        mediaButton.setOnClickListener {
            val listener = onControlClickListener
            if (listener != null) {
                listener(isPlaying)
            }
        }

        setPlaying(false)
    }

    /**
     * Sets the station image to be displayed. An image will only be loaded if [url] differs from
     * the last one set.
     */
    fun setStationImage(url: String?) {
        if (url != imageUrl) {
            val picasso = Picasso.with()
            picasso.cancelRequest(stationTarget)
            picasso.cancelRequest(backgroundTarget)

            if (url != null) {
                loadImage(url)
            } else {
                clearImage()
            }

            imageUrl = url
        }
    }

    /**
     * Sets the media button as either playing or pause.
     */
    fun setPlaying(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        with(mediaButton) {
            setImageResource(when (isPlaying) {
                true -> R.drawable.ic_streaming_audio_pause
                else -> R.drawable.ic_streaming_audio_play_arrow
            })
        }
    }

    /**
     * Sets the color of the media button.
     */
    fun setTint(@ColorInt color: Int) {
        mediaButton.background?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        imageUrl?.let { loadImage(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        val picasso = Picasso.with()
        picasso.cancelRequest(stationTarget)
        picasso.cancelRequest(backgroundTarget)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidthSize = MeasureSpec.getSize(widthMeasureSpec)
        val specWidthMode = MeasureSpec.getMode(widthMeasureSpec)
        val specHeightSize = MeasureSpec.getSize(heightMeasureSpec)
        val specHeightMode = MeasureSpec.getMode(heightMeasureSpec)

        // specify that the button must be the buttonSize specified in the layout attribute
        mediaButton.measure(
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY))

        // get the intrinsic dimensions of the image, if they have been set
        val drawableHeight = stationImage.background?.intrinsicHeight ?: -1
        val drawableWidth = stationImage.background?.intrinsicWidth ?: -1

        // calculate the image aspect ratio, so it can be maintained when calculating image size
        val drawableAspectRatio = drawableWidth.toFloat() / drawableHeight

        // determines if the image and button should be centered in the view or if a non-centered
        // layout is still possible
        val centerAllElements: Boolean

        // the desired size of the view
        val width: Int
        val height: Int

        if (drawableHeight > 0 && drawableWidth > 0) {

            // calculate desired image width and height, and make sure to include padding
            val imageWidth = when (specWidthMode) {
                MeasureSpec.AT_MOST -> min(drawableWidth, specWidthSize - outerPadding * 2)
                MeasureSpec.EXACTLY -> specWidthSize - outerPadding * 2
                else -> drawableWidth
            }
            val imageHeight = when (specHeightMode) {
                MeasureSpec.AT_MOST -> min(drawableHeight, specHeightSize - outerPadding * 2)
                MeasureSpec.EXACTLY -> specHeightSize - outerPadding * 2
                else -> drawableHeight
            }

            // scale to the constraint that has the largest difference between desired and actual
            val adjustWidth = imageWidth - drawableWidth
            val adjustHeight = imageHeight - drawableHeight
            val imageWidth2: Int
            val imageHeight2: Int
            if (adjustWidth < adjustHeight) {
                imageWidth2 = imageWidth
                imageHeight2 = (imageWidth / drawableAspectRatio).toInt()
            } else {
                imageWidth2 = (imageHeight * drawableAspectRatio).toInt()
                imageHeight2 = imageHeight
            }

            // tell the image to be the adjusted size
            stationImage.measure(
                    MeasureSpec.makeMeasureSpec(imageWidth2, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight2, MeasureSpec.EXACTLY))

            // measure how large the view must be to fit everything if uncentered
            width = imageWidth2.coerceAtLeast(buttonSize) + outerPadding * 2
            val minHeight = imageHeight2 + innerPadding + buttonSize + outerPadding * 2

            // since the image and button are both as large as they can be before shrinking,
            // if minHeight exceeds the clamped height, then the view cannot be uncentered
            if (minHeight > MeasureUtils.clampToSpec(minHeight, heightMeasureSpec)) {
                centerAllElements = true
                height = imageHeight2.coerceAtLeast(buttonSize) + outerPadding * 2
            } else {
                centerAllElements = false
                height = minHeight
            }
        } else {
            // there is no image to display
            centerAllElements = true
            width = buttonSize + outerPadding * 2
            height = buttonSize + outerPadding * 2
        }

        centerButton = centerAllElements
        setMeasuredDimension(
                MeasureUtils.clampToSpec(width, widthMeasureSpec),
                MeasureUtils.clampToSpec(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // the horizontal position of the horizontally centered media button
        val x = (measuredWidth - mediaButton.measuredWidth) / 2

        if (centerButton) {
            val y = (measuredHeight - mediaButton.measuredHeight) / 2
            mediaButton.layout(x, y, x + mediaButton.measuredWidth, y + mediaButton.measuredHeight)

            if (stationImage.visibility != GONE) {
                val imageX = (measuredWidth - stationImage.measuredWidth) / 2
                val imageY = (measuredHeight - stationImage.measuredHeight) / 2
                stationImage.layout(imageX, imageY, imageX + stationImage.measuredWidth,
                        imageY + stationImage.measuredHeight)
            }
        } else {
            val imageX = (measuredWidth - stationImage.measuredWidth) / 2
            val imageY = outerPadding
            val imageBottom = imageY + stationImage.measuredHeight
            stationImage.layout(imageX, imageY, imageX + stationImage.measuredWidth, imageBottom)

            val y = imageBottom + (measuredHeight - imageBottom - innerPadding -
                    mediaButton.measuredHeight) / 2
            mediaButton.layout(x, y, x + mediaButton.measuredWidth, y + mediaButton.measuredHeight)
        }
    }

    /* enqueues requests to load [url] into the station image and the blurred background */
    private fun loadImage(url: String) {
        val width = measuredWidth
        val height = measuredHeight

        if (width > 0 && height > 0) {
            // keeps track of how long it takes to load the image, so transitions can be
            // disabled if the cache results in a synchronous load
            loadStartTime = System.currentTimeMillis()

            val picasso = Picasso.with()
            picasso.cancelRequest(stationTarget)
            picasso.load(url)
                    .resize(measuredWidth - outerPadding * 2, measuredHeight - outerPadding * 2)
                    .centerInside()
                    .into(stationTarget)

            picasso.cancelRequest(backgroundTarget)
            picasso.load(url)
                    .resize(measuredWidth, measuredHeight)
                    .centerCrop()
                    .transform(BlurTransformation(context, 25F, .10F))
                    .into(backgroundTarget)
        } else {
            // the view hasn't been measured yet; try again on the next layout change
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    removeOnLayoutChangeListener(this)
                    if (url == imageUrl) {
                        loadImage(url)
                    }
                }
            })
        }
    }

    /* clears the station image */
    private fun clearImage() {
        loadStartTime = null
        onBackgroundImageLoad(null)
        onStationImageLoad(null)
    }

    /* called when [backgroundTarget] image has been loaded */
    private fun onBackgroundImageLoad(drawable: Drawable?) {
        drawable?.colorFilter = darkColorFilter
        background = drawable
    }

    /* called when [stationTarget] image has been loaded */
    private fun onStationImageLoad(drawable: Drawable?) {
        val loadTime = if (loadStartTime != null) {
            System.currentTimeMillis() - loadStartTime!!
        } else {
            0L
        }

        // only animate when no image was shown before and the load took long enough that it
        // likely did not come from the cache
        if (stationImage.background == null && loadTime > TRANSITION_TIMEOUT_MS) {
            TransitionManager.beginDelayedTransition(this)
        }

        stationImage.background = drawable
        stationImage.visibility = if (drawable == null) GONE else VISIBLE

        requestLayout()
    }

    /* target used to apply the blurred background image */
    private val backgroundTarget = DrawableTarget(context.resources, { onBackgroundImageLoad(it) })
}
