/*
 * Makes a set of RadioPreferences act as one radio group mapped to values. A Builder collects
 * preferences, found by key or created on a screen, pairs each with a value and checks the one
 * equal to startValue. build then copies the list and map into the helper, which registers itself
 * as the click listener. Each click unchecks the previous choice, checks the clicked one and
 * reports its mapped value.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.support.annotation.StringRes
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceManager
import android.support.v7.preference.PreferenceScreen
import java.util.ArrayList
import java.util.HashMap

class RadioPreferenceGroupHelper<VALUE>(
    prefList: List<RadioPreference>,
    val valueMap: Map<String, VALUE>,
    val listener: ((VALUE) -> Unit)?
) : Preference.OnPreferenceClickListener {
    var selectedPreference: RadioPreference
        private set

    init {
        // Construction fails unless exactly one preference is checked, for example when no value,
        // or two values, equal startValue.
        selectedPreference = prefList.singleOrNull { it.isChecked }
            ?: throw IllegalStateException("One and only one preference needs to be checked")

        prefList.forEach {
            it.onPreferenceClickListener = this
        }
    }

    fun getSelectedValue(): VALUE =
        valueMap[selectedPreference.key]
        ?: throw IllegalStateException("No value was specified for selected key ${selectedPreference.key}")

    override fun onPreferenceClick(preference: Preference?): Boolean {
        selectedPreference.isChecked = false

        // The cast throws for any preference that is not a RadioPreference, and returning true
        // marks the click as handled.
        selectedPreference = preference as RadioPreference
        selectedPreference.isChecked = true
        listener?.invoke(getSelectedValue())
        return true
    }

    class Builder<VALUE>(
        val manager: PreferenceManager,
        val startValue: VALUE
    ) {
        private val preferenceList = mutableListOf<RadioPreference>()
        private val valueMap = mutableMapOf<String, VALUE>()

        private val context: Context by lazy { manager.context }

        fun find(@StringRes id: Int, value: VALUE) = context.getString(id).let {
                add(manager.findPreference(it) as? RadioPreference
                        ?: throw IllegalStateException("Unable to find preference with key $it"), value)
            }

        fun create(screen: PreferenceScreen, key: String, value: VALUE, config: RadioPreference.() -> Unit) =
            context.run {
                RadioPreference(this).run {
                    this.config()
                    this.key = key
                    screen.addPreference(this)
                    add(this, value)
                }
            }

        fun add(preference: RadioPreference, value: VALUE): Builder<VALUE> {
            // Keys must be unique because valueMap is keyed by them, so a second preference with
            // an existing key is rejected.
            if (valueMap.containsKey(preference.key))
                throw IllegalStateException("Unable to add a radio preference with already defined key ${preference.key}")

            preferenceList.add(preference)
            valueMap[preference.key] = value
            preference.isChecked = value == startValue
            return this
        }

        fun build(listener: ((VALUE) -> Unit)? = null) =
            RadioPreferenceGroupHelper(ArrayList(preferenceList), HashMap(valueMap), listener)
    }
}
