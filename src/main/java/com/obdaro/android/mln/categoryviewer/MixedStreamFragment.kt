/*
 * Shows a subcategory's articles as a vertical RecyclerView stream and injects native ads into it.
 * setupRefreshableView builds the shared stream extensions, the converter and the adapter. It must
 * run before updateRefreshableData, which reads those lateinit fields. Each data update converts
 * articles into stream items and replaces the adapter's list. It then starts a new ad injection
 * and cancels the previous one. onDestroyView also cancels the injection. The single overflow menu
 * item is found by its title and opens the settings screen.
 */
package com.obdaro.android.mln.categoryviewer

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.AdTargeting
import com.obdaro.android.mln.app.activity.SettingsActivity
import com.obdaro.android.mln.app.ui.stream.ads.StreamAdInjector
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamConverter
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.EmptiableListContainer
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.streams.util.MarginItemDecoration.Spec

import rx.Subscription

import timber.log.Timber

class MixedStreamFragment : RefreshableSubcategoryBaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(catId: String, subcatId: String): MixedStreamFragment = MixedStreamFragment().apply {
            arguments = SubcategoryContentBaseFragment.createArguments(catId, subcatId)
        }
    }

    private var injectSubscription: Subscription? = null
    private lateinit var converter: ContentStreamConverter
    private lateinit var streamAdapter: StreamDataListAdapter
    /**
     * The item carries no id, so onOptionsItemSelected matches it by comparing its title with this
     * same cached string.
     */
    private val menuTitle: CharSequence by lazy {getString(R.string.notification_settings_menu)}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // the notification settings item is offered only for category type 5
        setHasOptionsMenu(category?.type == 5)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.also {mnu ->
            mnu.add(menuTitle)?.also {item ->
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // When the fragment has no activity, or the title does not match, the selection falls
        // through to the superclass.
        return activity?.let { ctx ->
            if (item?.title == menuTitle) {
                SettingsActivity.getLaunchIntent(ctx, true).also{ctx.startActivity(it)}
                true
            }
            else super.onOptionsItemSelected(item)
        } ?: super.onOptionsItemSelected(item)
    }

    override fun getLoggingTag(): String = TAG

    override fun getRefreshableViewLayoutId(): Int = R.layout.fragment_mixed_stream


    override fun setupRefreshableView(view: RecyclerView) {
        val res = resources
        val innerPadding = res.getDimension(R.dimen.stream_inner_padding)
        val outerPadding = res.getDimension(R.dimen.stream_outer_padding)
        // Both specs are built the same way, with outer padding as the base and inner padding as
        // the mid value.
        view.addItemDecoration(MarginItemDecoration(
                Spec.newSpec(outerPadding).withMid(innerPadding),
                Spec.newSpec(outerPadding).withMid(innerPadding)
        ))

        // The same extensions object feeds both the converter and the adapter. Item kinds the
        // converter produces therefore match the cells the adapter is configured with.
        val extensions = StreamExtensionBuilder()
                .articleCells()
                .imageTeaseCells()
                .streamAds(false)
                .createExtensions()

        val tintHook = StreamTintHook(MobileLocalNews.getAppThemeTinter().color)

        converter = ContentStreamConverter(extensions)
        streamAdapter = StreamDataListAdapter(extensions).apply {
            addHook(tintHook)
        }
        view.adapter = streamAdapter

        // activity!! throws if this runs while the fragment is detached.
        val appCtx = activity!!.applicationContext
        val layoutManager = LinearLayoutManager(appCtx, LinearLayoutManager.VERTICAL, false)
        view.layoutManager = layoutManager
    }

    override fun updateRefreshableData(data: MutableList<out Article>) {
        // Throws when no subcategory is set. Conversion and ad targeting both need it.
        val subcat = subcategory!!
        // convert returns null for an article it cannot render, and mapNotNull drops it. With 10
        // articles and 2 nulls, the stream has 8 items and the log reports 2 dropped.
        val streamData = data.mapNotNull{ converter.convert(subcat, it) }
        if (streamData.size != data.size) Timber.i("Dropping %d articles with un-renderable display formats or click actions (%d articles, %d stream data)", data.size - streamData.size, data.size, streamData.size)

        // The content error is raised only when articles arrived but none survived conversion. An
        // empty input list does not set it.
        if (streamData.isEmpty() && data.isNotEmpty()) setError(EmptiableListContainer.ErrorType.CONTENT, false)

        val adModule = MobileLocalNews.getAdModule()
        val adMediator = adModule.adManager.createStreamMediator(
                ContextId.CATEGORY,
                AdTargeting.fromSubcategory(subcat, MobileLocalNews.getDetectedLocation())
        )
        val slotSettings = adModule.adConfiguration.getNativeSettings(ContextId.CATEGORY)

        streamAdapter.setData(streamData)
        // The whole list is replaced, so a full data-set change is signalled rather than per-item
        // updates.
        streamAdapter.notifyDataSetChanged()

        // Cancels the previous injection first, so only one injector is active on the view at a
        // time.
        injectSubscription?.unsubscribe()
        injectSubscription = StreamAdInjector.inject(adMediator, slotSettings, refreshableView)
    }

    /**
     * Falls back to UNKNOWN when no subcategory is set.
     */
    override fun getSubcatType(): SubcategoryType = subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops ad injection once the RecyclerView it targets has been torn down.
        injectSubscription?.unsubscribe()
    }
}
