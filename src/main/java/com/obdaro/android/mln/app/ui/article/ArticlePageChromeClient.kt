/*
 * Chrome client for article pages that blocks JavaScript alert, confirm and prompt dialogs. It
 * cancels each one and returns true, so the page gets a cancel result and no dialog appears. The
 * context is held weakly and is used only to supply a blank View when the parent class provides no
 * video loading view.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class ArticlePageChromeClient(context: Context, callback: WebBrowserChromeClient.WebViewVideoSupportCallback): WebBrowserChromeClient(callback) {

    val context by WeakRef(context)

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.cancel()
        Timber.d("blocking js alert from: $url")
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.cancel()
        Timber.d("blocking js confirm from: $url")
        return true
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        result.cancel()
        Timber.d("blocking js prompt from: $url")
        return true
    }

    override fun getVideoLoadingProgressView(): View? {
        // This returns null once the context has been collected.
        return super.getVideoLoadingProgressView() ?: context?.let(::View)
    }
}
