/*
 * Shows a native sponsored article: its title, author byline and image, a preview image, and the
 * article page in a WebView. newFragment stores the ad data in the fragment's arguments; onCreate
 * reads it, and onCreateView binds the views and starts the load. While the page loads, a
 * repeating task posted on the WebView asks it to lay out again. The nested WebClient's
 * hasFinished flag, set when a page finishes, ends that loop and switches link handling from
 * loading inside the view to opening links outside the app. The lifecycle callbacks pause, resume
 * and tear down both the WebView and the loop.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.tools.data.CacheUtils
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import com.ixrotor.android.mln.kotlin.extensions.postLoop
import com.squareup.picasso.Picasso
import net.sydalor.sdk.NativoAdData
import timber.log.Timber

class NativoLandingFragment : Fragment() {
  companion object {
    private val ARGS_AD_DATA = NativoLandingFragment::class.java.canonicalName + ".ARGS_AD_DATA"

    @JvmStatic
    fun newFragment(adData: NativoAdData): NativoLandingFragment {
      return NativoLandingFragment().apply {
        arguments = Bundle().apply {
          putSerializable(ARGS_AD_DATA, adData)
        }
      }
    }
  }


  private lateinit var adData: NativoAdData
  private lateinit var titleView: TextView
  private lateinit var authorImageView: ImageView
  private lateinit var authorBylineView: TextView
  private lateinit var previewImageView: ImageView
  private lateinit var webContentView: WebView
  private lateinit var webClient: WebClient
  /**
   * Handle of the posted layout task, kept so that stopWebLayout can remove it from the WebView's
   * queue.
   */
  private var layoutLoop: Runnable? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // arguments is asserted non-null because newFragment always sets it; a missing or wrongly
    // typed value throws.
    adData = arguments!!.getSerializable(ARGS_AD_DATA) as? NativoAdData
        ?: throw IllegalStateException("Unable to create native landing page without ad data")
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater!!.inflate(R.layout.fragment_nativo_native_landing_page, container, false)

    // Each lookup fails fast, naming the resource entry and the expected type, if the layout lacks
    // the view or it has another type.
    titleView = view.findViewById(R.id.content_title) as? TextView ?:
        throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.content_title)} and type ${TextView::class.java.simpleName}")
    authorImageView = view.findViewById(R.id.author_image) as? ImageView ?:
        throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.author_image)} and type ${ImageView::class.java.simpleName}")
    authorBylineView = view.findViewById(R.id.author_byline) as? TextView ?:
        throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.author_byline)} and type ${TextView::class.java.simpleName}")
    previewImageView = view.findViewById(R.id.preview_image) as? ImageView ?:
        throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.preview_image)} and type ${ImageView::class.java.simpleName}")
    webContentView = view.findViewById(R.id.web_content) as? WebView ?:
        throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.web_content)} and type ${WebView::class.java.simpleName}")

    // A "webview" folder under the app's internal cache, handed to articleConfig.
    val cacheFile = CacheUtils.getInternalCacheDir(webContentView.context, "webview")

    webContentView.articleConfig(cacheFile)

    webClient = WebClient()
    // The client is kept in a field so the layout loop can read its hasFinished flag.
    webContentView.webViewClient = webClient

    (view.findViewById(R.id.nativo_sponsored_content_banner) as? TextView ?:
        throw IllegalStateException("Unable to find view with id ${view.resources.getResourceEntryName(R.id.nativo_sponsored_content_banner)} and type ${TextView::class.java.simpleName}")
    ).setTextColor(MobileLocalNews.getAppThemeTinter().color)

    // The loop is posted before configureNativeElements calls loadUrl, so layout requests run
    // during the first load.
    requestWebLayout()
    configureNativeElements()

    return view
  }

  override fun onResume() {
    super.onResume()
    webContentView.onResume()
    // onPause removed the loop, so it is posted again here.
    requestWebLayout()
  }

  override fun onPause() {
    super.onPause()
    webContentView.onPause()
    stopWebLayout()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Loading a blank page first replaces the article, stopping its content before the WebView is
    // destroyed.
    webContentView.loadUrl("about:blank")
    webContentView.destroy()
  }

  fun requestWebLayout() {
    // Clears any earlier loop first, so the calls from onCreateView and then onResume never leave
    // two loops posted.
    stopWebLayout()
    layoutLoop = webContentView.postLoop(500L, 1000L) {
      requestLayout()
      Timber.i("Looping to request layout and will repeat = ${webClient.hasFinished.not()}")
      // Returns true while the page is still loading and false once onPageFinished has set
      // hasFinished.
      return@postLoop webClient.hasFinished.not()
    }
  }

  fun stopWebLayout() {
    // layoutLoop stays set after removal, and removing a Runnable that is no longer queued has no
    // effect.
    layoutLoop?.let {
      webContentView.removeCallbacks(it)
    }
  }

  fun configureNativeElements() {
    titleView.text = adData.title
    // The author name is inserted into the nativo_author_string format resource.
    authorBylineView.text = getString(R.string.nativo_author_string, adData.authorName)
    Picasso.with().load(adData.authorImg).into(authorImageView)
    Picasso.with().load(adData.previewImageURL).into(previewImageView)
    webContentView.loadUrl(adData.sponsoredArticleURL)
  }


  /**
   * This is a nested class, not an inner one, so it holds no reference to the fragment.
   * hasFinished only ever goes from false to true.
   */
  class WebClient : WebViewClient() {
    var hasFinished = false

    override fun onPageFinished(view: WebView?, url: String?) {
      super.onPageFinished(view, url)
      // Asks for one more layout as the page finishes, because the loop stops after this.
      view?.requestLayout()
      hasFinished = true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
      // Until the first page finishes, returning false lets the WebView follow redirects itself.
      // After that, every navigation, such as a tapped link, leaves the WebView.
      if (!hasFinished) return false
      val context = view!!.context
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        // EXTRA_APPLICATION_ID lets a browser reuse one window for links from this app.
        putExtra(Browser.EXTRA_APPLICATION_ID, context.packageName)
      }
      try {
        context.startActivity(intent)
      } catch (e: ActivityNotFoundException) {
        // With no handler, the link is only logged. Returning true still keeps the WebView from
        // loading it.
        Timber.w(e, "No activity found to handle $url")
      }
      return true
    }
  }

}
