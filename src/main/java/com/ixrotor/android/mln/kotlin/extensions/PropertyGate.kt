/*
 * Buffers writes to mutable properties until open() is called. While closed, each delegate from
 * wrap() keeps assignments in a shadow and reads back the shadow, or the initial value if none.
 * Once open, reads and writes go straight to the wrapped property. open() pushes each reachable
 * delegate's last buffered value into its source, then clears the tracked list.
 */
package com.ixrotor.android.mln.kotlin.extensions

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

/**
 * Delegate wrapper that allows you to store the most recent value to set, and apply it later
 * in a manner transparent to your delegate host
 */
class PropertyGate {
    private var isOpen: Boolean = false
    /**
     * Held weakly, so a delegate that has been garbage collected is skipped when open() flushes.
     */
    private val contained: MutableList<WeakReference<FlushableRWProperty<Any, *>>> = mutableListOf()

    fun <VALUE> wrap(initial: VALUE, source: KMutableProperty0<VALUE>): ReadWriteProperty<Any, VALUE> {
        return object : FlushableRWProperty<Any, VALUE> {
            private var shadow: VALUE? = null

            override fun getValue(thisRef: Any, property: KProperty<*>): VALUE = if (isOpen) source() else shadow ?: initial

            override fun setValue(thisRef: Any, property: KProperty<*>, value: VALUE) {
                if (isOpen) {
                    source.set(value)
                } else {
                    shadow = value
                }
            }

            override fun flush() {
                shadow?.let { source.set(it) }
            }
        }.also { contained.add(WeakReference(it)) }
    }

    fun open() {
        isOpen = true
        for (prop in contained) {
            prop.get()?.flush()
        }
        contained.clear()
    }

    private interface FlushableRWProperty<R, T> : ReadWriteProperty<R, T> {
        fun flush()
    }
}
