/*
 * Shows a remote image that Picasso loads at the view's measured size, with one side worked out
 * from a height-to-width ratio. loadImage skips a request that matches the current one, clears the
 * old image, then either starts the Picasso load or stores the request when the view has not been
 * measured yet. onMeasure sizes the view from the ratio of the loaded or stored request, and
 * onLayout retries a stored request once layout has run. So deferredImage and loadedImage decide
 * both the measured size and whether a load is still pending.
 */
package com.ixrotor.android.mln.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.support.v7.widget.AppCompatImageView
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.views.R
import com.squareup.picasso.Picasso

/**
 * An image view that supports regular image loads and an height to width
 * aspect ratio parameter
 */
class AspectImageView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0 ) : AppCompatImageView(context, attributeSet, defStyle) {

  /**
   * Drawable resource id shown while loading; 0, the default, means loadImageInternal calls
   * noPlaceholder instead.
   */
  var placeholder: Int = 0
  /**
   * True derives height as width times ratio; false derives width as height divided by ratio, in
   * both measuring and the Picasso resize.
   */
  private var constrainHeight: Boolean = true

  /**
   * Used when loadImage gets a null ratio, e.g. width 1000 gives height (1000 * 0.5625).toInt() =
   * 562.
   */
  private var defaultRatio: Float = 0.5625f
  /**
   * Request waiting for a first non-zero measurement; onLayout retries it.
   */
  private var deferredImage: ImageInfo? = null
  /**
   * Request last handed to Picasso; it drives onMeasure and the duplicate check in loadImage.
   */
  private var loadedImage: ImageInfo? = null

  init {
    styledAttributes(attributeSet, context, R.styleable.AspectImageView) {
      constrainHeight = getBoolean(R.styleable.AspectImageView_constrainHeight, constrainHeight)
      defaultRatio = getFloat(R.styleable.AspectImageView_defaultRatio, defaultRatio)

      placeholder = getResourceId(R.styleable.AspectImageView_placeholder, 0)
    }

    scaleType = ImageView.ScaleType.CENTER_CROP
  }

  data class ImageInfo(val url: String, val ratio: Float);

  fun loadImage(url: String, heightToWidthRatio: Float? = null) {
    val sanitizedRatio = heightToWidthRatio ?: defaultRatio
    // The same url with the same resolved ratio returns early, so no reload and no layout request
    // happen.
    if (loadedImage?.url == url && loadedImage?.ratio == sanitizedRatio) { return }

    clearImage()
    
    val updateImage = ImageInfo(url = url, ratio = sanitizedRatio)
    loadImageInternal(updateImage)

    // Always request layout upon load request
    requestLayout()
  }

  fun clearImage() {
    deferredImage = null
    loadedImage = null
    Picasso.with().cancelRequest(this)
    setImageDrawable(null)
  }

  /**
   * Marks the view for layout so a later pass reaches onLayout, which retries the stored request;
   * any in-flight Picasso load for this view is cancelled first.
   */
  private fun deferImageLoad(info: ImageInfo) {
    loadedImage = null
    deferredImage = info

    Picasso.with().cancelRequest(this)
    forceLayout()
  }

  private fun loadImageInternal(info: ImageInfo) {

    // If both dimensions are 0
    // defer loading until a successful layout pass
    // has completed.
    var widthTarget: Int = measuredWidth
    var heightTarget: Int = measuredHeight
    // Deferral happens only when both sides are zero; with width 0 and height 300 under
    // constrainHeight, the resize target becomes 0 by 0.
    if (widthTarget == 0 && heightTarget == 0) {
      deferImageLoad(info)
    } else {
      loadedImage = info
      deferredImage = null

      if (constrainHeight) {
        // E.g. measuredWidth 400 and ratio 0.5 give a target of 400 by 200.
        heightTarget = (measuredWidth * info.ratio).toInt()
      } else {
        widthTarget = (measuredHeight / info.ratio).toInt()
      }

      val creator = Picasso.with()
          .load(info.url)
          .resize(widthTarget, heightTarget)
          .centerCrop()

      if (placeholder > 0 ) creator.placeholder(placeholder) else creator.noPlaceholder()
      creator.into(this)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val widthSize = MeasureSpec.getSize(widthMeasureSpec)
    val heightSize = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(widthSize, heightSize)

    val ratioToCalculate = loadedImage?.ratio ?: deferredImage?.ratio

    if (ratioToCalculate == null) return

    if (constrainHeight) {
      val newHeight = (measuredWidth * ratioToCalculate).toInt()
      setMeasuredDimension(measuredWidth, newHeight)
    } else {
      val newWidth = (measuredHeight / ratioToCalculate).toInt()
      setMeasuredDimension(newWidth, measuredHeight)
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    // If the view still measures 0 by 0, loadImageInternal just defers the request again.
    deferredImage?.let {
      loadImageInternal(it)
    }
  }
}
