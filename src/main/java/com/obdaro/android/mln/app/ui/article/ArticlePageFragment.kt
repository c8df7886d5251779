/*
 * Shows one article in a WebView that sits inside a full-screen RecyclerView, whose adapter also
 * holds an ad view. The host activity supplies the subcategory and article list through
 * setContent, and setArticleId picks which article to show. loadArticle then loads template HTML
 * for that article and keeps re-laying out the WebView until the adapter reports the article as
 * shown. JavaScript signals from the page arrive through web-client extensions and become
 * analytics events, activity launches or the ready callback. Lifecycle methods resume, pause and
 * destroy the WebView and the ad together, and full-screen video is shown in a frame added to the
 * activity's decor view.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.AdNetworkFillOption
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.paywall.PaywallChecker
import com.obdaro.android.mln.articles.web.ArticlePage
import com.obdaro.android.mln.articles.web.ArticlePageManager
import com.obdaro.android.mln.articles.web.ArticleTemplate
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient
import com.obdaro.android.mln.articles.web.extensions.FacebookAuthExtension
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent
import com.obdaro.android.mln.session.moat.MoatTrackerConfig
import com.obdaro.android.mln.web.WebUtils
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient
import com.obdaro.android.mln.web.signals.AppEventSignal
import com.obdaro.android.mln.web.signals.NavigationSignal
import com.obdaro.android.mln.web.signals.OpenSignal
import com.obdaro.android.mln.web.signals.SignalReceiver
import com.obdaro.android.tools.data.CacheUtils
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.utility.Articles
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.common.collect.ImmutableList
import com.ixdenor.analytics.mobile.nxw.MoatFactory
import com.ixdenor.analytics.mobile.nxw.WebAdTracker
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import com.ixrotor.android.mln.kotlin.extensions.postLoop

import timber.log.Timber

/**
 * Serves as an ArticlePage for a host ArticlePageManager, receives page signals as a
 * SignalReceiver, and supplies the video poster, progress view and full-screen handling for the
 * chrome client.
 */
class ArticlePageFragment : Fragment(), ArticlePage,
        SignalReceiver,
        WebBrowserChromeClient.WebViewVideoSupportCallback {
    /**
     * Holds the guid of the last loaded article, not a URL; loadArticle does nothing while the
     * current article's guid equals it, even on a forced reload.
     */
    private var loadedUrl: String? = null
    private lateinit var adapter: ArticleAdapter
    private lateinit var webview: WebView
    private lateinit var recycler: RecyclerView
    private var subcategory: Subcategory? = null
    /**
     * The repeating layout task from the last full load; it is removed before a new one is posted
     * and in onPause, so at most one runs.
     */
    private var refreshRunner: Runnable? = null
    private var articleList: List<Article> = listOf()
    private var articleId: String? = null
    private var adRequester: DFPAdRequester? = null
    /**
     * Keeps the paywall check and read metric to once per article; setArticleId clears it.
     */
    private var articleMarkedReadable: Boolean = false
    private val moatConfig: MoatTrackerConfig = MoatTrackerConfig.getConfig(context)
    private var moatAdTracker: WebAdTracker? = null
    private var customView: View? = null
    private var videoProgressView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var fullscreenContainer: FrameLayout? = null

    companion object {
        /**
         * Also used as the prefix of the argument key, so the key is unique to this class.
         */
        val TAG = ArticlePageFragment::class.java.simpleName!!
        val ARG_ARTICLE_ID = "$TAG.ARG_ARTICLE_ID"
        @JvmStatic
        fun create(articleId: String?): ArticlePageFragment {
            val frag = ArticlePageFragment()
            frag.arguments = Bundle().apply {
                putString(ARG_ARTICLE_ID, articleId)
            }
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        articleId = arguments?.getString(ARG_ARTICLE_ID)

    }

    /**
     * The WebView is configured before the adapter is built, so the adapter receives a ready
     * WebView; the recycler itself is returned as the root view.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater!!.context
        webview = WebView(context)
        configureWebView(webview)
        adapter = ArticleAdapter(webview)
        recycler = RecyclerView(context).apply {
            setHasFixedSize(true)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@ArticlePageFragment.adapter
            setBackgroundColor(Color.WHITE)
        }
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // When a scroll settles, the WebView is asked to lay out again so it measures
                // against its final position in the list.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    webview.requestLayout()
                }
            }
        })
        val module = MobileLocalNews.getAdModule()
        // May be null, in which case no ad is ever requested for this page.
        adRequester = createAdRequester(module)

        return recycler
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Store a dummy key/value pair in the bundle
        outState?.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
        super.onSaveInstanceState(outState)
    }

    /**
     * Re-reading the id and calling setArticleId resets the readable flag and reloads if
     * setContent has already run, before the page registers with the host.
     */
    override fun onResume() {
        super.onResume()
        val articleId = arguments?.getString(ARG_ARTICLE_ID)
        setArticleId(articleId)
        val manager = activity as? ArticlePageManager
        manager?.registerArticlePage(this)
        webview.onResume()
        // adView is nullable, so the type check both narrows it and skips resume when no ad is
        // set.
        if (adapter.adView is PublisherAdView)
            (adapter.adView as PublisherAdView?)?.resume()
    }

    /**
     * The layout loop is cancelled and page media is stopped by script before the WebView itself
     * is paused.
     */
    override fun onPause() {
        super.onPause()
        val manager = activity as? ArticlePageManager
        manager?.unregisterArticlePage(this)
        refreshRunner?.let { webview.removeCallbacks(it) }
        stopMedia(webview)
        webview.onPause()

        if (adapter.adView is PublisherAdView)
            (adapter.adView as PublisherAdView?)?.pause()
    }

    /**
     * The Moat tracker is stopped before the WebView and ad are destroyed, and any pending ad
     * request is cleared last.
     */
    override fun onDestroy() {
        super.onDestroy()
        moatAdTracker?.stopTracking()
        webview.stopLoading()
        webview.destroy()
        if (adapter.adView is PublisherAdView)
            (adapter.adView as PublisherAdView?)?.destroy()
        adRequester?.clearRequest()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Nothing happens until the view exists; a hidden page stops its media, a shown page
        // re-lays out, and either way it may be marked read.
        view?.let {
            if (!isVisibleToUser) {
                stopMedia(webview)
            } else {
                webview.requestLayout()
            }
            if (shouldMarkArticleReadable()) markArticleReadable()
        }
    }

    override fun getArticleId(): String? {
        return this.articleId
    }

    override fun reloadContent() {
        val template: ArticleTemplate = MobileLocalNews.getArticleTemplate()
        loadArticle(template, forceLoad = true)
    }

    override fun setArticleId(articleId: String?) {
        this.articleId = articleId
        articleMarkedReadable = false
        // Reloads only when setContent has already supplied both the list and the subcategory;
        // otherwise setContent does the first load.
        if (articleList.isNotEmpty() && subcategory != null) reloadContent()
    }

    /**
     * Both arguments must be non-null and the article id must already be set, since getArticle
     * asserts it. If the id matches no article in the list, nothing loads and no ad is requested.
     */
    override fun setContent(subcategory: Subcategory?, articles: List<Article>?) {
        articleList = articles!!.toList()
        val subCat = subcategory!!
        this.subcategory = subCat
        getArticle()?.let { article ->
            reloadContent()

            activity?.let { requestAd(it, article, subCat) }
        }
    }

    override fun setFontSizeIndex(index: Int) {
        val js = WebUtils.buildJsCall("setFontSize", "$index")
        webview.loadUrl(js)
        // The layout request is delayed 500 ms so the page has time to reflow at the new size.
        webview.postDelayed({ webview.requestLayout() }, 500)
    }

    /**
     * Returns true only while a full-screen video is showing, hiding it in the same call, so back
     * closes the video before leaving the page.
     */
    override fun shouldOverrideBackPressed(): Boolean = (customView != null).apply {
        if (this) { onHideCustomView() }
    }

    /**
     * With ADAGOGO_AND_BFILL the unit comes from a setting, but only when the footer is
     * back-filled. With DFP_ONLY it is the module's DFP unit. Any other option, or an absent unit,
     * yields null. An A9 requester is attached only when A9 is enabled and a slot id exists for
     * the medium rectangle.
     */
    private fun createAdRequester(adModule: AdModule): DFPAdRequester? {
        val adUnit = when (adModule.getAdNetworkFillOption()) {
            AdNetworkFillOption.ADAGOGO_AND_BFILL -> {
                when {
                    adModule.isFooterBackFilled() ->
                        MobileLocalNews.getSettingRetriever().getSettingForKey("MRECTANGLE_MEDIATION_ID_IOS").orNull()
                    else -> null
                }
            }
            AdNetworkFillOption.DFP_ONLY -> adModule.dfpAdUnit.orNull()
            else -> null
        }
        adUnit ?: return null

        val a9 = if (adModule.isAmazonA9Enabled) {
            adModule.getA9SlotUuid(MlnAdType.MEDIUM_RECTANGLE)?.let { a9Id ->
                A9AdRequester(AdSize.MEDIUM_RECTANGLE, a9Id)
            }
        } else null
        return DFPAdRequester(adModule, adUnit, a9, ContextId.ARTICLE, SlotId.RECTANGLE, AdSize.MEDIUM_RECTANGLE)
    }

    /**
     * Records the signal's category, action and label as an event stamped by the session clock; a
     * null signal or missing activity records nothing.
     */
    override fun onAppEventSignal(signal: AppEventSignal?) {
        activity?.let { act ->
            signal?.apply {
                val session = MLNSession.getExistingInstance(act)
                val e = GenericRecordableEvent.create(session.clock.timestamp(),
                        eventCategory,
                        eventAction,
                        eventLabel)
                session.recordEvent(e)
            }
        }
    }

    override fun onNavigationSignal(signal: NavigationSignal) {
        context?.let { c ->
            val intent = signal.getIntent(c)
            c.startActivity(intent)
        }
    }

    /**
     * Needs both a current article and an activity; the subcategory is asserted non-null, and the
     * intent is handled only when the signal produces one.
     */
    override fun onOpenSignal(signal: OpenSignal?) {
        val activity = this.activity
        val article = getArticle()
        if (article != null && activity != null) {
            val intentOptional = signal!!.getIntent(activity, subcategory!!, article, ImmutableList.copyOf(articleList))
            if (intentOptional.isPresent) signal.handleIntent(activity, intentOptional.get())
        }
    }

    /**
     * Both this signal and onPageFinished lead to webviewDoneLoading, so whichever comes first
     * reveals the article.
     */
    override fun onReadySignal() {
        webviewDoneLoading()
    }

    override fun getDefaultVideoPoster(): Bitmap? = activity?.let {
        BitmapFactory.decodeResource(it.getResources(), R.drawable.default_video_poster)
    }

    /**
     * The progress view is inflated once and reused; if there is no activity on the first call, it
     * returns null.
     */
    override fun getVideoLoadingProgressView(): View? {
        activity?.let {
            if (videoProgressView == null) {
                val inflater = LayoutInflater.from(it)
                videoProgressView = inflater.inflate(R.layout.video_loading_progress, null)
            }
        }
        return videoProgressView
    }

    /**
     * The container is removed only from a ViewArticleStreamSetActivity decor, and the references
     * are cleared only when a container exists, but the stored callback is always told the view is
     * hidden.
     */
    override fun onHideCustomView() {
        val decor = (activity as? ViewArticleStreamSetActivity)?.window?.decorView as? FrameLayout
        fullscreenContainer?.let { container ->
            decor?.removeView(container)
            fullscreenContainer = null
            customView = null
        }
        customViewCallback?.onCustomViewHidden()
    }

    /**
     * If the decor is not a FrameLayout or the context or view is missing, nothing is shown and
     * the callback is not stored.
     */
    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        val decor = activity?.window?.decorView as? FrameLayout
        val ctx = activity?.baseContext
        if (decor != null && ctx != null && view != null) {
            // Dark full-screen frame holding the custom view
            val vFrame = FrameLayout(ctx).apply {
                setBackgroundColor(Color.parseColor("#EE000000"))
                addView(view)
            }
            fullscreenContainer = vFrame
            decor.addView(vFrame)
            customView = view
            customViewCallback = callback
        }
    }

    /**
     * Page-finished events report loading done, the signal extension routes page JavaScript to the
     * SignalReceiver methods, and the WebView is configured with its own internal cache folder
     * named webview.
     */
    private fun configureWebView(webview: WebView) {
        val wvClient = object : ExtensibleWebClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                this@ArticlePageFragment.webviewDoneLoading()
            }
        }.apply {
            addExtension(MLNSignalExtension(this@ArticlePageFragment))
            addExtension(FacebookAuthExtension(this@ArticlePageFragment))
        }

        val wvChromeClient = ArticlePageChromeClient(webview.context, this)
        val cacheLoc = CacheUtils.getInternalCacheDir(webview.context, "webview")
        webview.articleConfig(cacheLoc)
        webview.webViewClient = wvClient
        webview.webChromeClient = wvChromeClient
    }

    private fun webviewDoneLoading() {
        adapter.showArticle()
    }

    /**
     * Returns null when no article in the list has the current id; throws if the id itself is
     * null.
     */
    private fun getArticle() = Articles.getArticle(articleId!!, articleList).orNull()
    /**
     * When an ad arrives, the previous ad is destroyed and its tracker stopped before the new view
     * is installed. With Moat enabled, a new tracker is created only for a non-null view.
     */
    private fun requestAd(context: Context, article: Article, subcategory: Subcategory) {
        adRequester?.requestAd(context, subcategory.parent.name, subcategory.name, article.link) {
            (adapter.adView as? PublisherAdView)?.destroy()
            moatAdTracker?.stopTracking()
            adapter.adView = it
            if (moatConfig.isEnabled) {
                moatAdTracker = null
                if (it != null) {
                    moatAdTracker = MoatFactory.create().createWebAdTracker(it)
                }
                moatAdTracker?.startTracking()
            }
        }
    }

    /**
     * Throws unless the id, subcategory, list and activity are all present. The cheap path injects
     * article JSON only when forceLoad is false and the WebView's tagged subcategory type (UNKNOWN
     * when untagged) matches. In this file the only caller, reloadContent, passes true, so the
     * full template is always loaded.
     */
    private fun loadArticle(template: ArticleTemplate, forceLoad: Boolean) {
        val activity = this.activity
        val subcat = this.subcategory
        if (articleId == null || subcat == null || articleList.isEmpty() || activity == null) {
            throw IllegalStateException("LoadArticle was called but we are missing components to render the article")
        }
        val article = getArticle()
        if (article != null && article.guid != loadedUrl) {
            val loadedSubcatType = webview.getTag(R.id.article_web_view_loaded_tag)
                    ?: SubcategoryType.UNKNOWN
            if (!forceLoad && subcat.subcategoryType == loadedSubcatType) {
                val js = WebUtils.buildJsCall("loadArticle", article.rawJson)
                webview.loadUrl(js)
            } else {
                val data = template.getDisplayableContent(subcat, article, activity)
                val baseUrl = template.getTemplateBaseUrlForSubcategory(subcat)
                webview.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null)
                // The runner is kept so that onPause and the next full load can cancel it.
                refreshRunner?.let { webview.removeCallbacks(it) }
                // Keep re-laying out the webview until the article is showing
                refreshRunner = webview.postLoop(1000, 500) {
                    webview.requestLayout()
                    !adapter.isShowingArticle()
                }
                Timber.d("Loading article %s (guid: %s) into webview", article.title, article.guid)
            }
            // Marking happens before loadedUrl is updated, for either load path.
            if (shouldMarkArticleReadable()) markArticleReadable()
            loadedUrl = article.guid
        }
    }

    /**
     * True only with a non-empty list, a visible fragment that the user can see, and the article
     * not yet marked.
     */
    private fun shouldMarkArticleReadable() = articleList.isNotEmpty() && isVisible && userVisibleHint && !articleMarkedReadable

    /**
     * The flag is set even when the activity is of another type or the article is missing, so no
     * retry occurs until setArticleId clears it. The paywall check uses the link, falling back to
     * the title, and is skipped when both are null.
     */
    private fun markArticleReadable() {
        if (!articleMarkedReadable) {
            val activity = this@ArticlePageFragment.activity as? ViewArticleStreamSetActivity
            getArticle()?.let { article ->

                activity?.let {
                    if (it is PaywallChecker) {
                        val url = article.link ?: article.title
                        if (url != null) (it as PaywallChecker).checkPaywall(url)
                    }
                    it.fireArticleMetric(article)
                }
            }
            articleMarkedReadable = true
        }
    }

    /**
     * Function for stopping any media being played in a WebView.
     * @param webview The WebView to stop the media in
     */
    private fun stopMedia(webview: WebView) {
        // Calls the page's own stopMedia function, through evaluateJavascript from KitKat onward
        // and through a javascript: URL before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.evaluateJavascript("stopMedia()", StopMediaLogger)
        } else {
            webview.loadUrl("javascript:stopMedia()")
        }
    }
}
