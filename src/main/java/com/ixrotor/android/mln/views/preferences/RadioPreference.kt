/*
 * Defines a check box preference drawn with a radio widget layout, whose title size and dividers
 * come from a PreferenceConfig read once at construction. On each bind it applies that config,
 * then lets the title wrap over up to three lines.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.support.v7.preference.CheckBoxPreference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.TextView
import com.ixrotor.android.mln.views.R

class RadioPreference @JvmOverloads constructor(context: Context,
                                                attrs: AttributeSet? = null,
                                                defStyle: Int = R.attr.preferenceStyle
): CheckBoxPreference(context, attrs, defStyle) {

    private val config: PreferenceConfig

    init {
        setWidgetLayoutResource(R.layout.preference_widget_radio)
        config = PreferenceConfig.from(context, attrs)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // holder is asserted non-null, and the title is looked up by the platform id first,
        // falling back to this module's title id.
        with(holder!!) {
            config.configHolder(this)
            ((findViewById(android.R.id.title) ?: findViewById(R.id.title)) as? TextView)?.apply {
                isSingleLine = false
                maxLines = 3
            }
        }
    }
}
