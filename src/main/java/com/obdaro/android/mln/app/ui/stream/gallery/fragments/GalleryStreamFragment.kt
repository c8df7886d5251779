/*
 * Shows a subcategory's articles as a vertical RecyclerView of gallery header and image cells,
 * with native ads placed among them and a share menu item tied to the first visible cell.
 * setupRefreshableView builds the decorations, adapter, scroll listener, ad mediator and slot
 * settings, and each later updateRefreshableData call relies on them to rebuild the cells, replace
 * the adapter data and restart ad injection. On the first load only, the list scrolls to the
 * article, and optionally the image, selected by the fragment's URI. The URI comes from arguments
 * written by newInstance and read in onCreate, which must run before any data update.
 */
package com.obdaro.android.mln.app.ui.stream.gallery.fragments

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.obdaro.ads.config.SlotSettings
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.AdMediator
import com.obdaro.android.mln.ads.networks.AdTargeting
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.app.ui.stream.ads.StreamAdInjector
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.uri.MlnUri
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.EmptiableListContainer
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import rx.Subscription

class GalleryStreamFragment : RefreshableSubcategoryBaseFragment() {

    private val TAG = GalleryStreamFragment::class.java.simpleName

    private lateinit var uri: MlnUri
    /**
     * Gates the one-time scroll to the URI's article; onCreate sets it back to true.
     */
    private var firstContentLoad = true
    /**
     * Starts true and is changed only inside this fragment, by the scroll listener and the first
     * data load.
     */
    internal var showShare: Boolean by OptionsMenuInvalidator(true, true, this)
        private set

    private lateinit var streamAdapter: StreamDataListAdapter

    /**
     * Kept so the next data update and onDestroyView can cancel the running ad injection before it
     * is replaced or the view goes away.
     */
    private var adInjectSubscription: Subscription? = null

    /**
     * slotSettings and adMediator are assigned in setupRefreshableView, so updateRefreshableData
     * must not run before it.
     */
    private lateinit var slotSettings: SlotSettings.NativeSlotSettings

    private lateinit var adMediator: AdMediator<NativeStreamAd>

    override fun getLoggingTag(): String {
        return TAG
    }

    override fun getSubcatType(): SubcategoryType {
        // Falls back to UNKNOWN when no subcategory is set.
        return subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN
    }

    override fun getRefreshableViewLayoutId(): Int {
        return R.layout.fragment_gallery_stream
    }

    override fun setupRefreshableView(view: RecyclerView) {
        // setup padding
        val resources = resources
        val innerPad = resources.getDimension(R.dimen.stream_inner_padding)
        val outerPad = resources.getDimension(R.dimen.stream_outer_padding)
        // Side margins are zero; the other spec uses the outer padding with the inner padding as
        // its mid value.
        val sideSpec = MarginItemDecoration.Spec.newSpec(0f)
        val midSpec = MarginItemDecoration.Spec.newSpec(outerPad).withMid(innerPad)
        view.addItemDecoration(MarginItemDecoration(sideSpec, midSpec))

        // Only inside GalleryActivity does the list get equal top and bottom padding, rounded from
        // the float dimension to whole pixels.
        if (activity is GalleryActivity) {
            // vertical padding around the stream
            val topBottomPadding = Math.round(resources.getDimension(R.dimen.video_scroll_padding))
            refreshableView.setPadding(0, topBottomPadding, 0, topBottomPadding)
        }

        val streamExtensions = StreamExtensionBuilder()
            .imageCell()
            .headerCell()
            .streamAds(true)
            .createExtensions()
        streamAdapter = StreamDataListAdapter(streamExtensions).apply {
            addHook(StreamTintHook(MobileLocalNews.getAppThemeTinter().color))
        }

        view.adapter = streamAdapter
        view.isNestedScrollingEnabled = false
        view.layoutManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)


        // Once scrolling stops, showShare is recomputed from the first visible cell: true only
        // when its data is Shareable with non-null shareData. A position of -1 or one past the
        // adapter's count leaves showShare unchanged.
        view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lm = view.layoutManager as LinearLayoutManager
                    val index: Int = lm.findFirstVisibleItemPosition()
                    if (index >= 0) {
                        if (index < refreshableView.adapter.itemCount) {
                            val current = (refreshableView.adapter as StreamAdapter).getCell(index).data as StreamData
                            showShare = (current as? Shareable)?.shareData != null

                        }
                    }
                }
            }
        })

        // The mediator and the native slot settings both use the CATEGORY context; targeting
        // combines the subcategory with the detected location.
        val adModule: AdModule = MobileLocalNews.getAdModule()
        adMediator = adModule.adManager.createStreamMediator(
                ContextId.CATEGORY,
                AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation())
        )
        slotSettings = adModule.adConfiguration.getNativeSettings(ContextId.CATEGORY)

    }

    override fun updateRefreshableData(data: List<Article>) {
        // Null articles are dropped, the rest sorted by their natural order and paired with their
        // sorted index, and each pair expands into zero or more cells. Cell positions therefore
        // differ from article positions.
        val items: List<StreamData> = data.asSequence()
                .filterNotNull()
                .sorted()
                .withIndex()
                .flatMap(ArticleToGalleryCells)
                .toList()


        // The content error is raised only when articles arrived but none produced a cell; an
        // empty article list does not trigger it.
        if (items.isEmpty() && data.isNotEmpty())
            setError(EmptiableListContainer.ErrorType.CONTENT, true)

        streamAdapter.setData(items)
        streamAdapter.notifyDataSetChanged()

        // Cancelling first keeps a single injection working on refreshableView after each data
        // replacement.
        adInjectSubscription?.unsubscribe()
        adInjectSubscription = StreamAdInjector.inject(adMediator, slotSettings, refreshableView)

        if (firstContentLoad) {
            firstContentLoad = false
            // Searches the unsorted input for the first article matching the URI's article filter;
            // null when there is no filter or no match.
            val startingArticle = uri.articleFilter?.let { data.firstOrNull(it::call) }
            // Null only when no starting article exists; otherwise it defaults to the article's
            // header cell, or 0 when no header carries its guid.
            val sharedIndex: Int? = startingArticle?.let { article ->
                var imageIndex: Int? = items.asSequence().withIndex()
                        .firstOrNull { (_, it) ->
                            it is GalleryHeaderCellData &&
                                    it.guid == article.guid
                        }?.index

                // The image search is limited to the starting article's section. Example: cells
                // [H(a), I1, I2, H(b), I3] with article b: dropWhile discards positions 0–2,
                // takeWhile keeps 3–4 until a header with another guid appears, and an image whose
                // url equals the first media entry's url yields 4. With no such image the header
                // position 3 is kept.
                uri.mediaFilter?.let { filter ->
                    val entry = filter.getMedia(article)?.firstOrNull()?.entry
                    if (entry != null) {
                        // first matching image within the article's own section
                        imageIndex = items.asSequence().withIndex()
                                .dropWhile { (_, it) ->
                                    when (it) {
                                        is GalleryHeaderCellData -> it.guid != article.guid
                                        else -> true
                                    }
                                }
                                .takeWhile { (_, it) ->
                                    when (it) {
                                        is GalleryHeaderCellData -> it.guid == article.guid
                                        else -> true
                                    }
                                }
                                .firstOrNull { (_, it) ->
                                    it is GalleryImageData &&
                                            it.url == entry.url
                                }?.index ?: imageIndex
                    }
                }

                return@let imageIndex ?: 0

            }

            // Scrolls only when a starting article was found.
            if (sharedIndex != null)
                refreshableView.scrollToPosition(sharedIndex)

            // Sets the initial share state from the cell at sharedIndex, or at 0 without one,
            // using the cell's share field; other cell types leave showShare unchanged.
            if(items.isNotEmpty() && items[sharedIndex?:0] is GalleryHeaderCellData){
              val start = items[sharedIndex?:0] as GalleryHeaderCellData
                showShare = start.share != null
            }else if(items.isNotEmpty() && items[sharedIndex?:0] is GalleryImageData){
                val start = items[sharedIndex?:0] as GalleryImageData
                showShare = start.share != null
            }
        }

    }

    /**
     * The options menu is enabled only inside ViewCategoryActivity, and a missing or non-MlnUri
     * argument throws an IllegalStateException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity
        if (activity is ViewCategoryActivity) {
            setHasOptionsMenu(true)
        }
        firstContentLoad = true
        uri = arguments?.getSerializable(EXTRA_URI) as? MlnUri ?: error("Must specify URI for gallery stream fragment")
    }

    /**
     * The support action bar is shown each time the page becomes visible to the user.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            (activity as? AppCompatActivity)?.supportActionBar?.show()
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Removes the scroll listener and cancels ad injection so neither outlives the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        refreshableView.clearOnScrollListeners()
        adInjectSubscription?.unsubscribe()
        adInjectSubscription = null
    }

    /**
     * Shares the first visible cell's shareData, if it is Shareable and the adapter holds any
     * items; otherwise nothing starts.
     */
    fun launchShareNavigation() {
        if (refreshableView.adapter.itemCount > 0) {
            val lm = refreshableView.layoutManager as LinearLayoutManager
            val index = lm.findFirstVisibleItemPosition()
            val current = (refreshableView.adapter as StreamAdapter).getCell(index).data as StreamData
            val share = (current as? Shareable)?.shareData
            if (share != null) {
                context!!.startActivity(MlnUriIntents.shareIntent(context!!, share))
            }
        }

    }

    fun showShare(): Boolean = showShare

    /**
     * Home finishes the activity and share starts the share intent, and both still return the
     * superclass result; any other id goes straight to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity!!.finish()
            R.id.share -> launchShareNavigation()
            else -> return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.image_gallery_menu, menu)
        AppThemeTinter.colorizeMenu(menu, -1)
    }

    companion object {
        private const val EXTRA_URI = "GalleryStreamFragment.EXTRA_URI"

        @JvmStatic
        fun newInstance(uri: MlnUri): GalleryStreamFragment {
            // Uses the base class's arguments for the URI, or an empty Bundle when it returns
            // null, and adds the URI under EXTRA_URI for onCreate to read back.
            val args = (SubcategoryContentBaseFragment.createArguments(uri) ?: Bundle()).apply {
                putSerializable(EXTRA_URI, uri)
            }

            return GalleryStreamFragment().apply {
                arguments = args
            }
        }
    }
}
