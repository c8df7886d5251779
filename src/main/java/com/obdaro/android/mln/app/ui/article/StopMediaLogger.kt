/*
 * A shared ValueCallback that logs every string value it receives, marked as stopped media.
 */
package com.obdaro.android.mln.app.ui.article

import android.webkit.ValueCallback
import timber.log.Timber

object StopMediaLogger : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Timber.d("Stopped all media >> $value")
    }
}
