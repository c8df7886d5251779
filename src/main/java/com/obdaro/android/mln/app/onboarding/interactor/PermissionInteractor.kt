/*
 * Queries a permission's state and requests it, reporting the answer to a Receiver.
 */
package com.obdaro.android.mln.app.onboarding.interactor

interface PermissionInteractor {

    fun permissionState(): PermissionState
    fun requestPermission(listener: Receiver)

    interface Receiver {
        fun onPermissionResult(granted: Boolean)
    }
}
