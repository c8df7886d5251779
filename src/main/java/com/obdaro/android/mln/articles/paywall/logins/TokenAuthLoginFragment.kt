/*
 * Runs a paywall login inside a WebView. onActivityCreated takes the authentication service from
 * the hosting activity, installs a RedirectClient for the service's redirect host and loads the
 * service's authentication page. When the page navigates to that host, the URL is processed off
 * the main thread, and the result or error is handed back to the host activity on the main thread.
 */
package com.obdaro.android.mln.articles.paywall.logins

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.obdaro.android.mln.R
import com.obdaro.paywall.auth.TokenAuthenticationService

import okhttp3.HttpUrl

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class TokenAuthLoginFragment : Fragment() {

    /**
     * The activity must implement this interface; it supplies the service and receives the
     * authorization result or error.
     */
    interface Host : PaywallHost {
        val tokenAuthService : TokenAuthenticationService
    }

    lateinit private var authService: TokenAuthenticationService
    lateinit private var webview: WebView
    private var authSub: Subscription? = null

    companion object {
        @JvmStatic
        fun newInstance(): TokenAuthLoginFragment {
            return TokenAuthLoginFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * This is re-read on every access, so it throws whenever the fragment has no activity or the
     * activity is not a Host.
     */
    private val paywallHost : Host
        get() = activity as? Host
                ?: throw IllegalStateException("Unable to get paywall host : $activity is not ${Host::class.java.simpleName}")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater!!.inflate(R.layout.fragment_token_auth_login, container, false)
        webview = root.findViewById(R.id.paywall_login_webview) as? WebView
                ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.paywall_login_webview)} and type ${WebView::class.java.simpleName}")
        configureWebView(webview)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The service must be set before the client is installed and the page is loaded, because
        // processAuthUrl reads it when a redirect arrives.
        authService = paywallHost.tokenAuthService
        webview.webViewClient = RedirectClient(authService.getRedirectHost()) { processAuthUrl(it) }

        webview.loadUrl(authService.getAuthenticateUrl())
    }

    override fun onResume() {
        super.onResume()
        webview.onResume()
    }

    override fun onPause() {
        super.onPause()
        webview.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        webview.destroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(webview: WebView) {
        webview.settings.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
        }
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.isHorizontalScrollBarEnabled = false;
        webview.isVerticalScrollBarEnabled = false;
    }

    private fun processAuthUrl(url: String) {
        // Cancels any earlier processing still running, so only the newest redirect delivers a
        // result.
        authSub?.unsubscribe()
        // defer makes processResponseForAuthorization run only at subscription time, on the io
        // scheduler rather than on the WebView's calling thread.
        authSub = Observable.defer {
            Observable.just(authService.processResponseForAuthorization(url))
        }.subscribeOn(Schedulers.io())
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // isAdded guards against the fragment having been detached while the work ran,
                    // because paywallHost would then throw.
                    if (isAdded) paywallHost.onPaywallAuthorization(it)
                }, {
                    if (isAdded) paywallHost.onPaywallError(it)
                })
    }

    // Intercepts navigation to the target host and hands the URL to onTarget instead of loading it.
    class RedirectClient(val targetHost: String, val onTarget : (url : String) -> Unit) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A URL whose parsed host equals targetHost goes to onTarget, and returning true stops
            // the WebView loading it. A URL that HttpUrl cannot parse gives a null host, so it
            // loads normally.
            val host = HttpUrl.parse(url!!)?.host()
            if (targetHost == host) {
                onTarget(url)
                return true
            } else return false
        }
    }
}
