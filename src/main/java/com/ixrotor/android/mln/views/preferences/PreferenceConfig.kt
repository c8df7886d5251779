/*
 * Holds per-preference display options read from XML attributes and applies them to a bound view
 * holder. The companion's from reads a title text size and a border flag set from two styleable
 * groups. On each bind, configHolder resizes the title and sets whether dividers are allowed above
 * and below.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.views.R

class PreferenceConfig(
    var titleSize: Float = -1f, //negative indicates no size set
    var borderTop: Boolean = false,
    var borderBottom: Boolean = false
) {
    fun configHolder(holder: PreferenceViewHolder) {
        // Only a positive size is applied, so the -1 default from from, or a zero size, leaves the
        // layout's text size unchanged.
        if (titleSize > 0) {
            (holder.findViewById(android.R.id.title) as? TextView)?.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
            }
        }
        holder.apply {
            isDividerAllowedAbove = borderTop
            isDividerAllowedBelow = borderBottom
        }
    }

    companion object {
        private const val BORDER_TOP_FLAG    = 0x01
        private const val BORDER_BOTTOM_FLAG = 0x02

        @JvmStatic
        fun from(context: Context, attrs: AttributeSet?): PreferenceConfig {
            val titleSize = styledAttributes(attrs, context, R.styleable.TextPreference) {
                getDimension(R.styleable.TextPreference_textSize, -1f)
            }

            styledAttributes(attrs, context, R.styleable.BorderPreference) {
                getInt(R.styleable.BorderPreference_showBorder, 0)
            }.run {
                // Each border is one bit of showBorder: 3 gives both top and bottom, 2 gives only
                // bottom, and 0 (the default) gives neither.
                val top = and(BORDER_TOP_FLAG) != 0
                val bottom = and(BORDER_BOTTOM_FLAG) != 0
                return PreferenceConfig(titleSize, top, bottom)
            }
        }
    }

}
