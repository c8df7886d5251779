/*
 * A property delegate that holds its value only through a WeakReference, so the getter returns
 * null once the object is collected. Each set replaces the reference.
 */
package com.ixrotor.android.mln.kotlin.extensions

import java.lang.ref.WeakReference

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class WeakRef<TYPE>(ref: TYPE? = null) : ReadWriteProperty<Any?, TYPE?> {
    private var weakRef = WeakReference<TYPE?>(ref)

    override fun getValue(thisRef: Any?, property: KProperty<*>): TYPE? {
        return weakRef.get()
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: TYPE?) {
        weakRef = WeakReference(value)
    }
}
