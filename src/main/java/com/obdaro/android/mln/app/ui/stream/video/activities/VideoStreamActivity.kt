/*
 * Hosts a VideoStreamFragment under a custom toolbar and works out which subcategory the launching
 * MlnUri points to. The category and subcategory getters read that subcategory. newIntent stores
 * the URI and onCreate reads it back, then forwards player controls, fullscreen requests and back
 * presses to the fragment. A FullscreenManager created in onCreate is exposed through
 * getSystemService. onStart restarts it, onStop stops it, and onDestroy clears and drops it.
 * streamFrag is lateinit, so every forwarding member assumes onCreate has already run.
 */
package com.obdaro.android.mln.app.ui.stream.video.activities

import android.os.Bundle
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.TextView

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.SlotConfiguration
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.categoryviewer.FullscreenManager
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService
import com.obdaro.android.mln.R
import com.obdaro.mlndata.ContentRetriever
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.uri.MlnUri
import com.ixrotor.android.mln.views.utils.AppThemeTinter

class VideoStreamActivity : AudioEnabledActivity(), PlayerActivity {
    companion object {
        private val TAG = VideoStreamActivity::class.java.simpleName
        /*Private to this class*/
        private val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"

        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent {
            return Intent(context, VideoStreamActivity::class.java).apply {
                // onCreate reads this extra back with getSerializable, so the URI travels as a
                // Serializable.
                putExtra(EXTRA_TARGET_URI, uri)
            }
        }
    }

    lateinit var streamFrag: VideoStreamFragment
    private var subcategory: Subcategory? = null
    private val STREAM_TAG = "stream"
    private var fullscreenManager: FullscreenManager? = null

    override fun getSlotConfigurationForContext(adConfiguration: AdConfiguration): SlotConfiguration {
        return adConfiguration.getSlotConfiguration(ContextId.CATEGORY, SlotId.BANNER)
    }

    /**
     * The category values come from the subcategory's parent, and they stay null until onCreate
     * matches a subcategory.
     */
    override fun getCategoryName(): String? = subcategory?.parent?.name

    override fun getSubcategoryName(): String? = subcategory?.name

    override fun getCategoryId(): String? = subcategory?.parent?.id

    override fun getSubcategoryId(): String? = subcategory?.id

    lateinit var toolbar: Toolbar

    /**
     * This delegates to the fragment, so reading or writing it before onCreate throws, because
     * streamFrag is lateinit.
     */
    override var autoPlay: Boolean
        get() {
            return streamFrag.autoPlay
        }
        set(autoPlay) {
            streamFrag.autoPlay = autoPlay
        }

    override fun returnToStream(fragTag: String) {
        streamFrag.returnToStream(fragTag)
    }

    override fun next() {
        streamFrag.next()
    }

    override fun previous() {
        streamFrag.previous()
    }

    /**
     * After the home or fullscreen action runs, the branch falls through to super. Unmatched items
     * return super's result directly.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.fullscreen_button -> streamFrag.launchFullscreen()
            else -> return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The visibility is recomputed each time the menu is prepared. The safe call covers a menu
        // that lacks the item.
        menu.findItem(R.id.fullscreen_button)?.isVisible = streamFrag.canFullscreen()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.video_stream_menu, menu)
        AppThemeTinter.colorizeMenu(menu, Color.WHITE)
        return true
    }

    /**
     * The FullscreenManager is handed out only while it exists. Before onCreate or after
     * onDestroy, the platform lookup answers instead.
     */
    override fun getSystemService(name: String): Any? {
        val manager = fullscreenManager
        return if (FullscreenManagerService.Util.SERVICE_NAME == name && manager != null)
            manager
        else
            super.getSystemService(name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_stream)

        fullscreenManager = FullscreenManager(this)

        val toolbarStub = findViewById<ViewStub>(R.id.toolbar_stub)
        // The toolbar only exists after the stub is inflated, so this must come before the
        // findViewById below.
        toolbarStub.inflate()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // This fails fast, naming the resource, when _title is absent or is not a TextView.
        val title = toolbar.findViewById<View>(R.id._title) as? TextView
                ?: throw IllegalStateException("Unable to find view with id " +
                        toolbar.resources.getResourceEntryName(R.id._title) +
                        " and type " + TextView::class.java.simpleName)
        title.text = "Videos"
        // The toolbar's own title is blanked so that only the custom TextView shows text.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        AppThemeTinter.colorizeToolbar(toolbar, null, Color.WHITE, Color.WHITE, this)

        val uri = intent.extras?.getSerializable(EXTRA_TARGET_URI) as MlnUri
        streamFrag = VideoStreamFragment.newInstance(uri)
        uri.let {
            if (it.categoryFilter != null) {
                val retriever: ContentRetriever = MobileLocalNews.getContentRetriever()
                // The chosen category is the first one whose categoryFilter accepts it. The
                // subcategory is searched only within that category and only when a
                // subcategoryFilter is set.
                val category = retriever.categories.firstOrNull { candidate -> uri.categoryFilter?.call(candidate) ?: false }
                category?.let {
                    if (uri.subcategoryFilter != null) {
                        subcategory = it.subcategories.firstOrNull { candidate -> uri.subcategoryFilter?.call(candidate) ?: false }
                    }
                }

            }
        }

        // When no subcategory was resolved, finish() is requested but onCreate keeps going, so the
        // fragment is still added and ads are still prepared.
        subcategory ?: finish()

        // The fragment is added under STREAM_TAG so it can be found later by that tag.
        supportFragmentManager.beginTransaction().add(R.id.fragment_container, streamFrag, STREAM_TAG).commit()

        if (!areAdsPrepared()) {
            preparedForAds()
        }
    }

    override fun onStart() {
        super.onStart()
        // The restart is skipped while isExpiring is set.
        if (!isExpiring) {
            fullscreenManager?.restart()
        }
    }

    override fun onStop() {
        super.onStop()
        fullscreenManager?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        fullscreenManager?.clear()
        fullscreenManager = null
    }

    public override fun onBackPressed() {
        // The fragment gets the back press first. The default behaviour runs only when backPressed
        // returns false.
        if (!streamFrag.backPressed()) super.onBackPressed()
    }
}
