/*
 * Builds a Parcelable.Creator around a restore function, throwing IllegalStateException on a null
 * parcel instead of restoring.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.os.Parcel
import android.os.Parcelable

private inline fun <reified VALUE : Any> creator(noinline restore: (Parcel) -> VALUE): Parcelable.Creator<VALUE> {
    return object : Parcelable.Creator<VALUE> {
        override fun createFromParcel(source: Parcel?) = source?.let { restore(it) } ?: throw IllegalStateException(
            "Unable to restore object from null parcel"
        )

        /**
         * The array starts with every slot null, for the framework to fill.
         */
        override fun newArray(size: Int): Array<VALUE?> = arrayOfNulls<VALUE>(size)
    }
}
