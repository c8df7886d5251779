/*
 * Draws a conditions bar with a location-select button and, when conditions are bound, a divider,
 * location name, weather icon and temperature. The layout is inflated into this FrameLayout, but
 * onMeasure and onLayout place the children themselves: onMeasure sizes the view and stores
 * locationWidth and detailWidth, which onLayout reads to put the name above the icon and
 * temperature. Taps on the whole view or on the select button go to listener, and bindConditions
 * fills or hides the condition views.
 */
package com.obdaro.android.mln.app.radar.conditions

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.placeView
import com.ixrotor.android.mln.kotlin.extensions.resName
import com.ixrotor.android.mln.views.utils.MeasureUtils
import com.squareup.picasso.Picasso

class RadarConditionsView @JvmOverloads constructor(
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyle: Int = 0) : FrameLayout(context, attributeSet, defStyle), View.OnClickListener {
    private val theme = MobileLocalNews.getAppThemeTinter()
    /**
     * Declared through the WeakRef delegate; clicks do nothing while it is null.
     */
    var listener: ConditionsListener? by WeakRef<ConditionsListener>(null)

    private val targetLocationView: ImageView
    private val dividerView: View
    private val conditionIconView: ImageView
    private val locationNameView: TextView
    private val temperatureView: TextView
    /**
     * Placement cursor shared by all children, reset at the start of each onLayout.
     */
    private val layoutCursor = Point(0, 0)

    private var buttonPadding: Int
    /**
     * Written by onMeasure and read by onLayout, so a measure pass must come before layout; both
     * are 0 when the divider is gone.
     */
    private var locationWidth = 0
    private var detailWidth = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.view_radar_conditions, this, true)
        setBackgroundResource(R.drawable.drawable_floating_shadow)
        setOnClickListener(this@RadarConditionsView)
        theme.tintForeground(this)
        // Each lookup throws during construction if the inflated layout lacks the id or the view
        // has another type.
        targetLocationView = (findViewById<View>(R.id.select_location_icon) as? ImageView
                ?: throw IllegalStateException("Unable to find view with id " +
                        resources.getResourceEntryName(R.id.select_location_icon) +
                        " and type " + ImageView::class.java.simpleName)).also {
            it.setColorFilter(theme.tintFilter())
            it.background?.let { drawable -> theme.tintDrawable(drawable) }
            it.setOnClickListener(this@RadarConditionsView)
        }
        dividerView = findViewById<View>(R.id.divider)
                ?: throw IllegalStateException("Unable to find view with id " +
                        resources.getResourceEntryName(R.id.divider) +
                        " and type " + View::class.java.simpleName)
        conditionIconView = findViewById<View>(R.id.condition_icon) as? ImageView
                ?: throw IllegalStateException("Unable to find view with id " +
                        resources.getResourceEntryName(R.id.condition_icon) +
                        " and type " + ImageView::class.java.simpleName)
        locationNameView = findViewById<View>(R.id.location_name) as? TextView
                ?: throw IllegalStateException("Unable to find view with id " +
                        resources.getResourceEntryName(R.id.location_name) +
                        " and type " + TextView::class.java.simpleName)
        temperatureView = findViewById<View>(R.id.temperature) as? TextView
                ?: throw IllegalStateException("Unable to find view with id " +
                        resources.getResourceEntryName(R.id.temperature) +
                        " and type " + TextView::class.java.simpleName)
        // 16 dp in pixels, truncated; at density 2.0 it is 32, used on both sides of the button
        // when measuring and as its left offset in layout.
        buttonPadding = (context.resources.displayMetrics.density * 16).toInt()
    }

    fun bindConditions(conditions: WeatherConditionsPresenter.CurrentConditions?) {
        val picasso = Picasso.with()

        dividerView.bindOrHide(conditions)
        val icon = conditionIconView.bindOrHide(conditions) {
            // The old image is cleared first so a previous icon does not show while the new one
            // loads.
            setImageDrawable(null)
            picasso.load(it.iconUrl).fit().centerInside().into(this)
        }
        // When bindOrHide yields null, any pending Picasso load for the icon view is cancelled so
        // a late image does not fill it.
        if (icon == null) {
            picasso.cancelRequest(conditionIconView)
        }
        locationNameView.bindOrHide(conditions) {
            locationNameView.text = it.name
        }
        temperatureView.bindOrHide(conditions) {
            temperatureView.text = temperatureView.context.getString(R.string.temperature, it.temperature)
        }
    }

    override fun onClick(v: View?) {
        // The whole view and the select button share this handler and are told apart by id; a null
        // view or any other id throws.
        when (v?.id) {
            id -> listener?.onConditionsClick()
            targetLocationView.id -> listener?.onSelectLocationClick()
            else -> throw IllegalStateException("Unknown view was clicked ${v.resName()}")
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Buttons
        measureChildWithMargins(targetLocationView, widthMeasureSpec, 0, heightMeasureSpec, 0)

        // Conditions
        measureChildWithMargins(dividerView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(locationNameView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(conditionIconView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(temperatureView, widthMeasureSpec, 0, heightMeasureSpec, 0)

        // We always want to match the height of the parent view.
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Ensure at least the width of the button and its padding
        var maxWidth = targetLocationView.measuredWidth + MeasureUtils.getMarginWidth(targetLocationView) + (buttonPadding * 2)

        // The condition block adds the divider and the wider of the name row and the
        // icon-plus-temperature row; at density 2.0 with a 48 px button, 2 px divider, 120 px name
        // and 24 + 60 px detail, the width is 48 + 64 + 2 + max(120, 84) = 234.
        if (dividerView.visibility != GONE) {
            maxWidth += dividerView.measuredWidth + MeasureUtils.getMarginWidth(dividerView)
            locationWidth = locationNameView.measuredWidth + MeasureUtils.getMarginWidth(locationNameView)
            detailWidth = conditionIconView.measuredWidth + MeasureUtils.getMarginWidth(conditionIconView) +
                    temperatureView.measuredWidth + MeasureUtils.getMarginWidth(temperatureView)
            maxWidth += Math.max(locationWidth, detailWidth)
        } else {
            locationWidth = 0
            detailWidth = 0
        }

        setMeasuredDimension(maxWidth, maxHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The select button starts buttonPadding from the left edge and at paddingTop.
        layoutCursor.set(buttonPadding, paddingTop)
        targetLocationView.placeView(layoutCursor)

        if (dividerView.visibility == VISIBLE) {
            layoutCursor.y = paddingTop
            dividerView.placeView(layoutCursor)

            // The second row's y is the name's measured height plus its vertical margins.
            val infoTop = MeasureUtils.getMarginHeight(locationNameView) + locationNameView.measuredHeight
            // The wider row fixes the block width: a wider name is placed first and the cursor x
            // is pulled back by detailWidth before the second row, otherwise the second row goes
            // first and x is pulled back by locationWidth for the name.
            if (locationWidth > detailWidth) {
                layoutCursor.y = paddingTop
                locationNameView.placeView(layoutCursor)

                layoutCursor.x -= detailWidth
                layoutCursor.y = infoTop
                conditionIconView.placeView(layoutCursor)

                layoutCursor.y = infoTop
                temperatureView.placeView(layoutCursor)
            } else {
                layoutCursor.y = infoTop
                conditionIconView.placeView(layoutCursor)

                layoutCursor.y = infoTop
                temperatureView.placeView(layoutCursor)

                layoutCursor.x -= locationWidth
                layoutCursor.y = paddingTop
                locationNameView.placeView(layoutCursor)
            }
        }
    }

    /**
     * Callbacks for the two click targets told apart in onClick.
     */
    interface ConditionsListener {
        fun onSelectLocationClick()
        fun onConditionsClick()
    }

}
