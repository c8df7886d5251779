/*
 * A switch preference that builds a PreferenceConfig from its XML attributes at construction and
 * applies it to each view holder once the standard switch binding has run.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.support.v14.preference.SwitchPreference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet

class ConfigurableSwitchPreference
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchPreference(context, attrs) {
    val config: PreferenceConfig = PreferenceConfig.from(context, attrs)

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder!!)
        config.configHolder(holder)
    }
}
