/*
 * Shows a Nativo sponsored article inside a full-screen WebView hosted by a fragment. newInstance
 * stores the ad data in the fragment arguments, onCreate reads it back, and onCreateView loads the
 * ad's sponsored article URL. The WebView's pause, resume and destroy calls follow the fragment's
 * own lifecycle.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.obdaro.android.tools.data.CacheUtils
import com.ixrotor.android.mln.kotlin.extensions.articleConfig

import net.sydalor.sdk.NativoAdData

class ClickOutLandingFragment : Fragment() {

    private lateinit var webView : WebView
    private lateinit var adData : NativoAdData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateView, so adData is set by the time the URL is loaded; a fragment
        // created without newInstance fails here.
        adData = arguments?.getSerializable(EXTRA_AD_DATA) as? NativoAdData
                ?: throw IllegalStateException("Unable to create clickout landing page without valid ad data")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The WebView is built in code rather than inflated, sized to fill its container.
        webView = WebView(inflater!!.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            webViewClient = WebClient()
            // Points the WebView's article settings at an internal cache directory named webview.
            articleConfig(CacheUtils.getInternalCacheDir(context, "webview"))
            loadUrl(adData.sponsoredArticleURL)
        }
        return webView
    }

    override fun onPause() {
        super.onPause()
        // Pausing the WebView with the fragment halts its page activity while the fragment is not
        // in the foreground.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the WebView's resources once the fragment is gone.
        webView.destroy()
    }

    /**
     * Returning false from both overloads lets the WebView load every clicked link itself instead
     * of handing it to another app.
     */
    class WebClient : WebViewClient() {
        /**
         * This overload takes a WebResourceRequest and only exists on newer platform levels, so
         * the older String overload below still covers earlier devices.
         */
        @SuppressLint("NewApi")
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            //No url overrides for now
            return false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            //No url overrides for now
            return false
        }
    }

    companion object {
        /**
         * Prefixing the key with the class's canonical name keeps it from colliding with other
         * argument keys.
         */
        private val EXTRA_AD_DATA = "${ClickOutLandingFragment::class.java.canonicalName}.EXTRA_AD_DATA"

        @JvmStatic
        fun newInstance(adData : NativoAdData) : ClickOutLandingFragment = ClickOutLandingFragment().apply {
            arguments = Bundle().apply {
                putSerializable(EXTRA_AD_DATA, adData)
            }
        }
    }
}
