/*
 * Builds an observable property delegate that calls onChange with the old and new values only when
 * an assignment changes the value.
 */
package com.ixrotor.android.mln.kotlin.extensions

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Kotlin delegate extensions
 */
fun <V> changeWatcher(initial: V, onChange: (V, V) -> Unit) = object : ObservableProperty<V>(initialValue = initial) {
    override fun afterChange(property: KProperty<*>, oldValue: V, newValue: V) {
        if (oldValue != newValue) onChange(oldValue, newValue)
    }
}
